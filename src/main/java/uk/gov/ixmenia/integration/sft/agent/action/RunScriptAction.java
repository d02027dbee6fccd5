/*
 * Runs a configured script as one pipeline step. process puts the pipeline's file name into the
 * script text and checks the working directory. It then passes both to a CommandExecutor and keeps
 * what start returns in the inherited result. Script and directory come from the action's own
 * properties, and the file name from the shared pipeline property map.
 */
package uk.gov.ixmenia.integration.sft.agent.action;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.command.CommandExecutor;
import uk.gov.ixmenia.integration.sft.agent.command.CommandExecutorImpl;
import uk.gov.ixmenia.integration.sft.agent.exception.SftException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;

/**
 * Prototype scope makes each getBean call return a new instance, so properties set for one run are
 * not seen by another.
 */
@Component(value = "runScript")
@Scope(value = "prototype")
@ToString
@Slf4j
@SuppressFBWarnings(value = { "CRLF_INJECTION_LOGS", "PATH_TRAVERSAL_IN" })
public class RunScriptAction extends AbstractAction {

	public static final String SCRIPT_PROPERTY = "script";
	public static final String WORKING_DIRECTORY_PROPERTY = "workingDirectory";
	public static final String WAIT_FOR_COMPLETION_PROPERTY = "waitForCompletion";
	public static final String INVALID_DIRECTORY = "Invalid workingDirectory >%s< specified";
	private static final String FILE_PARAM = "$filename$";

	private final CommandExecutor commandExecutor;

	public RunScriptAction() {
		commandExecutor = new CommandExecutorImpl();
	}

	@Override
	public boolean process() {
		log.info("{} [runScript] >{}<", LogEntryType.ACTION_START, properties.get(SCRIPT_PROPERTY));
		String command = replace(properties.get(SCRIPT_PROPERTY));
		File workingDirectory = getWorkingDirectory();
		// Boolean.parseBoolean gives false for a missing value or anything other than "true" in
		// any letter case, so the command is only waited on when this is configured.
		boolean waitForCompletion = Boolean.parseBoolean(properties.get(WAIT_FOR_COMPLETION_PROPERTY));
		log.debug("Starting command in working directory {}", workingDirectory);
		result = commandExecutor.init(workingDirectory, command).start(waitForCompletion);
		log.info("{} [runScript]",LogEntryType.ACTION_END);
		return super.process();
	}

    private File getWorkingDirectory() {
        String workingDir = properties.get(WORKING_DIRECTORY_PROPERTY);
        // A missing, empty or non-directory path stops the action with SftException before any
        // command is started.
        if (!StringUtils.isEmpty(workingDir) && new File(workingDir).isDirectory()) {
        	return new File(workingDir);
        }
        String errMsg = String.format(INVALID_DIRECTORY, workingDir);
        log.error(errMsg);
        throw new SftException(errMsg);
    }
	
    private String replace(final String str) {
    	String replaced = "";
    	log.debug("replace starts with {}", str);
    	if (!StringUtils.isEmpty(str)) {
    		// Every occurrence of the placeholder is replaced with the pipeline file name, e.g.
    		// "load.sh $filename$" with a.csv becomes "load.sh a.csv"; a null or empty script
    		// gives an empty command.
    		replaced = str.replace(FILE_PARAM, (String) getActionPipeline().getActionPipelineProperties().get(ActionPropertyType.FILE_NAME));
    	}
    	log.debug("replace ends with {}", replaced);
    	return replaced;
    }
    
}
