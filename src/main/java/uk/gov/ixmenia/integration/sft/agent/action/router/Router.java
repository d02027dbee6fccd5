/*
 * Picks a transfer destination from the pipeline and router properties, and is called through
 * finished() once a transfer ends.
 */
package uk.gov.ixmenia.integration.sft.agent.action.router;

import java.util.Map;

import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;

public interface Router {

  String getDestination(Map<ActionPropertyType, Object> pipelineProperties, Map<String, String> properties);

  void finished(Map<ActionPropertyType, Object> pipelineProperties, Map<String, String> properties);
}
