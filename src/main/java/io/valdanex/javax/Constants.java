/*
 * Holds the system property names the launcher reads at startup, the property it sets to publish
 * the rebuilt classpath, and the number of missed heartbeat checks after which the JVM exits.
 */
package io.valdanex.javax;

/**
 * 一些常量定义
 * 
 *
 */
public class Constants {

    public static final String VLX_JARFILE = "VlxJarFile";

    public static final String VLX_CLASSPATH = "VlxClassPath";

    public static final String VLX_MAIN_CLASS = "VlxMainClass";

    public static final String VLX_PORT = "VlxPort";

    public static final String VLX_PID = "VlxPid";

    public static final String VLX_CP = "$vlxcp";

    public static final String JAVA_CLASSPATH = "java.class.path";

    /**
     * Read by the UDP watcher, which checks every 100 ms, so 20 misses is about two seconds of
     * silence.
     */
    public static final int FAILED_CHECK_TIMES = 20;

    public static final String DISABLE_PARENT_CHECK = "DisableParentCheck";
    public static final String LAUNCHER_CHECK_TIMES = "LauncherCheckTimes";
}
