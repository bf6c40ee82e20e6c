package io.valdanex.processutils;

import io.valdanex.processutils.exception.ProcessException;

import java.io.IOException;

public class ProcessUtils {

    /**
     * Runs a command line, split at whitespace, and waits for it to end. Throws IOException when it
     * cannot be started and ProcessException when it exits with a non-zero status.
     */
    public static void run(String command) throws IOException, InterruptedException, ProcessException {
        int status = Runtime.getRuntime().exec(command).waitFor();
        if (status != 0) {
            throw new ProcessException("[" + command + "] exited with " + status);
        }
    }
}
