package com.vmware.ph.common;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {
   private static final int SHOWN_CHARS = 4;

   /**
    * Masks a secret before it is logged: all but its last four characters become '*', and one of
    * four characters or fewer is masked whole. Null stays null.
    */
   public static String obfuscate(String secret) {
      if (secret == null) {
         return null;
      }
      int shown = secret.length() > SHOWN_CHARS ? SHOWN_CHARS : 0;
      return StringUtils.repeat('*', secret.length() - shown) + secret.substring(secret.length() - shown);
   }
}
