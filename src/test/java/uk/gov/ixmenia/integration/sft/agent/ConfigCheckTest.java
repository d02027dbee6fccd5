/*
 * Runs the agent's "check" command on small YAML configs and asserts which validation message
 * comes back. check() subclasses AgentApplication and captures whatever reaches onFatalError.
 * assertRejected writes each config into the temporary folder and expects a failure whose message
 * contains the given text. ROUTE is a minimal sender route that accepts further indented route
 * keys appended after it, since it ends with a newline.
 */
package uk.gov.ixmenia.integration.sft.agent;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.gov.ixmenia.integration.sft.agent.annotation.ArchiveAndDeleteMutualExclusive;
import uk.gov.ixmenia.integration.sft.agent.annotation.CronExpression;
import uk.gov.ixmenia.integration.sft.agent.annotation.StartAndStopTime;
import uk.gov.ixmenia.integration.sft.agent.annotation.ValidThreadPoolConfiguration;

class ConfigCheckTest {

    private static final String ROUTE = String.join("\n",
            "sender:",
            "  routes:",
            "    - name: r",
            "      source: in",
            "      errorFolder: .error",
            "      actions: [{name: httpRequest, properties: {destination: 'http://127.0.0.1:1/'}}]",
            "");

    @TempDir
    Path dir;

    /** Runs the agent's check command; returns the failure, or null when the config is OK. */
    static Throwable check(Path config) throws Exception {
        // An AtomicReference carries the failure out of the anonymous subclass, whose captured
        // locals must be effectively final.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        new AgentApplication() {
            @Override
            protected void onFatalError(Throwable t) {
                failure.set(t);
            }
        }.run("check", config.toString());
        // Null means onFatalError was never called.
        return failure.get();
    }

    private void assertRejected(String message, String config) throws Exception {
        Path file = dir.resolve("config.yml");
        Files.writeString(file, config);
        Throwable failure = check(file);
        assertTrue(failure != null && failure.getMessage().contains(message),
                "expected '" + message + "' for:\n" + config + "\nbut got " + failure);
    }

    @Test
    void checkAcceptsTheShippedExampleConfig() throws Exception {
        // The relative path resolves against the JVM's working directory, so this checks the
        // config.yml kept there.
        assertNull(check(Path.of("config.yml")));
    }

    @Test
    void checkRejectsEachBrokenConstraint() throws Exception {
        assertRejected(CronExpression.MESSAGE, "routeMonitor: {cronExpression: 'every minute'}\n");
        // Read as seconds, minutes, hours and so on, the third field is an hour of 25, which is
        // out of range.
        assertRejected(CronExpression.MESSAGE, ROUTE + "      schedules: ['0 0 25 * * ?']\n");
        // A startTime without a stopTime is rejected, and so is a stopTime equal to the startTime.
        assertRejected(StartAndStopTime.MESSAGE, ROUTE + "      startTime: '10:00'\n");
        assertRejected(StartAndStopTime.MESSAGE, ROUTE + "      startTime: '10:00'\n      stopTime: '10:00'\n");
        assertRejected(ArchiveAndDeleteMutualExclusive.MESSAGE, ROUTE + "      deleteOnSend: true\n      archiveFolder: done\n");
        // A core pool of 3 with a maximum of 2 breaks the rule that the maximum is not below the
        // core size.
        assertRejected(ValidThreadPoolConfiguration.MESSAGE, ROUTE + "      threadPoolSize: 3\n      maxThreadPoolSize: 2\n");
        assertRejected("source must not be empty", ROUTE.replace("source: in", "source: ''"));
        // A heartbeat route's cronExpression parameter of only three fields fails, and the message
        // is prefixed with the parameter name.
        assertRejected("cronExpression " + CronExpression.MESSAGE, String.join("\n",
                "heartbeat:",
                "  actions: [{name: writeFile, properties: {destination: out}}]",
                "  routes:",
                "    - {name: hb, source: in, errorFolder: err, parameters: {cronExpression: '* * *'}}",
                ""));
    }
}
