package com.vmware.ph.upload.rest;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.exception.ConnectionException;
import com.vmware.ph.upload.model.UploadDetails;

/**
 * Implementations hold an HTTP client, so callers must close them when done. The proxy settings
 * can be replaced between requests through setProxySettings.
 */
public interface PhRestClient extends AutoCloseable {

   public abstract String getManifest(String collectorId, String instanceId) throws ConnectionException;

   public abstract UploadDetails sendUploadRequest(
           String collectorId,
           String instanceId,
           String uploadId,
           long fileSize)
           throws ConnectionException;

   /**
    * A call to {@code close()} will allow this instance to release resources
    * acquires by it.
    */
   @Override
   public abstract void close();

   /**
    * May replace the underlying proxy server settings used to access the PH
    * server via new HttpClient creation.
    */
   public abstract void setProxySettings(ProxySettings proxySettings);

}
