package com.vmware.ph;

/**
 * The version of this library, which it sends to the collector server.
 */
public class LibVersion {
   private static final String FULL_VERSION = "1.0.0";

   public static String getFullVersion() {
      return FULL_VERSION;
   }
}
