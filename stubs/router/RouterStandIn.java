/*
 * Stand-in for the home router, a device that can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the JSON web API calls MainActivity makes (login, set_flux_limit,
 * reboot) and keeps their effect. Start it by itself with
 * `java stubs/router/RouterStandIn.java <port> <passcode>`.
 */
package router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouterStandIn {

  private final HttpServer server;
  private final String passcode;
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();

  // Host table: MAC -> {name, down_limit}.
  public final Map<String, String[]> hosts = new ConcurrentHashMap<>();
  public final AtomicInteger logins = new AtomicInteger();
  public final AtomicInteger reboots = new AtomicInteger();

  public RouterStandIn(int port, String passcode) throws IOException {
    this.passcode = passcode;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String path = exchange.getRequestURI().getPath();
    Matcher call = Pattern.compile("/stok=([^/]*)/ds$").matcher(path);
    int status = 200;
    String answer = "{\"error_code\":0}";
    if (!call.find()) {
      if (!path.equals("/")) {
        status = 404;
        System.out.println("no such page: " + path);
      } else if (passcode.equals(field(body, "password"))) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        logins.incrementAndGet();
        answer = "{\"error_code\":0,\"stok\":\"" + token + "\"}";
        System.out.println("login: handed out token " + token);
      } else {
        answer = "{\"error_code\":-40401}";
        System.out.println("login: wrong passcode");
      }
    } else if (!tokens.contains(call.group(1))) {
      // Like a router whose session ended: a normal answer with an error code in the body.
      answer = "{\"error_code\":-40401}";
      System.out.println("refused token " + call.group(1));
    } else if (body.contains("\"reboot\"")) {
      tokens.clear();
      reboots.incrementAndGet();
      System.out.println("reboot " + reboots.get() + ": all tokens dropped");
    } else if (body.contains("\"set_flux_limit\"")) {
      String mac = field(body, "mac");
      String[] host = {field(body, "name"), field(body, "down_limit")};
      hosts.put(mac, host);
      System.out.println("set_flux_limit: " + mac + " down_limit " + host[1]);
    } else {
      status = 400;
      System.out.println("unknown call: " + body);
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  // The string value of a JSON field; each field the app sends stands once in its body.
  private static String field(String body, String name) {
    Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
        .matcher(body);
    return value.find() ? value.group(1).replaceAll("\\\\(.)", "$1") : null;
  }

  public static void main(String[] args) throws IOException {
    RouterStandIn router = new RouterStandIn(Integer.parseInt(args[0]), args[1]);
    System.out.println("router stand-in on http://127.0.0.1:" + router.port() + "/");
  }
}
