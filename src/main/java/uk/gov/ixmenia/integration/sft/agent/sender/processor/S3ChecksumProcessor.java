/*
 * Buffers an incoming message body in memory, computes its checksums and puts the body back as a
 * rewindable stream, so later processors can still read it. The SHA-256 digest goes into the
 * "checksum" header and the MD5 digest into the "MD5" header, and both are also added to the
 * logging MDC. A read failure becomes a ChecksumException, which both route builders retry with
 * back-off.
 */
package uk.gov.ixmenia.integration.sft.agent.sender.processor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.io.IOUtils;

import uk.gov.ixmenia.integration.sft.agent.exception.ChecksumException;
import uk.gov.ixmenia.integration.sft.agent.utils.ChecksumUtils;
import uk.gov.ixmenia.integration.sft.agent.utils.MdcUtil;

@Slf4j
@ToString
@SuppressFBWarnings("CRLF_INJECTION_LOGS")
public class S3ChecksumProcessor implements Processor {

    private static final String MD5 = "MD5";

    /**
     * One ChecksumUtils instance is shared by every exchange that passes through this processor.
     */
    private final ChecksumUtils checksumUtils = new ChecksumUtils();

    @Override
    public void process(final Exchange exchange) throws ChecksumException {
        log.info("Checksum Processor starting..");

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // The whole body is copied into memory, so heap use grows with file size.
            IOUtils.copy(exchange.getIn().getBody(InputStream.class), baos);
        } catch (IOException e) {
            log.error("Unable to read InputStream {}", e.getMessage());
            throw new ChecksumException(String.format("Unable to read InputStream: %s", e), e.getCause());
        }
        // The checksums and the later steps read this same byte array, so the bytes that are
        // hashed are the bytes that are sent.
        final byte[] bytes = baos.toByteArray();
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        final Map<String, String> checksums = checksumUtils.generateAll(bais);
        // rewind the buffered body so downstream processors can read it again
        bais.reset();
        exchange.getIn().setBody(bais);

        exchange.getIn().setHeader("checksum", checksums.get("SHA-256"));
        exchange.getIn().setHeader(MD5, checksums.get(MD5));

        MdcUtil.addMdcProperty(MdcUtil.SENDER_CHECKSUM, exchange.getIn().getHeader("checksum").toString());
        MdcUtil.addMdcProperty(MD5, exchange.getIn().getHeader(MD5).toString());
    }
}
