/*
 * Uploads the pipeline payload to an FTPS server and records the outcome in an FtpResponse that
 * callers can read. process checks the required settings, calls sendFile, and sets result to true
 * only on SEND_OK before handing on to the rest of the chain. Settings are looked up in the
 * Action's own properties first and then in the pipeline: a ResourceAccessConfiguration for
 * credentials, and a PROPERTIES map for host, port and remoteDir. The payload stream is opened by
 * getInputStream during the upload and closed by StreamingAction.cleanup, which
 * AbstractAction.process runs in its finally block.
 */
package uk.gov.ixmenia.integration.sft.agent.action.impl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.AgentConfiguration;
import uk.gov.ixmenia.integration.sft.agent.action.StreamingAction;
import uk.gov.ixmenia.integration.sft.agent.action.impl.ftp.FtpsClientBuilder;
import uk.gov.ixmenia.integration.sft.agent.api.FtpResponse;
import uk.gov.ixmenia.integration.sft.agent.api.FtpStatus;
import uk.gov.ixmenia.integration.sft.agent.config.ResourceAccessConfiguration;
import uk.gov.ixmenia.integration.sft.agent.exception.SftException;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;

/**
 * Action to send a file via FTP
 * Defaults to using FTPS
 *
 # Example config:
  FtpsSend:
    steps:
      - name: ftpsSend
        properties:
          host: localhost
          port: 549
          remoteDir: /other/inbox/nifi
 */
@Slf4j
@Component("ftpsSend")
@Scope("prototype")
@SuppressFBWarnings("CRLF_INJECTION_LOGS")
@ToString
public class FtpsSendAction extends StreamingAction {

    /**
     * Supplies the TLS configuration used to build the FTPS client in sendFile.
     */
    @Autowired
    private AgentConfiguration agentConfiguration;

    /**
     * sendFile replaces this field on each run, so it holds the most recent outcome. When
     * validation fails, only its status is changed.
     */
    @Getter
    private FtpResponse ftpResponse = new FtpResponse();

    @Override
    @SuppressWarnings("squid:S2629") // Intentional no guard on log statement
    public boolean process() {
        final long start = System.nanoTime();

        Map<ActionPropertyType, Object> pipelineProperties = getActionPipeline().getActionPipelineProperties();
        final String routeName = (String) pipelineProperties.get(ActionPropertyType.ROUTE_NAME);
        log.info("{} [{}] route {}", LogEntryType.ACTION_START, "ftpsSend", routeName);

        // result starts as false, so the next Action in the chain runs only when the upload ends
        // in SEND_OK.
        result = false;
        if (hasRequiredProperties(pipelineProperties)) {
            ftpResponse = sendFile(pipelineProperties);
            result = ftpResponse.getStatus() == FtpStatus.SEND_OK;
        } else {
            ftpResponse.setStatus(FtpStatus.SEND_FAIL_CAUSE_MISSING_PARAMETER);
        }
        final long elapsedTime = System.nanoTime() - start;
        // Nanoseconds are divided by 1,000,000 to give milliseconds, so 2,500,000,000 ns is logged
        // as 2500.
        log.debug("[{}] elapsed time (ms):{}", "ftpsSend", elapsedTime / 1000000);
        log.info("{} [{}] route {}", LogEntryType.ACTION_END, "ftpsSend", routeName);

        // This returns false and skips later Actions unless result is true. It also runs cleanup,
        // which closes the payload stream.
        return super.process();
    }

    /**
     * Validates the configuration
     *
     * @param pipelineProperties the pipeline properties to check alongside the Action properties
     * @return true if all required properties are present
     */
    @SuppressWarnings("squid:S3776")
    public boolean hasRequiredProperties(Map<ActionPropertyType, Object> pipelineProperties) {
        // Each check runs even after an earlier one fails, so every missing setting is logged in a
        // single pass.
        boolean result = true;
        ResourceAccessConfiguration resourceAccessConfiguration = (ResourceAccessConfiguration) pipelineProperties.get(ActionPropertyType.RESOURCE_ACCESS_CONFIGURATION);
        // A username is missing only when the configuration object gives no account id and the
        // "username" property is also empty. The non-short-circuit & evaluates both sides every
        // time.
        if ((resourceAccessConfiguration == null || StringUtils.isEmpty(resourceAccessConfiguration.getAccountId())) & StringUtils.isEmpty(properties.get("username"))) {
            log.error("[{}] - Action requires that {} property is specified or is passed in the pipeline properties as a ResourceAccessConfiguration instance, check the configuration.",
                    "ftpsSend", "username");
            result = false;
        }
        // The password check follows the same rule, using the account credentials and the
        // "password" property.
        if ((resourceAccessConfiguration == null || StringUtils.isEmpty(resourceAccessConfiguration.getAccountCredentials())) & StringUtils.isEmpty(properties.get("password"))) {
            log.error("[{}] - Action requires that the {} property is specified or is passed in the pipeline properties as a ResourceAccessConfiguration instance, check the configuration.",
                    "ftpsSend", "password");
            result = false;
        }
        // findProperty returns null only when no value is found. An empty string in the pipeline
        // PROPERTIES map therefore passes this check.
        if (findProperty("host", pipelineProperties) == null) {
            log.error("[{}] - Action requires that {} property is specified or is passed in the pipeline properties", "ftpsSend", "host");
            result = false;
        }
        if (findProperty("port", pipelineProperties) == null)  {
            log.error("[{}] - Action requires that {} property is specified or is passed in the pipeline properties", "ftpsSend", "port");
            result = false;
        }
        if (findProperty("remoteDir", pipelineProperties) == null)  {
            log.error("[{}] - Action requires that {} property is specified or is passed in the pipeline properties", "ftpsSend", "remoteDir");
            result = false;
        }
        return result;
    }

    /**
     * An Action property takes priority over the ResourceAccessConfiguration account id. The
     * method returns "" when neither is set, and that value is sent to login as-is.
     */
    protected String findUserName(Map<ActionPropertyType, Object> pipelineProperties) {
        String value = "";
        final String key = "username";
        if (StringUtils.isNotEmpty(properties.get(key))) {
            value = properties.get(key);
        } else {
            ResourceAccessConfiguration resourceAccessConfiguration = (ResourceAccessConfiguration) pipelineProperties.get(ActionPropertyType.RESOURCE_ACCESS_CONFIGURATION);
            if (resourceAccessConfiguration != null && StringUtils.isNotEmpty(resourceAccessConfiguration.getAccountId()))  {
                value = resourceAccessConfiguration.getAccountId();
            }
        }
        return value;
    }

    /**
     * Mirrors findUserName but uses the account credentials. It also returns "" when neither
     * source gives a value.
     */
    protected String findPassword(Map<ActionPropertyType, Object> pipelineProperties) {
        String value = "";
        final String key = "password";
        if (StringUtils.isNotEmpty(properties.get(key))) {
            value = properties.get(key);
        } else {
            ResourceAccessConfiguration resourceAccessConfiguration = (ResourceAccessConfiguration) pipelineProperties.get(ActionPropertyType.RESOURCE_ACCESS_CONFIGURATION);
            if (resourceAccessConfiguration != null && StringUtils.isNotEmpty(resourceAccessConfiguration.getAccountCredentials()))  {
                value = resourceAccessConfiguration.getAccountCredentials();
            }
        }
        return value;
    }

    /**
     * Scans through the properties and returns the value of the first property found with the matching key or null
     * @param key - the key or property to search for
     * @param pipelineProperties the properties to search through
     * @return the value of the matching property or null
     */
    @SuppressWarnings("unchecked")
    protected String findProperty(String key, Map<ActionPropertyType, Object> pipelineProperties) {
        String value = null;
        // A non-empty Action property wins. An empty one falls through to the pipeline map.
        if (StringUtils.isNotEmpty(this.properties.get(key)))  {
            value = this.properties.get(key);
        } else {
            Object properties = pipelineProperties.get(ActionPropertyType.PROPERTIES);
            // The pipeline PROPERTIES entry is used only when it is a Map. Its value is cast to
            // String, so a value of any other type throws ClassCastException.
            if (properties instanceof Map)  {
                //noinspection rawtypes
                value = (String)((Map) properties).get(key);
            }
        }
        return value;
    }

    /**
     * send the stored stream to the remote location using the specified parameters
     * @param pipelineProperties the configuration values used to drive the send
     * @return the FtpResponse object containing the status of the send operation
     */
    @SuppressWarnings("squid:S2095") // The ftp client is disconnected in the finally block
    public FtpResponse sendFile(Map<ActionPropertyType, Object> pipelineProperties) {
        FtpResponse response = new FtpResponse();
        // The response starts as a connection failure. That status stays in place when connect
        // throws, and also when storeFile returns false, because no later step changes it.
        response.setStatus(FtpStatus.SEND_FAIL_CAUSE_CONNECTION_REFUSED);

        String filename =  (String) pipelineProperties.get(ActionPropertyType.FILE_NAME);
        final String host = findProperty("host", pipelineProperties);
        // A port that is not numeric throws NumberFormatException. It is not caught here and
        // leaves sendFile before any connection is made.
        final int port = Integer.parseInt(findProperty("port", pipelineProperties));
        final String remoteDir = findProperty("remoteDir", pipelineProperties);
        final String userName = findUserName(pipelineProperties);
        final String password = findPassword(pipelineProperties);

        FTPSClient ftpClient = new FtpsClientBuilder().createFtpsClient(agentConfiguration.getHttpClientConfiguration().getTlsConfiguration());

        try {
            // Five seconds is 5000 ms. It is set before connect so that it applies to the sockets
            // opened afterwards.
            ftpClient.setDefaultTimeout((int)Duration.ofSeconds(5L).toMillis());
            ftpClient.connect(host, port);
            log.debug("connected to {} on port {}", host, port);
            log.debug("attempting to login with username {}", userName);
            final boolean loggedIn = ftpClient.login(userName, password);
            if (!loggedIn) {
                response.setStatus(FtpStatus.SEND_FAIL_CAUSE_LOGIN);
                // The exception is used only to jump to the shared catch block with the status
                // already set. The same pattern is used for the directory and file-type failures
                // below.
                throw new SftException(response.toString());
            }
            // Under the FTPS standard, PBSZ 0 followed by PROT P puts the data connection under
            // TLS protection. These commands are sent after login and before any transfer.
            ftpClient.execPBSZ(0L);
            ftpClient.execPROT("P");
            // Passive mode makes the client open the data connection to the server.
            ftpClient.enterLocalPassiveMode();
            final boolean cdSuccess = ftpClient.changeWorkingDirectory(remoteDir);
            if (!cdSuccess) {
                response.setStatus(FtpStatus.SEND_FAIL_CAUSE_CHANGE_DIRECTORY);
                throw new SftException(response.toString());
            }
            // Binary type sends the payload bytes unchanged, with no line-ending conversion.
            final boolean fileTypeOK = ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            if (!fileTypeOK) {
                response.setStatus(FtpStatus.SEND_FAIL_CAUSE_SET_FILE_TYPE);
                throw new SftException(response.toString());
            }

            log.info("Start uploading file to {} in dir {}", host, remoteDir);
            // getInputStream opens the payload on first use, either a File or an InputStream from
            // the pipeline. It throws ActionValidationException, which this catch does not handle,
            // when the payload is missing or of an unknown type.
            boolean uploadSuccess = ftpClient.storeFile(filename, getInputStream());
            if (uploadSuccess) {
                log.info("Uploaded successfully.");
                response.setStatus(FtpStatus.SEND_OK);
            }
        } catch (IOException | SftException ex) {
            // The failing exception is stored on the response, and the status set before the throw
            // is logged.
            response.setCause(ex);
            log.error("Error {} ", response.getStatus().getMessage(), ex);
        } finally {
            // disconnect for every file
            try {
                // The client is disconnected after every upload, whether it succeeded or failed,
                // so no connection carries over to the next file.
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (IOException ex) {
                log.error("Unable to clean ftp client resources");
            }
        }
        return response;
    }

}
