/*
 * Stand-in for the upload file server's REST API, which can't be had here: the login, logout,
 * folder and byte-range file calls that Jscape8PutFile makes, keeping the files under a folder
 * that it is given. CollectorServerStandIn names it in its upload details.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServerStandIn {
   private static final String SESSION_COOKIE = "JSESSIONID=";
   private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
   private static final Pattern DATA_PART = Pattern.compile("name=\"data\"; filename=\"([^\"]*)\"");

   private final HttpServer server;
   private final Path root;
   private final String user;
   private final String password;
   private final Set<String> sessions = ConcurrentHashMap.newKeySet();

   /**
    * @param port 0 takes a free port
    * @param root the folder that holds the uploaded folders and files
    * @param user the one user that may log in, with its password
    */
   public UploadServerStandIn(int port, File root, String user, String password) throws IOException {
      this.root = root.toPath().toAbsolutePath().normalize();
      this.user = user;
      this.password = password;
      server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
      server.createContext("/rest/login", this::login);
      server.createContext("/rest/logout", this::logout);
      server.createContext("/rest/files/directories", this::createDirectory);
      server.createContext("/rest/files", this::writeFile);
      server.start();
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   /** Takes {"domain","username","password"}; a match gives a new session cookie. */
   private void login(HttpExchange exchange) throws IOException {
      String body = new String(readBody(exchange), StandardCharsets.UTF_8);
      if (!user.equals(jsonField(body, "username")) || !password.equals(jsonField(body, "password"))) {
         Exchanges.send(exchange, 401, null, null);
         return;
      }
      String sessionId = UUID.randomUUID().toString();
      sessions.add(sessionId);
      exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + sessionId + "; Path=/");
      Exchanges.send(exchange, 200, null, null);
   }

   private void logout(HttpExchange exchange) throws IOException {
      String sessionId = session(exchange);
      if (sessionId != null) {
         sessions.remove(sessionId);
      }
      Exchanges.send(exchange, 200, null, null);
   }

   private void createDirectory(HttpExchange exchange) throws IOException {
      if (session(exchange) == null) {
         Exchanges.send(exchange, 401, null, null);
         return;
      }
      Path directory = resolve(Exchanges.query(exchange).get("path"));
      if (directory == null) {
         Exchanges.send(exchange, 400, null, null);
         return;
      }
      directory.toFile().mkdirs();
      Exchanges.send(exchange, 200, null, null);
   }

   /** Writes the bytes of the multipart part "data" at the offset of directory/filename. */
   private void writeFile(HttpExchange exchange) throws IOException {
      byte[] body = readBody(exchange);
      if (session(exchange) == null) {
         Exchanges.send(exchange, 401, null, null);
         return;
      }
      Map<String, String> params = Exchanges.query(exchange);
      Path directory = resolve(params.get("directory"));
      if (directory == null || !directory.toFile().isDirectory()) {
         Exchanges.send(exchange, 404, null, null);
         return;
      }
      Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
      String[] fileName = new String[1];
      byte[] data = boundary.find() ? dataPart(body, boundary.group(1), fileName) : null;
      Path file = data == null ? null : directory.resolve(fileName[0]).normalize();
      if (file == null || !directory.equals(file.getParent())) {
         Exchanges.send(exchange, 400, null, null);
         return;
      }
      try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
         out.seek(Long.parseLong(params.get("offset")));
         out.write(data);
      }
      Exchanges.send(exchange, 200, null, null);
   }

   /** The live session that the request's cookies name, or null. */
   private String session(HttpExchange exchange) {
      List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
      if (cookieHeaders != null) {
         for (String header : cookieHeaders) {
            for (String cookie : header.split(";")) {
               cookie = cookie.trim();
               if (cookie.startsWith(SESSION_COOKIE) && sessions.contains(cookie.substring(SESSION_COOKIE.length()))) {
                  return cookie.substring(SESSION_COOKIE.length());
               }
            }
         }
      }
      return null;
   }

   /** The path under the root, or null for a path that is missing or leads out of it. */
   private Path resolve(String path) {
      if (path == null) {
         return null;
      }
      Path resolved = root.resolve(path.replaceFirst("^/+", "")).normalize();
      return resolved.startsWith(root) ? resolved : null;
   }

   /** The content of the part named "data", with its file name put in fileName[0]; or null. */
   private static byte[] dataPart(byte[] body, String boundary, String[] fileName) {
      byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
      byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
      // The body starts with the delimiter less its leading CRLF.
      int partStart = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
      while (partStart >= 0) {
         int contentStart = indexOf(body, headersEnd, partStart);
         int contentEnd = contentStart < 0 ? -1 : indexOf(body, delimiter, contentStart);
         if (contentEnd < 0) {
            return null;
         }
         String headers = new String(body, partStart, contentStart - partStart, StandardCharsets.UTF_8);
         Matcher part = DATA_PART.matcher(headers);
         if (part.find()) {
            fileName[0] = part.group(1);
            return Arrays.copyOfRange(body, contentStart + headersEnd.length, contentEnd);
         }
         partStart = contentEnd + 2;
      }
      return null;
   }

   private static int indexOf(byte[] data, byte[] pattern, int from) {
      for (int i = from; i <= data.length - pattern.length; i++) {
         int j = 0;
         while (j < pattern.length && data[i + j] == pattern[j]) {
            j++;
         }
         if (j == pattern.length) {
            return i;
         }
      }
      return -1;
   }

   /** The value of a string field of a flat JSON object, unescaped; or null. */
   private static String jsonField(String json, String name) {
      Matcher field = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
      return field.find() ? field.group(1).replaceAll("\\\\(.)", "$1") : null;
   }

   private static byte[] readBody(HttpExchange exchange) throws IOException {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = exchange.getRequestBody()) {
         byte[] buffer = new byte[8192];
         for (int n; (n = in.read(buffer)) != -1;) {
            body.write(buffer, 0, n);
         }
      }
      return body.toByteArray();
   }
}
