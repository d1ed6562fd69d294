// Stand-in of the host platform: localised texts; here the given text with its placeholders filled.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /** The text with {0}, {1}, ... replaced by the matching argument; other marks (such as %s) stay. */
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
