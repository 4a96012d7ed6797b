/*
 * Walks an array of server infos once, front to back, treating a null array as empty; currentIndex
 * starts at zero and each next call advances it by one.
 */
package com.vmware.ph.upload.model;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class UploadServerInfoIterator implements Iterator<UploadServerInfo> {
   private UploadServerInfo[] serverInfos;
   private int currentIndex;

   public UploadServerInfoIterator(UploadServerInfo[] serverInfos) {
      this.serverInfos = serverInfos;
   }

   @Override
   public boolean hasNext() {
      return ((serverInfos != null) && (currentIndex < serverInfos.length));
   }

   @Override
   public UploadServerInfo next() {
      if (!hasNext()) {
         throw new NoSuchElementException();
      }
      UploadServerInfo result = serverInfos[currentIndex];
      currentIndex += 1;
      return result;
   }

   @Override
   public void remove() {
      // Removal always throws, leaving the array unchanged.
      throw new RuntimeException("Removal is not supported");
   }
}
