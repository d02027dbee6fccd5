/*
 * Sends files to an embedded Apache FtpServer over TLS, with the server demanding a client
 * certificate. Before each test, keytool creates a PKCS12 key store for each side and a trust
 * store holding the other side's certificate. The server then starts on a port chosen in advance,
 * with one user whose home is the ftp folder. config() puts the client key and trust stores into
 * httpClient.tls, and the ftpsSend action uses them. The handshake can only succeed if the agent
 * presents that certificate. The tests check one delivery, and the status messages that
 * FtpsSendAction logs for a bad login, a missing directory and a missing host.
 */
package uk.gov.ixmenia.integration.sft.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.gov.ixmenia.integration.sft.agent.AgentRunner.awaitFile;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import uk.gov.ixmenia.integration.sft.agent.action.impl.FtpsSendAction;
import uk.gov.ixmenia.integration.sft.agent.api.FtpStatus;

/** Sends to an embedded explicit-TLS FTP server that needs a client certificate. */
class FtpsTest {

    @TempDir
    Path dir;

    private FtpServer server;
    /**
     * The port is chosen before the server exists, so the agent config can name it.
     */
    private final int ftpPort = AgentRunner.freePort();

    /**
     * keytool comes from the running JDK and runs in the temporary folder, so relative store names
     * land there. Output goes to keytool.log, and any non-zero exit fails the test.
     */
    private void keytool(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-noprompt", "-storepass", "changeit"));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("keytool.log").toFile()).start().waitFor());
    }

    /** Each side gets a key store of its own and trusts the other side's certificate. */
    private void makeStores() throws Exception {
        for (String[] pair : new String[][] {{"server", "client"}, {"client", "server"}}) {
            // The SAN entry lets each certificate match a peer reached at 127.0.0.1.
            keytool("-genkeypair", "-alias", pair[0], "-keyalg", "RSA", "-dname", "CN=" + pair[0], "-ext", "SAN=ip:127.0.0.1",
                    "-keystore", pair[0] + ".p12", "-storetype", "PKCS12");
            keytool("-exportcert", "-alias", pair[0], "-keystore", pair[0] + ".p12", "-file", pair[0] + ".crt");
        }
        // Importing runs in a second loop because each trust store needs the other side's
        // certificate, which exists only after the first loop has exported both.
        for (String[] pair : new String[][] {{"server", "client"}, {"client", "server"}}) {
            keytool("-importcert", "-alias", pair[1], "-file", pair[1] + ".crt",
                    "-keystore", pair[0] + "-trust.p12", "-storetype", "PKCS12");
        }
    }

    @BeforeEach
    void startFtpsServer() throws Exception {
        makeStores();
        Files.createDirectories(dir.resolve("ftp/inbox"));
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(dir.resolve("server.p12").toFile());
        ssl.setKeystorePassword("changeit");
        ssl.setKeystoreType("PKCS12");
        ssl.setTruststoreFile(dir.resolve("server-trust.p12").toFile());
        ssl.setTruststorePassword("changeit");
        ssl.setTruststoreType("PKCS12");
        // With NEED, the server ends the handshake when the client sends no certificate it trusts.
        ssl.setClientAuthentication("NEED");
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // The passive address keeps data connections on the loopback interface.
        data.setPassiveAddress("127.0.0.1");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("agent");
        user.setPassword("secret");
        user.setHomeDirectory(dir.resolve("ftp").toString());
        // Write permission lets the user upload into its home directory.
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }

    @AfterEach
    void stopFtpsServer() {
        server.stop();
    }

    private String config(String routes) {
        return String.join("\n",
                "httpClient:",
                "  tls:",
                "    trustStorePath: '@DIR@/client-trust.p12'",
                "    trustStorePassword: changeit",
                "    trustStoreType: PKCS12",
                "    keyStorePath: '@DIR@/client.p12'",
                "    keyStorePassword: changeit",
                "    keyStoreType: PKCS12",
                "    supportedProtocols: [TLSv1.2]",
                "    supportedCiphers: [TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256]",
                routes);
    }

    private String ftpsAction(String properties) {
        // The port is passed as a quoted string, like the other action properties.
        return "[{name: ftpsSend, properties: {port: '" + ftpPort + "', " + properties + "}}]";
    }

    @Test
    void fileRouteDeliversTheFileToTheRemoteDirectory() throws Exception {
        try (AgentRunner agent = new AgentRunner(dir).start(config(String.join("\n",
                "sender:",
                "  routes:",
                "    - {name: toFtps, source: '@DIR@/out', errorFolder: err, actions: "
                        + ftpsAction("host: 127.0.0.1, remoteDir: inbox, username: agent, password: secret") + "}")))) {
            byte[] content = new byte[100_000];
            new java.util.Random(3).nextBytes(content);
            Files.createDirectories(dir.resolve("out"));
            Files.write(dir.resolve("out/data.bin"), content);

            // The archive copy appears only after the upload succeeded.
            awaitFile(dir.resolve("out/.archive/data.bin"));
            assertArrayEquals(content, Files.readAllBytes(dir.resolve("ftp/inbox/data.bin")));
        }
    }

    @Test
    void wrongPasswordMissingDirectoryOrMissingHostFailWithTheirStatus() throws Exception {
        String route = "    - {name: %s, actions: %s}";
        try (AgentRunner agent = new AgentRunner(dir).start(config(String.join("\n",
                "receiver:",
                "  routes:",
                String.format(route, "badLogin", ftpsAction("host: 127.0.0.1, remoteDir: inbox, username: agent, password: wrong")),
                String.format(route, "badDir", ftpsAction("host: 127.0.0.1, remoteDir: missing, username: agent, password: secret")),
                String.format(route, "noHost", ftpsAction("remoteDir: inbox, username: agent, password: secret")))))) {
            // The appender is attached to FtpsSendAction's logback logger after the agent has
            // started, and it collects every message the action logs from then on.
            ListAppender<ILoggingEvent> log = new ListAppender<>();
            log.start();
            ((Logger) LoggerFactory.getLogger(FtpsSendAction.class)).addAppender(log);
            byte[] content = "f".getBytes(StandardCharsets.UTF_8);
            Map<String, String> headers = Map.of("exchangeId", "x1", "checksum", DigestUtils.sha256Hex(content));

            assertEquals(500, agent.post("badLogin", "file", "a.txt", content, headers));
            assertEquals(500, agent.post("badDir", "file", "a.txt", content, headers));
            // The server's connection count is recorded before the request without a host.
            long connections = ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getTotalConnectionNumber();
            assertEquals(500, agent.post("noHost", "file", "a.txt", content, headers));
            // An unchanged count shows that the missing host was caught before any connection was
            // opened.
            assertEquals(connections,
                    ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getTotalConnectionNumber());

            // Joining all the messages lets each status be found wherever it was logged.
            String messages = log.list.stream().map(ILoggingEvent::getFormattedMessage).reduce("", String::concat);
            assertTrue(messages.contains(FtpStatus.SEND_FAIL_CAUSE_LOGIN.getMessage()), messages);
            assertTrue(messages.contains(FtpStatus.SEND_FAIL_CAUSE_CHANGE_DIRECTORY.getMessage()), messages);
            assertTrue(messages.contains("requires that host property is specified"), messages);
            // None of the three routes delivered a file.
            assertTrue(Files.notExists(dir.resolve("ftp/inbox/a.txt")));
        }
    }
}
