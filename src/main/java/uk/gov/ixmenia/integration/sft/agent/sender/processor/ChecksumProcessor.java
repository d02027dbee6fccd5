/*
 * Camel processor that reads the file in the exchange body, computes its checksums, and publishes
 * the SHA-256 value as the "checksum" header and the MD5 value as the "MD5" header, which
 * FileProcessor later reads into pipeline properties; both values are also added to the logging
 * context.
 */
package uk.gov.ixmenia.integration.sft.agent.sender.processor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

import uk.gov.ixmenia.integration.sft.agent.exception.ChecksumException;
import uk.gov.ixmenia.integration.sft.agent.utils.ChecksumUtils;
import uk.gov.ixmenia.integration.sft.agent.utils.MdcUtil;

@Slf4j
@ToString
public class ChecksumProcessor implements Processor {
    /**
     * Serves as both the header name and the logging context key for the MD5 value.
     */
    private static final String MD5 = "MD5";

    private final ChecksumUtils checksumUtils = new ChecksumUtils();

    @Override
    @SuppressFBWarnings(value = {"RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", "PATH_TRAVERSAL_IN"},
    justification = "No redundant null check performed : No user provided input")
    public void process(Exchange exchange) throws ChecksumException {
        log.info("Checksum Processor starting..");

        File file = exchange.getIn().getBody(File.class);

        Map<String, String> checksums;

        // The stream is opened from the file's URI and closed by try-with-resources once the
        // digests are taken; an I/O failure becomes a ChecksumException naming the file.
        try (InputStream inputStream = Files.newInputStream(Paths.get(file.toURI()))) {
            checksums = this.checksumUtils.generateAll(inputStream);
        } catch (IOException e) {
            throw new ChecksumException("Unable to generate checksums for file " + file.getName(), e);
        }

        // The generic "checksum" header carries the SHA-256 value, not MD5.
        exchange.getIn().setHeader("checksum", checksums.get("SHA-256"));
        exchange.getIn().setHeader(MD5, checksums.get("MD5"));
        
        MdcUtil.addMdcProperty(MdcUtil.SENDER_CHECKSUM, exchange.getIn().getHeader("checksum").toString());
        MdcUtil.addMdcProperty(MD5, exchange.getIn().getHeader(MD5).toString());
    }
}
