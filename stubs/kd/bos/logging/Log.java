// Stand-in of the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void error(String msg);

    /** Fills each {} of the format with the next argument. */
    void error(String format, Object... args);
}
