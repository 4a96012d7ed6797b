package com.vmware.ph.client.extension;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the implementations of extension interfaces that the embedding program registers in
 * META-INF/services.
 */
public class ExtensionUtil {
   private static final ExtensionUtil INSTANCE = new ExtensionUtil();

   public static ExtensionUtil getInstance() {
      return INSTANCE;
   }

   /**
    * Gives the first registered implementation of the type, or null where there is none.
    */
   public <T> T loadExtension(Class<T> type) {
      Iterator<T> implementations = ServiceLoader.load(type).iterator();
      return implementations.hasNext() ? implementations.next() : null;
   }
}
