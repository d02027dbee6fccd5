package uk.gov.ixmenia.integration.sft.agent.action;

import java.util.Map;

import uk.gov.ixmenia.integration.sft.agent.action.pipeline.ActionPipeline;

/**
 * Base interface for an Action and the site of the Chain of Responsibility pattern used when building an Action Pipeline
 */
public interface Action {

    /**
     * Process the Action
     *
     * @return boolean to indicate success or failure
     */
    boolean process();

    /**
     * Returns the properties associated with the Action
     *
     * @return the properties as a String map
     */
    Map<String,String> getProperties();

    /**
     * Sets the properties to be stored with the Action
     *
     * @param properties the map of properties to set
     */
    void setProperties(final Map<String,String> properties);


    /**
     * Add an action to the Chain of Responsibility
     *
     * @param nextAction the Action to append to the chain
     */
    void add(Action nextAction);

    /**
     * Retrieves the ActionPipeline this Action is attached to
     *
     * @return the ActionPipeline
     */
    ActionPipeline getActionPipeline();

    /**
     * Sets the ActionPipeline this Action is attached to
     *
     */
    void setActionPipeline(ActionPipeline actionPipeline);

    /**
     * Validates the state of the Action, throws an exception if the Action is not ready
     */
    void validate();

    /**
     * Method to cleanup any resources used by the action
     */
    void cleanup();

}
