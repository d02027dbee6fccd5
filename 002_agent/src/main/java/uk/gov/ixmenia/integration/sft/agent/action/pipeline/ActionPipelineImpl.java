/*
 * Builds and runs a chain of actions for one pipeline. The caller first supplies properties and
 * action containers through the two using methods, then calls initialise. initialise resolves each
 * container to an Action from the Spring context, points it back at this pipeline and validates
 * it. The first resolved action becomes the root, and every later one is added to the root in list
 * order. start then hands control to the root's process and returns its result, so initialise must
 * run before start.
 */
package uk.gov.ixmenia.integration.sft.agent.action.pipeline;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import uk.gov.ixmenia.integration.sft.agent.action.Action;
import uk.gov.ixmenia.integration.sft.agent.action.ActionsUtil;
import uk.gov.ixmenia.integration.sft.agent.config.ActionContainer;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;

public class ActionPipelineImpl implements ActionPipeline {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActionPipelineImpl.class);

    public static final String NO_ACTION_CONTAINERS_DEFINED = "No ActionContainers defined in Action Pipeline";
    public static final String NO_ROOT_ACTION_SPECIFIED = "Root Action not specified - unable to start pipeline";

    private final ApplicationContext appContext;
    /**
     * Replaced outright by using(List); initialise reads it in order, so its first element decides
     * which action becomes the root.
     */
    private List<ActionContainer> actionContainers = new LinkedList<>();
    /**
     * Exposed through getActionPipelineProperties; the using overload swaps in the caller's map as
     * the field value instead of copying entries into this one.
     */
    private Map<ActionPropertyType, Object> actionPipelineProperties = new ConcurrentHashMap<>();
    /**
     * Stays null until initialise runs; start relies on this to refuse a pipeline that was never
     * initialised.
     */
    private Action rootAction;

    public ActionPipelineImpl(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public ActionPipeline using(Map<ActionPropertyType, Object> actionPipelineProperties) {
        this.actionPipelineProperties = actionPipelineProperties;
        return this;
    }

    @Override
    public ActionPipeline using(List<ActionContainer> actionContainers) {
        this.actionContainers = actionContainers;
        return this;
    }

    @Override
    public Map<ActionPropertyType, Object> getActionPipelineProperties() {
        return actionPipelineProperties;
    }

    @Override
    public List<ActionContainer> getActionContainers() {
        return actionContainers;
    }

    @Override
    @SuppressFBWarnings(
        value = "WEM_WEAK_EXCEPTION_MESSAGING",
        justification = "There is no additional context to give this exception"
    )
    public boolean start() {

        if( rootAction == null ) {
            LOGGER.error(NO_ROOT_ACTION_SPECIFIED);
            throw new IllegalStateException(NO_ROOT_ACTION_SPECIFIED);
        }

        return rootAction.process();
    }

    @Override
    @SuppressFBWarnings(
        value = "WEM_WEAK_EXCEPTION_MESSAGING",
        justification = "There is no additional context to give this exception"
    )
    public ActionPipeline initialise( ) {

        // An empty list would leave no root to attach anything to, so it is rejected before any
        // bean lookup.
        if( actionContainers.isEmpty() ) {
            throw new IllegalStateException(NO_ACTION_CONTAINERS_DEFINED);
        }

        Iterator<ActionContainer> iter = actionContainers.iterator();
        if (iter.hasNext()) {
            // The root is resolved and validated before the other actions, so a root that fails
            // validation stops the build before anything is attached to it.
            rootAction = ActionsUtil.getActionFromSpringAppContext(appContext, iter.next());
            initialise(rootAction);
        }

        while (iter.hasNext()) {
            Action action = ActionsUtil.getActionFromSpringAppContext(appContext, iter.next());
            initialise(action);
            // Each later action is validated before it is added, so an action whose validate call
            // throws is never attached to the root.
            rootAction.add(action);
        }
        return this;
    }

    /**
     * The back-reference is set before validate, so the action already knows its pipeline when
     * validation runs.
     */
    private void initialise(Action action) {
        action.setActionPipeline(this);
        action.validate();
    }


    @Override
    public String toString() {
        return "ActionPipelineImpl(" +
            "appContext=" + appContext +
            ", actionContainers=" + getActionContainers() +
            ", actionPipelineProperties=" + getActionPipelineProperties() +
            ", rootAction=" + rootAction +
            ")";
    }


}
