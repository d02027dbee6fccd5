/*
 * Renames the pipeline's current file name with a configured regular expression and replacement,
 * then stores the new name back in the pipeline properties for later actions. A NOW[pattern] token
 * in the replacement is first swapped for the current date in that SimpleDateFormat pattern. If
 * either property is missing or empty, nothing is renamed and the action is marked failed.
 */
package uk.gov.ixmenia.integration.sft.agent.action;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;
import uk.gov.ixmenia.integration.sft.agent.utils.SanitizeMessageHelper;

@Component("renameFile")
@Scope("prototype")
@Slf4j
public class FileRenameAction extends AbstractAction {

	/**
	 * Captures the date pattern between "NOW[" and its closing "]", which FIRST_CAPTURE_GROUP then
	 * extracts.
	 */
	private static final String NOW_REGEX = "NOW\\[(.*)]";
	private static final String FIRST_CAPTURE_GROUP = "$1";
	
	@Override
	public boolean process() {
		log.info("{} rename file", LogEntryType.ACTION_START.name());
				
		final String filename = (String) getActionPipeline().getActionPipelineProperties().get(ActionPropertyType.FILE_NAME);
        final String renameRegexProperty = properties.get("rename_regex"); 
        final String replacementProperty = properties.get("rename_replacement"); 
        
        if (!StringUtils.isEmpty(renameRegexProperty) && !StringUtils.isEmpty(replacementProperty)) {
			final String replacement; 
			// Only a replacement that has "NOW[" followed later by "]" goes through the date step.
			if(replacementProperty.matches(".*NOW\\[.*].*")) {
				replacement = addDateElement(replacementProperty);
			} else { 
				replacement = replacementProperty;
			}
			// replaceAll reads $1 and $2 in the replacement as group references. For example, the
			// regex (^\w{6}).*(_\d+\.xml$) on ABCDEFxyz_12.xml with the replacement $1-$2 gives
			// ABCDEF-_12.xml.
			final String newFileName = filename.replaceAll(renameRegexProperty, replacement);
			getActionPipeline().getActionPipelineProperties().put(ActionPropertyType.FILE_NAME, newFileName);
			
			log.info("{} file renamed from {} to {}", LogEntryType.ACTION_END.name(), 
				SanitizeMessageHelper.sanitizeMessage(filename), SanitizeMessageHelper.sanitizeMessage(newFileName));			
        } else {
        	log.error("File Rename requires both 'rename_regex' and 'rename_replacement' properties, check the configuration");
    		result = false;
        }
        
		return super.process();  
	}
	
	/*
	 * Action properties example:
	 *	fileFollowsConvention.rename_regex = (^\w{6}).*(_\d+\.xml$)
	 *	fileFollowsConvention.rename_replacement = $1NOW[yyyyMMdd-HHmmss]$2
	 *
	 * */
	private String addDateElement(String replacementRegex) {		
		// Cuts out the first token, from "NOW[" to the first "]" after it, such as
		// "NOW[yyyyMMdd-HHmmss]". Every identical copy of that token is then replaced by the
		// formatted date.
		final String nowDateFormat = replacementRegex.substring(replacementRegex.indexOf("NOW["),
				replacementRegex.indexOf(']', replacementRegex.indexOf("NOW[")) + 1);
		final String dateFormat = nowDateFormat.replaceAll(NOW_REGEX, FIRST_CAPTURE_GROUP);
		final SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());
		String dateStr = format.format(new Date());
		return replacementRegex.replace(nowDateFormat, dateStr);
	}
	
}
