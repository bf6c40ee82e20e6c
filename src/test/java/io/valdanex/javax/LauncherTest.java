/*
 * Checks the packaged launcher end to end by starting it in child JVMs whose working directory is
 * the temporary folder, so relative names such as app.jar resolve there. Before each test,
 * buildApp compiles App from source and packs it into app.jar. Each test passes launcher settings
 * as -D system properties, then reads the merged output and the exit status through output().
 * Every child goes into the started list, which stopAll uses to force-kill whatever a failed
 * assertion left running.
 */
package io.valdanex.javax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.tools.ToolProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the packaged launcher, target/javax.jarx, in a child JVM as users do, on a small program
 * that is compiled here and so is on no class path unless a test puts it there.
 */
public class LauncherTest {

    private static final String MAIN = "io.valdanex.javax.Main";
    /**
     * Absolute because the child JVMs run inside the temporary folder, where a relative
     * target/javax.jarx would not resolve.
     */
    private static final String LAUNCHER = new File("target/javax.jarx").getAbsolutePath();
    private static final String SEP = File.pathSeparator;

    /**
     * App prints prefixed lines that the tests match. appSleep defaults to 0, so App ends at once
     * unless a test keeps it alive long enough to be ended by a watch.
     */
    private static final String APP_SOURCE = "public class App {\n"
            + "    public static void main(String[] args) throws Exception {\n"
            + "        System.out.println(\"args=\" + String.join(\"|\", args));\n"
            + "        System.out.println(\"cp=\" + System.getProperty(\"java.class.path\"));\n"
            + "        System.out.println(\"vlxcp=\" + System.getProperty(\"$vlxcp\"));\n"
            + "        ClassLoader loader = App.class.getClassLoader();\n"
            + "        System.out.println(\"loader=\" + loader.getClass().getName()\n"
            + "                + \" context=\" + (Thread.currentThread().getContextClassLoader() == loader));\n"
            + "        Thread.sleep(Long.getLong(\"appSleep\", 0));\n"
            + "        System.out.println(\"done\");\n"
            + "    }\n"
            + "}\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private final List<Process> started = new ArrayList<>();

    @Before
    public void buildApp() throws IOException {
        dir = tmp.getRoot();
        File source = new File(dir, "App.java");
        Files.write(source.toPath(), APP_SOURCE.getBytes(StandardCharsets.UTF_8));
        // The compiler returns 0 on success and writes App.class into dir, which jar() reads, so
        // this step must come before any jar call.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(),
                source.getPath()));
        jar("app.jar", manifest("App"));
    }

    @After
    public void stopAll() {
        started.forEach(Process::destroyForcibly);
    }

    @Test
    public void jarJobRunsTheManifestMainClassWithTheArguments() throws Exception {
        // "b c" is one argument, so the expected line args=a|b c shows that the launcher passes
        // argument boundaries through unchanged.
        String out = output(launch("-cp", "app.jar" + SEP + LAUNCHER, "-DVlxJarFile=app.jar", MAIN, "a", "b c"), 0);
        assertTrue(out, out.contains("args=a|b c\n"));
        assertTrue(out, out.contains("done"));

        // Neither plain.jar nor bare.jar is on the class path. The launcher reports on the jar
        // file and exits with status 1: one case has no Main-Class, the other no manifest at all.
        jar("plain.jar", manifest(null));
        out = output(launch("-cp", LAUNCHER, "-DVlxJarFile=plain.jar", MAIN), 1);
        assertTrue(out, out.contains("[VLX] Can't read Main-Class from jar file: plain.jar"));

        jar("bare.jar", null);
        out = output(launch("-cp", LAUNCHER, "-DVlxJarFile=bare.jar", MAIN), 1);
        assertTrue(out, out.contains("[VLX] Can't read manifest from jar file: bare.jar"));
    }

    @Test
    public void classPathJobExpandsTheFolderAndPublishesThePath() throws Exception {
        File lib = tmp.newFolder("lib");
        Files.copy(new File(dir, "app.jar").toPath(), new File(lib, "App.JAR").toPath());
        for (String name : new String[] {"b.zip", "c.Jarx", "d.txt", "e.jar.bak"}) {
            assertTrue(new File(lib, name).createNewFile());
        }

        // An empty VlxJarFile counts as absent.
        String out = output(launch("-cp", "lib/App.JAR" + SEP + LAUNCHER, "-DVlxJarFile=",
                "-DVlxClassPath=lib/*" + SEP + "extra", "-DVlxMainClass=App", MAIN, "x"), 0);
        assertTrue(out, out.contains("args=x\n"));
        // The path published in $vlxcp must equal the JVM's own java.class.path.
        String cp = line(out, "cp=");
        assertEquals(cp, line(out, "vlxcp="));
        List<String> entries = Arrays.asList(cp.split(SEP));
        assertEquals(LAUNCHER, entries.get(entries.size() - 1));
        assertEquals(new HashSet<>(Arrays.asList(new File(lib, "App.JAR").getPath(), new File(lib, "b.zip").getPath(),
                new File(lib, "c.Jarx").getPath())), new HashSet<>(entries.subList(0, 3)));
        assertEquals(new File(dir, "extra").getPath(), entries.get(3));
        assertEquals(5, entries.size());

        // VlxClassPath without VlxMainClass, and the reverse, each end with status 1.
        out = output(launch("-cp", LAUNCHER, "-DVlxClassPath=lib/*", MAIN), 1);
        assertTrue(out, out.contains("[VLX] No main class specified"));
        out = output(launch("-cp", LAUNCHER, "-DVlxMainClass=App", MAIN), 1);
        assertTrue(out, out.contains("[VLX] No classpath specified"));
    }

    @Test
    public void java8BranchLoadsTheProgramInAChildLoader() throws Exception {
        // Java8Start is compiled into target/test-classes, so that folder must be on the class
        // path ahead of the launcher.
        String testClasses = new File("target/test-classes").getAbsolutePath();
        String out = output(launch("-cp", testClasses + SEP + LAUNCHER, "-DVlxClassPath=app.jar",
                "-DVlxMainClass=App", Java8Start.class.getName(), "y"), 0);
        assertTrue(out, out.contains("args=y\n"));
        // On the Java 8 branch, App comes from a URLClassLoader that is also the thread's context
        // loader.
        assertTrue(out, out.contains("loader=java.net.URLClassLoader context=true"));
        assertTrue(out, out.contains("done"));
    }

    @Test
    public void parentWatchEndsTheProgramOnceTheParentIsGone() throws Exception {
        // The pid of this sleep process goes into VlxPid, and the test decides when it ends.
        Process parent = new ProcessBuilder("sleep", "60").start();
        started.add(parent);
        Process watched = launch("-cp", "app.jar" + SEP + LAUNCHER, "-DVlxJarFile=app.jar",
                "-DVlxPid=" + parent.pid(), "-DappSleep=30000", MAIN);
        // With DisableParentCheck set, this child ignores the parent's end and finishes its 5
        // second sleep with status 0.
        Process unwatched = launch("-cp", "app.jar" + SEP + LAUNCHER, "-DVlxJarFile=app.jar",
                "-DVlxPid=" + parent.pid(), "-DDisableParentCheck", "-DappSleep=5000", MAIN);
        // After 2.5 seconds the watched child must still be running while its parent lives.
        Thread.sleep(2500);
        assertTrue(watched.isAlive());
        parent.destroy();
        parent.waitFor();

        // With its 30 second sleep it could not finish on its own within 8 seconds, so ending here
        // with 143 means the watch stopped it.
        assertTrue(watched.waitFor(8, TimeUnit.SECONDS));
        assertEquals(143, watched.exitValue());
        assertTrue(output(unwatched, 0).contains("done"));
    }

    @Test
    public void heartbeatWatchEndsTheProgramOncePacketsStop() throws Exception {
        int port = freePort();
        Process watched = launch("-cp", "app.jar" + SEP + LAUNCHER, "-DVlxJarFile=app.jar", "-DVlxPort=" + port,
                "-DappSleep=30000", MAIN);
        Process silent = launch("-cp", "app.jar" + SEP + LAUNCHER, "-DVlxJarFile=app.jar",
                "-DVlxPort=" + freePort(), "-DappSleep=5000", MAIN);
        // 25 packets at 200 ms apart keep the watched child fed for about 5 seconds. The silent
        // child gets no packets and still runs its 5 second sleep to status 0.
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < 25; i++) {
                Thread.sleep(200);
                socket.send(new DatagramPacket(new byte[] {1}, 1, InetAddress.getByName("127.0.0.1"), port));
            }
        }
        assertTrue(watched.isAlive());

        assertTrue(watched.waitFor(8, TimeUnit.SECONDS));
        assertEquals(143, watched.exitValue());
        assertTrue(output(silent, 0).contains("done"));
    }

    private Process launch(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        // Uses the java binary of the JDK running the tests.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts the launcher's [VLX] messages in the text that the tests
        // search.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        started.add(process);
        return process;
    }

    /** Waits for the process to end with the expected status and returns what it printed. */
    private static String output(Process process, int expectedStatus) throws Exception {
        // Waits at most 20 seconds for the child to end before reading what it printed, and the
        // full output becomes the message of a failed status check.
        assertTrue("still running", process.waitFor(20, TimeUnit.SECONDS));
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, expectedStatus, process.exitValue());
        return out;
    }

    private static String line(String out, String prefix) {
        // With no matching line this yields "", so assertions fail on a compare rather than throw.
        // For example, "cp=a:b" with prefix "cp=" gives "a:b".
        return Arrays.stream(out.split("\n")).filter(l -> l.startsWith(prefix)).findFirst().orElse("")
                .substring(prefix.length());
    }

    private static Manifest manifest(String mainClass) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null) {
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        }
        return manifest;
    }

    /** Writes a jar holding App.class, with the given manifest or none. */
    private void jar(String name, Manifest manifest) throws IOException {
        OutputStream file = new FileOutputStream(new File(dir, name));
        // The manifest constructor writes the manifest as the jar's first entry. Closing the
        // JarOutputStream also closes the file stream.
        try (JarOutputStream out = manifest == null ? new JarOutputStream(file) : new JarOutputStream(file, manifest)) {
            out.putNextEntry(new JarEntry("App.class"));
            out.write(Files.readAllBytes(new File(dir, "App.class").toPath()));
        }
    }

    private static int freePort() throws IOException {
        // Binding to port 0 lets the system choose a free UDP port, which is released again once
        // the socket closes.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }
}
