/*
 * Part of the stand-ins for the two servers that can't be had here (see CollectorServerStandIn and
 * UploadServerStandIn): the request and response helpers that both use.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Exchanges {
   private Exchanges() {
   }

   /** The query's parameters, decoded; a repeated name keeps its last value. */
   static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
      Map<String, String> params = new HashMap<>();
      String query = exchange.getRequestURI().getRawQuery();
      if (query != null) {
         for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
         }
      }
      return params;
   }

   /** Sends the status with the body, or with no body where it is null, and ends the exchange. */
   static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
      if (body == null) {
         exchange.sendResponseHeaders(status, -1);
      } else {
         byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
         exchange.sendResponseHeaders(status, bytes.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
         }
      }
      exchange.close();
   }

   /** The text as a JSON string, quotes included. */
   static String json(String text) {
      return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
   }
}
