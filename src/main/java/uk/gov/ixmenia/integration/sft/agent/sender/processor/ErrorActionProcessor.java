/*
 * Runs a sending route's error actions after a failure. process acts only when the exchange
 * carries a "route" header, Camel has recorded a caught exception on the exchange, and the route
 * lists at least one error action; otherwise it does nothing. The pipeline gets only the file name
 * from the File body, and a pipeline that reports false is raised as a StreamException naming the
 * route.
 */
package uk.gov.ixmenia.integration.sft.agent.sender.processor;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import uk.gov.ixmenia.integration.sft.agent.action.config.ActionContainer;
import uk.gov.ixmenia.integration.sft.agent.action.pipeline.ActionPipelineFactory;
import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;
import uk.gov.ixmenia.integration.sft.agent.exception.StreamException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;

@Component
@Slf4j
@ToString
public class ErrorActionProcessor implements Processor {
    private final ApplicationContext appContext;
    private final ActionPipelineFactory actionPipelineFactory;

    public ErrorActionProcessor(ApplicationContext appContext, ActionPipelineFactory actionPipelineFactory) {
        this.appContext = appContext;
        this.actionPipelineFactory = actionPipelineFactory;
    }

    @Override
    public void process(Exchange exchange) throws StreamException {
        SendingRoute route = (SendingRoute) exchange.getIn().getHeader("route");

        if (route != null) {
            List<ActionContainer> postActions = route.getErrorActions();

            // EXCEPTION_CAUGHT is the exchange property Camel sets when an error handler has
            // caught an exception, so this check limits the actions to failed exchanges.
            if (exchange.getProperty(Exchange.EXCEPTION_CAUGHT) != null && !CollectionUtils.isEmpty(postActions)) {

                Map<ActionPropertyType, Object> pipelineProperties = new ConcurrentHashMap<>();
                File file = exchange.getIn().getBody(File.class);

                // Only FILE_NAME is supplied, so error actions see no payload, checksum or
                // exchange id properties.
                pipelineProperties.put(ActionPropertyType.FILE_NAME, file.getName());

                log.info("Starting post error actions...");

                boolean result = actionPipelineFactory.buildActionPipeline(appContext)
                        .using(pipelineProperties)
                        .using(postActions)
                        .initialise()
                        .start();

                if (!result) {
                    throw new StreamException("Post error actions failed to run on " + route.getName());
                }

                log.info("Finished post error actions.");
            }
        }
    }
}
