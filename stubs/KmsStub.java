/*
 * Stand-in for AWS KMS, for local runs and tests only; it is not part of the agent.
 *
 * Answers the two KMS calls the agent makes, over KMS's JSON protocol
 * (X-Amz-Target: TrentService.<Operation>): DescribeKey (KmsUtils) and GenerateDataKey (the S3
 * encryption client's KMS materials). Each key named at start gets its own random AES-256 master
 * key and is enabled; data keys are random and their ciphertext blob is the data key encrypted
 * with AES-GCM under that master key. Every other request is passed on unchanged to the S3
 * endpoint, because the agent points its encryption client at one endpoint for both S3 and KMS.
 *
 * Run: java stubs/KmsStub.java <port> <s3-endpoint-url> <key-arn> [<key-arn>...]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class KmsStub {

    private static final Set<String> UNFORWARDED_HEADERS =
            Set.of("host", "content-length", "connection", "expect", "transfer-encoding", "upgrade");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, SecretKey> MASTER_KEYS = new HashMap<>();
    private static final HttpClient S3_CLIENT = HttpClient.newHttpClient();

    private static String s3Endpoint;

    public static void main(String[] args) throws Exception {
        s3Endpoint = args[1].replaceAll("/+$", "");
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, RANDOM);
        for (int i = 2; i < args.length; i++) {
            MASTER_KEYS.put(args[i], generator.generateKey());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", KmsStub::handle);
        server.start();
        System.out.println("KMS stand-in listening on 127.0.0.1:" + args[0] + ", passing S3 calls to " + s3Endpoint);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (target != null && target.startsWith("TrentService.")) {
                answerKms(exchange, target.substring("TrentService.".length()), new String(body, StandardCharsets.UTF_8));
            } else {
                forwardToS3(exchange, body);
            }
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void answerKms(HttpExchange exchange, String operation, String request) throws IOException, GeneralSecurityException {
        String arn = findArn(field(request, "KeyId"));
        if (!"DescribeKey".equals(operation) && !"GenerateDataKey".equals(operation)) {
            sendError(exchange, "UnsupportedOperationException", operation + " is not served by this stand-in");
        } else if (arn == null) {
            sendError(exchange, "NotFoundException", "Key '" + field(request, "KeyId") + "' does not exist");
        } else if ("DescribeKey".equals(operation)) {
            String[] parts = arn.split(":");
            // KeyMetadata holds only these fixed fields, always enabled, whereas KMS also returns
            // fields such as the creation date and key spec and reports the key's actual state.
            sendJson(exchange, 200, String.format("{\"KeyMetadata\":{\"AWSAccountId\":\"%s\",\"Arn\":\"%s\",\"KeyId\":\"%s\","
                    + "\"Enabled\":true,\"KeyState\":\"Enabled\",\"KeyUsage\":\"ENCRYPT_DECRYPT\",\"KeyManager\":\"CUSTOMER\"}}",
                    parts[4], arn, parts[5].substring("key/".length())));
        } else {
            byte[] dataKey = new byte[numberOfBytes(request)];
            RANDOM.nextBytes(dataKey);
            sendJson(exchange, 200, String.format("{\"KeyId\":\"%s\",\"Plaintext\":\"%s\",\"CiphertextBlob\":\"%s\"}", arn,
                    Base64.getEncoder().encodeToString(dataKey),
                    Base64.getEncoder().encodeToString(encrypt(MASTER_KEYS.get(arn), dataKey, encryptionContext(request)))));
        }
    }

    /** Finds a started key by its ARN or by its key id. */
    private static String findArn(String keyId) {
        for (String arn : MASTER_KEYS.keySet()) {
            // Alias names and alias ARNs never match here, so they get NotFoundException in this
            // stub, unlike KMS, which resolves them to their key.
            if (arn.equals(keyId) || arn.endsWith(":key/" + keyId)) {
                return arn;
            }
        }
        return null;
    }

    private static int numberOfBytes(String request) {
        String bytes = Pattern.compile("\"NumberOfBytes\"\\s*:\\s*(\\d+)").matcher(request).results()
                .map(match -> match.group(1)).findFirst().orElse(null);
        if (bytes != null) {
            return Integer.parseInt(bytes);
        }
        // When neither NumberOfBytes nor KeySpec is sent, this stub returns a 32-byte key, and
        // NumberOfBytes wins when both are sent, with no range check. KMS rejects the request
        // unless exactly one of them is given.
        return "AES_128".equals(field(request, "KeySpec")) ? 16 : 32;
    }

    /** The encryption context, as sent, binds the blob to it as additional authenticated data. */
    private static byte[] encryptionContext(String request) {
        Matcher matcher = Pattern.compile("\"EncryptionContext\"\\s*:\\s*(\\{[^}]*})").matcher(request);
        return (matcher.find() ? matcher.group(1) : "").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] encrypt(SecretKey masterKey, byte[] dataKey, byte[] context) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, masterKey, new GCMParameterSpec(128, iv));
        cipher.updateAAD(context);
        byte[] sealed = cipher.doFinal(dataKey);
        return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void sendError(HttpExchange exchange, String type, String message) throws IOException {
        exchange.getResponseHeaders().add("x-amzn-ErrorType", type);
        sendJson(exchange, 400, String.format("{\"__type\":\"%s\",\"message\":\"%s\"}", type, message.replace("\"", "'")));
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void forwardToS3(HttpExchange exchange, byte[] body) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(s3Endpoint + exchange.getRequestURI()))
                .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(body));
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (!UNFORWARDED_HEADERS.contains(header.getKey().toLowerCase())) {
                header.getValue().forEach(value -> request.header(header.getKey(), value));
            }
        }
        HttpResponse<byte[]> response = S3_CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        response.headers().map().forEach((name, values) -> {
            if (!UNFORWARDED_HEADERS.contains(name.toLowerCase()) && !name.startsWith(":")) {
                exchange.getResponseHeaders().put(name, values);
            }
        });
        boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || response.body().length == 0;
        exchange.sendResponseHeaders(response.statusCode(), noBody ? -1 : response.body().length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body());
            }
        }
    }
}
