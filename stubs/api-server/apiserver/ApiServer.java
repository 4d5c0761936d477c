// Stand-in for the app's API server (API.java names a host that does not exist). It serves every
// path under /api2/v4/ from in-memory state seeded from seed.json, in the app's envelope:
// {"success":true,"response":...} or {"success":false,"error_code":N,"error_msg":"..."}.
// Under /parse/ it also serves the Parse server stand-in (ParseServer).
// Run:   java -cp <classes>:<android-all jar> apiserver.ApiServer <port> [seed path]
// Tests: ApiServer s = ApiServer.start(0); s.baseUrl(); s.reset(); s.stop();
package apiserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public final class ApiServer {
  public static final String PREFIX = "/api2/v4/";
  public static final String DEFAULT_SEED = "stubs/api-server/seed.json";

  private final HttpServer http;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final String seedText;
  private Store store;
  private final ParseServer parse = new ParseServer();

  private ApiServer(int port, Path seed) throws IOException {
    seedText = Files.readString(seed, UTF_8);
    reset();
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
    http.createContext(ParseServer.PREFIX, parse::handle);
    http.setExecutor(pool);
    http.start();
  }

  /** Starts on the port (0 = any free one) with the seed named by -Dapiserver.seed, else DEFAULT_SEED. */
  public static ApiServer start(int port) throws IOException {
    return start(port, Paths.get(System.getProperty("apiserver.seed", DEFAULT_SEED)));
  }

  public static ApiServer start(int port, Path seed) throws IOException {
    return new ApiServer(port, seed);
  }

  public int port() { return http.getAddress().getPort(); }

  public String baseUrl() { return "http://127.0.0.1:" + port() + PREFIX; }

  public ParseServer parse() { return parse; }

  /** Forgets everything posted (logins included) and goes back to the seed state; Parse installations stay. */
  public synchronized void reset() {
    try {
      store = new Store(seedText);
    } catch (Exception e) {
      throw new IllegalStateException("bad seed: " + e, e);
    }
  }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
  }

  public static void main(String[] args) throws IOException {
    ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
        Paths.get(args.length > 1 ? args[1] : System.getProperty("apiserver.seed", DEFAULT_SEED)));
    System.out.println("API stand-in listening on " + s.baseUrl());
  }

  /** A refused request: answered as success:false with this code and message. */
  static final class ApiError extends Exception {
    private static final long serialVersionUID = 1L;
    final int code;

    ApiError(int code, String msg) {
      super(msg);
      this.code = code;
    }
  }

  /** An uploaded file. */
  record Part(String filename, byte[] bytes) {}

  /** One request: its route (the path after /api2/v4/), its query and body parameters, its files. */
  static final class Req {
    final String method, route;
    final Map<String, String> p = new LinkedHashMap<>();
    final Map<String, List<String>> arrays = new LinkedHashMap<>();
    final Map<String, Part> files = new LinkedHashMap<>();

    Req(String method, String route) {
      this.method = method;
      this.route = route;
    }

    /** name=v, name[]=v and name[0]=v also add v to the list under "name". */
    void add(String k, String v) {
      int b = k.indexOf('[');
      arrays.computeIfAbsent(b > 0 && k.endsWith("]") ? k.substring(0, b) : k, x -> new ArrayList<>()).add(v);
      p.put(k, v);
    }

    String s(String k) { return p.get(k); }

    String s(String k, String def) { return p.getOrDefault(k, def); }

    String need(String k) throws ApiError {
      String v = p.get(k);
      if (v == null || v.isBlank()) throw new ApiError(-1, "缺少參數 " + k + "。");
      return v;
    }

    int i(String k, int def) {
      try { return Integer.parseInt(p.get(k).trim()); } catch (RuntimeException e) { return def; }
    }

    boolean b(String k) { return "true".equalsIgnoreCase(p.get(k)) || "1".equals(p.get(k)); }

    List<String> list(String k) { return arrays.getOrDefault(k, List.of()); }
  }

  private void handle(HttpExchange ex) throws IOException {
    int status = 200;
    String type = "application/json; charset=utf-8";
    byte[] out;
    try {
      String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
      if (!path.startsWith(PREFIX)) throw new NoSuchElementException(path);
      String route = path.substring(PREFIX.length()).replaceAll("/+$", "");
      if (route.startsWith("files/")) { // uploads and seed pictures
        synchronized (this) { out = store.files.get(route); }
        if (out == null) throw new NoSuchElementException(route);
        type = route.endsWith(".png") ? "image/png" : route.endsWith(".gif") ? "image/gif" : "image/jpeg";
      } else {
        Req r = new Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), route);
        parseQuery(r, ex.getRequestURI().getRawQuery());
        parseBody(r, ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
        Object resp;
        synchronized (this) { // one request at a time
          store.base = "http://" + (host == null ? "127.0.0.1:" + port() : host) + PREFIX;
          resp = new Api(store).handle(r, ex.getRequestHeaders().getFirst("user_token"));
        }
        out = envelope(resp, null);
      }
    } catch (ApiError e) {
      out = envelope(null, e);
    } catch (NoSuchElementException e) {
      status = 404;
      out = envelope(null, new ApiError(-404, "找不到 " + e.getMessage()));
    } catch (Exception e) {
      e.printStackTrace();
      status = 500;
      out = envelope(null, new ApiError(-500, "伺服器錯誤：" + e));
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  private static byte[] envelope(Object resp, ApiError err) {
    try {
      JSONObject o = err == null ? new JSONObject().put("success", true).put("response", resp)
          : new JSONObject().put("success", false).put("error_code", err.code).put("error_msg", err.getMessage());
      return o.toString().getBytes(UTF_8);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static void parseQuery(Req r, String raw) {
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
      if (!pair.isEmpty()) r.add(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
    }
  }

  private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");

  /** form-urlencoded, or multipart/form-data (text fields and files). */
  static void parseBody(Req r, String ctype, byte[] body) {
    Matcher b = BOUNDARY.matcher(ctype == null ? "" : ctype);
    if (ctype == null || !ctype.toLowerCase(Locale.ROOT).startsWith("multipart/") || !b.find()) {
      parseQuery(r, new String(body, UTF_8));
      return;
    }
    // ISO-8859-1 maps each byte to one char and back, so file contents survive the string handling
    for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
      int h = part.indexOf("\r\n\r\n");
      if (part.startsWith("--") || h < 0) continue;
      String head = new String(part.substring(0, h).getBytes(ISO_8859_1), UTF_8);
      String data = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
      String name = param(head, "name"), filename = param(head, "filename");
      if (name != null && filename != null) r.files.put(name, new Part(filename, data.getBytes(ISO_8859_1)));
      else if (name != null) r.add(name, new String(data.getBytes(ISO_8859_1), UTF_8));
    }
  }

  private static String param(String head, String key) {
    Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
    return m.find() ? m.group(1) : null;
  }
}
