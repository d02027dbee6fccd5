package uk.gov.ixmenia.integration.sft.agent.action.impl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.action.AbstractAction;
import uk.gov.ixmenia.integration.sft.agent.command.CommandExecutor;
import uk.gov.ixmenia.integration.sft.agent.command.CommandExecutorImpl;
import uk.gov.ixmenia.integration.sft.agent.exception.SftException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;

@Slf4j
@ToString
@Component("runScript")
@Scope("prototype")
@SuppressFBWarnings({"CRLF_INJECTION_LOGS", "PATH_TRAVERSAL_IN"})
/**
 * Allows the user to specify a script to run and optionally using the $filename$ property or placeholder
 * specify the last written filename from the action pipeline e.g FTP Received file
 *
 * Example config:
 * runScript:
 *   schedule: 1/30 * * * * *
 *   enabled: true
 *   routes:
 *     route1:
 *       from:
 *         steps:
 *           - name: poll
 *             properties:
 *               input: /data/dummy
 *       to:
 *         steps:
 *           - name: runScript
 *             properties:
 *               script: echo $filename$ >> /tmp/output.txt
 */
public class RunScriptAction extends AbstractAction {

    /**
     * Property key for the Action to store the script to run
     */
    public static final String SCRIPT_PROPERTY = "script";

    /**
     * Property key for the Action to store the working directory for the script
     */
    public static final String WORKING_DIRECTORY_PROPERTY = "workingDirectory";

    /**
     * Property key for the Action to store whether the process waits for the script to finish
     */
    public static final String WAIT_FOR_COMPLETION_PROPERTY = "waitForCompletion";

    // %s receives the configured value, which is "null" when the property is unset.
    public static final String INVALID_DIRECTORY = "Invalid workingDirectory >%s< specified";

    private static final String FILE_PARAM = "$filename$";

    private final CommandExecutor commandExecutor = new CommandExecutorImpl();

    @Override
    @SuppressWarnings("squid:S2629") // Intentional no guard on log statement
    public boolean process() {

        log.info("{} [runScript] >{}<", LogEntryType.ACTION_START, properties.get(SCRIPT_PROPERTY));

        // A missing or empty script becomes an empty command.
        String command = replace(properties.get(SCRIPT_PROPERTY));
        // Throws SftException when the directory is unset or not a directory. Nothing runs then,
        // and neither later Actions nor cleanup are reached.
        File workingDirectory = getWorkingDirectory();
        // Only "true", in any case, waits for completion. A missing value means false.
        boolean waitForCompletion = Boolean.parseBoolean(properties.get(WAIT_FOR_COMPLETION_PROPERTY));

        log.debug("Starting command in working directory {}", workingDirectory);
        // The Action's result is whatever the executor's start() reports.
        result = commandExecutor.init(workingDirectory, command).start(waitForCompletion);

        log.info("{} [runScript]", LogEntryType.ACTION_END);

        return super.process();

    }

    private File getWorkingDirectory() {

        String workingDir = properties.get(WORKING_DIRECTORY_PROPERTY);

        if (!StringUtils.isEmpty(workingDir) &&
                new File(workingDir).isDirectory()) {
            return new File(workingDir);
        }

        String errMsg = String.format(INVALID_DIRECTORY, workingDir);
        log.error(errMsg);

        throw new SftException(errMsg);
    }

    private String replace(String str) {
        String replaced = "";

        log.debug("replace starts with {}", str);

        if (!StringUtils.isEmpty(str)) {
            // The quoted name is computed even when the script has no placeholder, so FILE_NAME
            // must be set whenever a script is configured. Quoting keeps spaces and shell
            // metacharacters as one literal argument.
            replaced = str.replace(FILE_PARAM, quoteForShell((String) getActionPipeline().getActionPipelineProperties().get(ActionPropertyType.FILE_NAME)));
        }

        log.debug("replace ends with {}", replaced);

        return replaced;
    }

    private static String quoteForShell(String value) {
        // Each single quote closes the quoted string, adds an escaped quote and reopens it. For
        // example it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

}
