/*
 * Sends the pipeline's payload stream to an HTTP endpoint as a multipart POST. Its single part is
 * named "file" and carries the pipeline file name. The router works out the destination from the
 * pipeline and action properties, and transfer details travel as request headers. Only a 200
 * response tells the router the transfer finished. A send error or any other status sets result to
 * false before the superclass process runs.
 */
package uk.gov.ixmenia.integration.sft.agent.action;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Map;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import uk.gov.ixmenia.integration.sft.agent.action.router.Router;
import uk.gov.ixmenia.integration.sft.agent.action.router.RuleBasedRouter;
import uk.gov.ixmenia.integration.sft.agent.type.ActionPropertyType;
import uk.gov.ixmenia.integration.sft.agent.type.LogEntryType;

@ToString
@Component("httpRequest")
@Scope("prototype")
@Slf4j
@SuppressFBWarnings(value = "CRLF_INJECTION_LOGS")
public class StreamToHttpAction extends StreamingAction {

	/**
	 * Default router, kept by the no-argument constructor that Spring uses for this prototype
	 * bean.
	 */
	private Router router = new RuleBasedRouter();
	
    @Autowired
    private HttpClient httpClient;

    /**
     * this() runs the field initialisers first, so the default router is built and then replaced
     * by the one passed in.
     */
    public StreamToHttpAction(Router router) {
    	this();
    	this.router = router;
    }

    public StreamToHttpAction() {
    	// Default no arg constructor
    }
    
    @Override
    public boolean process() {
        long start = System.nanoTime();        
        
        final Map<ActionPropertyType, Object> pipelineProperties = getActionPipeline().getActionPipelineProperties();
       	// Worked out once and reused for the request and for every log line, including the error
       	// logs.
       	final String destination = router.getDestination(pipelineProperties, properties);      	      	
       	
       	log.info("{} [httpRequest] destination {}", LogEntryType.ACTION_START, destination);        
        
	    final InputStreamBody streamToReceiver = new InputStreamBody(getInputStream(), ContentType.DEFAULT_BINARY,
	    		(String) pipelineProperties.get(ActionPropertyType.FILE_NAME));
	 
	    final HttpEntity requestEntity = MultipartEntityBuilder.create()
	      .addPart("file", streamToReceiver)
	      .build();
	 
	    final HttpPost httpPost = new HttpPost(destination);
	    httpPost.setEntity(requestEntity);
	    // These three headers are always set, and their pipeline values must be Strings or the
	    // cast fails.
	    httpPost.setHeader(ActionPropertyType.EXCHANGE_ID.toString(), (String) pipelineProperties.get(ActionPropertyType.EXCHANGE_ID));
	    httpPost.setHeader(ActionPropertyType.CHECKSUM.toString(), (String) pipelineProperties.get(ActionPropertyType.CHECKSUM));
	    httpPost.setHeader(ActionPropertyType.FILE_NAME.toString(), (String) pipelineProperties.get(ActionPropertyType.FILE_NAME));
	    // The MD5, FILE_SIZE and API_KEY headers are sent only when the pipeline has a value for
	    // them.
	    if (pipelineProperties.get(ActionPropertyType.MD5) != null) {
	        httpPost.setHeader(ActionPropertyType.MD5.toString(), (String) pipelineProperties.get(ActionPropertyType.MD5));
	    }
	    if (pipelineProperties.get(ActionPropertyType.FILE_SIZE) != null) {
	        httpPost.setHeader(ActionPropertyType.FILE_SIZE.toString(), (String) pipelineProperties.get(ActionPropertyType.FILE_SIZE));
	    }
	    if (pipelineProperties.get(ActionPropertyType.API_KEY) != null) {
	        httpPost.setHeader(ActionPropertyType.API_KEY.toString(), (String) pipelineProperties.get(ActionPropertyType.API_KEY));
	    }

	    // Stays null when execute throws, so the status check below is skipped and result is
	    // already false.
	    HttpResponse response = null;
	    try {
	        response = httpClient.execute(httpPost);
	    } catch (IOException ioe) {
            log.error("ExchangeId: {} - Unable to send file '{}' to destination '{}'",
                pipelineProperties.get(ActionPropertyType.EXCHANGE_ID), pipelineProperties.get(ActionPropertyType.FILE_NAME), destination, ioe);		
	        result = false;
	    }

	    if (response != null) {
	        // Reading the answer to its end hands the connection back to the pool.
	        EntityUtils.consumeQuietly(response.getEntity());
	        final int responseCode = response.getStatusLine().getStatusCode();
	        // Only 200 counts as success. Any other status, including 201, fails the action, and
	        // the router is not told the transfer finished.
	        if (responseCode == HttpStatus.SC_OK) {
	            router.finished(pipelineProperties, properties);
	        } else {
	            log.error("ExchangeId: {} - The receiver responded with the non-successful status code {}", pipelineProperties.get(
	                ActionPropertyType.EXCHANGE_ID), responseCode);
	            result = false;
	        }
	    }
	    // Dividing nanoseconds by 1,000,000 gives whole milliseconds, so 2,500,000 ns is logged as
	    // 2.
	    log.debug("[httpRequest] elapsed time (ms):{}", (System.nanoTime() - start) / 1000000);
	    
	    log.info("{} [httpRequest] destination {}", LogEntryType.ACTION_END, destination);
	    
	    return super.process();
	}

}
