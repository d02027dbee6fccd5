package uk.gov.ixmenia.integration.sft.agent.exception;

/**
 * Thrown in case of checksum processing of passed/failed/case of external checksum file.
 *
 */
public class ChecksumException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checksum process exception.
     *
     * @param msg Message.
     * @param throwable Nested exception.
     */
    public ChecksumException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * Message-only form, for checksum failures that have no underlying cause to wrap.
     */
    public ChecksumException(String message) {
        super(message);
    }
}
