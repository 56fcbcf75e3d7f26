// Platform stand-in for kd.bos.dataentity.resource.ResManager: gives the text it is passed, args formatted when given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String module, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
