/*
 * Defines the Spring beans that come from AgentConfiguration, which is resolved from the parent
 * context built in AgentApplication. It also scans the whole agent package for components. Sender
 * routes are split into two named sets by their type: routes of type "file" go to one set, "s3" to
 * the other, and any other type goes to neither. Every heartbeat route gets a plain
 * SenderRouteBuilder, whatever its type.
 */
package uk.gov.ixmenia.integration.sft.agent;

import io.dropwizard.client.HttpClientBuilder;
import io.dropwizard.client.ssl.TlsConfiguration;
import io.dropwizard.setup.Environment;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.camel.builder.RouteBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;
import uk.gov.ixmenia.integration.sft.agent.config.HeartbeatConfiguration;
import uk.gov.ixmenia.integration.sft.agent.config.ReadLockConfiguration;
import uk.gov.ixmenia.integration.sft.agent.config.SenderConfiguration;
import uk.gov.ixmenia.integration.sft.agent.sender.retry.SenderRetryBehaviour;
import uk.gov.ixmenia.integration.sft.agent.sender.route.S3SenderRouteBuilder;
import uk.gov.ixmenia.integration.sft.agent.sender.route.SenderRouteBuilder;

@Configuration
@ComponentScan(basePackages = "uk.gov.ixmenia.integration.sft.agent")
public class SpringConfiguration {

    /**
     * Dropwizard's builder uses the environment to register the client's metrics and lifecycle
     * under the name "httpClient".
     */
    @Bean
    public CloseableHttpClient getHttpClient(@Autowired Environment environment,
                                             @Autowired AgentConfiguration agentConfiguration) {
        return new HttpClientBuilder(environment)
                .using(agentConfiguration.getHttpClientConfiguration())
                .build("httpClient");
    }

    /**
     * Null when the HTTP client has no TLS settings. The bean is marked Nullable so that injection
     * points accept that.
     */
    @Bean
    @Nullable
    public TlsConfiguration getTlsConfiguration(@Autowired AgentConfiguration agentConfiguration) {
        return agentConfiguration.getHttpClientConfiguration().getTlsConfiguration();
    }

    @Bean(name = "senderRouteBuilders")
    public Set<RouteBuilder> getSenderRouteBuilders(@Autowired AgentConfiguration agentConfiguration) {
        Set<RouteBuilder> routes = new HashSet<>();
    	SenderConfiguration senderConfiguration = agentConfiguration.getSenderConfiguration();
        if (senderConfiguration != null) {
        	SenderRetryBehaviour retryBehaviour = senderConfiguration.getSenderRetryBehaviour();
	        // Each route is built with the retry behaviour shared by the whole sender section.
	        for (SendingRoute route : senderConfiguration.getRoutes()) {
	        	if("file".equals(route.getType()))
	        		routes.add(getSenderRouteBuilder(retryBehaviour, route));
	        }
        }
        return routes;
    }

    @Bean(name = "s3SenderRouteBuilders")
    public Set<RouteBuilder> getS3SenderRouteBuilders(@Autowired AgentConfiguration agentConfiguration) {
        Set<RouteBuilder> routes = new HashSet<>();
    	SenderConfiguration senderConfiguration = agentConfiguration.getSenderConfiguration();
        if (senderConfiguration != null) {
        	SenderRetryBehaviour retryBehaviour = senderConfiguration.getSenderRetryBehaviour();
	        for (SendingRoute route : senderConfiguration.getRoutes()) {
	        	if("s3".equals(route.getType()))
	        		routes.add(getS3SenderRouteBuilder(retryBehaviour, route));
	        }
        }        
        return routes;
    }

    @Bean(name = "heartbeatRouteBuilders")
    public Set <RouteBuilder> getHeartbeatRouteBuilders(@Autowired AgentConfiguration agentConfiguration) {
        Set<RouteBuilder> routes = new HashSet<>();
        HeartbeatConfiguration heartbeatConfiguration = agentConfiguration.getHeartbeatConfiguration();
        if (heartbeatConfiguration != null) {
            SenderRetryBehaviour retryBehaviour = heartbeatConfiguration.getSenderRetryBehaviour();
            for (SendingRoute route : heartbeatConfiguration.getRoutes()) {
                routes.add(getSenderRouteBuilder(retryBehaviour, route));
            }
        }
        return routes;
    }

    /**
     * Because this class is a Spring configuration proxy, calls to this method from the set
     * methods go through the container. Prototype scope then gives a new builder for each route.
     */
    @Bean
    @Scope("prototype")
    public SenderRouteBuilder getSenderRouteBuilder(SenderRetryBehaviour retryBehaviour, SendingRoute route) {
        return new SenderRouteBuilder(route, retryBehaviour);
    }
    
    @Bean
    @Scope("prototype")
    public S3SenderRouteBuilder getS3SenderRouteBuilder(SenderRetryBehaviour retryBehaviour, SendingRoute route) {
        return new S3SenderRouteBuilder(route, retryBehaviour);
    }

    /**
     * Several String beans exist, including apikey and fileQueryParameters, so they are named and
     * must be injected by name, not by type.
     */
    @Bean(name = "apikey")
    public String getApikey(AgentConfiguration agentConfiguration) {
        return agentConfiguration.getApikey();
    }
    
    @Bean(name = "readLockConfiguration")
    public ReadLockConfiguration getReadLockConfiguration(AgentConfiguration agentConfiguration) {
        return agentConfiguration.getReadLockConfiguration();
    }
    
    @Bean(name = "fileQueryParameters")
    public String getFileQueryParameters(AgentConfiguration agentConfiguration) {
        return agentConfiguration.getFileQueryParameters();
    }
}
