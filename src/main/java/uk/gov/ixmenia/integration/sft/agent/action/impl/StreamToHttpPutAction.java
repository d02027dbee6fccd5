/*
 * Sends the incoming stream as a multipart HTTP PUT to a URL made of the router's destination plus
 * the escaped file name. setHeaders copies the exchange id, checksum and file name, plus any API
 * key, MD5 and file size that are present, into headers. It also adds Basic authorization, taken
 * either from the accountId and accountCredentials action properties or from a named entry in the
 * pipeline's resource access set. Only a 201 response counts as success and triggers the router's
 * finished step. Other statuses and IOExceptions are logged and clear the shared result flag
 * before the superclass's process runs.
 */
package uk.gov.ixmenia.integration.sft.agent.action.impl;

import com.google.common.net.UrlEscapers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.action.StreamingAction;
import uk.gov.ixmenia.integration.sft.agent.action.router.Router;
import uk.gov.ixmenia.integration.sft.agent.action.router.RuleBasedRouter;
import uk.gov.ixmenia.integration.sft.agent.config.ResourceAccessConfiguration;
import uk.gov.ixmenia.integration.sft.agent.exception.SftException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;

import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.API_KEY;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.CHECKSUM;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.EXCHANGE_ID;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.FILE_NAME;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.FILE_SIZE;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.MD5;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.RESOURCE_ACCESS;

@Slf4j
@Component("httpPutRequest")
@Scope("prototype")
@SuppressFBWarnings("CRLF_INJECTION_LOGS")
@ToString
public class StreamToHttpPutAction extends StreamingAction {
    /**
     * Picks the base destination URL from the pipeline and action properties, and is told when a
     * send completes.
     */
    private final Router router = new RuleBasedRouter();

    @Autowired
    private HttpClient httpClient;

    @Override
    public boolean process() {

        long start = System.nanoTime();
        Map<ActionPropertyType, Object> pipelineProperties = getActionPipeline().getActionPipelineProperties();
        // The file name is appended after a slash as an escaped path segment, e.g. a destination
        // ending "/in" and file "a b.csv" give ".../in/a%20b.csv".
        String destination = router.getDestination(pipelineProperties, properties) + "/"
                + UrlEscapers.urlPathSegmentEscaper().escape((String) pipelineProperties.get(FILE_NAME));
        log.info("{} [httpPutAction] destination {}", LogEntryType.ACTION_START, destination);

        // The stream is read only while execute writes the request body, so it must still be
        // unread here.
        InputStreamBody streamToReceiver = new InputStreamBody(getInputStream(), ContentType.DEFAULT_BINARY, (String) pipelineProperties.get(FILE_NAME));

        HttpEntity requestEntity =
                MultipartEntityBuilder
                        .create()
                        .addPart("file", streamToReceiver)
                        .build();

        HttpPut httpPut = new HttpPut(destination);
        httpPut.setEntity(requestEntity);

        setHeaders(httpPut, pipelineProperties);

        // Stays null when execute throws, so the status handling below is skipped and only the
        // IOException branch clears result.
        HttpResponse response = null;

        try {
            response = httpClient.execute(httpPut);
        } catch (IOException ioe) {
            log.error("ExchangeId: {} - Unable to send file '{}' to destination '{}'",
                    pipelineProperties.get(EXCHANGE_ID), pipelineProperties.get(FILE_NAME), destination, ioe);
            result = false;
        }

        if (response != null) {
            // Reading the answer to its end hands the connection back to the pool.
            EntityUtils.consumeQuietly(response.getEntity());
            int responseCode = response.getStatusLine().getStatusCode();
            // Success here is 201 Created, unlike the POST action, so a plain 200 is logged as a
            // failure and clears result.
            if (responseCode == HttpServletResponse.SC_CREATED) {
                router.finished(pipelineProperties, properties);
            } else {
                log.error("ExchangeId: {} - The receiver responded with the non-successful status code {}",
                        pipelineProperties.get(EXCHANGE_ID), responseCode);
                result = false;
            }
        }
        log.debug("[httpPutAction] elapsed time (ms):{}", (System.nanoTime() - start) / 1_000_000);
        log.info("{} [httpPutAction] destination {}", LogEntryType.ACTION_END, destination);
        return super.process();
    }

    /**
     * Sets the optional headers only when their values are present. For Authorization, an
     * accountId action property takes precedence; without it, a resourceAccessName property
     * selects an entry from the RESOURCE_ACCESS pipeline property; with neither, no Authorization
     * header is sent.
     */
    private void setHeaders(HttpPut httpPut, Map<ActionPropertyType, Object> pipelineProperties) {
        if (pipelineProperties.get(API_KEY) != null) {
            httpPut.setHeader(API_KEY.toString(), (String) pipelineProperties.get(API_KEY));
        }
        if (pipelineProperties.get(MD5) != null) {
            httpPut.setHeader(MD5.toString(), (String) pipelineProperties.get(MD5));
        }
        if (pipelineProperties.get(FILE_SIZE) != null) {
            httpPut.setHeader(FILE_SIZE.toString(), (String) pipelineProperties.get(FILE_SIZE));
        }
        // These three are always set, even when the property is missing.
        httpPut.setHeader(EXCHANGE_ID.toString(), (String) pipelineProperties.get(EXCHANGE_ID));
        httpPut.setHeader(CHECKSUM.toString(), (String) pipelineProperties.get(CHECKSUM));
        httpPut.setHeader(FILE_NAME.toString(), (String) pipelineProperties.get(FILE_NAME));

        String accountId = properties.get("accountId");
        if (accountId == null) {
            String resourceAccessName = properties.get("resourceAccessName");
            if (resourceAccessName != null) {
                ResourceAccessConfiguration resourceAccessConfiguration =
                        getResourceAccessConfiguration(resourceAccessName, (Set<ResourceAccessConfiguration>) pipelineProperties.get(RESOURCE_ACCESS));
                httpPut.setHeader("Authorization", "Basic " + encode(resourceAccessConfiguration.getAccountId(), resourceAccessConfiguration.getAccountCredentials()));
            }
        } else {
            httpPut.setHeader("Authorization", "Basic " + encode(accountId, properties.get("accountCredentials")));
        }
    }

    /**
     * Builds the Basic credential token, e.g. user and pw become user:pw and then dXNlcjpwdw==.
     * The bytes come from the platform default charset, so non-ASCII values depend on the JVM
     * setting.
     */
    private String encode(String accountId, String accountCredentials) {
        return DatatypeConverter.printBase64Binary((accountId + ":" + accountCredentials).getBytes(Charset.defaultCharset()));
    }

    /**
     * Returns the first entry, in the set's iteration order, whose resource name equals the
     * requested name ignoring case; when nothing matches it throws SftException.
     */
    @SuppressFBWarnings(value = "IMPROPER_UNICODE", justification = "No user input being used")
    private ResourceAccessConfiguration getResourceAccessConfiguration
            (String resourceAccessName, Set<ResourceAccessConfiguration> resourceAccessConfigurations) {
        ResourceAccessConfiguration resourceAccessConfiguration = null;
        for (ResourceAccessConfiguration resAccessConfig : resourceAccessConfigurations) {
            if (resAccessConfig.getResourceName().equalsIgnoreCase(resourceAccessName)) {
                resourceAccessConfiguration = resAccessConfig;
                break;
            }
        }

        if (resourceAccessConfiguration == null) {
            throw new SftException("Unable to find ResourceAccessConfiguration for " + resourceAccessName);
        }
        return resourceAccessConfiguration;
    }
}
