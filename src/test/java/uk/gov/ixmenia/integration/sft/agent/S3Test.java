/*
 * Integration tests for S3-backed routes. They cover reading objects from a source bucket and
 * moving them to an archive or error bucket, uploads by writeFileToS3 with checksum checks and
 * optional KMS client-side encryption, and the config check for archive and error buckets. The
 * processes, the shared stores directory and one S3Client are static and are set up once in
 * startStandIns before any test. The helpers get and exists use that client to inspect buckets
 * directly. The client is created only after the system properties are set and both ports answer.
 */
package uk.gov.ixmenia.integration.sft.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.gov.ixmenia.integration.sft.agent.AgentRunner.await;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

import uk.gov.ixmenia.integration.sft.agent.annotation.ArchiveAndErrorBucketsMustExist;

/**
 * Runs against s3proxy and the KMS stand-in in stubs/, each started here as its own process on a
 * free loopback port; the agent's AWS clients find them through the SDKs' system properties.
 */
class S3Test {

    /**
     * KEY_ARN is the only key the KMS stub is started with; UNKNOWN_ARN is never passed to it, so
     * requests for it are refused.
     */
    private static final String KEY_ARN = "arn:aws:kms:eu-west-2:111122223333:key/1234abcd-12ab-34cd-56ef-1234567890ab";
    private static final String UNKNOWN_ARN = "arn:aws:kms:eu-west-2:111122223333:key/00000000-0000-0000-0000-000000000000";

    /**
     * Static, so one directory holds the bucket folders, config and logs for the whole class,
     * while dir below is fresh per test.
     */
    @TempDir
    static Path stores;
    private static Process s3proxy;
    private static Process kms;
    private static String s3Url;
    private static String kmsUrl;
    private static S3Client s3;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIns() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        int s3Port = AgentRunner.freePort();
        int kmsPort = AgentRunner.freePort();
        s3Url = "http://127.0.0.1:" + s3Port;
        kmsUrl = "http://127.0.0.1:" + kmsPort;
        // With the jclouds filesystem provider, each directory under buckets is served as a
        // bucket, so this creates the five buckets the tests use.
        for (String bucket : List.of("source", "failing", "archive", "errors", "uploads")) {
            Files.createDirectories(stores.resolve("buckets").resolve(bucket));
        }
        Files.writeString(stores.resolve("s3proxy.conf"), String.join("\n",
                "s3proxy.endpoint=" + s3Url, "s3proxy.authorization=none", "jclouds.provider=filesystem",
                "jclouds.filesystem.basedir=" + stores.resolve("buckets"), "jclouds.identity=local",
                "jclouds.credential=local"));
        s3proxy = new ProcessBuilder(java, "-jar", "target/s3proxy.jar", "--properties",
                stores.resolve("s3proxy.conf").toString()).redirectErrorStream(true)
                .redirectOutput(stores.resolve("s3proxy.log").toFile()).start();
        // The single-file source launcher runs the stub with its port, the S3 URL it forwards
        // non-KMS calls to, and KEY_ARN.
        kms = new ProcessBuilder(java, "stubs/KmsStub.java", String.valueOf(kmsPort), s3Url, KEY_ARN)
                .redirectErrorStream(true).redirectOutput(stores.resolve("kms.log").toFile()).start();
        // These properties are set in this JVM before S3Client.create() reads them. Both
        // aws.secretAccessKey and aws.secretKey are set, so whichever name a credentials provider
        // reads finds the same value.
        System.setProperty("aws.endpointUrl", s3Url);
        System.setProperty("aws.region", "eu-west-2");
        System.setProperty("aws.accessKeyId", "local");
        System.setProperty("aws.secretAccessKey", "local");
        System.setProperty("aws.secretKey", "local");
        await("s3proxy and the KMS stand-in", () -> listening(s3Port) && listening(kmsPort));
        s3 = S3Client.create();
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @AfterAll
    static void stopStandIns() {
        s3.close();
        s3proxy.destroy();
        kms.destroy();
    }

    private static byte[] get(String bucket, String key) {
        return s3.getObjectAsBytes(request -> request.bucket(bucket).key(key)).asByteArray();
    }

    /**
     * Only NoSuchKeyException means absent; any other error propagates and fails the test.
     */
    private static boolean exists(String bucket, String key) {
        try {
            s3.headObject(request -> request.bucket(bucket).key(key));
            return true;
        } catch (NoSuchKeyException e) {
            return false;
        }
    }

    private static String s3Route(String name, String source, String destination) {
        return String.join("\n",
                "    - name: " + name,
                "      type: s3",
                "      source: " + source,
                "      archiveFolder: archive",
                "      errorFolder: errors",
                "      actions: [{name: httpRequest, properties: {destination: '" + destination + "'}}]");
    }

    @Test
    void s3RouteSendsEachObjectThenArchivesItOrMovesItToTheErrorBucket() throws Exception {
        // One redelivery 50 ms apart keeps the failing route quick. toNowhere posts to port 1 on
        // loopback, where nothing listens, so its object always fails. The receiver's inbox route
        // writes what fromBucket sends into dir/inbox.
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "sender:",
                "  retryBehaviour: {maximumRedeliveries: 1, redeliveryDelay: 50}",
                "  routes:",
                s3Route("fromBucket", "source", "http://127.0.0.1:@PORT@/inbox"),
                s3Route("toNowhere", "failing", "http://127.0.0.1:1/inbox"),
                "receiver:",
                "  routes: [{name: inbox, actions: [{name: writeFile, properties: {destination: '@DIR@/inbox'}}]}]"))) {
            s3.putObject(request -> request.bucket("source").key("good.txt"), RequestBody.fromString("good"));
            s3.putObject(request -> request.bucket("failing").key("bad.txt"), RequestBody.fromString("bad"));

            // A good object must be delivered, copied byte for byte to the archive bucket and
            // removed from its source bucket.
            await("archived object", () -> exists("archive", "good.txt"));
            assertEquals("good", Files.readString(dir.resolve("inbox/good.txt")));
            assertArrayEquals("good".getBytes(StandardCharsets.UTF_8), get("archive", "good.txt"));
            assertFalse(exists("source", "good.txt"));

            // A failed object must end up only in the error bucket, not in the archive, and be
            // removed from its source bucket.
            await("object in the error bucket", () -> exists("errors", "bad.txt"));
            assertArrayEquals("bad".getBytes(StandardCharsets.UTF_8), get("errors", "bad.txt"));
            assertFalse(exists("failing", "bad.txt"));
            assertFalse(exists("archive", "bad.txt"));
        }
    }

    @Test
    void writeFileToS3StoresPlainOrKmsEncryptedObjects() throws Exception {
        String route = "    - {name: %s, actions: [{name: writeFileToS3, properties: {destination: uploads, %s}}]}";
        String encryption = "awsEncryptionEndpointOverride: '" + kmsUrl + "', awsEncryptionRegionOverride: eu-west-2, keyARN: ";
        // plain stores under the key prefix inbound. elsewhere points S3 at port 1, so its upload
        // fails. encrypted uses the KMS stub and the prefix secure. unknownKey has no prefix and a
        // key the stub does not know.
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "receiver:",
                "  routes:",
                String.format(route, "plain", "rootDirectory: inbound"),
                String.format(route, "elsewhere", "awsOverrideEndpoint: 'http://127.0.0.1:1'"),
                String.format(route, "encrypted", "rootDirectory: secure, " + encryption + KEY_ARN),
                String.format(route, "unknownKey", encryption + UNKNOWN_ARN)))) {
            byte[] content = "to be stored".getBytes(StandardCharsets.UTF_8);
            // The MD5 header carries the raw digest in Base64, while checksum is the SHA-256 in
            // hex.
            String md5 = java.util.Base64.getEncoder().encodeToString(DigestUtils.md5(content));
            Map<String, String> headers = Map.of("exchangeId", "x1", "checksum", DigestUtils.sha256Hex(content),
                    "MD5", md5, "fileSize", String.valueOf(content.length));

            assertEquals(200, agent.post("plain", "file", "a.txt", content, headers));
            assertArrayEquals(content, get("uploads", "inbound/a.txt"));
            // For a single-part upload the ETag is the quoted hex MD5 of the bytes, which confirms
            // the content arrived unchanged.
            assertEquals("\"" + DigestUtils.md5Hex(content) + "\"",
                    s3.headObject(request -> request.bucket("uploads").key("inbound/a.txt")).eTag());
            // An MD5 header taken from other content makes the upload fail with 500, and nothing
            // is stored.
            assertEquals(500, agent.post("plain", "file", "b.txt", content,
                    Map.of("exchangeId", "x1", "checksum", DigestUtils.sha256Hex(content),
                            "MD5", java.util.Base64.getEncoder().encodeToString(DigestUtils.md5("other")),
                            "fileSize", String.valueOf(content.length))));
            assertFalse(exists("uploads", "inbound/b.txt"));
            assertEquals(500, agent.post("elsewhere", "file", "c.txt", content, headers));
            // Without an MD5 header the upload still succeeds.
            assertEquals(200, agent.post("plain", "file", "n.txt", content, Map.of("exchangeId", "x1",
                    "checksum", DigestUtils.sha256Hex(content), "fileSize", String.valueOf(content.length))));
            assertArrayEquals(content, get("uploads", "inbound/n.txt"));

            assertEquals(200, agent.post("encrypted", "file", "e.txt", content, headers));
            byte[] stored = get("uploads", "secure/e.txt");
            // AES-GCM adds a 16-byte tag, so the 12 bytes of content are stored as 28. ISO_8859_1
            // maps each byte to one char, so contains searches the raw bytes for the plaintext.
            assertEquals(content.length + 16, stored.length);
            assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("to be stored"));
            HeadObjectResponse head = s3.headObject(request -> request.bucket("uploads").key("secure/e.txt"));
            // These user-metadata entries hold the wrapped data key and the content encryption
            // algorithm that the encryption client writes.
            assertTrue(head.metadata().containsKey("x-amz-key-v2") && head.metadata().containsKey("x-amz-cek-alg"),
                    head.metadata().toString());

            // The stub refuses the unknown key, the upload fails with 500, and no object is left
            // at the unprefixed key.
            assertEquals(500, agent.post("unknownKey", "file", "u.txt", content, headers));
            assertFalse(exists("uploads", "u.txt"));
        }
    }

    @Test
    void checkNeedsTheArchiveAndErrorBucketsOfS3Routes() throws Exception {
        String config = "sender:\n  routes:\n" + s3Route("checked", "source", "http://127.0.0.1:1/") + "\n";
        Path file = dir.resolve("config.yml");
        Files.writeString(file, config);
        assertNull(ConfigCheckTest.check(file));
        // Only the error bucket changes, to a name for which no bucket directory exists, so the
        // second check must fail with the annotation's message.
        Files.writeString(file, config.replace("errorFolder: errors", "errorFolder: no-such-bucket"));
        assertTrue(ConfigCheckTest.check(file).getMessage().contains(ArchiveAndErrorBucketsMustExist.MESSAGE));
    }
}
