/*
 * Renames the file name held in the pipeline properties using a configured regular expression and
 * replacement, then passes control to the next Action in the chain. process reads FILE_NAME,
 * builds the replacement text (expanding a NOW[pattern] token into the current date through
 * addDateElement), and writes the new name back under FILE_NAME so later Actions in the pipeline
 * see it. When either rename property is missing or empty, result becomes false and
 * AbstractAction.process then skips every later Action.
 */
package uk.gov.ixmenia.integration.sft.agent.action.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.action.AbstractAction;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;
import uk.gov.ixmenia.integration.sft.agent.utils.SanitizeMessageHelper;

@Slf4j
@Component("renameFile")
@Scope("prototype")
/**
 * Action to rename a file
 *
 # Example config:
  RenameFile:
    steps:
      - name: renameFile
        properties:
          rename_regex: (.*).gz.pgp
          rename_replacement: $1.NOW[yyyyMMdd].zip
 */
public class FileRenameAction extends AbstractAction {

    /**
     * Capture group 1 is the date pattern between the brackets. It is applied only to the
     * extracted token, so the token holds exactly one closing bracket.
     */
    private static final String NOW_REGEX = "NOW\\[(.*)]";
    private static final String FIRST_CAPTURE_GROUP = "$1";

    @Override
    public boolean process() {

        log.info("{} rename file", LogEntryType.ACTION_START.name());

        String filename = (String) getActionPipeline().getActionPipelineProperties().get(ActionPropertyType.FILE_NAME);

        String renameRegexProperty = properties.get("rename_regex");
        String replacementProperty = properties.get("rename_replacement");

        if (StringUtils.isEmpty(renameRegexProperty) || StringUtils.isEmpty(replacementProperty)) {

            log.error("File Rename requires both 'rename_regex' and 'rename_replacement' properties, check the configuration");

            result = false;

        } else {

            String replacement;

            // A "NOW[" ... "]" token in the replacement triggers date handling; any other "NOW"
            // is kept as text.
            if (replacementProperty.matches(".*NOW\\[.*].*")) {
                replacement = addDateElement(replacementProperty);
            } else {
                replacement = replacementProperty;
            }

            // Both arguments follow Java regex rules, so "$1" refers to the first capture group.
            // With rename_regex (.*).gz.pgp, "report.gz.pgp" becomes "report." followed by the
            // formatted date and ".zip".
            String newFileName = filename.replaceAll(renameRegexProperty, replacement);

            getActionPipeline().getActionPipelineProperties().put(ActionPropertyType.FILE_NAME, newFileName);

            log.info("{} file renamed from {} to {}", LogEntryType.ACTION_END.name(),
                    SanitizeMessageHelper.sanitizeMessage(filename),
                    SanitizeMessageHelper.sanitizeMessage(newFileName));

        }

        return super.process();
    }

    private String addDateElement(String replacementRegex) {

        // Takes the text from the first "NOW[" up to the first "]" after it, inclusive. Only that
        // one token is replaced.
        String nowDateFormat = replacementRegex.substring(replacementRegex.indexOf("NOW["),
                replacementRegex.indexOf(']', replacementRegex.indexOf("NOW[")) + 1);

        // For example, "NOW[yyyyMMdd]" becomes "yyyyMMdd".
        String dateFormat = nowDateFormat.replaceAll(NOW_REGEX, FIRST_CAPTURE_GROUP);

        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException, and that exception is not caught here. The current time is
        // formatted in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());

        String dateStr = format.format(new Date());

        return replacementRegex.replace(nowDateFormat, dateStr);

    }

}
