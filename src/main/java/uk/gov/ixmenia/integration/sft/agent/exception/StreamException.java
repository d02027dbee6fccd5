package uk.gov.ixmenia.integration.sft.agent.exception;

/**
 * Thrown in case of issues that occur during transfer of data, such as source or destination not being available.
 *
 */
public class StreamException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must handle or declare transfer failures.
     */
    public StreamException(String message) {
        super(message);
    }
}
