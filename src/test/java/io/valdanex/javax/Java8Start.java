package io.valdanex.javax;

/**
 * Starts the launcher as it starts on Java 8, whose JVM this machine lacks: java.version is set to a
 * 1.8 value before Main.main runs.
 */
public class Java8Start {

    public static void main(String[] args) {
        System.setProperty("java.version", "1.8.0_402");
        Main.main(args);
    }
}
