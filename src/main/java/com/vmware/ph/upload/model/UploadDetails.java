package com.vmware.ph.upload.model;

/**
 * The collector server's answer to an upload request: where to upload the data.
 */
public class UploadDetails {
   public UploadServers servers;
}
