// Platform stand-in for kd.bos.logging.Log.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void error(String message, Throwable e);
}
