package io.valdanex.processutils.exception;

/**
 * A command ran but ended with a non-zero exit status.
 */
public class ProcessException extends Exception {

    public ProcessException(String message) {
        super(message);
    }
}
