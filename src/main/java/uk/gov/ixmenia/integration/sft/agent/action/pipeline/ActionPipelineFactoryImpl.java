/*
 * Each call creates a separate ActionPipelineImpl and hands it the Spring context, which the
 * pipeline uses later in initialise().
 */
package uk.gov.ixmenia.integration.sft.agent.action.pipeline;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ActionPipelineFactoryImpl implements ActionPipelineFactory {

  @Override
  public ActionPipeline buildActionPipeline(ApplicationContext appContext) {
    return new ActionPipelineImpl(appContext);
  }

}
