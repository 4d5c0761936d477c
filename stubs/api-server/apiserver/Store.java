// Stand-in for the app's API server: the in-memory state it serves, loaded from seed.json, with
// the lookups and the JSON renderings (the keys the app's parsers read) of every kind of item.
package apiserver;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
  final JSONObject settings, home, synonyms;
  final JSONArray menu, suggest, feedback = new JSONArray();
  final Map<String, JSONObject> users = new LinkedHashMap<>(), banks = new LinkedHashMap<>(), wos = new LinkedHashMap<>(),
      privs = new LinkedHashMap<>(), merchants = new LinkedHashMap<>(), blogs = new LinkedHashMap<>(),
      topics = new LinkedHashMap<>(), shares = new LinkedHashMap<>(), alerts = new LinkedHashMap<>();
  final Map<String, String[]> ranges = new LinkedHashMap<>(); // forum range id -> {name, category id}, from the menu
  final Map<String, String> tokens = new HashMap<>(); // user_token -> uid
  final Set<String> follows = new LinkedHashSet<>(); // "follower>followed"
  final List<String[]> favs = new ArrayList<>(); // {uid, type, id}, oldest first
  final Map<String, String> ratings = new HashMap<>(); // "uid|forum_id" -> support|oppose
  final Map<String, Long> seen = new HashMap<>(); // "uid|forum_id" -> when the user last read it
  final Map<String, byte[]> files = new HashMap<>(); // "files/<name>" -> bytes
  long seq; // last id handed out (topics and posts share it)
  String base = ""; // server URL of the request being handled
  JSONObject me; // its user, or null

  static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.of("Asia/Hong_Kong"));
  static final Pattern IMG = Pattern.compile("<img[^>]*src=\"([^\"]+)\"");

  Store(String seedText) throws JSONException {
    JSONObject s = new JSONObject(seedText);
    ago(s, now());
    settings = s.getJSONObject("settings");
    home = s.getJSONObject("homepage");
    synonyms = s.has("synonyms") ? s.getJSONObject("synonyms") : new JSONObject();
    menu = s.getJSONArray("menu");
    suggest = s.getJSONArray("suggest");
    String[][] kinds = {{"users", "uid"}, {"banks", "BankID"}, {"welcomeoffers", "cardid"}, {"privileges", "newsid"},
        {"merchants", "merchant_id"}, {"blogs", "article_id"}, {"topics", "forum_id"}, {"shares", "share_id"}, {"alerts", "alert_id"}};
    List<Map<String, JSONObject>> maps = List.of(users, banks, wos, privs, merchants, blogs, topics, shares, alerts);
    for (int k = 0; k < kinds.length; k++)
      for (JSONObject o : list(s.optJSONArray(kinds[k][0]))) maps.get(k).put(o.getString(kinds[k][1]), o);
    for (JSONObject m : list(menu)) if (m.optString("id").matches("[2-5]")) collectRanges(m, m.getString("id"));
    for (Map<String, JSONObject> map : List.of(users, topics, shares, alerts)) for (String k : map.keySet()) seq = Math.max(seq, num(k));
    for (JSONObject sh : shares.values()) {
      for (JSONObject c : list(sh.getJSONArray("comments"))) seq = Math.max(seq, c.optLong("comment_id"));
    }
    for (JSONObject t : topics.values()) { // the first post is the topic itself and carries its id
      List<JSONObject> ps = list(t.getJSONArray("posts"));
      for (int i = 0; i < ps.size(); i++) ps.get(i).put("post_id", i == 0 ? t.getString("forum_id") : newId());
    }
    for (JSONObject f : list(s.optJSONArray("follows"))) follows.add(f.getString("uid") + ">" + f.getString("object_uid"));
    for (JSONObject f : list(s.optJSONArray("favorites"))) {
      favs.add(new String[] {f.getString("uid"), f.getString("type"), f.getString("id")});
    }
    JSONObject fl = s.optJSONObject("files");
    for (Iterator<String> it = fl == null ? Collections.emptyIterator() : fl.keys(); it.hasNext(); ) {
      String k = it.next();
      files.put("files/" + k, Base64.getDecoder().decode(fl.getString(k)));
    }
  }

  // ---- helpers ----
  static long now() { return System.currentTimeMillis() / 1000; }
  static long num(String s) { try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; } }
  static String time(long epoch) { return FMT.format(Instant.ofEpochSecond(epoch)); }
  String newId() { return String.valueOf(++seq); }
  int size(String key) { return settings.optInt(key, 5); }
  int pages(int n, int size) { return Math.max(1, (n + size - 1) / size); }
  String uid() { return me == null ? null : me.optString("uid"); }
  String abs(String path) { return path == null ? "" : path.startsWith("files/") ? base + path : path; }
  String html(String content) { return content.replace("src=\"files/", "src=\"" + base + "files/"); }

  /** A JSONObject of key, value, key, value... */
  static JSONObject obj(Object... kv) throws JSONException {
    JSONObject o = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return o;
  }

  static List<JSONObject> list(JSONArray a) {
    List<JSONObject> l = new ArrayList<>();
    for (int i = 0; a != null && i < a.length(); i++) if (a.opt(i) instanceof JSONObject o) l.add(o);
    return l;
  }

  /** Seed items may give "ago" (minutes before start) instead of a created_at epoch. */
  private static void ago(Object o, long now) throws JSONException {
    if (o instanceof JSONObject j) {
      if (j.has("ago")) j.put("created_at", now - j.getLong("ago") * 60).remove("ago");
      for (Iterator<String> it = j.keys(); it.hasNext(); ) ago(j.get(it.next()), now);
    } else if (o instanceof JSONArray a) for (int i = 0; i < a.length(); i++) ago(a.get(i), now);
  }

  private void collectRanges(JSONObject node, String cat) {
    JSONArray r = node.optBoolean("has_tree") ? node.optJSONArray("range") : null;
    if (r != null && r.length() > 0) for (JSONObject c : list(r)) collectRanges(c, cat);
    else if (!node.optString("id").isEmpty()) ranges.put(node.optString("id"), new String[]{node.optString("name"), cat});
  }

  static boolean matches(String text, String[] words) {
    String t = text.toLowerCase(Locale.ROOT);
    for (String w : words) if (!t.contains(w)) return false;
    return words.length > 0;
  }

  static int count(String text, String[] words) {
    String t = text.toLowerCase(Locale.ROOT);
    int n = 0;
    for (String w : words) for (int i = t.indexOf(w); i >= 0; i = t.indexOf(w, i + 1)) n++;
    return n;
  }

  static String plain(String html, int max) {
    String t = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    return t.length() > max ? t.substring(0, max) + "…" : t;
  }

  /** image URLs in the given HTML texts, in order, without repeats */
  List<String> images(List<String> htmls) {
    LinkedHashSet<String> urls = new LinkedHashSet<>();
    for (String h : htmls) for (Matcher m = IMG.matcher(h); m.find(); ) urls.add(abs(m.group(1)));
    return new ArrayList<>(urls);
  }

  boolean faved(String type, String id) {
    for (String[] f : favs) if (f[0].equals(uid()) && f[1].equals(type) && f[2].equals(id)) return true;
    return false;
  }

  JSONObject find(String type, String id) {
    Map<String, JSONObject> m = switch (type) {
      case "forum" -> topics;
      case "welcomeoffer" -> wos;
      case "privilege" -> privs;
      case "blog" -> blogs;
      case "merchant" -> merchants;
      default -> Map.of();
    };
    return m.get(id);
  }

  static String titleOf(String type, JSONObject item) {
    return item.optString(switch (type) {
      case "welcomeoffer" -> "cardname";
      case "blog" -> "blog_title";
      case "merchant" -> "merchant_name";
      default -> "title";
    });
  }

  // ---- users ----
  JSONObject userPub(JSONObject u) throws JSONException {
    JSONObject o = new JSONObject();
    if (u == null) return o;
    for (String k : new String[] {"uid", "nickname", "gender", "credits", "user_type", "group_id", "user_card_type_name"}) {
      o.put(k, u.optString(k));
    }
    return o.put("present_icon", abs(u.optString("present_icon"))).put("is_followed", follows.contains(uid() + ">" + u.optString("uid")));
  }

  JSONObject userSelf(JSONObject u) throws JSONException {
    JSONObject o = userPub(u);
    for (String k : new String[]{"email", "last_name", "first_name", "tel"}) o.put(k, u.optString(k));
    int n = 0;
    for (JSONObject t : topics.values()) n += unseen(u.getString("uid"), t);
    return o.put("forum_notice_count", String.valueOf(n)).put("push_subscribed", u.optBoolean("push_subscribed", true));
  }

  /** Replies by others, in a topic the user started, posted since the user last read it. */
  int unseen(String uid, JSONObject t) throws JSONException {
    List<JSONObject> ps = list(t.getJSONArray("posts"));
    if (uid == null || ps.isEmpty() || !uid.equals(ps.get(0).optString("uid"))) return 0;
    long since = seen.getOrDefault(uid + "|" + t.getString("forum_id"), 0L);
    int n = 0;
    for (JSONObject p : ps) if (!uid.equals(p.optString("uid")) && p.optLong("created_at") > since) n++;
    return n;
  }

  // ---- forum ----
  String categoryOf(JSONObject t) { return ranges.getOrDefault(t.optString("range_id"), new String[]{"", ""})[1]; }

  static String author(JSONObject t) {
    JSONObject first = t.optJSONArray("posts").optJSONObject(0);
    return first == null ? "" : first.optString("uid");
  }

  static long lastTime(JSONObject t) {
    JSONArray p = t.optJSONArray("posts");
    return p.optJSONObject(p.length() - 1).optLong("created_at");
  }

  JSONObject topicItem(JSONObject t) throws JSONException {
    JSONArray posts = t.getJSONArray("posts");
    String id = t.getString("forum_id"), author = posts.getJSONObject(0).optString("uid");
    String[] r = ranges.getOrDefault(t.optString("range_id"), new String[]{"", ""});
    JSONObject o = obj("forum_id", id, "range_id", t.optString("range_id"), "range_name", r[0], "category_id", r[1],
        "title", t.optString("title"), "istop", t.optBoolean("istop"), "post_uid", author,
        "post_user", users.containsKey(author) ? users.get(author).optString("nickname") : "",
        "rating_support", t.optInt("rating_support"), "rating_oppose", t.optInt("rating_oppose"),
        "reply_count", posts.length() - 1, "total_page", pages(posts.length(), size("post_page_size")),
        "created_at", posts.getJSONObject(0).optLong("created_at"), "last_reply_time", lastTime(t), "updated_at", lastTime(t),
        "has_collect", faved("forum", id), "notice", unseen(uid(), t) > 0);
    if (t.has("object_type")) o.put("object_type", t.getString("object_type")).put("object_id", t.getString("object_id"));
    return o;
  }

  JSONObject postItem(JSONObject p, int floor) throws JSONException {
    long at = p.optLong("created_at");
    JSONObject o = obj("post_id", p.getString("post_id"), "floor", floor, "uid", p.optString("uid"),
        "user", userPub(users.get(p.optString("uid"))), "content", html(p.optString("content")), "created_at", at,
        "created_time", time(at), "is_owner", p.optString("uid").equals(uid()));
    if (p.has("updated_at")) o.put("updated_at", p.getLong("updated_at")).put("updated_time", time(p.getLong("updated_at")));
    return o;
  }

  /** The topic that holds the comments on an offer, privilege or blog, if any. */
  JSONObject topicFor(String type, String id) {
    for (JSONObject t : topics.values()) if (type.equals(t.optString("object_type")) && id.equals(t.optString("object_id"))) return t;
    return null;
  }

  /** forumID and forumCount (or ForumID and Count) of an item's comment topic: "0" and "0" when none. */
  JSONObject commentRef(JSONObject o, String type, String id, String idKey, String countKey) throws JSONException {
    JSONObject t = topicFor(type, id);
    return o.put(idKey, t == null ? "0" : t.getString("forum_id"))
        .put(countKey, String.valueOf(t == null ? 0 : t.getJSONArray("posts").length()));
  }

  // ---- offers, privileges, merchants, blogs ----
  JSONObject bank(String id) throws JSONException {
    JSONObject b = banks.get(id);
    return b == null ? null : new JSONObject(b.toString()).put("BankLogo", abs(b.optString("BankLogo")));
  }

  private JSONObject copy(JSONObject src, String... keys) throws JSONException {
    JSONObject o = new JSONObject(), b = banks.get(src.optString("bankid"));
    for (String k : keys) o.put(k, src.optString(k));
    return o.put("bankid", src.optString("bankid")).put("bankname", b == null ? "" : b.optString("BankName"))
        .put("banklogo", b == null ? "" : abs(b.optString("BankLogo"))).put("external", src.optBoolean("external"));
  }

  JSONObject woItem(JSONObject w) throws JSONException {
    return copy(w, "cardid", "cardname", "cardtype", "mile", "income", "title", "cardslug", "external_url")
        .put("cardface", abs(w.optString("cardface"))).put("gift", abs(w.optString("gift")))
        .put("AdLinks", w.has("AdLinks") ? new JSONObject(w.get("AdLinks").toString()) // none: left out
            .put("mobile_url_1x1", abs(w.getJSONObject("AdLinks").optString("mobile_url_1x1"))) : null)
        .put("has_collect", faved("welcomeoffer", w.getString("cardid")));
  }

  JSONObject privItem(JSONObject p) throws JSONException {
    JSONObject o = copy(p, "newsid", "title", "expireddate", "category", "category_code", "external_url", "merchant_id")
        .put("contentimg", abs(p.optString("contentimg"))).put("created_at", p.optLong("created_at"))
        .put("has_collect", faved("privilege", p.getString("newsid")));
    return p.has("AdLinks") ? o.put("AdLinks", p.get("AdLinks")) : o;
  }

  /** A privilege in the search-result shape (Privilege.makeResult). */
  JSONObject privResult(JSONObject p) throws JSONException {
    JSONObject b = banks.get(p.optString("bankid"));
    return obj("NewsID", p.getString("newsid"), "Title", p.optString("title"), "BankName", b == null ? "" : b.optString("BankName"),
        "Content", plain(p.optString("content"), 80), "category_code", p.optString("category_code"), "category", p.optString("category"),
        "has_collect", faved("privilege", p.getString("newsid")));
  }

  JSONObject merchantItem(JSONObject m) throws JSONException {
    List<JSONObject> br = list(m.optJSONArray("branches"));
    return obj("merchant_id", m.getString("merchant_id"), "merchant_name", m.optString("merchant_name"), "website", m.optString("website"),
        "branch_count", br.size(), "address", br.isEmpty() ? "" : br.get(0).optString("address"));
  }

  JSONObject blogItem(JSONObject b) throws JSONException {
    JSONObject a = users.get(b.optString("author_id"));
    String id = b.getString("article_id");
    JSONObject t = topicFor("blog", id);
    return obj("article_id", id, "author_id", b.optString("author_id"), "author", a == null ? "" : a.optString("nickname"),
        "photo", a == null ? "" : abs(a.optString("present_icon")), "blog_title", b.optString("blog_title"),
        "blog_time", time(b.optLong("created_at")), "IndexImage", abs(b.optString("IndexImage")),
        "clicks", String.valueOf(b.optInt("clicks")),
        "reply", String.valueOf(t == null ? 0 : t.getJSONArray("posts").length()), "category_code", b.optString("category_code"),
        "category", b.optString("category"), "has_collect", faved("blog", id));
  }

  // ---- shares ----
  JSONObject commentItem(JSONObject c, String shareId) throws JSONException {
    String at = time(c.optLong("created_at"));
    return obj("comment_id", c.getInt("comment_id"), "share_id", Integer.parseInt(shareId), "content", c.optString("content"),
        "created_at", at, "updated_at", at, "user", userPub(users.get(c.optString("uid"))));
  }

  /** The share with its comments from..to (indexes into its comments, oldest first). */
  JSONObject shareItem(JSONObject s, int from, int to) throws JSONException {
    String id = s.getString("share_id"), at = time(s.optLong("created_at"));
    JSONArray likes = s.getJSONArray("likes"), all = s.getJSONArray("comments"), cs = new JSONArray();
    for (int i = Math.max(0, from); i < Math.min(to, all.length()); i++) cs.put(commentItem(all.getJSONObject(i), id));
    return obj("share_id", Integer.parseInt(id), "content", s.optString("content"), "image", abs(s.optString("image")),
        "created_at", at, "updated_at", at, "like_count", likes.length(), "comment_count", all.length(),
        "liked", likes.toString().contains("\"" + uid() + "\""), "user", userPub(users.get(s.optString("uid"))), "comments", cs);
  }
}
