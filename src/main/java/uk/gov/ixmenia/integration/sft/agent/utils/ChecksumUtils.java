/*
 * Computes content checksums from streams or byte arrays. It can produce a single SHA-256 as
 * lowercase hex, or a map holding SHA-256 hex and Base64 MD5 filled in one read pass. Streams are
 * read in fixed chunks until read returns zero or less. A DigestInputStream gets special handling:
 * toDigestInputStream wraps a stream so a SHA-256 digest builds up while someone else reads it,
 * and generate then takes that digest without reading. I/O and algorithm failures are logged and
 * rethrown as ChecksumException.
 */
package uk.gov.ixmenia.integration.sft.agent.utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.gov.ixmenia.integration.sft.agent.exception.ChecksumException;

@SuppressFBWarnings(
    value = "WEM_WEAK_EXCEPTION_MESSAGING",
    justification = "no value in extra message")
public class ChecksumUtils {

    private static final String UNABLE_TO_OPEN_INPUT_STREAM = "Unable to open InputStream.";
    private static final String FAILED_TO_CLOSE_INPUT_STREAM = "Failed to close input stream.";
    private static final String NO_SUCH_ALGORITHM = "No Such Algorithm.";

    /**
     * 320 * 1024 = 327,680 bytes, allocated fresh on every checksum call.
     */
    private static final Integer BYTE_ARRAY_SIZE = 320 * 1024;

    private static final String SHA_256 = "SHA-256";
    private static final String MD5 = "MD5";

    private static final Logger LOGGER = LoggerFactory.getLogger(ChecksumUtils.class);

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Writes two characters per byte, high nibble first. The & 0xf masks away sign extension: byte
     * 0xA7 is -89, -89 >> 4 is -6, -6 & 0xf is 10, giving 'a', then -89 & 0xf is 7, giving "a7".
     */
    private static String toHex(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0xf];
            chars[i * 2 + 1] = HEX_DIGITS[data[i] & 0xf];
        }
        return new String(chars);
    }

    /**
     * A stream that is already digesting is returned as is, whatever its algorithm, so it is never
     * wrapped twice. Any other stream gets a new SHA-256 digest.
     */
    public static DigestInputStream toDigestInputStream(InputStream stream) throws ChecksumException {
        return stream instanceof DigestInputStream ? (DigestInputStream) stream :
            new DigestInputStream(stream, getMessageDigest(SHA_256));
    }

    /**
     * The caller still owns the stream; it is not closed here.
     */
    public String generate(final InputStream stream) throws ChecksumException {
        return generateChecksum(stream);
    }

    public String generate(final byte[] bytes) throws ChecksumException {
        String checksum = "";

        // Try-with-resources closes the array stream. A close failure is only logged, and a
        // checksum already computed is still returned.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
            checksum = generateChecksum(bais);
        } catch (IOException e) {
            LOGGER.error(FAILED_TO_CLOSE_INPUT_STREAM, e);
        }

        return checksum;
    }

    private String generateChecksum(final InputStream stream) throws ChecksumException {
        LOGGER.debug("Checksum generation start");

        final String checksum;

        try {
            MessageDigest messageDigest;
            // Nothing is read from a DigestInputStream here, so the caller must have consumed it
            // fully first, or the hash covers only what was read so far. digest() also resets it.
            if (stream instanceof DigestInputStream) {
                LOGGER.debug("Found DigestInputStream");
                messageDigest = ((DigestInputStream) stream).getMessageDigest();
            } else {
                messageDigest = getMessageDigest(SHA_256);
                final byte[] buffer = new byte[BYTE_ARRAY_SIZE];

                int numOfBytesRead;
                // The loop ends at end of stream (-1) and also on a zero-length read. An empty
                // stream yields the SHA-256 of no bytes.
                while ((numOfBytesRead = stream.read(buffer)) > 0) {
                    messageDigest.update(buffer, 0, numOfBytesRead);
                }
            }

            // A 32-byte SHA-256 becomes 64 hex characters.
            checksum = toHex(messageDigest.digest());
        } catch (IOException e) {
            LOGGER.error(UNABLE_TO_OPEN_INPUT_STREAM, e);
            throw new ChecksumException(UNABLE_TO_OPEN_INPUT_STREAM, e);
        }

        LOGGER.debug("Checksum generation end");

        return checksum;
    }

    public Map<String, String> generateAll(final InputStream stream) throws ChecksumException {
        return generateChecksums(stream);
    }

    public Map<String, String> generateAll(final byte[] bytes) throws ChecksumException {
        Map<String, String> checksums = new ConcurrentHashMap<>();

        // Same close handling as generate(byte[]): the map already computed survives a logged
        // close failure.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
            checksums = generateChecksums(bais);
        } catch (IOException e) {
            LOGGER.error(FAILED_TO_CLOSE_INPUT_STREAM, e);
        }

        return checksums;
    }

    private Map<String, String> generateChecksums(final InputStream stream) throws ChecksumException {
        LOGGER.debug("Checksum generation start");

        final String checksumMd5;
        final String checksumSha256;
        try {
            MessageDigest messageDigestSha256 = getMessageDigest(SHA_256);
            MessageDigest messageDigestMd5 = getMessageDigest(MD5);

            final byte[] buffer = new byte[BYTE_ARRAY_SIZE];

            int numOfBytesRead;
            // Both digests are updated from the same buffer slice, so the stream is read once for
            // the two hashes. A DigestInputStream is read here like any other stream.
            while ((numOfBytesRead = stream.read(buffer)) > 0) {
                messageDigestSha256.update(buffer, 0, numOfBytesRead);
                messageDigestMd5.update(buffer, 0, numOfBytesRead);
            }

            // MD5 is Base64 encoded (16 bytes become 24 characters with padding), whereas SHA-256
            // is hex. Callers must compare each value in its own encoding.
            checksumMd5 = new String(Base64.encodeBase64(messageDigestMd5.digest()), Charset.defaultCharset());
            checksumSha256 = toHex(messageDigestSha256.digest());
        } catch (IOException e) {
            LOGGER.error(UNABLE_TO_OPEN_INPUT_STREAM, e);
            throw new ChecksumException(UNABLE_TO_OPEN_INPUT_STREAM, e);
        }

        // Keys are the algorithm names "SHA-256" and "MD5".
        final Map<String, String> checksums = new ConcurrentHashMap<>();
        checksums.put(SHA_256, checksumSha256);
        checksums.put(MD5, checksumMd5);

        LOGGER.debug("Checksum generation end");

        return checksums;
    }

    private static MessageDigest getMessageDigest(final String messageDigestName) throws ChecksumException {
        try {
            // getInstance returns a new digest object on each call, so no digest state is shared
            // between calls or threads.
            return MessageDigest.getInstance(messageDigestName);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(NO_SUCH_ALGORITHM, e);
            throw new ChecksumException(NO_SUCH_ALGORITHM, e);
        }
    }
}
