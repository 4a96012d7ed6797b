package com.vmware.ph.upload.model;

/**
 * JSCAPE_REST_v7 and JSCAPE_REST_v8 carry the same description here and differ only by constant
 * name.
 */
public enum UploadAlgorithm {
   /**
    * Non-resumable uploads to a server supporting the passive mode of the FTP protocol.
    */
   FTP_CLIENT_IN_PASSIVE_MODE,

   /**
    * The advanced resumable algorithm.
    * <br><br>
    * The byte range upload REST operation that is supported by some versions of JSCAPE.
    */
   JSCAPE_REST_v7,

   /**
    * The advanced resumable algorithm.
    * <br><br>
    * The byte range upload REST operation that is supported by some versions of JSCAPE.
    */
   JSCAPE_REST_v8
}
