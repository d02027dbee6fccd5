/*
 * Turns an ordered list of ActionContainers into Actions taken from the Spring context, then runs
 * them. Callers set properties and containers through the using methods, then call initialise()
 * and then start(). initialise() makes the first container's action the root and adds each later
 * one to it; start() runs the root. Calling start() before initialise() throws
 * IllegalStateException.
 */
package uk.gov.ixmenia.integration.sft.agent.action.pipeline;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;

import uk.gov.ixmenia.integration.sft.agent.action.Action;
import uk.gov.ixmenia.integration.sft.agent.action.config.ActionContainer;
import uk.gov.ixmenia.integration.sft.agent.action.utils.ActionsUtil;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;

@Slf4j
@ToString
public class ActionPipelineImpl implements ActionPipeline {

  public static final String NO_ACTION_CONTAINERS_DEFINED = "No ActionContainers defined in Action "
      + "Pipeline";
  public static final String NO_ROOT_ACTION_SPECIFIED = "Root Action not specified - unable to start pipeline";

  private final ApplicationContext appContext;

  @Getter
  private List<ActionContainer> actionContainers = new LinkedList<>();

  @Getter
  @Setter
  private Map<ActionPropertyType, Object> actionPipelineProperties = new ConcurrentHashMap<>();

  /**
   * Stays null until initialise() runs; start() checks this to detect a pipeline that was never
   * initialised.
   */
  private Action rootAction;

  public ActionPipelineImpl(ApplicationContext appContext) {
    this.appContext = appContext;
  }

  @Override
  public ActionPipeline using(Map<ActionPropertyType, Object> actionPipelineProperties) {
    // Stores the caller's map itself rather than a copy, replacing the default ConcurrentHashMap.
    this.actionPipelineProperties = actionPipelineProperties;
    return this;
  }

  @Override
  public ActionPipeline using(List<ActionContainer> actionContainers){
    this.actionContainers = actionContainers;
    return this;
  }

  @Override
  @SuppressFBWarnings(value = "WEM_WEAK_EXCEPTION_MESSAGING",
      justification = "There is no additional context to give this exception")
  public boolean start() {
    if (rootAction == null) {
      log.error(NO_ROOT_ACTION_SPECIFIED);
      throw new IllegalStateException(NO_ROOT_ACTION_SPECIFIED);
    } else {
      // The pipeline's result is whatever the root action's process() returns.
      return rootAction.process();
    }
  }

  @Override
  @SuppressFBWarnings(value = "WEM_WEAK_EXCEPTION_MESSAGING",
      justification = "There is no additional context to give this exception")
  public ActionPipeline initialise() {
    if (actionContainers.isEmpty()) {
      throw new IllegalStateException(NO_ACTION_CONTAINERS_DEFINED);
    }

    // A single iterator is used, so the first element becomes the root and the loop below sees
    // only the rest; the hasNext check always passes after the emptiness check.
    Iterator<ActionContainer> iter = actionContainers.iterator();
    if (iter.hasNext()) {
      rootAction = ActionsUtil.getActionFromSpringAppContext(appContext, iter.next());
      initialise(rootAction);
    }

    while (iter.hasNext()) {
      Action action = ActionsUtil.getActionFromSpringAppContext(appContext, iter.next());
      initialise(action);

      // For containers A, B, C, A becomes the root, and B and then C are added to A in list order.
      rootAction.add(action);
    }

    return this;
  }

  private void initialise(Action action) {
    // Every action, including the root, is given this pipeline before validate() is called on it.
    action.setActionPipeline(this);
    action.validate();
  }
}
