/*
 * Builds a configured action by fetching the Spring bean named in the configuration and copying
 * the configured properties onto it.
 */
package uk.gov.ixmenia.integration.sft.agent.action;

import org.springframework.context.ApplicationContext;

import uk.gov.ixmenia.integration.sft.agent.config.ActionContainer;

public final class ActionsUtil {

	private ActionsUtil() {};
	
	public static Action getActionFromSpringAppContext(ApplicationContext appContext, ActionContainer configuredAction) {
		Action action = (Action) appContext.getBean(configuredAction.getName());
		action.setProperties(configuredAction.getProperties());
		return action;
	}
	
	
}
