/*
 * Integration tests for the agent's scheduled features: heartbeats, route start and stop windows
 * under the route monitor, health checks, cron schedules on a route, and a script job defined in
 * jobs.xml. Most tests build a YAML config from joined strings and start an agent in the per-test
 * temporary directory inside try-with-resources, so it is closed when the block ends. They then
 * drive it by writing files or sending HTTP requests, and poll for the outcome with await and
 * awaitFile. The script job test instead runs the agent as a separate process and stops it itself.
 */
package uk.gov.ixmenia.integration.sft.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static uk.gov.ixmenia.integration.sft.agent.AgentRunner.await;
import static uk.gov.ixmenia.integration.sft.agent.AgentRunner.awaitFile;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobsTest {

    /** A sending route whose only action succeeds, so a picked-up file ends in .archive. */
    private static String route(String name, String extra) {
        // Lines are indented to sit as one item under a sender's routes list, and extra is added
        // as the last line, so callers pass either an empty string or lines already indented six
        // spaces. The regex (.*) with replacement $1 renames each file to its own name.
        return String.join("\n",
                "    - name: " + name,
                "      source: @DIR@/" + name,
                "      errorFolder: .error",
                "      actions: [{name: renameFile, properties: {rename_regex: '(.*)', rename_replacement: '$1'}}]",
                extra);
    }

    @TempDir
    Path dir;

    @Test
    void heartbeatFileIsWrittenSentReceivedAndWritten() throws Exception {
        // The beat route polls out and posts each file to the agent's own /heartbeat endpoint,
        // whose heartbeat actions write it into beats; the cron 0/2 fires every two seconds.
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "heartbeat:",
                "  actions: [{name: writeFile, properties: {destination: '@DIR@/beats'}}]",
                "  routes:",
                "    - name: beat",
                "      source: @DIR@/out",
                "      errorFolder: .error",
                "      actions: [{name: httpRequest, properties: {destination: 'http://127.0.0.1:@PORT@/heartbeat'}}]",
                "      parameters: {cronExpression: '0/2 * * * * ?', count: 5, interval: 1000}"))) {
            Files.createDirectories(dir.resolve("out"));
            java.util.function.Supplier<File[]> beats = () -> dir.resolve("beats").toFile().listFiles((d, n) -> n.endsWith(".beat"));
            await("a heartbeat", () -> beats.get() != null && beats.get().length > 0);
            File beat = beats.get()[0];
            // The expected name is a date, a T, then a time with hyphens in place of colons,
            // ending in .beat.
            assertTrue(beat.getName().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d-\\d\\d-\\d\\d\\.beat"), beat.getName());
            assertEquals(0, beat.length());
            awaitFile(dir.resolve("out/.archive").resolve(beat.getName()));
        }
    }

    @Test
    void routeMonitorStartsRoutesInsideTheirWindowAndStopsThemOutside() throws Exception {
        // The monitor's cron names a year far ahead, so it does not fire during the run; this
        // first agent only checks that such a config starts and answers /ping on the admin port.
        try (AgentRunner agent = new AgentRunner(dir).start("routeMonitor: {cronExpression: '0 0 0 1 1 ? 2099'}")) {
            assertEquals(200, get(HttpClient.newHttpClient(), "http://127.0.0.1:" + agent.adminPort + "/ping").statusCode());
        }
        LocalTime now = LocalTime.now();
        // Skips the test when the clock reads 00:00 or is at or after 23:58, where windows built
        // from the current minute would meet the fixed 00:00 and 23:59 bounds, or the minute could
        // pass midnight while the agent runs.
        assumeTrue(now.getHour() * 60 + now.getMinute() > 0 && now.isBefore(LocalTime.of(23, 58)));
        String minute = now.format(DateTimeFormatter.ofPattern("HH:mm"));
        String times = "      startTime: '%s'\n      stopTime: '%s'\n";
        // Expected states with the current minute M: plainIn (00:00 to 23:59) and overMidnightIn
        // (M to 00:00, crossing midnight) contain now, so they must run even though autoStart is
        // false. plainOut stops at M, so a stop time equal to now counts as outside.
        // overMidnightOut (23:59 to 00:00) excludes now given the assumption above. untimedStopped
        // stays stopped and untimedRunning runs as usual.
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "routeMonitor: {cronExpression: '0 0 0 1 1 ? 2099'}",
                "sender:",
                "  routes:",
                route("plainIn", String.format(times, "00:00", "23:59") + "      autoStart: false"),
                route("overMidnightIn", String.format(times, minute, "00:00") + "      autoStart: false"),
                route("plainOut", String.format(times, "00:00", minute)),
                route("overMidnightOut", String.format(times, "23:59", "00:00")),
                route("untimedStopped", "      autoStart: false"),
                route("untimedRunning", "")))) {
            for (String name : List.of("plainIn", "overMidnightIn")) {
                Files.createDirectories(dir.resolve(name));
                Files.writeString(dir.resolve(name).resolve("f.txt"), name);
            }
            awaitFile(dir.resolve("plainIn/.archive/f.txt"));
            awaitFile(dir.resolve("overMidnightIn/.archive/f.txt"));

            Thread.sleep(1500);
            List<String> idle = List.of("plainOut", "overMidnightOut", "untimedStopped", "untimedRunning");
            for (String name : idle) {
                Files.createDirectories(dir.resolve(name));
                Files.writeString(dir.resolve(name).resolve("f.txt"), name);
            }
            // untimedRunning archiving its file proves the agent is polling; the pause that
            // follows gives any route wrongly left running time to take its file too.
            awaitFile(dir.resolve("untimedRunning/.archive/f.txt"));
            Thread.sleep(1500);
            for (String name : idle.subList(0, 3)) {
                assertTrue(Files.exists(dir.resolve(name).resolve("f.txt")), name + " should be stopped");
            }
        }
    }

    @Test
    void healthChecksReportTheCamelContextAndEveryRoute() throws Exception {
        // The single %s sets autoStart of the second route, so one template yields both a healthy
        // agent and an unhealthy one.
        String config = String.join("\n",
                "  healthChecks: [{name: CamelContextHealthCheck, critical: true, schedule: {checkInterval: 1s}}]",
                "sender:",
                "  routes:",
                route("first", ""),
                route("second", "      autoStart: %s"));
        HttpClient client = HttpClient.newHttpClient();
        try (AgentRunner agent = new AgentRunner(dir).start(String.format(config, "true"))) {
            assertTrue(get(client, "http://127.0.0.1:" + agent.adminPort + "/healthcheck").body()
                    .contains("\"CamelContextHealthCheck\":{\"healthy\":true"));
            assertEquals(200, get(client, agent.url("health-check")).statusCode());
        }
        try (AgentRunner agent = new AgentRunner(dir).start(String.format(config, "false"))) {
            // With route second not started, the admin report names it as not running, and the
            // health-check endpoint is polled until it turns 503.
            assertTrue(get(client, "http://127.0.0.1:" + agent.adminPort + "/healthcheck").body()
                    .contains("\"healthy\":false,\"message\":\"Route second is not running\""));
            await("unhealthy /health-check", () -> get(client, agent.url("health-check")).statusCode() == 503);
        }
    }

    private static HttpResponse<String> get(HttpClient client, String url) {
        try {
            return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void scheduledRoutePicksUpFilesOnlyWhenItsCronFires() throws Exception {
        try (AgentRunner agent = new AgentRunner(dir).start(String.join("\n",
                "sender:",
                "  routes:",
                route("timed", "      schedules: ['0/5 * * * * ?', '0 0 0 1 1 ?']")))) {
            Files.createDirectories(dir.resolve("timed"));
            // Example: the file is written at second 6, one second after the :05 fire. After the
            // two-second sleep it is second 8, still before the :10 fire, so the file must be
            // untouched, and it is archived only once a later fire picks it up.
            await("a second just after the cron fired", () -> LocalTime.now().getSecond() % 5 == 1);
            Files.writeString(dir.resolve("timed/f.txt"), "x");
            Thread.sleep(2000);
            assertTrue(Files.exists(dir.resolve("timed/f.txt")));
            awaitFile(dir.resolve("timed/.archive/f.txt"));
        }
    }

    @Test
    void scriptJobRunsFromJobsXmlOnTheClassPath() throws Exception {
        // The job fires every second. Its scriptName holds a shell command, and &gt;&gt; is the
        // XML escape for >>, so each run appends ran to script.out.
        Files.writeString(dir.resolve("jobs.xml"), String.join("\n",
                "<job-scheduling-data><schedule>",
                "  <job><name>script</name><job-class>uk.gov.ixmenia.integration.sft.agent.jobs.ScriptJob</job-class>",
                "    <job-data-map>",
                "      <entry><key>scriptPath</key><value>" + dir + "</value></entry>",
                "      <entry><key>scriptName</key><value>echo ran &gt;&gt; script.out</value></entry>",
                "    </job-data-map></job>",
                "  <trigger><cron><name>script-trigger</name><job-name>script</job-name>",
                "    <cron-expression>0/1 * * * * ?</cron-expression></cron></trigger>",
                "</schedule></job-scheduling-data>"));
        Process agent = new AgentRunner(dir).startProcess("", Map.of());
        try {
            awaitFile(dir.resolve("script.out"));
            assertEquals("ran", Files.readAllLines(dir.resolve("script.out")).get(0));
        } finally {
            agent.destroy();
            agent.waitFor();
        }
    }
}
