/*
 * Holds the identifiers, client address path, client version and payload size for one upload
 * request, all set once in a constructor and read back through getters. The single-address
 * constructor wraps its address in a one-element list and delegates to the list constructor, so
 * both forms end up with the same state.
 */
package com.vmware.ph.upload.model;

import java.util.Arrays;
import java.util.List;

/**
 * Encapsulates all the parameters needed to perform a
 * (possibly resumable) upload request.
 * 
 * This class is immutable.
 */
public class UploadRequest {
   /**
    * The identifiers are stored as given, with no null or format checks.
    */
   private final String collectorId;
   private final String instanceId;
   private final String uploadId;
   
   /**
    * The path of IP addresses that lead to the host that performs the upload.
    * The last element is the direct client IP.
    */
   private final List<String> clientIpAddressPath;
   
   private final boolean isClientIpInternal;
   
   private final String clientVersion;
   
   /**
    * The size of the data we are trying to upload.
    */
   private final long size;

   public UploadRequest(String collectorId,
                        String instanceId,
                        String uploadId,
                        String clientIpAddr,
                        boolean isClientIpInternal,
                        String clientVersion,
                        long size) {

      // Arrays.asList yields a fixed-size list backed by a one-element array, so the path holds
      // only the direct client address; a null address gives a list containing one null.
      this(collectorId,
           instanceId,
           uploadId,
           Arrays.asList(clientIpAddr),
           isClientIpInternal,
           clientVersion,
           size);
   }
   
   public UploadRequest(String collectorId,
                        String instanceId,
                        String uploadId,
                        List<String> clientIpAddressPath,
                        boolean isClientIpInternal,
                        String clientVersion,
                        long size) {

      this.collectorId = collectorId;
      this.instanceId = instanceId;
      this.uploadId = uploadId;
      // The list is kept as passed, not copied, so later changes made by the caller show through
      // getClientIpAddrPath.
      this.clientIpAddressPath = clientIpAddressPath;
      this.isClientIpInternal = isClientIpInternal;
      this.clientVersion = clientVersion;
      this.size = size;
   }
   
   public String getCollectorId() {
      return collectorId;
   }
   
   public String getUploadId() {
      return uploadId;
   }

   public String getInstanceId() {
      return instanceId;
   }

   public long getSize() {
      return size;
   }

   public List<String> getClientIpAddrPath() {
      return clientIpAddressPath;
   }

   public boolean getIsClientIpInternal() {
      return isClientIpInternal;
   }

   public String getClientVersion() {
      return clientVersion;
   }
   
   @Override
   public String toString() {
      return String.format("(collectorId: %s, instanceId: %s, uploadId: %s, " +
                           "clientIpAddr: %s, isClientIpInternal: %s, " +
                           "clientVersion: %s)", collectorId,
                           instanceId, uploadId, clientIpAddressPath,
                           isClientIpInternal, clientVersion);
   }
}
