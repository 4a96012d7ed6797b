package com.vmware.ph.common.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads objects from JSON.
 */
public class JsonSerializer {
   private static final ObjectMapper MAPPER = new ObjectMapper();

   /**
    * A body that is not JSON throws Jackson's JsonParseException; JSON that does not fit the type
    * throws its JsonMappingException. Both are IOExceptions.
    */
   public static <T> T readObject(InputStream input, Class<T> type) throws IOException {
      return MAPPER.readValue(input, type);
   }
}
