/*
 * Sends the incoming stream as a multipart HTTP POST to a destination chosen by the rule-based
 * router. The exchange id, checksum and file name, plus any MD5, file size and API key that are
 * present, are copied from the pipeline properties into headers. Only a 200 response counts as
 * success and triggers the router's finished step; any other status or an IOException is logged
 * and clears the shared result flag. The action then hands over to the superclass's process.
 */
package uk.gov.ixmenia.integration.sft.agent.action.impl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.action.StreamingAction;
import uk.gov.ixmenia.integration.sft.agent.action.router.Router;
import uk.gov.ixmenia.integration.sft.agent.action.router.RuleBasedRouter;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;

import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.API_KEY;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.CHECKSUM;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.EXCHANGE_ID;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.FILE_NAME;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.FILE_SIZE;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.MD5;

@Slf4j
@Component("httpRequest")
@Scope("prototype")
@SuppressFBWarnings("CRLF_INJECTION_LOGS")
@ToString
public class StreamToHttpAction extends StreamingAction {
    /**
     * Picks the destination URL from the pipeline and action properties, and is told when a send
     * completes.
     */
    private final Router router = new RuleBasedRouter();

    @Autowired
    private CloseableHttpClient httpClient;

    @Override
    @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification = "No redundant null check performed")
    public boolean process() {
        long start = System.nanoTime();
        Map<ActionPropertyType, Object> pipelineProperties = getActionPipeline().getActionPipelineProperties();
        String destination = router.getDestination(pipelineProperties, properties);
        log.info("{} [httpRequest] destination {}", LogEntryType.ACTION_START, destination);

        // The stream is not read here; the body reads it only while execute writes the request, so
        // it must still be unread at this point.
        InputStreamBody streamToReceiver = new InputStreamBody(getInputStream(), ContentType.DEFAULT_BINARY,
                (String) pipelineProperties.get(FILE_NAME));

        // The payload goes in a single part named file, with the FILE_NAME value as its filename.
        HttpEntity requestEntity =
                MultipartEntityBuilder
                        .create()
                        .addPart("file", streamToReceiver)
                        .build();

        HttpPost httpPost = new HttpPost(destination);
        httpPost.setEntity(requestEntity);

        // Header names are the enum constants' toString values; these three are set even when the
        // property is missing, unlike the optional ones below.
        httpPost.setHeader(EXCHANGE_ID.toString(), (String) pipelineProperties.get(EXCHANGE_ID));
        httpPost.setHeader(CHECKSUM.toString(), (String) pipelineProperties.get(CHECKSUM));
        httpPost.setHeader(FILE_NAME.toString(), (String) pipelineProperties.get(FILE_NAME));
        if (pipelineProperties.get(MD5) != null) {
            httpPost.setHeader(MD5.toString(), (String) pipelineProperties.get(MD5));
        }
        if (pipelineProperties.get(FILE_SIZE) != null) {
            httpPost.setHeader(FILE_SIZE.toString(), (String) pipelineProperties.get(FILE_SIZE));
        }
        if (pipelineProperties.get(API_KEY) != null) {
            httpPost.setHeader(API_KEY.toString(), (String) pipelineProperties.get(API_KEY));
        }

        // The try-with-resources block closes the response whichever branch runs.
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            if (response != null) {
                int responseCode = response.getStatusLine().getStatusCode();
                // Only exactly 200 is success, e.g. a 201 or 204 is logged as non-successful and
                // clears result.
                if (responseCode == HttpServletResponse.SC_OK) {
                    router.finished(pipelineProperties, properties);
                } else {
                    log.error("ExchangeId: {} - The receiver responded with the non-successful status code {}",
                            pipelineProperties.get(EXCHANGE_ID), responseCode);
                    result = false;
                }
            }
        } catch (IOException ioe) {
            log.error("ExchangeId: {} - Unable to send file '{}' to destination '{}'",
                    pipelineProperties.get(EXCHANGE_ID), pipelineProperties.get(FILE_NAME), destination, ioe);
            result = false;
        }
        log.debug("[httpRequest] elapsed time (ms):{}", (System.nanoTime() - start) / 1_000_000);
        log.info("{} [httpRequest] destination {}", LogEntryType.ACTION_END, destination);
        return super.process();
    }
}
