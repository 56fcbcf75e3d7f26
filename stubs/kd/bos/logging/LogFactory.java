// Platform stand-in for kd.bos.logging.LogFactory: a Log that prints, filling {} placeholders.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                for (Object arg : args) {
                    message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.out.println("[INFO] " + type.getSimpleName() + " - " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                // Prints only e's toString with no stack trace, unlike the platform log.
                System.out.println("[ERROR] " + type.getSimpleName() + " - " + message + ": " + e);
            }
        };
    }
}
