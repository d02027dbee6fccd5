package uk.gov.ixmenia.integration.sft.agent;

import static org.junit.jupiter.api.Assertions.fail;

import io.dropwizard.testing.DropwizardTestSupport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Starts the agent as AgentApplication joins it, from a config written into a temporary folder.
 * In the config text, @DIR@ stands for that folder, @PORT@ for the application port and @ADMIN@
 * for the admin port. The header ends inside the health section, so a config may start with indented
 * health keys.
 */
public class AgentRunner implements AutoCloseable {

    private static final String HEADER = String.join("\n",
            "server:",
            "  applicationConnectors: [{type: http, bindHost: 127.0.0.1, port: @PORT@}]",
            "  adminConnectors: [{type: http, bindHost: 127.0.0.1, port: @ADMIN@}]",
            "health:",
            "  delayedShutdownHandlerEnabled: false",
            "");

    public final Path dir;
    public final int port = freePort();
    public final int adminPort = freePort();
    private DropwizardTestSupport<AgentConfiguration> support;

    public AgentRunner(Path dir) {
        this.dir = dir;
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Path writeConfig(String config) throws IOException {
        Path file = dir.resolve("config.yml");
        Files.writeString(file, (HEADER + config).replace("@DIR@", dir.toString())
                .replace("@ADMIN@", String.valueOf(adminPort)).replace("@PORT@", String.valueOf(port)));
        return file;
    }

    public AgentRunner start(String config) throws Exception {
        Path file = writeConfig(config);
        AgentApplication.setConfigFileDirectory("server", file.toString());
        support = new DropwizardTestSupport<>(AgentApplication.class, file.toString());
        support.before();
        return this;
    }

    /**
     * Starts the agent as its own process, as the README does, with this folder first on the class
     * path and the given environment; the output goes to agent.log in this folder.
     */
    public Process startProcess(String config, Map<String, String> environment) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"),
                AgentApplication.class.getName(), "server", writeConfig(config).toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("agent.log").toFile());
        builder.environment().putAll(environment);
        return builder.start();
    }

    @Override
    public void close() {
        if (support != null) {
            support.after();
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + "/" + path;
    }

    /** Posts one part to a receiving route with the given headers; returns the status code. */
    public int post(String route, String part, String fileName, byte[] content, Map<String, String> headers)
            throws IOException {
        HttpPost post = new HttpPost(url(route));
        post.setEntity(MultipartEntityBuilder.create()
                .addBinaryBody(part, content, ContentType.DEFAULT_BINARY, fileName).build());
        headers.forEach(post::setHeader);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            return client.execute(post, response -> response.getStatusLine().getStatusCode());
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Timed out waiting for " + what);
    }

    public static void awaitFile(Path file) throws InterruptedException {
        await(file.toString(), () -> Files.exists(file));
    }
}
