package com.vmware.ph.upload.model;

import java.util.Iterator;

/**
 * The servers to upload to, in the order to try them.
 */
public class UploadServers implements Iterable<UploadServerInfo> {
   public UploadServerInfo[] serverInfos;

   /**
    * The window of every server that has none of its own.
    */
   public UploadTimeWindow defaultTimeWindow;

   @Override
   public Iterator<UploadServerInfo> iterator() {
      return new UploadServerInfoIterator(serverInfos);
   }
}
