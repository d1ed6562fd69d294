// Stand-in of the host platform: localised texts; here the given text with its placeholders filled.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /**
     * The text with {0}, {1}, ... replaced by the matching argument and each bare {} by the next one;
     * other marks (such as %s) stay.
     */
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        StringBuilder filled = new StringBuilder(result);
        int next = 0;
        int at = filled.indexOf("{}");
        while (at >= 0 && next < args.length) {
            String value = String.valueOf(args[next++]);
            filled.replace(at, at + 2, value);
            at = filled.indexOf("{}", at + value.length());
        }
        return filled.toString();
    }
}
