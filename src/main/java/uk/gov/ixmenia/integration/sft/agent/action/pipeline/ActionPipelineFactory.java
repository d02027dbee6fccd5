/*
 * Contract for getting a new ActionPipeline bound to a Spring ApplicationContext, which the
 * pipeline uses to look up its actions.
 */
package uk.gov.ixmenia.integration.sft.agent.action.pipeline;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public interface ActionPipelineFactory {

  ActionPipeline buildActionPipeline(ApplicationContext appContext);
}
