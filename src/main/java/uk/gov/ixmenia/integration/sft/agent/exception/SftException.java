package uk.gov.ixmenia.integration.sft.agent.exception;

/**
 * Unchecked generic exception thrown when an unrecoverable error occurs within the agent.
 *
 */
public class SftException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * SFT Exception.
     *
     * @param msg Message.
     * @param throwable Nested exception.
     */
    public SftException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * Unchecked, so callers need not declare it. Use this form when there is no cause to chain.
     */
    public SftException(String msg) {
        super(msg);
    }
}
