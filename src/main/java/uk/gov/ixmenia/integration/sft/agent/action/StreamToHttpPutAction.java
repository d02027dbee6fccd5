/*
 * Sends the action's input stream to an HTTP endpoint as a PUT whose body is a multipart form with
 * one "file" part, using the Spring-injected HttpClient. The router builds the base destination,
 * and it is told through finished only when the receiver answers 201 Created. Request headers come
 * from the pipeline properties. A Basic Authorization header is built from this action's own
 * accountId and accountCredentials properties, or else from a named ResourceAccessConfiguration in
 * the pipeline's RESOURCE_ACCESS set. Send failures and other status codes are logged and set the
 * inherited result flag to false, and the method then returns super.process().
 */
package uk.gov.ixmenia.integration.sft.agent.action;

import com.google.common.net.UrlEscapers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.action.router.Router;
import uk.gov.ixmenia.integration.sft.agent.action.router.RuleBasedRouter;
import uk.gov.ixmenia.integration.sft.agent.config.ResourceAccessConfiguration;
import uk.gov.ixmenia.integration.sft.agent.exception.SftException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;

import static java.nio.charset.Charset.defaultCharset;
import static org.apache.http.entity.ContentType.DEFAULT_BINARY;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.API_KEY;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.CHECKSUM;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.EXCHANGE_ID;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.FILE_NAME;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.FILE_SIZE;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.MD5;
import static uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType.RESOURCE_ACCESS;
import static uk.gov.ixmenia.integration.sft.agent.type.LogEntryType.ACTION_END;
import static uk.gov.ixmenia.integration.sft.agent.type.LogEntryType.ACTION_START;

/**
 * Streams a file to an HTTP endpoint as a multipart PUT request.
 * The destination is resolved by the router and transfer details are sent as request headers.
 */
@Slf4j
@Component("httpPutRequest")
@Scope("prototype")
@NoArgsConstructor
@SuppressFBWarnings("CRLF_INJECTION_LOGS")
@ToString
public class StreamToHttpPutAction extends StreamingAction {
    /**
     * The no-argument constructor, which Spring uses, keeps this RuleBasedRouter; the one-argument
     * constructor replaces it.
     */
    private Router router = new RuleBasedRouter();

    /**
     * Filled in by Spring field injection after construction; nothing in this class assigns it, so
     * an instance made with new has it only if something else sets it.
     */
    @Autowired
    private HttpClient httpClient;

    /**
     * StreamToHttpPutAction constructor.
     *
     * @param router the router that resolves the destination
     */
    public StreamToHttpPutAction(Router router) {

        // Delegating to the no-argument constructor runs the field initializers first, so the
        // default router is created and then overwritten on the next line.
        this();
        this.router = router;
    }


    /**
     * Runs the upload in one pass. The destination and headers are built first, then the request
     * is sent once, with no retry, and the response status decides whether result is set false.
     */
    @Override
    public boolean process() {
        // Start time in nanoseconds, used only for the elapsed-time debug line near the end.
        val t0 = System.nanoTime();
        val actionPipelineProperties = getActionPipeline().getActionPipelineProperties();
        // The router's base plus "/" plus the file name as an escaped path segment, e.g. a base
        // of /in and a file of a b.csv gives /in/a%20b.csv.
        val destination = router.getDestination(actionPipelineProperties, properties) + "/"
                + UrlEscapers.urlPathSegmentEscaper().escape((String) actionPipelineProperties.get(FILE_NAME));

        log.info("{} [httpPutAction] destination {}", ACTION_START, destination);

        // The stream is read as the request body is written, and the pipeline's FILE_NAME is given
        // as the part's file name.
        val streamToReceiver = new InputStreamBody(getInputStream(),
                DEFAULT_BINARY, (String) actionPipelineProperties.get(FILE_NAME));

        val requestEntity = MultipartEntityBuilder.create()
                .addPart("file", streamToReceiver)
                .build();

        val httpPut = new HttpPut(destination);
        httpPut.setEntity(requestEntity);
        // setHeaders can throw SftException from the resource-access lookup; it then leaves
        // process before anything is sent.
        setHeaders(httpPut, actionPipelineProperties);

        // Stays null when execute throws, so the status check below is skipped and only the
        // IOException branch sets result.
        HttpResponse response = null;
        try {
            response = httpClient.execute(httpPut);
        } catch (IOException ioe) {
            log.error("ExchangeId: {} - Unable to send file '{}' to destination '{}'", actionPipelineProperties.get(EXCHANGE_ID),
                    actionPipelineProperties.get(FILE_NAME), destination, ioe);
            result = false;
        }

        if (response != null) {
            // Reading the answer to its end hands the connection back to the pool.
            EntityUtils.consumeQuietly(response.getEntity());
            int responseCode = response.getStatusLine().getStatusCode();
            // Only 201 counts as success; a 200 or 204 is logged as a non-successful code and sets
            // result false.
            if (responseCode == HttpStatus.CREATED.value()) {
                router.finished(actionPipelineProperties, properties);
            } else {
                log.error("ExchangeId: {} - The receiver responded with the non-successful status code {}", actionPipelineProperties.get(EXCHANGE_ID), responseCode);
                result = false;
            }
        }

        // Dividing nanoseconds by 1,000,000 truncates to whole milliseconds; for example,
        // 2,500,000 ns logs as 2.
        log.debug("[httpPutAction] elapsed time (ms):{}", (System.nanoTime() - t0) / 1000000);
        log.info("{} [httpPutAction] destination {}", ACTION_END, destination);

        return super.process();
    }

    /**
     * Set the header on the httpPut
     * @param httpPut reference to http PUT request
     * @param actionPipelineProperties pipeline properties
     */
    private void setHeaders(final HttpPut httpPut, final Map<ActionPropertyType, Object> actionPipelineProperties) {
        // API_KEY, MD5 and FILE_SIZE are optional and are sent only when present, under the enum
        // constant's toString() as header name.
        if (actionPipelineProperties.get(API_KEY) != null) {
            httpPut.setHeader(API_KEY.toString(), (String) actionPipelineProperties.get(API_KEY));
        }

        if (actionPipelineProperties.get(MD5) != null) {
            httpPut.setHeader(MD5.toString(), (String) actionPipelineProperties.get(MD5));
        }

        if (actionPipelineProperties.get(FILE_SIZE) != null) {
            httpPut.setHeader(FILE_SIZE.toString(), (String) actionPipelineProperties.get(FILE_SIZE));
        }

        // EXCHANGE_ID, CHECKSUM and FILE_NAME are set without a presence check.
        httpPut.setHeader(EXCHANGE_ID.toString(), (String) actionPipelineProperties.get(EXCHANGE_ID));
        httpPut.setHeader(CHECKSUM.toString(), (String) actionPipelineProperties.get(CHECKSUM));
        httpPut.setHeader(FILE_NAME.toString(), (String) actionPipelineProperties.get(FILE_NAME));

        // An accountId in this action's own properties takes precedence over a resource-access
        // lookup; when neither accountId nor resourceAccessName is set, no Authorization header is
        // added.
        final String accountId = properties.get("accountId");

        if (accountId == null) {
            final String resourceAccessName = properties.get("resourceAccessName");
            if (resourceAccessName != null) {
                // Throws SftException when no configuration matches, which leaves process with the
                // exception.
                final ResourceAccessConfiguration resourceAccessConfiguration = getResourceAccessConfiguration(resourceAccessName,
                        (Set<ResourceAccessConfiguration>) actionPipelineProperties.get(RESOURCE_ACCESS));

                httpPut.setHeader(HttpHeaders.AUTHORIZATION,
                        "Basic " + encode(resourceAccessConfiguration.getAccountId(), resourceAccessConfiguration.getAccountCredentials()));
            }
        } else {
            final String accountCredentials = properties.get("accountCredentials");
            httpPut.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + encode(accountId, accountCredentials));
        }
    }

    private String encode(final String accountId, final String accountCredentials) {
        // Basic credentials are the Base64 of "id:credentials" in the platform default charset;
        // for example, user and pw give "user:pw", which encodes to dXNlcjpwdw==.
        return DatatypeConverter.printBase64Binary((accountId + ":" + accountCredentials).getBytes(defaultCharset()));
    }

    private ResourceAccessConfiguration getResourceAccessConfiguration(final String resourceAccessName,
                                                                       final Set<ResourceAccessConfiguration> resourceAccessConfigurations) {

        ResourceAccessConfiguration resourceAccessConfiguration = null;
        // Matches names without regard to case and stops at the first hit, so when entries differ
        // only in case the set's iteration order decides which one is used.
        for (ResourceAccessConfiguration resAccessConfig : resourceAccessConfigurations) {
            if (resAccessConfig.getResourceName().equalsIgnoreCase(resourceAccessName)) {
                resourceAccessConfiguration = resAccessConfig;
                break;
            }
        }

        // Still null when the set is empty or no name matched.
        if (resourceAccessConfiguration == null) {
            throw new SftException("Unable to find ResourceAccessConfiguration for " + resourceAccessName);
        }

        return resourceAccessConfiguration;
    }
}
