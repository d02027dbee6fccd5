/*
 * A route with only a name and actions, adding nothing beyond Route; Lombok adds the no-argument
 * constructor.
 */
package uk.gov.ixmenia.integration.sft.agent.api;

import java.util.Collection;

import lombok.NoArgsConstructor;

import uk.gov.ixmenia.integration.sft.agent.action.config.ActionContainer;

@NoArgsConstructor
public class ReceivingRoute extends Route {

    public ReceivingRoute(String name, Collection<ActionContainer> actions) {
        super(name, actions);
    }
}
