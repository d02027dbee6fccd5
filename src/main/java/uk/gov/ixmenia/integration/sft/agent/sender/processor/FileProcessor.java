/*
 * Turns a Camel exchange for a sending route into the property map an action pipeline expects and
 * runs the route's actions on it. Values come from headers set earlier in the route (route,
 * apikey, and the checksum and MD5 headers written by ChecksumProcessor) and from Camel's file or
 * S3 headers, chosen by the route type. A false pipeline result is raised as a StreamException
 * naming the route.
 */
package uk.gov.ixmenia.integration.sft.agent.sender.processor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.action.pipeline.ActionPipelineFactory;
import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;
import uk.gov.ixmenia.integration.sft.agent.exception.StreamException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;

@Component
@Slf4j
@ToString
@SuppressFBWarnings(value = "CRLF_INJECTION_LOGS")
public class FileProcessor implements Processor {

    private static final String UNABLE_TO_SEND_FILE_TO_DESTINATION = "Unable to send file to destination ";

    private final ApplicationContext appContext;
    private final ActionPipelineFactory actionPipelineFactory;

    @Autowired
    public FileProcessor(ApplicationContext appContext, ActionPipelineFactory actionPipelineFactory) {
        this.appContext = appContext;
        this.actionPipelineFactory = actionPipelineFactory;

    }

    @Override
    public void process(Exchange exchange) throws StreamException {
        SendingRoute route = (SendingRoute) exchange.getIn().getHeader("route");
        String apikey = (String) exchange.getIn().getHeader("apikey");
        String checksum = (String) exchange.getIn().getHeader("checksum");
        String md5 = (String) exchange.getIn().getHeader("MD5");

        // ConcurrentHashMap refuses null keys and values, so every header put below must be
        // present or the put throws NullPointerException.
        Map<ActionPropertyType, Object> pipelineProperties = new ConcurrentHashMap<>();

        // A "file" route carries a java.io.File body whose size comes from CamelFileLength; an
        // "s3" route carries the object key, a stream body and the S3 content length. A type
        // matching neither adds no name, payload or size.
        if ("file".equals(route.getType())) {
            File file = exchange.getIn().getBody(File.class);
            pipelineProperties.put(ActionPropertyType.FILE_NAME, file.getName());
            pipelineProperties.put(ActionPropertyType.PAYLOAD_SOURCE, file);
            pipelineProperties.put(ActionPropertyType.FILE_SIZE, exchange.getIn().getHeader("CamelFileLength").toString());
        }

        if ("s3".equals(route.getType())) {
            pipelineProperties.put(ActionPropertyType.FILE_NAME, exchange.getIn().getHeader("CamelAwsS3Key"));
            pipelineProperties.put(ActionPropertyType.PAYLOAD_SOURCE, exchange.getIn().getBody(InputStream.class));
            pipelineProperties.put(ActionPropertyType.FILE_SIZE, exchange.getIn().getHeader("CamelAwsS3ContentLength").toString());
        }

        pipelineProperties.put(ActionPropertyType.EXCHANGE_ID, exchange.getExchangeId());
        pipelineProperties.put(ActionPropertyType.API_KEY, apikey);
        pipelineProperties.put(ActionPropertyType.CHECKSUM, checksum);
        pipelineProperties.put(ActionPropertyType.MD5, md5);
        pipelineProperties.put(ActionPropertyType.ROUTE_NAME, route.getName());
        // String.valueOf turns an absent header into the text "null" instead of a null value, so a
        // route without CamelFileAbsolutePath does not fail the put.
        pipelineProperties.put(ActionPropertyType.ABSOLUTE_PATH, String.valueOf(exchange.getIn().getHeader("CamelFileAbsolutePath")));

        log.info("{}", LogEntryType.STREAM_START);

        boolean result = actionPipelineFactory.buildActionPipeline(appContext)
                .using(pipelineProperties)
                .using(route.getActions())
                .initialise()
                .start();

        // The end entry is logged whether or not the pipeline succeeded; failure is signalled only
        // by the exception below.
        log.info("{}", LogEntryType.SENDER_STREAM_END);

        if (!result) {
            throw new StreamException(UNABLE_TO_SEND_FILE_TO_DESTINATION + route.getName());
        }
    }
}
