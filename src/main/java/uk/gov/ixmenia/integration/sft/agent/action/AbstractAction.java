package uk.gov.ixmenia.integration.sft.agent.action;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

import uk.gov.ixmenia.integration.sft.agent.action.exception.ActionValidationException;
import uk.gov.ixmenia.integration.sft.agent.action.pipeline.ActionPipeline;

/**
 * Abstract Action to make a convenient extension point
 */
public abstract class AbstractAction implements Action {

    @Getter
    @Setter
    protected Map<String, String> properties = new ConcurrentHashMap<>();
    /**
     * Starts true. Subclasses set it before calling super.process(), and a false value stops the
     * rest of the chain.
     */
    protected boolean result = true;

    /**
     * The Action Pipeline this Action is attached to
     */
    @Getter
    @Setter
    private ActionPipeline actionPipeline;

    private Action nextAction;

    /**
     * Add the given action to the pipeline
     *
     * @param nextAction the next Action to add to the pipeline
     */
    @Override
    public void add(Action nextAction) {
        // Appends to the end of the chain by recursing down it, so each Action holds at most one
        // successor and the order of add() calls is the run order.
        if (this.nextAction == null)  {
            this.nextAction = nextAction;
        } else {
            this.nextAction.add(nextAction);
        }
    }

    /**
     * Process the Action
     *
     * @return boolean to indicate success or failure
     */
    @Override
    public boolean process() {

        try {

            // Once this Action has failed, no later Action runs. Otherwise the chain's outcome
            // becomes the successor's outcome.
            if (this.result && this.nextAction != null) {
                result = this.nextAction.process();
            }
        } finally {
            // Runs after every later Action has finished, so a stream stays open while downstream
            // Actions use it. It also runs if a successor throws.
            this.cleanup();
        }

        return this.result;
    }

    /**
     * Method to cleanup any resources used by the action
     */
    @Override
    public void cleanup() {
        // No resources attached to this Action so nothing to do here
    }

    /**
     * Validates the state of the Action, throws an exception if the Action is not ready
     */
    @Override
    @SuppressFBWarnings(value = "WEM_WEAK_EXCEPTION_MESSAGING", justification = "There is no additional context to give this exception")
    public void validate() {

        if (actionPipeline == null) {
            throw new ActionValidationException("No ActionPipeline set on Action");
        }

    }

}
