/*
 * Builds Camel routes that pick up local files from a route's source folder and pass each one
 * through MDC setup, checksumming and the injected file processor. With no cron schedules it makes
 * a single polling route; otherwise it makes one route per schedule, each with the same endpoint
 * options plus a Spring cron scheduler. What happens to a file afterwards is set in the endpoint
 * URI: moveFailed sends failures to the error folder, and a successful send deletes, archives or
 * leaves the file. Stream and checksum failures are first retried per SenderRetryBehaviour, and
 * every finished exchange goes through the error-action and elapsed-time processors.
 */
package uk.gov.ixmenia.integration.sft.agent.sender.route;

import javax.annotation.Resource;

import org.apache.camel.LoggingLevel;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import uk.gov.ixmenia.integration.sft.agent.api.CronSchedule;
import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;
import uk.gov.ixmenia.integration.sft.agent.config.ReadLockConfiguration;
import uk.gov.ixmenia.integration.sft.agent.exception.ChecksumException;
import uk.gov.ixmenia.integration.sft.agent.exception.StreamException;
import uk.gov.ixmenia.integration.sft.agent.sender.processor.ChecksumProcessor;
import uk.gov.ixmenia.integration.sft.agent.sender.processor.ElapsedTimeProcessor;
import uk.gov.ixmenia.integration.sft.agent.sender.processor.ErrorActionProcessor;
import uk.gov.ixmenia.integration.sft.agent.sender.processor.MdcProcessor;
import uk.gov.ixmenia.integration.sft.agent.sender.retry.SenderRetryBehaviour;

public class SenderRouteBuilder extends RouteBuilder {

    /**
     * The archive folder is filled in here to have the file component move a sent file there.
     */
    private static final String MOVE_STRING = "&move=%s";

    private final ChecksumProcessor checksumProcessor;
    private final MdcProcessor mdcProcessor;
    protected final Processor elapsedTimeProcessor;

    @Resource(name = "readLockConfiguration")
    private ReadLockConfiguration readLockConfiguration = new ReadLockConfiguration();

    /**
     * When this is non-empty, the whole string replaces the read-lock options built from
     * readLockConfiguration.
     */
    @Resource(name = "fileQueryParameters")
    private String fileQueryParameters = "";

    protected SendingRoute route;

    @Autowired
    private Processor fileProcessor;

    @Autowired
    protected ErrorActionProcessor errorActionProcessor;

    @Resource(name = "apikey")
    private String apikey;

    private SenderRetryBehaviour senderRetryBehaviour = new SenderRetryBehaviour();

    protected SenderRouteBuilder() {
        this.checksumProcessor = new ChecksumProcessor();
        this.mdcProcessor = new MdcProcessor();
        this.elapsedTimeProcessor = new ElapsedTimeProcessor();
    }

    protected SenderRouteBuilder(SendingRoute route) {
        this();
        this.route = route;
    }

    public SenderRouteBuilder(final SendingRoute route, final SenderRetryBehaviour senderRetryBehaviour) {
        this(route);
        this.senderRetryBehaviour = senderRetryBehaviour;
    }

    /**
     * onCompletion and onException are declared first because Camel rejects them once a from() has
     * been added.
     */
    @Override
    public void configure() {

        onCompletion()
                .process(errorActionProcessor)
                .id(this.route.getName() + "-errorActionProcessor")
                .process(elapsedTimeProcessor);

        setExceptionProcess();

        if (route.getSchedules().isEmpty()) {
            buildFrom(monitoredUri());
        } else {
            this.route.getSchedules().forEach(schedule -> buildFrom(monitoredUriWithSchedule(schedule)));
        }

    }

    /**
     * The route count covers only routes this builder has already defined: with one route defined,
     * routeCount is 1 and the id becomes name-2. Each id is also used as the prefix for its
     * processor ids.
     */
    protected void buildFrom(String url) {
        // Camel ids must be unique, so the second and later schedules get "-2", "-3" and so on.
        int routeCount = getRouteCollection().getRoutes().size();
        String routeId = routeCount == 0 ? this.route.getName() : this.route.getName() + "-" + (routeCount + 1);
        from(url)
                .autoStartup(this.route.isAutoStart())
                .routeId(routeId)
                .threads(this.route.getThreadPoolSize(), this.route.getMaxThreadPoolSize())
                .setHeader("route", constant(this.route))
                .setHeader("apikey", constant(apikey))
                .process(mdcProcessor)
                .id(routeId + "-mdcProcessor")
                .process(checksumProcessor)
                .id(routeId + "-checksumProcessor")
                .process(fileProcessor)
                .id(routeId + "-fileProcessor");
    }

    /**
     * Only StreamException and ChecksumException are retried, each time on the message as first
     * received; no error processor is attached, so a file that still fails is left to the file
     * endpoint's moveFailed option.
     */
    protected void setExceptionProcess() {
        onException(StreamException.class, ChecksumException.class)
                .maximumRedeliveries(senderRetryBehaviour.getMaximumRedeliveries())
                .backOffMultiplier(senderRetryBehaviour.getBackOffMultiplier())
                .redeliveryDelay(senderRetryBehaviour.getRedeliveryDelay())
                .maximumRedeliveryDelay(senderRetryBehaviour.getMaximumRedeliveryDelay())
                .useOriginalMessage()
                .useExponentialBackOff()
                .retryAttemptedLogLevel(LoggingLevel.WARN)
                .end();
    }

    protected String monitoredUri() {
        String monitoredUri = String.format("%s?moveFailed=%s&include=%s&%s",
                getCamelFileComponentUri(route.getSource()),
                route.getErrorFolder(),
                route.getFilenameRegex(),
                buildCamelFileQueryParameters());

        if (route.isRecursive()) {
            // Recursive polling skips anything under the error and archive folders, so files moved
            // there are not picked up again.
            monitoredUri = monitoredUri.concat("&recursive=true&antExclude=**/" + route.getErrorFolder() + "/*,**/" + route.getArchiveFolder() + "/*");
        }
        if (route.isDeleteOnSend()) {
            monitoredUri = monitoredUri.concat("&delete=true");
        } else if (route.isArchiveOnSend()) {
            if (route.getArchiveFolder() == null) {
                monitoredUri = monitoredUri.concat(String.format(MOVE_STRING, SendingRoute.DEFAULT_ARCHIVE_FOLDER));
            } else {
                monitoredUri = monitoredUri.concat(String.format(MOVE_STRING, route.getArchiveFolder()));
            }
        } else {
            // With neither delete nor archive set, noop=true leaves the file where it is.
            monitoredUri = monitoredUri.concat("&noop=true");
        }
        return monitoredUri;
    }

    /**
     * The return type is Object only because the value feeds the %s in monitoredUri; both branches
     * return a String, and an empty or null setting falls back to the read-lock string.
     */
    private Object buildCamelFileQueryParameters() {
        if (StringUtils.isEmpty(fileQueryParameters)) {
            return getCamelReadLockConfigurationString();
        } else {
            return fileQueryParameters;
        }
    }

    /**
     * The cron is appended after the full base URI, so each scheduled route gets the same options
     * plus its own cron; for "0 0/5 * * * ?" the parameter becomes scheduler.cron=0+0/5+*+*+*+?.
     */
    protected String monitoredUriWithSchedule(final CronSchedule cronSchedule) {
        String monitoredUri = monitoredUri();
        if (!route.getSchedules().isEmpty()) {
            // spaces in the cron expression are encoded as '+' for the endpoint URI
            monitoredUri = monitoredUri.concat(String.format("&scheduler=spring&scheduler.cron=%s", cronSchedule.getSchedule().replace(' ', '+')));
        }
        return monitoredUri;
    }

    protected String getCamelFileComponentUri(String path) {
        return String.format("file://%s", path);
    }

    /**
     * The %d fields must come back as integral values, or String.format throws
     * IllegalFormatConversionException.
     */
    protected String getCamelReadLockConfigurationString() {
        return String.format(
                "readLock=%s"
                        + "&readLockTimeout=%d"
                        + "&readLockCheckInterval=%d"
                        + "&greedy=%b"
                        + "&readLockMinLength=%d"
                        + "&readLockMinAge=%d"
                        + "&readLockLoggingLevel=%s"
                        + "&readLockMarkerFile=%s",
                readLockConfiguration.getType(),
                readLockConfiguration.getTimeout(),
                readLockConfiguration.getCheckInterval(),
                readLockConfiguration.isGreedy(),
                readLockConfiguration.getMinLength(),
                readLockConfiguration.getMinAge(),
                readLockConfiguration.getLoggingLevel(),
                readLockConfiguration.isMarkerFile()
        );
    }

}
