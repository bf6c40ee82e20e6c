/*
 * Launches a target program's main method inside this JVM, driven by system properties. main first
 * starts two optional watchdogs, a parent-process checker and a UDP heartbeat watcher, then either
 * reads Main-Class from a jar's manifest or takes an explicit classpath and main class. Both paths
 * end in runWithClassPath, which expands the classpath entries and then loads and invokes the
 * class. On Java 8 it uses a new URLClassLoader; on other versions it rewrites the classpath
 * properties and uses the launcher's own loader. Any exception that escapes, including one thrown
 * by the target's main, exits with status 1.
 */
package io.valdanex.javax;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * 启动器，启动vlx项目的入口
 * 
 *
 */
public class Main {

    public static void main(String[] args) {

        try {

            final String jarFilePath = System.getProperty(Constants.VLX_JARFILE); // -DVlxJarFile=...
            String classpath = System.getProperty(Constants.VLX_CLASSPATH); // -DVlxClassPath=...
            String mainClass = System.getProperty(Constants.VLX_MAIN_CLASS); // -DVlxMainClass=...

            try {
                // A missing or non-numeric VlxPid makes parseInt throw, which skips the parent
                // check. Setting DisableParentCheck to any value also skips it, and failures
                // inside startCheck are swallowed as well.
                int vlxPid = Integer.parseInt(System.getProperty(Constants.VLX_PID));
                if (System.getProperty(Constants.DISABLE_PARENT_CHECK) == null) {
                    PidChecker.startCheck(vlxPid);
                }
            } catch (Throwable e) {

            }

            // The UDP heartbeat watch is optional too: a missing or non-numeric VlxPort is ignored.
            try {
                UDPServer.daemon(Integer.parseInt(System.getProperty(Constants.VLX_PORT)));
            } catch (Throwable e) {

            }

            // A non-empty VlxJarFile takes precedence, and VlxClassPath and VlxMainClass are then
            // ignored.
            if (jarFilePath == null || jarFilePath.isEmpty()) {
                runWithClassPath(classpath, mainClass, args);
            } else {
                runWithJarFile(jarFilePath, args);
            }

        } catch (Exception e) {
            // Reflective calls wrap the target's own exceptions in InvocationTargetException, so a
            // failing target main also ends here with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * 运行jar文件的main方法
     * 
     * @param jarFilePath
     * @param args
     * @throws Exception
     */
    private static void runWithJarFile(String jarFilePath, String[] args) throws Exception {

        // 读取jar文件的main方法
        JarFile jarFile = new JarFile(jarFilePath);
        Manifest manifest = jarFile.getManifest();
        // The manifest is already in memory, so the jar is closed before launching; the class
        // loader reopens it through the classpath.
        jarFile.close();
        if (manifest == null) {
            System.err.println("[VLX] Can't read manifest from jar file: " + jarFilePath);
            System.exit(1);
        }

        String mainClass = manifest.getMainAttributes().getValue("Main-Class");

        if (mainClass == null || mainClass.isEmpty()) {
            System.err.println("[VLX] Can't read Main-Class from jar file: " + jarFilePath);
            System.exit(1);
        }

        // The jar path itself becomes the only classpath entry.
        runWithClassPath(jarFilePath, mainClass, args);
    }

    /**
     * 运行classpath里指定的main方法
     * 
     * @param classpath
     * @param mainClass
     * @param args
     * @throws Exception
     */
    private static void runWithClassPath(String classpath, String mainClass, String[] args) throws Exception {

        if (classpath == null || classpath.isEmpty()) {
            System.err.println("[VLX] No classpath specified");
            System.exit(1);
        }

        if (mainClass == null || mainClass.isEmpty()) {
            System.err.println("[VLX] No main class specified");
            System.exit(1);
        }

        // 修改$vlxcp变量
        String separator = ":";
        // The separator follows the OS: os.name starting with "win" in any case gives ";",
        // anything else ":".
        String osName = System.getProperties().getProperty("os.name");
        if (osName.toLowerCase().startsWith("win")) {
            separator = ";";
        }

        String[] entries = classpath.split(separator);

        List<URL> cpUrls = new ArrayList<URL>();
        StringBuilder cpBuilder = new StringBuilder();
        for (String entry : entries) {
            try {
                // 如果结尾是*，需要去掉*然后遍历目录加入jar文件到classpath里
                if (entry.endsWith("*")) {
                    entry = entry.substring(0, entry.length() - 1);
                    File entryDir = new File(entry);
                    if (entryDir.exists() && entryDir.isDirectory()) {
                        for (File file : entryDir.listFiles()) {
                            // 只支持jar，zip，jarx结尾的
                            if (file.getName().toLowerCase().endsWith(".jar")
                                    || file.getName().toLowerCase().endsWith(".zip")
                                    || file.getName().toLowerCase().endsWith(".jarx")) {
                                // Each entry is prefixed with the separator, so the built string
                                // starts with one extra separator, which is removed after the
                                // loop.
                                cpBuilder.append(separator + file.getAbsolutePath());
                                cpUrls.add(file.toURI().toURL());
                            }
                        }
                    }
                } else {
                    // Plain entries are added whether or not the file exists.
                    cpBuilder.append(separator + new File(entry).getAbsolutePath());
                    cpUrls.add(new File(entry).toURI().toURL());
                }
            } catch (Exception e) {
                // 忽略异常
            }
        }

        classpath = cpBuilder.toString();
        // ":/a/x.jar:/b" becomes "/a/x.jar:/b"; if no entry was added the string is empty and
        // stays empty.
        if (classpath.length() > 1) {
            classpath = classpath.substring(1);
        }

        String javaVersion = getJavaVersion();
        // Matches version strings such as "1.8.0_292"; values like "11.0.2" or "17" take the other
        // branch.
        if (javaVersion.startsWith("1.8")) { // java 8时用这个
            // The launcher's loader is the parent, so classes it can see take precedence over the
            // listed URLs under normal parent-first delegation.
            ClassLoader classLoader = new URLClassLoader(cpUrls.toArray(new URL[0]), Main.class.getClassLoader());
            // 设置当前线程的context classloader
            Thread.currentThread().setContextClassLoader(classLoader);

            // Passing true runs the main class's static initializers before main is looked up.
            Class c = Class.forName(mainClass, true, classLoader);

            Method main = c.getMethod("main", String[].class);
            // The cast makes args the single argument instead of being spread as varargs.
            main.invoke(null, (Object) args);
        } else { // 其它java版本用这个
            // 修改classpath
            classpath = classpath + separator + ResourceUtils.getResourcePath("javax.jarx");
            // The path of javax.jarx, resolved next to the launcher's code, is appended last. The
            // result is published under both $vlxcp and java.class.path.
            System.setProperty(Constants.VLX_CP, classpath);
            System.setProperty(Constants.JAVA_CLASSPATH, classpath);

            // In this branch no new loader is created; the expanded entries reach the program only
            // through the two properties just set.
            Class c = Class.forName(mainClass, true, Main.class.getClassLoader());

            Method main = c.getMethod("main", String[].class);
            main.invoke(null, (Object) args);
        }
    }

    private static String getJavaVersion() {
        return System.getProperty("java.version");
    }
}
