package uk.gov.ixmenia.integration.sft.agent.action.exception;

/**
 * This Exception is thrown when an Action fails validation
 */
public class ActionValidationException extends RuntimeException {

    /**
     * Unchecked, so validation failures propagate out of process() and validate() without throws
     * clauses.
     */
    private static final long serialVersionUID = 1L;

    public ActionValidationException(String msg) {
        super(msg);
    }

    public ActionValidationException(String msg, Throwable exception) {
        super(msg, exception);
    }

}
