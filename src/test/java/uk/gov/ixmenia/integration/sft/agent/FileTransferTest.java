/*
 * Tests the path from a watched folder through HTTP to a receiving route that writes files, all
 * within one agent. One test starts the agent as a separate JVM with environment values and an
 * included config file. The others run it in-process through AgentRunner.start. They cover a large
 * binary transfer, a send to a missing route, the receiver's status codes for bad requests, and a
 * router that switches destination after a set number of files.
 */
package uk.gov.ixmenia.integration.sft.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static uk.gov.ixmenia.integration.sft.agent.AgentRunner.awaitFile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTransferTest {

    /**
     * INBOX is a receiver route writing into the inbox folder. It serves as a whole config, and
     * also as the tail of larger ones.
     */
    private static final String INBOX = String.join("\n",
            "receiver:",
            "  routes:",
            "    - name: inbox",
            "      actions:",
            "        - name: writeFile",
            "          properties: {destination: '@DIR@/inbox'}");

    @TempDir
    Path dir;

    @Test
    void agentStartedFromTheCommandLineFillsInTheEnvironmentAndIncludes() throws Exception {
        AgentRunner runner = new AgentRunner(dir);
        // AgentRunner substitutes tokens only in the main config, so the included file gets the
        // folder path here.
        Files.writeString(dir.resolve("receiver.yml"), INBOX.replace("@DIR@", dir.toString()) + "\n");
        // ${AGENT_TEST_DATA} is filled from the environment handed to the new process. The
        // included receiver.yml sits in the temporary folder, which startProcess puts first on the
        // class path.
        Process agent = runner.startProcess(String.join("\n",
                "sender:",
                "  routes:",
                "    - name: outbox",
                "      source: ${AGENT_TEST_DATA}/outbox",
                "      errorFolder: .error",
                "      actions: [{name: httpRequest, properties: {destination: 'http://127.0.0.1:@PORT@/inbox'}}]",
                "<#include \"receiver.yml\">",
                ""), Map.of("AGENT_TEST_DATA", dir.toString()));
        try {
            Files.createDirectories(dir.resolve("outbox"));
            Files.writeString(dir.resolve("outbox/a.txt"), "started");
            // awaitFile polls up to 300 times at 100 ms, which also covers the separate JVM's
            // start-up time.
            awaitFile(dir.resolve("inbox/a.txt"));
            assertEquals("started", Files.readString(dir.resolve("inbox/a.txt")));
        } finally {
            // Destroying the process and waiting for it means it is gone before JUnit removes the
            // temporary folder.
            agent.destroy();
            agent.waitFor();
        }
    }

    @Test
    void fileDroppedIntoWatchedFolderIsPostedToTheReceiverAndWritten() throws Exception {
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "sender:",
                "  retryBehaviour: {maximumRedeliveries: 0}",
                "  routes:",
                "    - name: outbox",
                "      source: @DIR@/outbox",
                "      errorFolder: .error",
                "      actions:",
                "        - name: httpRequest",
                "          properties: {destination: 'http://127.0.0.1:@PORT@/inbox'}",
                "    - name: misdirected",
                "      source: @DIR@/misdirected",
                "      errorFolder: .error",
                "      actions: [{name: httpRequest, properties: {destination: 'http://127.0.0.1:@PORT@/nowhere'}}]",
                INBOX))) {
            // A fixed seed makes the 300,000 random bytes the same on every run.
            byte[] content = new byte[300_000];
            new java.util.Random(7).nextBytes(content);
            Files.createDirectories(dir.resolve("outbox"));
            Files.write(dir.resolve("outbox/data.bin"), content);

            // Archiving follows a successful send, so the received copy exists by the time the
            // bytes are compared.
            awaitFile(dir.resolve("outbox/.archive/data.bin"));
            assertArrayEquals(content, Files.readAllBytes(dir.resolve("inbox/data.bin")));
            assertFalse(Files.exists(dir.resolve("outbox/data.bin")));

            Files.createDirectories(dir.resolve("misdirected"));
            Files.write(dir.resolve("misdirected/lost.bin"), content);
            // /nowhere has no receiving route (answered 404, as the next test shows), so this file
            // ends in the error folder.
            awaitFile(dir.resolve("misdirected/.error/lost.bin"));
        }
    }

    @Test
    void receiverAnswersNotFoundBadRequestAndServerError() throws Exception {
        try (AgentRunner agent = new AgentRunner(dir).start(INBOX)) {
            byte[] content = "payload".getBytes(StandardCharsets.UTF_8);
            Map<String, String> good = Map.of("exchangeId", "x1", "checksum", DigestUtils.sha256Hex(content));

            // The failures are: an unknown route gives 404; a part not named "file", a "|" in the
            // name, or a fileName header starting with ".." gives 400; and a checksum that does
            // not match the content gives 500.
            assertEquals(404, agent.post("nowhere", "file", "a.txt", content, good));
            assertEquals(400, agent.post("inbox", "other", "a.txt", content, good));
            assertEquals(400, agent.post("inbox", "file", "a|b.txt", content, good));
            assertEquals(400, agent.post("inbox", "file", "a.txt", content,
                    Map.of("exchangeId", "x1", "checksum", "c", "fileName", "..secret")));
            assertEquals(500, agent.post("inbox", "file", "a.txt", content,
                    Map.of("exchangeId", "x1", "checksum", DigestUtils.sha256Hex("other"))));
            // None of the rejected posts left a file behind.
            assertFalse(Files.exists(dir.resolve("inbox/a.txt")));

            // The route name "INBOX" matches the route "inbox", so route lookup ignores case.
            assertEquals(200, agent.post("INBOX", "file", "a.txt", content, good));
            assertArrayEquals(content, Files.readAllBytes(dir.resolve("inbox/a.txt")));
        }
    }

    @Test
    void routerSwitchesToSecondDestinationOnceTheLimitIsReached() throws Exception {
        // With limit 2, the first two files go to "destination" and later ones to "destination-2".
        // The route also sets "until".
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "sender:",
                "  routes:",
                "    - name: limited",
                "      source: @DIR@/outbox",
                "      errorFolder: .error",
                "      actions:",
                "        - name: httpRequest",
                "          properties:",
                "            destination: 'http://127.0.0.1:@PORT@/first'",
                "            destination-2: 'http://127.0.0.1:@PORT@/second'",
                "            limit: '2'",
                "            until: '60'",
                "receiver:",
                "  routes:",
                "    - name: first",
                "      actions: [{name: writeFile, properties: {destination: '@DIR@/first'}}]",
                "    - name: second",
                "      actions: [{name: writeFile, properties: {destination: '@DIR@/second'}}]"))) {
            Files.createDirectories(dir.resolve("outbox"));
            for (String name : new String[] {"1.txt", "2.txt", "3.txt"}) {
                Files.writeString(dir.resolve("outbox").resolve(name), name);
                // Waiting for each archive before writing the next file fixes the order in which
                // the files are counted.
                awaitFile(dir.resolve("outbox/.archive").resolve(name));
            }
            assertEquals("1.txt", Files.readString(dir.resolve("first/1.txt")));
            assertEquals("2.txt", Files.readString(dir.resolve("first/2.txt")));
            // The third file crossed the limit and was written by the "second" route.
            assertEquals("3.txt", Files.readString(dir.resolve("second/3.txt")));
        }
    }
}
