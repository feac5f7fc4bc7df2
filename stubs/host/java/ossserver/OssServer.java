/*
 * Stand-in for the object storage (OSS) server that GameLink's OssClient talks to, which cannot be
 * had here: the JDK's HTTP server on loopback. PUT /<object> stores the body under that name, GET
 * /<object> returns it, or 404 when there is none. A request whose "OSS key:signature"
 * Authorization does not match the HMAC-SHA1 of its method, content type, date, bucket and object
 * is refused with 403.
 * Start by hand: java -cp target/test-classes ossserver.OssServer <port> <bucket> <key> <secret>
 */
package ossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssServer {
  private final HttpServer mServer;
  private final Map<String, byte[]> mObjects = new ConcurrentHashMap<>();
  private final String mBucket;
  private final String mAccessKey;
  private final String mAccessSecret;

  /** Starts serving at port on loopback; 0 takes any free port. */
  public OssServer(int port, String bucket, String key, String secret) throws IOException {
    mBucket = bucket;
    mAccessKey = key;
    mAccessSecret = secret;
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", this::handle);
    mServer.start();
  }

  public String domain() {
    return "http://127.0.0.1:" + mServer.getAddress().getPort();
  }

  public void stop() {
    mServer.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String object = exchange.getRequestURI().getPath().substring(1);
    byte[] body = exchange.getRequestBody().readAllBytes();
    int status;
    byte[] answer = new byte[0];
    if (!signed(exchange, method, object)) {
      status = 403;
    } else if ("PUT".equals(method)) {
      mObjects.put(object, body);
      status = 200;
    } else if ("GET".equals(method)) {
      answer = mObjects.get(object);
      status = answer == null ? 404 : 200;
    } else {
      status = 405;
    }
    if (answer == null) {
      answer = new byte[0];
    }
    // Errors go out with no body, unlike OSS, which sends an XML error document.
    exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  private boolean signed(HttpExchange exchange, String method, String object) {
    // Content-MD5 and x-oss- headers are never signed here, unlike OSS, which signs both.
    String toSign = method + "\n\n" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
        + exchange.getRequestHeaders().getFirst("Date") + "\n/" + mBucket + "/" + object;
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(mAccessSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
      return ("OSS " + mAccessKey + ":" + signature).equals(exchange.getRequestHeaders().getFirst("Authorization"));
    } catch (Exception e) {
      return false;
    }
  }

  public static void main(String[] args) throws IOException {
    OssServer server = new OssServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
    System.out.println("OSS stand-in at " + server.domain() + ", bucket " + args[1]);
  }
}
