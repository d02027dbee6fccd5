package uk.gov.ixmenia.integration.sft.agent.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.validation.Valid;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import uk.gov.ixmenia.integration.sft.agent.action.config.ActionContainer;
import uk.gov.ixmenia.integration.sft.agent.annotation.StartAndStopTime;
import uk.gov.ixmenia.integration.sft.agent.annotation.ValidArn;

/**
 * A named list of actions. Start and stop times are HH:mm strings read by the route monitor, and
 * autoStart decides whether the route runs as soon as its context starts.
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@StartAndStopTime
@ValidArn
public class Route {

    protected String name;
    @Valid
    private List<ActionContainer> actions = new ArrayList<>();
    private String startTime;
    private String stopTime;
    private boolean autoStart = true;

    public Route(String name, Collection<ActionContainer> actions) {
        this.name = name;
        this.actions = new ArrayList<>(actions);
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public List<ActionContainer> getActions() {
        return new ArrayList<>(actions);
    }

    @JsonProperty
    public String getStartTime() {
        return startTime;
    }

    @JsonProperty
    public String getStopTime() {
        return stopTime;
    }

    @JsonProperty
    public boolean isAutoStart() {
        return autoStart;
    }
}
