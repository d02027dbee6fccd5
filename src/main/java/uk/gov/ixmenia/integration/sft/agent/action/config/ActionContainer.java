package uk.gov.ixmenia.integration.sft.agent.action.config;

import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import uk.gov.ixmenia.integration.sft.agent.action.Action;

/**
 * Class to act as a container for an Action, when an Action is built by Spring this class is populated with the
 * various key, value pair properties and the Action instance.
 * The Action Builder extracts the Action from this container when building the Action Pipeline
 *
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ActionContainer {

    /**
     * The name of the Action, this is generally loaded by the Spring configuration mechanism
     */
    @NotNull
    private String name;
    /**
     * The properties loaded from the configuration file populated by Spring
     */
    @NotEmpty
    private Map<String, String>  properties;
    /**
     * The configured Action instance
     */
    private Action action;


}
