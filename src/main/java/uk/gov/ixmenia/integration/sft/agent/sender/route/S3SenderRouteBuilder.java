/*
 * Builds one Camel route that polls an S3 bucket, drops objects it has already seen, and passes
 * each new object through MDC setup, checksumming, the injected file processor and archiving. The
 * S3 client is created and bound in the Camel registry while the endpoint URI is built, so
 * configure must run with a context attached. Stream and checksum failures are retried per
 * SenderRetryBehaviour and then handed to S3ErrorProcessor, and every completed exchange goes to
 * the elapsed-time processor.
 */
package uk.gov.ixmenia.integration.sft.agent.sender.route;

import javax.annotation.Resource;

import lombok.ToString;

import org.apache.camel.LoggingLevel;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.spi.Registry;
import org.apache.camel.support.processor.idempotent.MemoryIdempotentRepository;
import org.springframework.beans.factory.annotation.Autowired;

import software.amazon.awssdk.services.s3.S3Client;

import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;
import uk.gov.ixmenia.integration.sft.agent.exception.ChecksumException;
import uk.gov.ixmenia.integration.sft.agent.exception.StreamException;
import uk.gov.ixmenia.integration.sft.agent.sender.processor.ElapsedTimeProcessor;
import uk.gov.ixmenia.integration.sft.agent.sender.processor.MdcProcessor;
import uk.gov.ixmenia.integration.sft.agent.sender.processor.S3ArchiveProcessor;
import uk.gov.ixmenia.integration.sft.agent.sender.processor.S3ChecksumProcessor;
import uk.gov.ixmenia.integration.sft.agent.sender.processor.S3ErrorProcessor;
import uk.gov.ixmenia.integration.sft.agent.sender.retry.SenderRetryBehaviour;

@ToString
public class S3SenderRouteBuilder extends RouteBuilder {

    private SendingRoute route;
    private S3ChecksumProcessor checksumProcessor;
    private MdcProcessor mdcProcessor;
    /**
     * Spring injects this rather than a constructor, so it is only present once injection has run.
     */
    @Autowired
    private Processor fileProcessor;
    private S3ArchiveProcessor s3ArchiveProcessor;
    private S3ErrorProcessor s3ErrorProcessor;
    private Processor elapsedTimeProcessor;

    @Resource(name = "apikey")
    private String apikey;

    /**
     * These default retry settings are replaced only by the two-argument public constructor.
     */
    private SenderRetryBehaviour senderRetryBehaviour = new SenderRetryBehaviour();

    protected S3SenderRouteBuilder() {
        this.checksumProcessor = new S3ChecksumProcessor();
        this.mdcProcessor = new MdcProcessor();
        this.elapsedTimeProcessor = new ElapsedTimeProcessor();
        this.s3ArchiveProcessor = new S3ArchiveProcessor();
        this.s3ErrorProcessor = new S3ErrorProcessor();
    }

    protected S3SenderRouteBuilder(final SendingRoute route) {
        this();
        this.route = route;
    }

    public S3SenderRouteBuilder(final SendingRoute route, final SenderRetryBehaviour senderRetryBehaviour) {
        this(route);
        this.senderRetryBehaviour = senderRetryBehaviour;
    }

    /**
     * Duplicates are keyed on object key plus ETag in an in-memory store of 1000 entries, so the
     * check does not survive a restart; skipDuplicate(false) lets a duplicate through marked with
     * the CamelDuplicateMessage property, so that the filter can log it before stopping.
     */
    @Override
    public void configure() {

        onCompletion()
                .process(elapsedTimeProcessor);

        // Camel requires builder-level onCompletion and onException to be declared before any
        // from(), so this order must be kept.
        setExceptionProcess();

        // objects already seen with the same key and ETag are logged and dropped
        from(monitoredUri())
                .autoStartup(this.route.isAutoStart())
                .routeId(this.route.getName())
                .threads(this.route.getThreadPoolSize(), this.route.getMaxThreadPoolSize())
                .idempotentConsumer(simple("${in.headers[CamelAwsS3Key]}:${in.headers[CamelAwsS3ETag]}"), MemoryIdempotentRepository.memoryIdempotentRepository(1000))
                .skipDuplicate(false)
                .filter(exchangeProperty("CamelDuplicateMessage").isEqualTo(Boolean.TRUE))
                .log("Duplicate message detected CamelAwsS3Key=${in.headers[CamelAwsS3Key]}, CamelAwsS3ETag=${in.headers[CamelAwsS3ETag]}")
                .stop()
                .end()
                .setHeader("route", constant(this.route))
                .setHeader("apikey", constant(apikey))
                .process(mdcProcessor)
                .id(this.route.getName() + "-mdcProcessor")
                .process(checksumProcessor)
                .id(this.route.getName() + "-checksumProcessor")
                .process(fileProcessor)
                .id(this.route.getName() + "-fileProcessor")
                .process(s3ArchiveProcessor)
                .id(this.route.getName() + "-s3ArchiveProcessor");
    }

    private String monitoredUri() {
        S3Client s3Client = S3Client.create();
        String clientName = this.route.getName() + "-client";
        Registry registry = getContext().getRegistry();
        registry.bind(clientName, s3Client);

        return String.format(
                "%s?%s&%s&%s&%s",
                getCamelS3ComponentUri(this.route.getSource()),
                "amazonS3Client=#" + clientName,
                "deleteAfterRead=true",
                getMaxMessagesPerPoll(this.route.getMaxMessagesPerPoll()),
                getPollDelay(this.route.getPollDelay()));
    }

    private String getCamelS3ComponentUri(String path) {
        return String.format("aws2-s3://%s", path);
    }

    private String getPollDelay(int pollDelay) {
        return String.format("delay=%s", pollDelay);
    }

    private String getMaxMessagesPerPoll(int maxMessagesPerPoll) {
        return String.format("maxMessagesPerPoll=%s", maxMessagesPerPoll);
    }

    /**
     * useOriginalMessage makes the handler work on the message as it came from S3, before the
     * route set its headers or replaced the body, so route and apikey are set again here for
     * S3ErrorProcessor, which needs route.
     */
    private void setExceptionProcess() {
        onException(StreamException.class, ChecksumException.class)
                .maximumRedeliveries(senderRetryBehaviour.getMaximumRedeliveries())
                .backOffMultiplier(senderRetryBehaviour.getBackOffMultiplier())
                .redeliveryDelay(senderRetryBehaviour.getRedeliveryDelay())
                .maximumRedeliveryDelay(senderRetryBehaviour.getMaximumRedeliveryDelay())
                .useOriginalMessage()
                .useExponentialBackOff()
                .retryAttemptedLogLevel(LoggingLevel.WARN)
                .setHeader("route", constant(this.route))
                .setHeader("apikey", constant(apikey))
                .process(s3ErrorProcessor)
                .id(this.route.getName() + "-s3ErrorProcessor")
                .end();
    }
}
