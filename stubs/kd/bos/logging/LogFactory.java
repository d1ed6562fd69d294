// Stand-in of the host platform: makes loggers that write to standard error.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg) {
                System.err.println("INFO  " + name + " " + msg);
            }

            @Override
            public void error(String msg) {
                System.err.println("ERROR " + name + " " + msg);
            }

            @Override
            public void error(String format, Object... args) {
                StringBuilder msg = new StringBuilder(format);
                for (Object arg : args) {
                    int at = msg.indexOf("{}");
                    if (at >= 0) {
                        msg.replace(at, at + 2, String.valueOf(arg));
                    } else {
                        msg.append(' ').append(arg);
                    }
                }
                error(msg.toString());
            }
        };
    }
}
