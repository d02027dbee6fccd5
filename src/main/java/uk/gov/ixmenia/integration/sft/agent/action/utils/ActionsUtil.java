package uk.gov.ixmenia.integration.sft.agent.action.utils;

import org.springframework.context.ApplicationContext;

import uk.gov.ixmenia.integration.sft.agent.action.Action;
import uk.gov.ixmenia.integration.sft.agent.action.config.ActionContainer;

/**
 * ActionsUtil is helper class for obtaining actions from spring application context.
 *
 */
public final class ActionsUtil {

    /**
     * Private constructor; the class holds only static helpers and is never instantiated.
     */
    private ActionsUtil() {
        // Empty Constructor
    }

    /**
     * Retrieves an action from the spring context and configures it with the
     * properties of the passed in container.
     *
     * @param appContext spring context
     * @param actionContainer ActionContainer configured with an action's properties
     * @return action configured with the properties with which it was defined
     */
    public static Action getActionFromSpringAppContext(ApplicationContext appContext,
            final ActionContainer actionContainer) {
        // The container's name must match a bean defined in the context, and that bean must
        // implement Action or the cast fails.
        Action action = (Action) appContext.getBean(actionContainer.getName());
        action.setProperties(actionContainer.getProperties());

        return action;
    }
}
