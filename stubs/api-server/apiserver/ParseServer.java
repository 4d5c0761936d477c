// Stand-in for the Parse server that HKC points parse-android at (hkc.parse_url; the host the code
// names does not exist). A push service that commands devices: not rebuilt, it sends no pushes.
// It answers only what parse-android sends for the app's code, saving the installation:
// POST classes/_Installation creates one and answers its objectId; PUT classes/_Installation/<id>
// applies the fields and the channel operations (AddUnique, Remove) it carries. Kept in memory.
// Served by ApiServer under /parse/.
package apiserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParseServer {
  public static final String PREFIX = "/parse/";
  private static final String INSTALLATIONS = "classes/_Installation";
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  private final Map<String, JSONObject> installations = new LinkedHashMap<>();

  /** The installation saved under this objectId, or null. */
  public synchronized JSONObject installation(String objectId) {
    return installations.get(objectId);
  }

  void handle(HttpExchange ex) throws IOException {
    int status = 200;
    JSONObject out;
    try {
      String route = ex.getRequestURI().getPath().substring(PREFIX.length()).replaceAll("/+$", "");
      String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
      JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
      String now = ZonedDateTime.now(ZoneOffset.UTC).format(DATE);
      synchronized (this) {
        JSONObject saved = ex.getRequestMethod().equalsIgnoreCase("PUT") && route.startsWith(INSTALLATIONS + "/")
            ? installations.get(route.substring(INSTALLATIONS.length() + 1)) : null;
        if (ex.getRequestMethod().equalsIgnoreCase("POST") && route.equals(INSTALLATIONS)) {
          String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
          installations.put(id, apply(new JSONObject().put("objectId", id).put("createdAt", now), in));
          status = 201;
          out = new JSONObject().put("objectId", id).put("createdAt", now);
        } else if (saved != null) {
          apply(saved, in).put("updatedAt", now);
          out = new JSONObject().put("updatedAt", now);
        } else {
          status = 404;
          out = new JSONObject().put("code", 101).put("error", "object not found: " + route);
        }
      }
    } catch (JSONException e) {
      status = 400;
      out = new JSONObject(Map.of("code", 107, "error", "invalid JSON: " + e.getMessage()));
    }
    byte[] bytes = out.toString().getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(bytes);
    }
  }

  /** Plain values are set; {"__op":"AddUnique"|"Remove","objects":[...]} change the array under that key. */
  private static JSONObject apply(JSONObject target, JSONObject fields) throws JSONException {
    for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
      String key = it.next();
      Object v = fields.get(key);
      String op = v instanceof JSONObject ? ((JSONObject) v).optString("__op", null) : null;
      if (op == null) {
        target.put(key, v);
        continue;
      }
      JSONArray objects = ((JSONObject) v).optJSONArray("objects"), now = target.optJSONArray(key), next = new JSONArray();
      for (int i = 0; now != null && i < now.length(); i++) {
        if (!op.equals("Remove") || !contains(objects, now.get(i))) next.put(now.get(i));
      }
      for (int i = 0; op.equals("AddUnique") && i < objects.length(); i++) {
        if (!contains(next, objects.get(i))) next.put(objects.get(i));
      }
      target.put(key, next);
    }
    return target;
  }

  private static boolean contains(JSONArray array, Object value) throws JSONException {
    for (int i = 0; i < array.length(); i++) {
      if (array.get(i).equals(value)) return true;
    }
    return false;
  }
}
