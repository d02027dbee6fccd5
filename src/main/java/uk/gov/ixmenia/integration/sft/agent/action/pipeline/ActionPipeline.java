package uk.gov.ixmenia.integration.sft.agent.action.pipeline;

import java.util.List;
import java.util.Map;

import uk.gov.ixmenia.integration.sft.agent.action.config.ActionContainer;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;

/**
 * Fluent lifecycle: configure with both using methods, then call initialise, then start.
 */
public interface ActionPipeline {

  ActionPipeline using(Map<ActionPropertyType, Object> actionPipelineProperties);

  ActionPipeline using(List<ActionContainer> actionContainers);

  /**
   * Get the properties defined on this ActionPipeline.
   *
   * @return the properties defined on this ActionPipeline.
   */
  Map<ActionPropertyType, Object> getActionPipelineProperties();

  /**
   * Gets the list of ActionContainers defined on this ActionPipeline.
   *
   * @return the list of ActionContainers defined on this ActionPipeline.
   */
  List<ActionContainer> getActionContainers();

  /**
   * Must run before start. It builds the action chain from the containers.
   */
  ActionPipeline initialise();

  /**
   * Returns the root action's processing result.
   */
  boolean start();
}
