package com.vmware.ph.upload.model;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class UploadServerInfo {
   /**
    * The algorithm used to upload to the server.
    */
   public UploadAlgorithm algorithm;

   /**
    * The protocol to use for URLs - http, https, ftp, etc.
    */
   public String urlProtocol;

   /**
    * The host to connect to.
    */
   public String urlHost;

   /**
    * The port to connect to.
    */
   public int urlPort;

   /**
    * The credentials used for uploading. Excluded from {@link #toString()}.
    */
   public String credentials;

   /**
    * The size of the chunks to be uploaded. What part of the bundle is in the
    * chunk depends on the algorithm used.
    */
   public long chunkSize;

   /**
    * The name of the target file that will be used for the current upload (incl. any extension).
    */
   public String targetFileName;
   
   
   /**
    *  Indicate if the collector should create sub-directory with the name of the target FTP server 
    *  when uploading files to FTP server
    */
   public boolean shouldCreateFolder;
   
   /**
    * Contains information about the scheduled maintenance windows for this upload source.
    */
   public UploadTimeWindow timeWindow;
   

   public UploadServerInfo(UploadAlgorithm algorithm, String urlProtocol, String urlHost,
         int urlPort, String credentials, long chunkSize, String targetFileName, boolean shouldCreateFolder,
         UploadTimeWindow timeWindow) {
      this.algorithm = algorithm;
      this.urlProtocol = urlProtocol;
      this.urlHost = urlHost;
      this.urlPort = urlPort;
      this.credentials = credentials;
      this.chunkSize = chunkSize;
      this.targetFileName = targetFileName;
      this.shouldCreateFolder = shouldCreateFolder;
      this.timeWindow = timeWindow;
   }
   
   /**
    * Leaves every field at its default (null, 0, false) for callers that fill the public fields
    * directly.
    */
   public UploadServerInfo() {
   }
   
   @Override
   public String toString() {
      return ReflectionToStringBuilder.toStringExclude(this, "credentials");
   }
   
   /**
    * Checks if two objects are equal
    */
   @Override
   public boolean equals(Object obj) {
      // Compares every field reflectively, credentials included, and compares timeWindow through
      // its own equals.
      return EqualsBuilder.reflectionEquals(this, obj);
   }

   /**
    * Builds a hash code for the current object
    */
   @Override
   public int hashCode() {
      // Covers every field as well; the fields are public and mutable, so changing one after
      // insertion into a hash-based collection makes the entry unfindable.
      return HashCodeBuilder.reflectionHashCode(this);
   }
}
