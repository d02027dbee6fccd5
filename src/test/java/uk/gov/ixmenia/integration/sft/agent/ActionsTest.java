/*
 * Runs route actions end to end. Each test starts an agent from inline YAML through AgentRunner in
 * a fresh temporary folder, then either drops files into watched source folders or posts multipart
 * files to receiving routes. It checks the files that result, per-route log files and HTTP status
 * codes. runScript actions append each file name to a log in the temporary folder, and log() reads
 * it back, so tests can count how often a route ran. A local JDK HttpServer is created before each
 * test and stopped after it. It receives the httpPutRequest actions and records every request in
 * the list that tests read by index.
 */
package uk.gov.ixmenia.integration.sft.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.gov.ixmenia.integration.sft.agent.AgentRunner.awaitFile;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActionsTest {

    /** Appends the file name to a log in the test folder, so each run of a pipeline is counted. */
    private static final String LOG_NAME = "{name: runScript, properties: {script: 'echo $filename$ >> %s.log', "
            + "workingDirectory: '@DIR@', waitForCompletion: 'true'}}";

    @TempDir
    Path dir;

    /** Answers PUT with 201 under /ok and 200 elsewhere, keeping each request's details. */
    private HttpServer putServer;
    /**
     * The server handler adds entries on the HttpServer's own thread while the test thread reads
     * them, so the list tolerates concurrent access.
     */
    private final List<Map<String, String>> puts = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startPutServer() throws Exception {
        // Port 0 lets the system choose a free port, which putUrl reads back. A backlog of 0 means
        // the system default.
        putServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        putServer.createContext("/", exchange -> {
            // ISO-8859-1 maps every byte to one char, so a multipart body of any content survives
            // as a string for the contains checks.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // String.valueOf turns a missing Authorization header into the text "null", because
            // Map.of rejects null values.
            puts.add(Map.of("method", exchange.getRequestMethod(), "path", exchange.getRequestURI().getPath(),
                    "auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")),
                    "headers", exchange.getRequestHeaders().entrySet().toString(), "body", body));
            // Length -1 sends no body. Only paths under /ok get 201, so the "refused" route, which
            // uses /plain, gets 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/ok") ? 201 : 200, -1);
            exchange.close();
        });
        putServer.start();
    }

    @AfterEach
    void stopPutServer() {
        putServer.stop(0);
    }

    private String putUrl() {
        // This reads the bound port, so it is only valid after startPutServer has run; JUnit runs
        // @BeforeEach before each test body.
        return "http://127.0.0.1:" + putServer.getAddress().getPort();
    }

    private List<String> log(String name) {
        Path log = dir.resolve(name + ".log");
        try {
            // A missing log reads as empty, so an await condition can poll before the script has
            // run at all.
            return Files.exists(log) ? Files.readAllLines(log) : List.of();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static Map<String, String> headersFor(byte[] content) {
        // The checksum is the SHA-256 hex of the exact bytes posted, which the receiver compares
        // against the content. The MD5 value is a fixed string.
        return Map.of("exchangeId", "x1", "checksum", DigestUtils.sha256Hex(content), "MD5", "bWQ1");
    }

    @Test
    void fileRouteArchivesDeletesOrLeavesAndFiltersAndRecurses() throws Exception {
        // There are three sender routes. "archived" accepts only names matching .*\.txt, searches
        // subfolders, and archives into "done". "deleted" removes the file after sending. "left"
        // neither archives nor deletes. String.format puts each route's name into LOG_NAME, so
        // each route writes its own log.
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "sender:",
                "  routes:",
                "    - {name: archived, source: '@DIR@/archived', errorFolder: err, archiveFolder: done,",
                "       filenameRegex: '.*\\.txt', recursive: true, actions: [" + String.format(LOG_NAME, "archived") + "]}",
                "    - {name: deleted, source: '@DIR@/deleted', errorFolder: err, deleteOnSend: true,",
                "       actions: [" + String.format(LOG_NAME, "deleted") + "]}",
                "    - {name: left, source: '@DIR@/left', errorFolder: err, archiveOnSend: false,",
                "       actions: [" + String.format(LOG_NAME, "left") + "]}"))) {
            Files.createDirectories(dir.resolve("archived/sub"));
            Files.writeString(dir.resolve("archived/sub/a.txt"), "a");
            Files.writeString(dir.resolve("archived/b.csv"), "b");
            Files.createDirectories(dir.resolve("deleted"));
            Files.writeString(dir.resolve("deleted/d.txt"), "d");
            Files.createDirectories(dir.resolve("left"));
            Files.writeString(dir.resolve("left/l.txt"), "l");

            // The archive folder is created beside the file it holds, so a file found in
            // archived/sub ends up in archived/sub/done rather than archived/done.
            awaitFile(dir.resolve("archived/sub/done/a.txt"));
            AgentRunner.await("deleted and left files sent",
                () -> log("deleted").size() == 1 && log("left").size() == 1);
            // The pause gives any repeated pickup, for example of the file left in place, time to
            // add a second log line before the exact-size assertions below.
            Thread.sleep(1500);
            // b.csv does not match the regex and is never run. a.txt was only reachable through
            // the recursive search.
            assertEquals(List.of("a.txt"), log("archived"));
            assertTrue(Files.exists(dir.resolve("archived/b.csv")));
            assertFalse(Files.exists(dir.resolve("deleted/d.txt")));
            // .archive is the archive folder used when none is configured, as the PUT test shows;
            // a file deleted on send must not appear there either.
            assertFalse(Files.exists(dir.resolve("deleted/.archive/d.txt")));
            assertEquals(List.of("l.txt"), log("left"));
            assertTrue(Files.exists(dir.resolve("left/l.txt")));
        }
    }

    @Test
    void failedFileIsRetriedThenMovedToErrorFolderAndErrorActionsRunOnce() throws Exception {
        // maximumRedeliveries 2 gives one first attempt plus two redeliveries, so the failing
        // script (exit 1) runs three times. The error action runs once, after the last failure.
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "sender:",
                "  retryBehaviour: {maximumRedeliveries: 2, redeliveryDelay: 50, backOffMultiplier: 1}",
                "  routes:",
                "    - name: failing",
                "      source: '@DIR@/failing'",
                "      errorFolder: err",
                "      actions: [{name: runScript, properties: {script: 'echo $filename$ >> attempts.log; exit 1',",
                "                workingDirectory: '@DIR@', waitForCompletion: 'true'}}]",
                "      errorActions: [" + String.format(LOG_NAME, "errors") + "]"))) {
            Files.createDirectories(dir.resolve("failing"));
            Files.writeString(dir.resolve("failing/f.txt"), "f");

            // The error folder "err" is resolved inside the source folder.
            awaitFile(dir.resolve("failing/err/f.txt"));
            // The wait lets any late redelivery or repeated error action show up before the log
            // counts are checked.
            Thread.sleep(1000);
            // Three lines are expected: the first attempt and the two redeliveries configured
            // above.
            assertEquals(List.of("f.txt", "f.txt", "f.txt"), log("attempts"));
            assertEquals(List.of("f.txt"), log("errors"));
        }
    }

    @Test
    void writeFileStagesUnderItsTempFolderAndRejectsParentPaths() throws Exception {
        // "staged" writes through a separate temporary folder. The destination of "escape" climbs
        // out of "in" through "..".
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "receiver:",
                "  routes:",
                "    - {name: staged, actions: [{name: writeFile, properties: {destination: '@DIR@/in', tempFolder: '@DIR@/tmp'}}]}",
                "    - {name: escape, actions: [{name: writeFile, properties: {destination: '@DIR@/in/../out'}}]}"))) {
            byte[] content = "w".getBytes(StandardCharsets.UTF_8);
            Files.createDirectories(dir.resolve("in"));
            assertEquals(200, agent.post("staged", "file", "w.txt", content, headersFor(content)));
            assertEquals("w", Files.readString(dir.resolve("in/w.txt")));
            // After the write, the configured temporary folder exists but is empty, so nothing is
            // left behind in it.
            assertTrue(Files.isDirectory(dir.resolve("tmp")) && dir.resolve("tmp").toFile().list().length == 0);
            // No .tmp folder is made inside the destination when a tempFolder is given.
            assertFalse(Files.exists(dir.resolve("in/.tmp")));

            // A destination containing a parent segment is refused with 500, and nothing reaches
            // the folder it points to.
            assertEquals(500, agent.post("escape", "file", "x.txt", content, headersFor(content)));
            assertFalse(Files.exists(dir.resolve("out/x.txt")));
        }
    }

    @Test
    void renameFileGivesTheNextActionTheDatedNameAndFailsWithoutItsProperties() throws Exception {
        // In YAML single quotes the backslash stays literal, so the regex sees \. and matches a
        // real dot. a.txt then becomes a.<today as yyyyMMdd>.dat, and the next action, writeFile,
        // stores it under that name.
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "receiver:",
                "  routes:",
                "    - name: rename",
                "      actions:",
                "        - {name: renameFile, properties: {rename_regex: '(.*)\\.txt', rename_replacement: '$1.NOW[yyyyMMdd].dat'}}",
                "        - {name: writeFile, properties: {destination: '@DIR@/out'}}",
                "    - name: broken",
                "      actions:",
                "        - {name: renameFile, properties: {rename_regex: '(.*)'}}",
                "        - {name: writeFile, properties: {destination: '@DIR@/out'}}"))) {
            byte[] content = "r".getBytes(StandardCharsets.UTF_8);
            assertEquals(200, agent.post("rename", "file", "a.txt", content, headersFor(content)));
            // BASIC_ISO_DATE formats as yyyyMMdd, the same pattern as NOW[yyyyMMdd] in the
            // replacement.
            String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
            assertEquals("r", Files.readString(dir.resolve("out/a." + today + ".dat")));

            // The "broken" route has a rename_regex but no rename_replacement, so the request
            // fails and writeFile stores nothing under the original name.
            assertEquals(500, agent.post("broken", "file", "b.txt", content, headersFor(content)));
            assertFalse(Files.exists(dir.resolve("out/b.txt")));
        }
    }

    @Test
    void runScriptGetsTheQuotedNameAndFailsOnExitCodeOrBadDirectory() throws Exception {
        // Double quotes around the script let it contain single quotes. The first %s takes the
        // script and the second the working directory.
        String script = "      actions: [{name: runScript, properties: {script: \"%s\", workingDirectory: '%s', "
                + "waitForCompletion: 'true'}}]";
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "receiver:",
                "  routes:",
                "    - name: args",
                String.format(script, "printf '%s|' $filename$ > args.txt", "@DIR@"),
                "    - name: exits",
                String.format(script, "exit 3", "@DIR@"),
                "    - name: nodir",
                String.format(script, "true", "@DIR@/missing"),
                "    - name: unset",
                "      actions: [{name: runScript, properties: {script: 'true'}}]"))) {
            byte[] content = "s".getBytes(StandardCharsets.UTF_8);
            // printf writes each argument followed by "|". One "it's a b.txt|" means the name
            // reached the script as a single quoted argument, not split at spaces or broken by the
            // apostrophe.
            assertEquals(200, agent.post("args", "file", "it's a b.txt", content, headersFor(content)));
            assertEquals("it's a b.txt|", Files.readString(dir.resolve("args.txt")));

            // A non-zero exit code, a missing working directory, and a script with neither
            // workingDirectory nor waitForCompletion each make the receiver answer 500.
            assertEquals(500, agent.post("exits", "file", "a.txt", content, headersFor(content)));
            assertEquals(500, agent.post("nodir", "file", "a.txt", content, headersFor(content)));
            assertEquals(500, agent.post("unset", "file", "a.txt", content, headersFor(content)));
        }
    }

    @Test
    void httpPutRequestSendsTheFileAsMultipartToDestinationAndName() throws Exception {
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "sender:",
                "  routes:",
                "    - name: putter",
                "      source: '@DIR@/put'",
                "      errorFolder: err",
                "      actions: [{name: httpPutRequest, properties: {destination: '" + putUrl() + "/ok/in'}}]"))) {
            Files.createDirectories(dir.resolve("put"));
            Files.writeString(dir.resolve("put/p.txt"), "put-content");

            // The file is archived only after the PUT has succeeded, so by then the request is
            // recorded.
            awaitFile(dir.resolve("put/.archive/p.txt"));
            Map<String, String> put = puts.get(0);
            assertEquals("PUT", put.get("method"));
            // The file name is appended to the destination path.
            assertEquals("/ok/in/p.txt", put.get("path"));
            assertTrue(put.get("body").contains("name=\"file\"; filename=\"p.txt\"")
                    && put.get("body").contains("put-content"), put.get("body"));
            for (String header : List.of("Exchangeid", "Checksum=[" + DigestUtils.sha256Hex("put-content"),
                    "Filename=[p.txt]", "Md5", "Filesize=[11]")) {
                assertTrue(put.get("headers").contains(header), header + " in " + put.get("headers"));
            }
        }
    }

    @Test
    void httpPutRequestTakesBasicAuthFromPropertiesOrResourceAccessAndNeeds201() throws Exception {
        // The template takes the route name, the server path, and extra action properties.
        String route = "    - {name: %s, actions: [{name: httpPutRequest, properties: {destination: '"
                + putUrl() + "/%s', %s}}]}";
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "httpClient: {maxConnections: 1, maxConnectionsPerRoute: 1}",
                "resourceAccess:",
                "  - {resourceName: partner, accountId: named, accountCredentials: secret}",
                "receiver:",
                "  routes:",
                String.format(route, "direct", "ok", "accountId: user, accountCredentials: pw"),
                String.format(route, "named", "ok", "resourceAccessName: PARTNER"),
                String.format(route, "unknown", "ok", "resourceAccessName: stranger"),
                String.format(route, "refused", "plain", "accountId: user, accountCredentials: pw")))) {
            byte[] content = "a".getBytes(StandardCharsets.UTF_8);
            assertEquals(200, agent.post("direct", "file", "a.txt", content, headersFor(content)));
            // The direct route's own accountId and accountCredentials produce a Basic header. The
            // named route's header at index 1 differs, so its credentials came from the
            // resourceAccess entry.
            assertEquals("Basic dXNlcjpwdw==", puts.get(0).get("auth"));
            assertEquals(200, agent.post("named", "file", "a b.txt", content, headersFor(content)));
            assertEquals("Basic bmFtZWQ6c2VjcmV0", puts.get(1).get("auth"));
            // getPath returns the decoded path, so the space in "a b.txt" appears as written.
            assertEquals("/ok/a b.txt", puts.get(1).get("path"));
            assertEquals(500, agent.post("unknown", "file", "a.txt", content, headersFor(content)));
            // An unknown resourceAccessName fails before any request reaches the server, so the
            // count stays at 2.
            assertEquals(2, puts.size());
            assertEquals(500, agent.post("refused", "file", "a.txt", content, headersFor(content)));
            // The "refused" request did reach the server but got 200 under /plain, and the agent
            // still answered 500. So the action needs a 201.
            assertEquals(3, puts.size());
        }
    }
}
