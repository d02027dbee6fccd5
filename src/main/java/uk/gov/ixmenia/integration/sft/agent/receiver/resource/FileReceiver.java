/*
 * Accepts multipart file uploads over HTTP POST at a path naming a receiving route, and hands each
 * file to that route's action pipeline. receive looks the route up case-insensitively among routes
 * registered through the constructor or addRoutes, takes the "file" form part, settles and
 * validates the file name, then has buildPipelineProperties pack the name, stream and headers into
 * a property map. That map feeds both the logging context (MDC) and the pipeline that runPipeline
 * builds and starts; a false result becomes a 500 response. Routes and resource access settings
 * live in synchronized sets shared by all requests.
 */
package uk.gov.ixmenia.integration.sft.agent.receiver.resource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

import uk.gov.ixmenia.integration.sft.agent.action.pipeline.ActionPipelineFactory;
import uk.gov.ixmenia.integration.sft.agent.api.ReceivingRoute;
import uk.gov.ixmenia.integration.sft.agent.api.Route;
import uk.gov.ixmenia.integration.sft.agent.config.ResourceAccessConfiguration;
import uk.gov.ixmenia.integration.sft.agent.exception.SftException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;
import uk.gov.ixmenia.integration.sft.agent.utils.FileUtils;
import uk.gov.ixmenia.integration.sft.agent.utils.MdcUtil;
import uk.gov.ixmenia.integration.sft.agent.utils.MultiPartContent;
import uk.gov.ixmenia.integration.sft.agent.utils.MultiPartUtils;

@Service
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@SuppressFBWarnings("CRLF_INJECTION_LOGS")
@Slf4j
@ToString
public class FileReceiver {

    public static final String THE_PARAMETER_FILE_HAS_NOT_BEEN_SET = "The parameter 'file' has not been set";
    public static final String THE_FILE_WAS_UNABLE_TO_BE_PROCESSED = "The file was unable to be processed";
    /**
     * Format strings: the %s placeholder takes the requested route name or the rejected file name.
     */
    public static final String THE_ROUTE_NAME_DOES_NOT_EXIST = "The route name %s does not exist";
    public static final String INVALID_FILE_NAME = "The file name %s, supplied in parameter 'file' is invalid";

    /**
     * Handed to the pipeline factory on each run so pipeline actions can be looked up from the
     * Spring context.
     */
    @Autowired
    private ApplicationContext appContext;

    @Autowired
    private ActionPipelineFactory actionPipelineFactory;

    /**
     * A synchronized set, so any iteration over it must hold its lock, as getRouteObjectByName
     * does; additions come through the constructor or addRoutes.
     */
    private final Set<ReceivingRoute> routes;
    /**
     * Put into the pipeline properties as this same set object, not a copy, whenever it is
     * non-empty.
     */
    private final Set<ResourceAccessConfiguration> resourceAccessConfigurations;
    private final MultiPartUtils multiPartUtils;

    /**
     * Starts with empty sets; routes and access settings are added later through addRoutes and
     * addResourceAccessConfig.
     */
    public FileReceiver() {
        this.routes = Collections.synchronizedSet(new HashSet<>());
        this.resourceAccessConfigurations = Collections.synchronizedSet(new HashSet<>());
        this.multiPartUtils = new MultiPartUtils();
    }

    public FileReceiver(final Set<ReceivingRoute> routes) {

        // Must run first so the sets exist before the given routes are added.
        this();

        this.routes.addAll(routes);
    }

    @POST
    @Path("{routeName : ([-A-z0-9._~/]*)?}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @SuppressFBWarnings({"JAXRS_ENDPOINT", "WEM_WEAK_EXCEPTION_MESSAGING"})
    public Response receive(@PathParam("routeName") String routeName,
                            @Context HttpServletRequest request,
                            @Context HttpHeaders headers) {
        // Null when no registered route name matches, ignoring case; an empty path segment also
        // matches the pattern and is looked up the same way.
        Route route = getRouteObjectByName(routeName);

        if (route == null) {

            throw new WebApplicationException(String.format(THE_ROUTE_NAME_DOES_NOT_EXIST, routeName),
                    Response.Status.NOT_FOUND);
        }

        // A null result is treated as a missing "file" part and refused with 400.
        MultiPartContent fileData = multiPartUtils.getFormData(request, "file");
        if (fileData == null) {
            throw new WebApplicationException(THE_PARAMETER_FILE_HAS_NOT_BEEN_SET + " for the route: " + routeName, Response.Status.BAD_REQUEST);
        }

        String fileName = fileData.getName();

        // A file name supplied in the request headers takes precedence over the form part name
        if (!StringUtils.isEmpty(headers.getHeaderString(ActionPropertyType.FILE_NAME.toString()))){
            fileName = headers.getHeaderString(ActionPropertyType.FILE_NAME.toString());
        }

        // Runs after the header override, so a name supplied in the header is checked as well.
        validateFileParameters(fileName);

        // Throws a 400 before any logging context is set if the exchange id or checksum header is
        // absent.
        Map<ActionPropertyType, Object> pipelineProperties =
                buildPipelineProperties(fileName, fileData.getInputStream(), headers);

        // Uses the registered route name rather than the path text, so a request to "Inbound" that
        // matches route "inbound" logs "inbound".
        addMdcProperties(route.getName(), pipelineProperties);

        log.info("{}", LogEntryType.RECEIVER_STREAM_START);

        try {
            boolean result = runPipeline(route, pipelineProperties);

            if (!result) {
                throw new WebApplicationException(THE_FILE_WAS_UNABLE_TO_BE_PROCESSED, Response.Status.INTERNAL_SERVER_ERROR);
            }

            log.info("{}", LogEntryType.RECEIVER_STREAM_END);
        } finally {
            // Cleared on every path, so the pooled thread carries no values into later requests.
            MDC.clear();
        }

        // Success returns 200 with no body; every failure above leaves through a
        // WebApplicationException instead.
        return Response.ok().build();
    }

    /**
     * A null argument is ignored; routes already present, by their equals, are not added twice.
     */
    public void addRoutes(Set<ReceivingRoute> routes) {
        if (routes != null) {
            this.routes.addAll(routes);
        }
    }

    public void addResourceAccessConfig(Set<ResourceAccessConfiguration> resourceAccessConfigurations) {
        if (resourceAccessConfigurations != null) {
            this.resourceAccessConfigurations.addAll(resourceAccessConfigurations);
        }
    }

    /**
     * Builds a fresh pipeline per request: properties, then the route's actions, then initialise,
     * then start. An SftException is logged and reported as false so receive can answer 500; other
     * runtime exceptions pass through.
     */
    private boolean runPipeline(Route route, Map<ActionPropertyType, Object> pipelineProperties) {
        boolean result;
        try {
            result = actionPipelineFactory.buildActionPipeline(appContext)
                    .using(pipelineProperties)
                    .using(route.getActions())
                    .initialise()
                    .start();
        } catch (SftException ex) {
            log.error("Unable to run pipeline", ex);
            result = false;
        }
        return result;
    }

    private void validateFileParameters(String fileName) {
        // Either check failing refuses the request with 400 and echoes the name in the message.
        if (FileUtils.isInvalidFileName(fileName) || FileUtils.isPossiblePathTraversal(fileName)) {
            throw new WebApplicationException(String.format(INVALID_FILE_NAME, fileName), Response.Status.BAD_REQUEST);
        }
    }

    @SuppressFBWarnings(value = "IMPROPER_UNICODE",justification = "No user input being used")
    private Route getRouteObjectByName(final String name) {
        Route lookupRoute = null;
        synchronized (routes) {
            for (Route route : routes) {
                // The loop does not stop at a match, so if several routes match ignoring case, the
                // last one met in the set's iteration order is returned.
                if (route.getName().equalsIgnoreCase(name)) {
                    lookupRoute = route;
                }
            }
        }
        return lookupRoute;
    }

    private void addMdcProperties(String routeName, Map<ActionPropertyType, Object> pipelineProperties) {
        MdcUtil.addMdcProperty(MdcUtil.ROUTE_ID, routeName);
        MdcUtil.addMdcProperty(MdcUtil.EXCHANGE_ID, (String) pipelineProperties.get(ActionPropertyType.EXCHANGE_ID));
        MdcUtil.addMdcProperty(MdcUtil.FILE_NAME, (String) pipelineProperties.get(ActionPropertyType.FILE_NAME));
        // FILE_SIZE is present only when the optional size header was sent, so it is added to the
        // logging context only then.
        if(pipelineProperties.get(ActionPropertyType.FILE_SIZE) != null) {
            MdcUtil.addMdcProperty(MdcUtil.FILE_SIZE, (String) pipelineProperties.get(ActionPropertyType.FILE_SIZE));
        }
    }

    private Map<ActionPropertyType, Object> buildPipelineProperties(
            String fileName, InputStream fileInputStream, @Context HttpHeaders headers) {
        // ConcurrentHashMap rejects null values, so a request without the exchange id or checksum
        // header is refused here. The optional headers below are guarded for that reason.
        if (headers.getHeaderString(ActionPropertyType.EXCHANGE_ID.toString()) == null
                || headers.getHeaderString(ActionPropertyType.CHECKSUM.toString()) == null) {
            throw new WebApplicationException("The exchangeId and checksum headers are required", Response.Status.BAD_REQUEST);
        }
        Map<ActionPropertyType, Object> pipelineProperties = new ConcurrentHashMap<>();

        // Holds the settled name, which may come from the header rather than the form part.
        pipelineProperties.put(ActionPropertyType.FILE_NAME, fileName);
        pipelineProperties.put(ActionPropertyType.EXCHANGE_ID, headers.getHeaderString(ActionPropertyType.EXCHANGE_ID.toString()));
        pipelineProperties.put(ActionPropertyType.CHECKSUM, headers.getHeaderString(ActionPropertyType.CHECKSUM.toString()));
        // The raw upload stream is passed on unread; the pipeline actions consume it.
        pipelineProperties.put(ActionPropertyType.PAYLOAD_SOURCE, fileInputStream);

        if (headers.getHeaderString(ActionPropertyType.FILE_SIZE.toString()) != null) {
            pipelineProperties.put(ActionPropertyType.FILE_SIZE, headers.getHeaderString(ActionPropertyType.FILE_SIZE.toString()));
        }

        if (headers.getHeaderString(ActionPropertyType.MD5.toString()) != null) {
            pipelineProperties.put(ActionPropertyType.MD5, headers.getHeaderString(ActionPropertyType.MD5.toString()));
        }

        // An empty set is left out, so actions see the key absent rather than an empty collection.
        if(!resourceAccessConfigurations.isEmpty()){
            pipelineProperties.put(ActionPropertyType.RESOURCE_ACCESS, resourceAccessConfigurations);
        }

        return pipelineProperties;
    }
}
