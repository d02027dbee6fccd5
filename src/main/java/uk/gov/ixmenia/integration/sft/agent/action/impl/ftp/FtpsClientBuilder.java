/*
 * Builds an FTPSClient whose TLS settings come from a Dropwizard TlsConfiguration. It turns on
 * host-name checking, sets a trust manager from the configured trust store and a client key
 * manager from the key store, and limits the protocols and cipher suites that may be used. Each
 * call returns a new, unconnected client, and any I/O or security failure along the way is
 * rethrown as SftException.
 */
package uk.gov.ixmenia.integration.sft.agent.action.impl.ftp;

import io.dropwizard.client.ssl.TlsConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.KeyManagerUtils;
import org.apache.commons.net.util.TrustManagerUtils;

import uk.gov.ixmenia.integration.sft.agent.exception.SftException;

public final class FtpsClientBuilder {

  public FTPSClient createFtpsClient(TlsConfiguration tlsConfiguration) {
    FTPSClient ftpsClient = new FTPSClient();
    // The server's certificate must also name the host that is connected to.
    ftpsClient.setEndpointCheckingEnabled(true);
    // Try-with-resources closes the stream once the trust store has loaded, or failed to load.
    try (InputStream trustStoreInputStream = Files.newInputStream(
        tlsConfiguration.getTrustStorePath().toPath())) {
      KeyStore trustStore = KeyStore.getInstance(tlsConfiguration.getTrustStoreType());
      trustStore
          .load(trustStoreInputStream, tlsConfiguration.getTrustStorePassword().toCharArray());
      ftpsClient.setTrustManager(TrustManagerUtils.getDefaultTrustManager(trustStore));
    } catch (IOException | GeneralSecurityException e) {
      throw new SftException("Unable to create TrustManager for FTPSClient", e);
    }

    try {
      // Only the path and password are passed here, so the configured key store type is not
      // applied to the key store.
      ftpsClient.setKeyManager(KeyManagerUtils.createClientKeyManager(
          tlsConfiguration.getKeyStorePath(), tlsConfiguration.getKeyStorePassword()));

      ftpsClient
          .setEnabledProtocols(tlsConfiguration.getSupportedProtocols().toArray(new String[0]));

      ftpsClient
          .setEnabledCipherSuites(tlsConfiguration.getSupportedCiphers().toArray(new String[0]));
    } catch (IOException | GeneralSecurityException e) {
      throw new SftException("Unable to create KeyManger for FTPSClient", e);
    }
    return ftpsClient;
  }
}
