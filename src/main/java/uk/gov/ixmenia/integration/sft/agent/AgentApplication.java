/*
 * Starts a Dropwizard service that sends and receives files. main first records the directory of
 * the config file, and initialize then uses it as the template include path. run builds a
 * two-level Spring context: the parent holds the Dropwizard configuration and environment, and the
 * child loads SpringConfiguration, whose beans can inject them. run then wires sending routes, the
 * receiving resource and scheduled jobs from that context. Sending must be enabled before jobs,
 * because the route-monitor job parameters read the senderManager field that enableSender sets.
 */
package uk.gov.ixmenia.integration.sft.agent;

import de.thomaskrille.dropwizard_template_config.TemplateConfigBundle;
import de.thomaskrille.dropwizard_template_config.TemplateConfigBundleConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.dropwizard.Application;
import io.dropwizard.Configuration;
import io.dropwizard.configuration.EnvironmentVariableSubstitutor;
import io.dropwizard.configuration.SubstitutingSourceProvider;
import io.dropwizard.forms.MultiPartBundle;
import io.dropwizard.health.conf.HealthConfiguration;
import io.dropwizard.health.core.HealthCheckBundle;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.knowm.sundial.SundialJobScheduler;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import uk.gov.ixmenia.integration.sft.agent.action.config.ActionContainer;
import uk.gov.ixmenia.integration.sft.agent.api.HeartbeatRoute;
import uk.gov.ixmenia.integration.sft.agent.api.ReceivingRoute;
import uk.gov.ixmenia.integration.sft.agent.api.SendingRoute;
import uk.gov.ixmenia.integration.sft.agent.config.HeartbeatConfiguration;
import uk.gov.ixmenia.integration.sft.agent.config.ReceiverConfiguration;
import uk.gov.ixmenia.integration.sft.agent.config.RouteMonitorConfiguration;
import uk.gov.ixmenia.integration.sft.agent.health.NamedHealthCheck;
import uk.gov.ixmenia.integration.sft.agent.receiver.resource.FileReceiver;
import uk.gov.ixmenia.integration.sft.agent.sender.route.SenderRouteBuilder;
import uk.gov.ixmenia.integration.sft.agent.service.SenderManager;
import uk.gov.ixmenia.integration.sft.agent.service.SpringContextManager;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;

@SuppressFBWarnings({"PATH_TRAVERSAL_IN","CLI_CONSTANT_LIST_INDEX"})
public class AgentApplication extends Application<AgentConfiguration> {

    private static final String SERVER_COMMAND = "server";
    private static final String JOBS_PACKAGE = "uk.gov.ixmenia.integration.sft.agent.jobs";
    private static final String ROUTE_MONITOR_JOB_NAME = "routeMonitor";
    @Getter
    private static String configFileDirectory;
    private AnnotationConfigApplicationContext context;
    private SenderManager senderManager;

    // The directory must be set before run, since run calls initialize, which reads it for the
    // template include path.
    public static void main(String[] args) throws Exception {
        setConfigFileDirectory(args);
        new AgentApplication().run(args);
    }

    @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
    protected static void setConfigFileDirectory(String...args) {
        // For example, ["server", "conf/agent.yml"] run from /opt/app gives /opt/app/conf. Any
        // other argument shape leaves the field unchanged.
        if(args != null && args.length == 2 && SERVER_COMMAND.equals(args[0])) {
            String dir = Paths.get(args[1]).toAbsolutePath().getParent().toString();
            if (!StringUtils.isEmpty(dir)) {
                configFileDirectory = dir;
            }
        }
    }

    @Override
    public String getName() {
        return "sft-agent";
    }

    @Override
    public void initialize(Bootstrap<AgentConfiguration> bootstrap) {
    	// With strict set to false, a variable that is not defined does not stop startup.
    	bootstrap.setConfigurationSourceProvider(
				new SubstitutingSourceProvider(
						bootstrap.getConfigurationSourceProvider(),
						new EnvironmentVariableSubstitutor(false)	// Anything in config matching ${WORD} is replaced with environment variable WORD
				)
		);
        bootstrap.addBundle(new MultiPartBundle());
        // Lets config templates include other files by paths relative to the config file's
        // directory.
        bootstrap.addBundle(new TemplateConfigBundle(new TemplateConfigBundleConfiguration().fileIncludePath(configFileDirectory)));
        bootstrap.addBundle(new AgentConfigurationHealthCheckBundle());
    }

    @Override
    public void run(AgentConfiguration configuration, Environment environment) {
        // The parent is built first so that the child's beans can inject the AgentConfiguration
        // and Environment registered in it.
        context = buildSpringContext(buildSpringContextParent(configuration, environment));
        // These resolve through the parent context to the same objects that were registered there
        // from this method's arguments.
        Environment contextEnvironment = context.getBean(Environment.class);
        AgentConfiguration contextConfiguration = context.getBean(AgentConfiguration.class);

        enableSender(contextEnvironment, contextConfiguration);
        enableReceiver(contextEnvironment, contextConfiguration);
        // Both parameters receive the same configuration object.
        enableJobs(contextConfiguration, contextConfiguration);

        // Ties the Spring context's lifecycle to Dropwizard's managed lifecycle.
        environment.lifecycle().manage(new SpringContextManager(context));
    }

    // Heartbeat routes are added only when a heartbeat section exists, and file and S3 routes only
    // when a sender section exists. If the set ends up empty, no SenderManager is made and
    // senderManager stays null.
    private void enableSender(Environment environment, AgentConfiguration configuration) {
        Set<SenderRouteBuilder> sendingRoutes = new HashSet<>();
        if (configuration.getHeartbeatConfiguration() != null) {
            sendingRoutes.addAll((Set) context.getBean("heartbeatRouteBuilders"));
        }
        if (configuration.getSenderConfiguration() != null) {
            sendingRoutes.addAll((Set) context.getBean("senderRouteBuilders"));
            sendingRoutes.addAll((Set) context.getBean("s3SenderRouteBuilders"));
        }
        if(!sendingRoutes.isEmpty()){
            // The extra arguments are passed by Spring to the SenderManager bean's constructor or
            // factory.
            senderManager = context.getBean(SenderManager.class, sendingRoutes, configuration.getShutDownTimeoutSeconds());
            environment.lifecycle().manage(senderManager.getManaged());
            for (NamedHealthCheck healthCheck : senderManager.getHealthChecks()) {
                environment.healthChecks().register(healthCheck.getName(), healthCheck);
            }
        }
    }

    // Defines a receiving endpoint for heartbeats, named "heartbeat" unless configured otherwise,
    // and adds the configured receiver routes. The FileReceiver resource is registered with Jersey
    // only when at least one route exists.
    private void enableReceiver(Environment environment, AgentConfiguration configuration) {
        Set<ReceivingRoute> receivingRoutes = new HashSet<>();
        HeartbeatConfiguration heartbeatConfiguration = configuration.getHeartbeatConfiguration();
        if (heartbeatConfiguration != null) {
            String heartbeatEndpoint = "heartbeat";
            if (heartbeatConfiguration.getEndpoint() != null) {
                heartbeatEndpoint = heartbeatConfiguration.getEndpoint();
            }
            receivingRoutes.add(new ReceivingRoute(heartbeatEndpoint, heartbeatConfiguration.getActions()));
        }

        ReceiverConfiguration receiverConfiguration = configuration.getReceiverConfiguration();
        if (receiverConfiguration != null) {
            receivingRoutes.addAll(receiverConfiguration.getRoutes());
        }
        if (!receivingRoutes.isEmpty()) {
            FileReceiver fileReceiverResource = context.getBean(FileReceiver.class);
            fileReceiverResource.addRoutes(receivingRoutes);
            fileReceiverResource.addResourceAccessConfig(configuration.getResourceAccessConfigurations());
            environment.jersey().register(fileReceiverResource);
        }
    }

    // The scheduler is started with the jobs package even when no job is added.
    private void enableJobs(AgentConfiguration contextConfiguration, AgentConfiguration configuration) {
        HeartbeatConfiguration heartbeatConfiguration = configuration.getHeartbeatConfiguration();
        RouteMonitorConfiguration routeMonitorConfiguration = configuration.getRouteMonitorConfiguration();
        SundialJobScheduler.startScheduler(JOBS_PACKAGE);
        if (heartbeatConfiguration != null) {
            for (HeartbeatRoute route : heartbeatConfiguration.getRoutes()) {
                // The last heartbeat action is taken as the receiving action, and its destination
                // becomes the job's receivingLocation.
                ActionContainer heartbeatReceivingAction = heartbeatConfiguration.getActions().get(heartbeatConfiguration.getActions().size() - 1);
                Map<String, Object> jobParameters = buildJobParameters(route, heartbeatReceivingAction);
                // The job is named after the route and its trigger after the job, so route "hb1"
                // gets trigger "hb1-trigger".
                SundialJobScheduler.addJob(route.getName(), "uk.gov.ixmenia.integration.sft.agent.jobs.HeartbeatJob", jobParameters, false);
                SundialJobScheduler.addCronTrigger(String.format("%s-trigger", route.getName()), route.getName(), route.getParameters().getCronExpression());
            }
        }
        // The monitor watches the sending routes, so without a sender section it is not added.
        if (routeMonitorConfiguration != null && contextConfiguration.getSenderConfiguration() != null) {
            // Besides its cron trigger, the monitor gets a one-off simple trigger that starts five
            // seconds after startup, with repeat count 1 and interval 1000 ms. This gives a first
            // check without waiting for the cron schedule.
            SundialJobScheduler.addJob(ROUTE_MONITOR_JOB_NAME, "uk.gov.ixmenia.integration.sft.agent.jobs.RouteMonitoringJob",
                    buildRouteMonitoringJobParameters(contextConfiguration.getSenderConfiguration().getRoutes()), false);
            SundialJobScheduler.addCronTrigger(String.format("%s-trigger", ROUTE_MONITOR_JOB_NAME), ROUTE_MONITOR_JOB_NAME, routeMonitorConfiguration.getCronExpression());
            Calendar inFiveSecondsTime = Calendar.getInstance();
            inFiveSecondsTime.add(Calendar.SECOND, 5);
            SundialJobScheduler.addSimpleTrigger(
                    String.format("%s-agent-starting-run", ROUTE_MONITOR_JOB_NAME), ROUTE_MONITOR_JOB_NAME,
                    1, 1000, inFiveSecondsTime.getTime(), null);
        }
    }

    // ConcurrentHashMap rejects null values, so a receiving action with no destination property
    // makes put throw a NullPointerException.
    private Map<String, Object> buildJobParameters(final HeartbeatRoute route, final ActionContainer receivingAction) {
        Map<String, Object> jobParameters = new ConcurrentHashMap<>();
        jobParameters.put("route", route);
        jobParameters.put("receivingLocation",
                receivingAction.getProperties().get(ActionPropertyType.DESTINATION.getPropertyName()));
        return jobParameters;
    }

    // Needs senderManager to have been set by enableSender. A null value would make put throw.
    private Map<String, Object> buildRouteMonitoringJobParameters(Set<SendingRoute> routes) {
        Map<String, Object> jobParameters = new ConcurrentHashMap<>();
        jobParameters.put("senderManager", senderManager);
        jobParameters.put("sendingRoutes", routes);
        return jobParameters;
    }

    // The parent is refreshed while empty, and the Dropwizard objects are then added as ready-made
    // singletons. Child beans find them by type, since the runtime object is an AgentConfiguration
    // even though the parameter is declared as Configuration. The parent also gets the JVM
    // shutdown hook.
    private AnnotationConfigApplicationContext buildSpringContextParent(Configuration configuration, Environment environment) {
        AnnotationConfigApplicationContext parent = new AnnotationConfigApplicationContext();
        parent.refresh();
        parent.getBeanFactory().registerSingleton("dw-configuration", configuration);
        parent.getBeanFactory().registerSingleton("dw-environment", environment);
        parent.registerShutdownHook();
        parent.start();
        return parent;
    }

    // Refreshing the context creates the singletons of SpringConfiguration and of the classes its
    // component scan finds.
    private AnnotationConfigApplicationContext buildSpringContext(ApplicationContext parent) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.setParent(parent);
        context.register(SpringConfiguration.class);
        context.refresh();
        return context;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public String toString() {
        return "AgentApplication(context=" + this.context + ", senderManager=" + this.senderManager + ")";
    }

    // Takes the health settings from the "health" section of the config.
    private static class AgentConfigurationHealthCheckBundle extends HealthCheckBundle<AgentConfiguration> {
        @Override
        protected HealthConfiguration getHealthConfiguration(AgentConfiguration configuration) {
            return configuration.getHealthConfiguration();
        }
    }
}
