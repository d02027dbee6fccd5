/*
 * A sending route that also carries heartbeat parameters. Those parameters must be present, and
 * @Valid makes validation descend into their own constraints. Equality and toString include the
 * SendingRoute fields through callSuper.
 */
package uk.gov.ixmenia.integration.sft.agent.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import uk.gov.ixmenia.integration.sft.agent.action.config.ActionContainer;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class HeartbeatRoute extends SendingRoute {

    @Valid
    @NotNull
    private HeartbeatParameters parameters;

    public HeartbeatRoute() {
    }

    /**
     * Only name, source, error folder and actions go up to SendingRoute, so its other settings
     * keep their field defaults.
     */
    public HeartbeatRoute(
            String name,
            String source,
            String errorFolder,
            Collection<ActionContainer> actions,
            HeartbeatParameters parameters) {

        super(name, source, errorFolder, actions);
        this.parameters = parameters;
    }

    @JsonProperty
    public HeartbeatParameters getParameters() {
        return parameters;
    }
}
