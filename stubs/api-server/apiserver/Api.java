// Stand-in for the app's API server: the endpoints. Each reads or changes the Store and answers
// the "response" object that the app's request classes and models read.
package apiserver;

import static apiserver.Store.list;
import static apiserver.Store.obj;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Part;
import apiserver.ApiServer.Req;

import java.util.*;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the API server's requests over one shared Store. handle first turns the caller's token
 * into st.me, then dispatches on the route. Each endpoint reads or changes the Store's maps and
 * builds its answer with obj and the Store's item renderers. Refusals are thrown as ApiError
 * through refused or user. Paged lists go through page, which slices a full list by page and
 * limit, and both search and query take their matches from hits, which scores every content type.
 * Because st.me is reset on each call, handlers that read it rely on handle having set it first.
 */
final class Api {
  private final Store st;

  Api(Store st) { this.st = st; }

  Object handle(Req r, String token) throws Exception {
    // st.me is cleared for every request so one caller's identity never carries into the next.
    // Login routes skip the token lookup, so a stale token cannot block signing in again.
    st.me = null;
    if (token != null && !token.isEmpty() && !r.route.startsWith("login")) {
      // A token that leads to no user fails the request with -98 instead of letting it run as a
      // guest.
      st.me = st.users.get(st.tokens.get(token));
      if (st.me == null) throw new ApiError(-98, "登入資料已失效，請重新登入。");
    }
    // Routes that carry a type or id as a middle segment can't be switch cases, so they are
    // matched first by segment count. For example "favorites/blog/add" splits into [favorites,
    // blog, add] and calls favorite with type blog and add true.
    String[] seg = r.route.split("/");
    if (seg.length == 3 && seg[0].equals("favorites") && seg[2].matches("add|delete")) return favorite(r, seg[1], seg[2].equals("add"));
    if (seg.length == 3 && seg[0].equals("reply") && seg[2].equals("post")) return reply(r, seg[1], r.need("id"));
    if (seg.length == 2 && seg[0].equals("search")) return search(r, seg[1]);
    // Every other route is matched on method plus route, so "GET forums" and "POST forums" reach
    // different handlers. An unmatched pair throws NoSuchElementException.
    return switch (r.method + " " + r.route) {
      case "GET config" -> config();
      case "GET suggest/full" -> suggest();
      case "POST notice", "POST notice/update" -> notice(r);
      case "GET homepage" -> homepage();
      case "POST login" -> login(r);
      case "POST login/facebook" -> fbLogin(r);
      case "GET logout" -> logout(r, token);
      case "GET alert" -> alerts();
      case "POST alert/add" -> alertSave(r, null);
      case "POST alert/update" -> alertSave(r, r.need("alert_id"));
      case "POST alert/delete" -> alertDelete(r);
      case "GET follows" -> follows(r);
      case "POST follows/add" -> follow(r, true);
      case "POST follows/delete" -> follow(r, false);
      case "GET favorites/all" -> favorites(r, false);
      case "GET favorites/forum" -> favorites(r, true);
      case "GET forums" -> forums(r);
      case "POST forums" -> forumsById(r);
      case "GET forums/content" -> content(r);
      case "GET forums/gallery" -> gallery(r, st.topics, "此主題");
      case "GET forums/my_forum" -> myTopics(r, false);
      case "GET forums/my_comments" -> myTopics(r, true);
      case "GET menu/rangelist" -> rangeList();
      case "POST forums/create" -> createTopic(r);
      case "POST forums/update" -> editPost(r, true);
      case "POST comments/update" -> editPost(r, false);
      case "POST comments/create" -> reply(r, "forum", r.need("forum_id"));
      case "GET rating/support" -> rate(r, "support");
      case "GET rating/oppose" -> rate(r, "oppose");
      case "POST upload" -> upload(r);
      case "POST feedback" -> feedback(r);
      case "GET feedback" -> obj("data", st.feedback);
      case "GET welcomeoffer" -> offers(r);
      case "GET welcomeoffer/simple" -> offer(r);
      case "GET privilege" -> privileges(r);
      case "GET privilege/show" -> privilege(r);
      case "GET privilege/gallery" -> gallery(r, st.privs, "此優惠");
      case "GET merchant/address" -> branches(r);
      case "GET merchant/privilege" -> merchantPrivileges(r);
      case "GET blog" -> blogs(r);
      case "GET blog/show" -> blog(r);
      case "GET blog/gallery" -> gallery(r, st.blogs, "此博客文章");
      case "GET query" -> query(r);
      case "GET search" -> search(r, null);
      case "GET userinfo" -> obj("data", st.userSelf(user()));
      case "POST userinfo/edit" -> editProfile(r);
      case "GET appshare" -> shares(r);
      case "POST appshare" -> postShare(r);
      case "GET appshare/show" -> share(r);
      case "POST appshare/comment" -> comment(r);
      case "POST appshare/like" -> like(r);
      default -> throw new NoSuchElementException(r.method + " " + r.route);
    };
  }

  // ---- helpers ----
  private JSONObject user() throws ApiError {
    // Handlers that call this before changing anything leave the Store untouched for a guest, who
    // gets -99.
    if (st.me == null) throw new ApiError(-99, "請先登入會員。");
    return st.me;
  }

  private static ApiError refused(String msg) { return new ApiError(-1, msg); }

  /** The item named by the request parameter, or a refusal. */
  private static JSONObject item(Map<String, JSONObject> m, Req r, String param, String what) throws ApiError {
    // The parameter's value is used directly as the map key, so ids must equal the stored keys
    // exactly.
    JSONObject o = m.get(r.need(param));
    if (o == null) throw refused("找不到" + what + "。");
    return o;
  }

  /** total_page, current_page and data for the page asked for ("page", and "limit" if given). */
  private JSONObject page(Req r, List<JSONObject> all, String sizeKey) throws JSONException {
    // limit replaces the configured size only when it is positive. The page is raised to at least
    // 1 but not capped at the last page. With 25 items and size 10, page 3 gives indices 20 to 24,
    // while page 4 starts at 30 and returns an empty data array.
    int size = r.i("limit", 0) > 0 ? r.i("limit", 0) : st.size(sizeKey), p = Math.max(1, r.i("page", 1));
    JSONArray data = new JSONArray();
    for (int i = (p - 1) * size; i < Math.min(all.size(), p * size); i++) data.put(all.get(i));
    return obj("total_page", st.pages(all.size(), size), "current_page", p, "data", data);
  }

  private static JSONObject withUser(JSONObject page, JSONObject u) throws JSONException {
    // Attaches the listed user's uid and credits, both as strings, to a page answer and returns
    // that same object.
    return page.put("user", obj("uid", u.optString("uid"), "credits", u.optString("credits")));
  }

  /**
   * Credits are stored as a string, so they are read with optInt (0 when absent or not numeric),
   * increased and written back as a string.
   */
  private static void addCredits(JSONObject u, int n) throws JSONException { u.put("credits", String.valueOf(u.optInt("credits") + n)); }

  /**
   * The raw topics are filtered and sorted first, so comparators can read stored fields such as
   * istop and posts; only then is each rendered with topicItem.
   */
  private List<JSONObject> topicItems(Predicate<JSONObject> keep, Comparator<JSONObject> order) throws JSONException {
    List<JSONObject> ts = new ArrayList<>(), out = new ArrayList<>();
    for (JSONObject t : st.topics.values()) if (keep.test(t)) ts.add(t);
    ts.sort(order);
    for (JSONObject t : ts) out.add(st.topicItem(t));
    return out;
  }

  /**
   * Sorts a copy in descending order of by, leaving the source collection as it is.
   */
  private static <T> List<T> latestFirst(Collection<T> items, Comparator<T> by) {
    List<T> l = new ArrayList<>(items);
    l.sort(by.reversed());
    return l;
  }

  interface Render {
    JSONObject apply(JSONObject o) throws JSONException;
  }

  /** The items whose key equals value (all when value is null or empty), rendered. */
  private static List<JSONObject> pick(Collection<JSONObject> items, String key, String value, Render f) throws JSONException {
    List<JSONObject> out = new ArrayList<>();
    // Input order is kept, and f runs only on the kept items.
    for (JSONObject o : items) if (value == null || value.isEmpty() || value.equals(o.optString(key))) out.add(f.apply(o));
    return out;
  }

  /**
   * A missing created_at counts as 0, so such items sort as the oldest.
   */
  private static final Comparator<JSONObject> CREATED = Comparator.comparingLong(o -> o.optLong("created_at"));

  // ---- general ----
  private Object config() throws JSONException {
    JSONArray menu = new JSONArray();
    for (JSONObject m : list(st.menu)) {
      String when = m.optString("when"); // "user": only when logged in, "guest": only when not
      // && binds tighter than ||, so an entry is skipped when it is user-only and nobody is logged
      // in, or guest-only and someone is.
      if (when.equals("user") && st.me == null || when.equals("guest") && st.me != null) continue;
      // The entry is copied through its JSON text, so removing "when" leaves the stored menu entry
      // intact.
      JSONObject c = new JSONObject(m.toString());
      c.remove("when");
      menu.put(c);
    }
    JSONObject o = obj("menu", menu, "config", obj("android", st.settings.getJSONObject("android")));
    // current_user is added only for a logged-in caller.
    return st.me == null ? o : o.put("current_user", st.userSelf(st.me));
  }

  private Object suggest() throws JSONException {
    // The LinkedHashSet drops repeats and keeps first-seen order: configured suggestions, then
    // bank names, card names and merchant names.
    LinkedHashSet<String> words = new LinkedHashSet<>();
    for (int i = 0; i < st.suggest.length(); i++) words.add(st.suggest.getString(i));
    for (JSONObject b : st.banks.values()) words.add(b.optString("BankName"));
    for (JSONObject w : st.wos.values()) words.add(w.optString("cardname"));
    for (JSONObject m : st.merchants.values()) words.add(m.optString("merchant_name"));
    return obj("data", new JSONArray(words));
  }

  private Object notice(Req r) throws JSONException {
    // A request without PushSubscribed counts as subscribing; when the parameter is sent, its
    // value decides.
    boolean on = !r.p.containsKey("PushSubscribed") || r.b("PushSubscribed");
    // The setting is stored only for a logged-in caller, while a guest still gets the echoed
    // answer.
    if (st.me != null) st.me.put("push_subscribed", on).put("object_id", r.s("ObjectId", ""));
    return obj("object_id", r.s("ObjectId", ""), "push_subscribed", on);
  }

  private Object homepage() throws JSONException {
    JSONArray tabs = new JSONArray(), cards = new JSONArray(), offers = new JSONArray(), privs = new JSONArray();
    for (JSONObject a : list(st.home.getJSONArray("adTab"))) { // slides name an item ("ref") or carry their own fields
      String type = a.getString("type"), ref = a.optString("ref");
      // A known type whose ref is not in the Store gives null and the slide is dropped; any other
      // type is copied whole from the slide.
      JSONObject it = switch (type) {
        case "welcomeoffer" -> st.wos.containsKey(ref) ? st.woItem(st.wos.get(ref)) : null;
        case "privilege" -> st.privs.containsKey(ref) ? st.privItem(st.privs.get(ref)) : null;
        case "blog" -> st.blogs.containsKey(ref) ? st.blogItem(st.blogs.get(ref)) : null;
        default -> new JSONObject(a.toString());
      };
      if (it == null) continue;
      // Each of these image keys that the item has is turned into an absolute URL with st.abs.
      for (String k : new String[]{"image_path", "thumbnail", "banklogo", "buttonImp"}) if (it.has(k)) it.put(k, st.abs(it.getString(k)));
      tabs.put(it.put("type", type));
    }
    JSONArray ids = st.home.getJSONArray("cards");
    // Card ids on the home config that no longer exist are skipped.
    for (int i = 0; i < ids.length(); i++) if (st.wos.containsKey(ids.getString(i))) cards.put(st.woItem(st.wos.get(ids.getString(i))));
    int n = st.size("home_count");
    // Offers and privileges are both capped at home_count: offers in the Store's iteration order,
    // privileges newest first. Each loop still walks every item and only puts the first n.
    for (JSONObject w : st.wos.values()) if (offers.length() < n) offers.put(st.woItem(w));
    for (JSONObject p : latestPrivileges(null)) if (privs.length() < n) privs.put(p);
    return obj("adTab", tabs, "privileges", obj("data", privs), "cards", cards, "welcomeoffers", offers);
  }

  private Object login(Req r) throws Exception {
    // The email is trimmed and compared case-insensitively. An empty password never matches, not
    // even a user with no stored password, because that check comes before the comparison.
    String email = r.need("email").trim(), pw = r.s("passwd", "");
    for (JSONObject u : st.users.values())
      if (u.optString("email").equalsIgnoreCase(email) && !pw.isEmpty() && pw.equals(u.optString("password"))) return session(u, r);
    throw refused("電郵或密碼不正確。");
  }

  private Object fbLogin(Req r) throws Exception {
    String t = r.need("fb_token");
    for (JSONObject u : st.users.values()) if (t.equals(u.optString("fb_token"))) return session(u, r);
    String uid = st.newId(); // a Facebook account seen for the first time becomes a member of type "F"
    JSONObject u = obj("uid", uid, "nickname", "Facebook 會員 " + uid, "fb_token", t, "user_type", "F", "group_id", "1",
        "credits", "0", "gender", "S", "present_icon", st.settings.optString("default_avatar"));
    st.users.put(uid, u);
    return session(u, r);
  }

  private Object session(JSONObject u, Req r) throws JSONException {
    // Each login adds a fresh random token without dashes, so a user's earlier tokens keep working
    // until each is logged out.
    String token = UUID.randomUUID().toString().replace("-", "");
    st.tokens.put(token, u.getString("uid"));
    // st.me is set here because handle skips the token lookup on login routes.
    st.me = u;
    u.put("object_id", r.s("objectId", ""));
    return st.userSelf(u).put("user_token", token);
  }

  private Object logout(Req r, String token) throws Exception {
    // Only the token used for this call is removed, and the object_id stored by session or notice
    // is cleared.
    user();
    st.tokens.remove(token);
    st.me.put("object_id", "");
    return obj("logout", true);
  }

  // ---- alerts ----
  private static JSONObject alertItem(JSONObject a) throws JSONException {
    // This is the alert as the app receives it; date is a day of the month from 1 to 31, as
    // alertSave requires.
    return obj("alert_id", a.getInt("alert_id"), "title", a.optString("title"), "date", a.optInt("date"));
  }

  private JSONObject myAlert(String id) throws ApiError {
    JSONObject a = st.alerts.get(id);
    // Another member's alert is refused with the same message as a missing one.
    if (a == null || !a.optString("uid").equals(user().optString("uid"))) throw refused("找不到此提示。");
    return a;
  }

  private Object alerts() throws Exception {
    List<JSONObject> all = new ArrayList<>(st.alerts.values()); // all the user's, whatever "date" says (the app expects that)
    // Alerts are sorted by day of the month, ascending; pick keeps that order while dropping other
    // users' alerts.
    all.sort(Comparator.comparingInt(a -> a.optInt("date")));
    return obj("data", new JSONArray(pick(all, "uid", user().getString("uid"), Api::alertItem)));
  }

  private Object alertSave(Req r, String id) throws Exception {
    String uid = user().getString("uid"), title = r.need("title").trim();
    int date = r.i("date", 0);
    if (date < 1 || date > 31) throw refused("日期必須是 1 至 31。");
    // A new alert takes a fresh id from newId. id is reassigned inside the expression, so the put
    // below stores it under the same key. That id must be all digits, since alert_id is parsed
    // with Integer.parseInt.
    JSONObject a = id != null ? myAlert(id) : obj("alert_id", Integer.parseInt(id = st.newId()), "uid", uid);
    st.alerts.put(id, a.put("title", title).put("date", date));
    return alertItem(a);
  }

  private Object alertDelete(Req r) throws Exception {
    JSONObject a = myAlert(r.need("alert_id"));
    // The key is read again from the request; it is the same value myAlert just checked.
    st.alerts.remove(r.need("alert_id"));
    return obj("alert_id", a.getInt("alert_id"));
  }

  // ---- follows and favourites ----
  private Object follows(Req r) throws Exception {
    String me = user().getString("uid");
    List<JSONObject> us = new ArrayList<>();
    for (String f : st.follows) { // latest first
      // Entries have the form "follower>followed". For me "12", the entry "12>34" yields "34", and
      // the ">" in the prefix keeps "1" from matching it. Followed users no longer in the map are
      // skipped.
      JSONObject u = f.startsWith(me + ">") ? st.users.get(f.substring(me.length() + 1)) : null;
      // Inserting at the front reverses the iteration order of follows.
      if (u != null) us.add(0, st.userPub(u));
    }
    return withUser(page(r, us, "page_size"), st.me);
  }

  private Object follow(Req r, boolean add) throws Exception {
    String me = user().getString("uid"), other = item(st.users, r, "object_uid", "此會員").getString("uid");
    if (other.equals(me)) throw refused("不能追蹤自己。");
    // Removing a pair that is not there changes nothing, and the answer still says is_followed
    // false.
    if (add) st.follows.add(me + ">" + other);
    else st.follows.remove(me + ">" + other);
    return obj("object_uid", other, "is_followed", add);
  }

  private Object favorite(Req r, String type, boolean add) throws Exception {
    String uid = user().getString("uid"), id = r.need("object_id");
    // The target must exist for its type according to st.find, so bookmarking an unknown id is
    // refused.
    if (st.find(type, id) == null) throw refused("找不到此項目。");
    // Any existing bookmark for this user, type and id is removed first, so adding twice keeps a
    // single entry and deleting simply skips the add.
    st.favs.removeIf(f -> f[0].equals(uid) && f[1].equals(type) && f[2].equals(id));
    if (add) st.favs.add(new String[]{uid, type, id});
    return obj("type", type, "object_id", id, "has_collect", add);
  }

  /** favorites/forum lists bookmarked topics; favorites/all the other bookmarks as {id, type, title, has_collect}. */
  private Object favorites(Req r, boolean forum) throws Exception {
    String uid = user().getString("uid");
    List<JSONObject> items = new ArrayList<>();
    for (String[] f : st.favs) {
      JSONObject it = st.find(f[1], f[2]);
      // Other users' bookmarks, those of the other list and those whose item is gone are skipped.
      // The forum flag selects topics only, or everything except topics.
      if (!f[0].equals(uid) || f[1].equals("forum") != forum || it == null) continue;
      // Inserting at the front lists the most recent bookmark first.
      items.add(0, forum ? st.topicItem(it) : obj("id", f[2], "type", f[1], "title", Store.titleOf(f[1], it), "has_collect", true));
    }
    return withUser(page(r, items, "page_size"), st.me);
  }

  // ---- forum ----
  private Object forums(Req r) throws Exception {
    String cat = r.s("category_id", ""), range = r.s("range_id", "");
    // range_id matches either a topic's own range or its category, so one parameter can filter
    // either way.
    Predicate<JSONObject> keep = t -> (cat.isEmpty() || cat.equals(st.categoryOf(t)))
        && (range.isEmpty() || range.equals(t.optString("range_id")) || range.equals(st.categoryOf(t)));
    Comparator<JSONObject> by = Comparator.comparingLong(Store::lastTime); // sort: updated_at-desc (or -asc); pinned first
    if (!r.s("sort", "").endsWith("-asc")) by = by.reversed();
    // Pinned (istop) topics come first, because the negated flag puts false before true. Within
    // each group topics are ordered by last activity, newest first unless sort ends in -asc.
    return page(r, topicItems(keep, Comparator.comparing((JSONObject t) -> !t.optBoolean("istop")).thenComparing(by)), "page_size");
  }

  private Object forumsById(Req r) throws Exception {
    JSONArray data = new JSONArray();
    for (String v : r.list("forum_ids")) { // forum_ids[0]=..&forum_ids[1]=.. (or a comma list)
      for (String id : v.split(",")) if (st.topics.containsKey(id.trim())) data.put(st.topicItem(st.topics.get(id.trim())));
    }
    // All the asked ids come back on a single page.
    return obj("total_page", 1, "current_page", 1, "data", data);
  }

  private Object content(Req r) throws Exception {
    JSONObject t = item(st.topics, r, "id", "此主題");
    JSONArray posts = t.getJSONArray("posts");
    // Unlike page, this clamps the page to the last one. If st.pages gives 3, a request for page 9
    // shows page 3 starting at index 20. Floors are 1-based positions, i + 1.
    int size = st.size("post_page_size"), p = Math.min(Math.max(1, r.i("page", 1)), st.pages(posts.length(), size));
    JSONArray data = new JSONArray();
    for (int i = (p - 1) * size; i < Math.min(posts.length(), p * size); i++) data.put(st.postItem(posts.getJSONObject(i), i + 1));
    JSONObject topic = st.topicItem(t).put("current_page", p);
    // Records when this member last viewed the topic, under the key "uid|forum_id"; guests leave
    // no mark.
    if (st.me != null) st.seen.put(st.uid() + "|" + t.getString("forum_id"), Store.now());
    return obj("topic", topic, "has_collect", topic.getBoolean("has_collect"), "data", data);
  }

  /** forums/, privilege/ and blog/gallery: the item's own pictures, then those in its text (or its posts'). */
  private Object gallery(Req r, Map<String, JSONObject> m, String what) throws Exception {
    JSONObject it = item(m, r, "id", what);
    List<String> html = new ArrayList<>(List.of(it.optString("content")));
    for (JSONObject p : list(it.optJSONArray("posts"))) html.add(p.optString("content"));
    LinkedHashSet<String> urls = new LinkedHashSet<>();
    // Items with an images array use it; others fall back to their single IndexImage. Empty
    // entries are skipped.
    JSONArray own = it.has("images") ? it.getJSONArray("images") : new JSONArray().put(it.optString("IndexImage"));
    for (int i = 0; i < own.length(); i++) if (!own.getString(i).isEmpty()) urls.add(st.abs(own.getString(i)));
    // The set keeps first-seen order and drops repeats, so a picture that is both listed and
    // embedded appears once, in its listed place.
    urls.addAll(st.images(html));
    return obj("data", new JSONArray(urls));
  }

  /** my_forum: topics the user started; my_comments: topics the user replied to; latest first. */
  private Object myTopics(Req r, boolean replies) throws Exception {
    // With object_uid, anyone can list that member's topics; without it, the caller must be logged
    // in.
    JSONObject u = r.s("object_uid") != null ? item(st.users, r, "object_uid", "此會員") : user();
    Map<String, Long> last = new HashMap<>();
    for (JSONObject t : st.topics.values()) {
      List<JSONObject> ps = list(t.getJSONArray("posts"));
      // my_comments counts every post after the first, and my_forum only the first, which starts
      // the topic. Each topic needs at least one post, since subList(1, size) and subList(0, 1)
      // both throw on an empty list.
      for (JSONObject p : replies ? ps.subList(1, ps.size()) : ps.subList(0, 1))
        if (p.optString("uid").equals(u.getString("uid"))) last.merge(t.getString("forum_id"), p.optLong("created_at"), Math::max);
    }
    List<JSONObject> items = topicItems(t -> last.containsKey(t.optString("forum_id")),
        Comparator.comparingLong((JSONObject t) -> last.get(t.optString("forum_id"))).reversed());
    // The user block shows the listed member, who may not be the caller.
    return withUser(page(r, items, "page_size"), u);
  }

  private Object rangeList() throws JSONException {
    JSONArray data = new JSONArray();
    for (Map.Entry<String, String[]> e : st.ranges.entrySet())
      data.put(obj("fm_range_id", e.getKey(), "fm_range_name", e.getValue()[0], "category_id", e.getValue()[1]));
    return obj("data", data);
  }

  private Object createTopic(Req r) throws Exception {
    JSONObject me = user();
    String range = r.need("range_id"), title = r.need("title").trim(), content = r.need("content"), cat = r.s("category_id", "");
    String[] rg = st.ranges.get(range);
    // The range must exist. An empty category_id or -1 is accepted; any other value must equal the
    // range's category.
    if (rg == null || !cat.isEmpty() && !cat.equals("-1") && !cat.equals(rg[1])) throw refused("請選擇正確的分類。");
    String id = st.newId();
    JSONObject t = obj("forum_id", id, "range_id", range, "title", title,
        "posts", new JSONArray().put(obj("post_id", id, "uid", me.getString("uid"), "content", content, "created_at", Store.now())));
    st.topics.put(id, t);
    // Starting a topic earns 2 credits; a reply earns 1.
    addCredits(me, 2);
    return st.topicItem(t);
  }

  /** forums/update edits the topic's title and first post; comments/update one reply. Authors only. */
  private Object editPost(Req r, boolean topic) throws Exception {
    String uid = user().getString("uid");
    JSONObject t = item(st.topics, r, "forum_id", "此主題"), post = null;
    // A topic edit looks up the first post by the topic id, since createTopic and reply give the
    // first post the forum_id as its post_id.
    String postId = topic ? t.getString("forum_id") : r.need("id");
    // If post ids repeat, the last match wins.
    for (JSONObject p : list(t.getJSONArray("posts"))) if (p.getString("post_id").equals(postId)) post = p;
    if (post == null) throw refused("找不到此回覆。");
    if (!post.optString("uid").equals(uid)) throw refused("只可以修改自己的文章。");
    post.put("content", r.need("content")).put("updated_at", Store.now());
    // Only forums/update changes the title; a reply edit leaves it as it is.
    if (topic) t.put("title", r.need("title").trim());
    return obj("forum_id", t.getString("forum_id"), "post_id", postId);
  }

  /** A reply to a topic, or a comment on an offer, privilege or blog (kept in a topic of its own, made by the first one). */
  private Object reply(Req r, String type, String id) throws Exception {
    JSONObject me = user(), t;
    String content = r.need("content");
    // For forum replies the topic comes from the forum_id parameter.
    if (type.equals("forum")) t = item(st.topics, r, "forum_id", "此主題");
    else {
      JSONObject it = st.find(type, id);
      // Merchants are refused here even when st.find knows them.
      if (it == null || type.equals("merchant")) throw refused("找不到此項目。");
      // All comments on one item share a topic found by topicFor. The first comment creates it,
      // titled after the item, in the range configured for the type under comment_ranges.
      t = st.topicFor(type, id);
      if (t == null) {
        String fid = st.newId();
        st.topics.put(fid, t = obj("forum_id", fid, "title", Store.titleOf(type, it), "range_id",
            st.settings.getJSONObject("comment_ranges").getString(type), "object_type", type, "object_id", id, "posts", new JSONArray()));
      }
    }
    JSONArray posts = t.getJSONArray("posts");
    // The first post of a new topic takes the forum_id as its id, the same rule createTopic
    // follows; later posts get fresh ids.
    String pid = posts.length() == 0 ? t.getString("forum_id") : st.newId();
    posts.put(obj("post_id", pid, "uid", me.getString("uid"), "content", content, "created_at", Store.now()));
    addCredits(me, 1);
    // floor is the new post's 1-based position, and max_page is the page it lands on for
    // post_page_size.
    return obj("max_page", st.pages(posts.length(), st.size("post_page_size")), "forum_id", t.getString("forum_id"), "post_id", pid,
        "floor", posts.length());
  }

  private Object rate(Req r, String kind) throws Exception {
    String uid = user().getString("uid");
    JSONObject t = item(st.topics, r, "object_id", "此主題");
    // putIfAbsent on "uid|forum_id" lets each member rate a topic once. A second rating is refused
    // even when it is of the opposite kind.
    if (st.ratings.putIfAbsent(uid + "|" + t.getString("forum_id"), kind) != null) throw refused("您已評價過此主題。");
    t.put("rating_" + kind, t.optInt("rating_" + kind) + 1);
    return obj("rating_support", t.optInt("rating_support"), "rating_oppose", t.optInt("rating_oppose"));
  }

  /** Keeps an uploaded file; answers its path, served back under files/. */
  private String store(Part f) {
    String n = f.filename().toLowerCase(Locale.ROOT);
    // Only the extension is taken from the client's file name, lower-cased: .png and .gif are kept
    // and anything else is stored as .jpg. For example "Photo.PNG" becomes files/u<newId>.png.
    String path = "files/u" + st.newId() + (n.endsWith(".png") ? ".png" : n.endsWith(".gif") ? ".gif" : ".jpg");
    st.files.put(path, f.bytes());
    return path;
  }

  private static Part file(Req r, String name) {
    Part f = r.files.get(name);
    // An upload with no bytes counts as no file.
    return f == null || f.bytes().length == 0 ? null : f;
  }

  private Object upload(Req r) throws Exception {
    user();
    Part f = file(r, "userfile");
    if (f == null) throw refused("上傳圖片失敗。");
    return obj("data", st.abs(store(f)));
  }

  private Object feedback(Req r) throws Exception {
    String id = st.newId();
    // Guests may send feedback; it is recorded with an empty uid.
    st.feedback.put(obj("feedback_id", id, "uid", st.me == null ? "" : st.uid(), "type", r.s("type", ""), "object", r.s("object", ""),
        "content", r.need("content"), "ourl", r.s("ourl", ""), "created_at", Store.now()));
    return obj("feedback_id", id);
  }

  // ---- welcome offers, privileges, merchants, blogs ----
  private JSONArray bankArray(String bankId) throws JSONException {
    // A null bankid, or one that st.bank does not resolve, gives an empty bank array.
    JSONObject b = bankId == null ? null : st.bank(bankId);
    return b == null ? new JSONArray() : new JSONArray().put(b);
  }

  private Object offers(Req r) throws Exception {
    // With no bankid, pick keeps every offer.
    return page(r, pick(st.wos.values(), "bankid", r.s("bankid"), st::woItem), "page_size").put("bank", bankArray(r.s("bankid")));
  }

  /** Response of welcomeoffer/simple: WelcomeOffer{base, has_collect, content, bank, privileges}, Comment{ForumID, Count}. */
  private Object offer(Req r) throws Exception {
    JSONObject w = item(st.wos, r, "id", "此信用卡");
    String id = w.getString("cardid");
    JSONObject wo = obj("base", st.woItem(w), "has_collect", st.faved("welcomeoffer", id), "content", st.html(w.optString("content")),
        "bank", st.bank(w.optString("bankid")), "privileges", new JSONArray(latestPrivileges(w.optString("bankid"))));
    // The comment link is written under the keys ForumID and Count, which this response uses
    // instead of forumID and forumCount.
    return obj("WelcomeOffer", wo, "Comment", st.commentRef(new JSONObject(), "welcomeoffer", id, "ForumID", "Count"));
  }

  private List<JSONObject> latestPrivileges(String bank) throws JSONException {
    // Privileges come newest first, narrowed to one bank when bank is not null or empty.
    return pick(latestFirst(st.privs.values(), CREATED), "bankid", bank, st::privItem);
  }

  private Object privileges(Req r) throws Exception {
    return page(r, latestPrivileges(r.s("bankid")), "page_size").put("bank", bankArray(r.s("bankid")));
  }

  /** Response of privilege/show: Privilege{item keys, content, forumID, forumCount, merchant, welcomeoffers and other privileges of its bank}. */
  private Object privilege(Req r) throws Exception {
    JSONObject p = item(st.privs, r, "id", "此優惠"), m = st.merchants.get(p.optString("merchant_id"));
    JSONObject o = st.commentRef(st.privItem(p), "privilege", p.getString("newsid"), "forumID", "forumCount")
        .put("content", st.html(p.optString("content")));
    if (m != null) o.put("merchant", st.merchantItem(m));
    List<JSONObject> others = latestPrivileges(p.optString("bankid"));
    // The other privileges are those of the same bank, newest first, without this one.
    others.removeIf(x -> x.optString("newsid").equals(p.optString("newsid")));
    o.put("privileges", new JSONArray(others));
    return obj("Privilege", o.put("welcomeoffers", new JSONArray(pick(st.wos.values(), "bankid", p.optString("bankid"), st::woItem))));
  }

  private Object branches(Req r) throws Exception {
    JSONObject m = item(st.merchants, r, "id", "此商戶");
    // Each branch is copied through its JSON text before the merchant fields are added, so the
    // stored branches stay unchanged.
    Render branch = b -> new JSONObject(b.toString()).put("merchant_id", m.getString("merchant_id"))
        .put("merchant_name", m.optString("merchant_name"));
    // A null value makes pick keep every branch; it is used here only to render them.
    return obj("data", new JSONArray(pick(list(m.optJSONArray("branches")), "", null, branch)));
  }

  private Object merchantPrivileges(Req r) throws Exception {
    JSONObject m = item(st.merchants, r, "id", "此商戶");
    // The merchant's privileges keep the Store's iteration order, rendered by privResult.
    List<JSONObject> data = pick(st.privs.values(), "merchant_id", m.getString("merchant_id"), st::privResult);
    return obj("data", new JSONArray(data), "website", m.optString("website"));
  }

  private Object blogs(Req r) throws Exception {
    return page(r, pick(latestFirst(st.blogs.values(), CREATED), "category_code", r.s("category"), st::blogItem), "page_size");
  }

  /** Response of blog/show: data{blog item keys, title, content, forumID, forumCount, author_user}. Counts a read. */
  private Object blog(Req r) throws Exception {
    JSONObject b = item(st.blogs, r, "id", "此博客文章");
    // clicks is raised before rendering, so the answer already counts this read.
    b.put("clicks", b.optInt("clicks") + 1);
    JSONObject o = st.commentRef(st.blogItem(b), "blog", b.getString("article_id"), "forumID", "forumCount")
        .put("title", b.optString("blog_title")).put("content", st.html(b.optString("content")))
        .put("author_user", st.userPub(st.users.get(b.optString("author_id"))));
    return obj("data", o);
  }

  // ---- search ----
  /** A match: type, id, title, snippet, date, score, page to open (topics), sub-category code and name, the item. */
  private record Hit(String type, String id, String title, String text, long date, int score, int page, String sub, String subName,
      JSONObject src) {}

  /**
   * The order of TYPES sets the order of the totals and which type search picks when none is asked
   * for.
   */
  private static final String[] TYPES = {"welcomeoffer", "privilege", "merchant", "blog", "forum"};
  private static final Map<String, String> CONTENT_TYPE = Map.of("welcomeoffer", "WelcomeOffer", "privilege", "Privilege",
      "merchant", "Merchant", "blog", "Blog", "forum", "Forum");

  private void hit(List<Hit> out, String[] w, String type, JSONObject src, String id, String title, String text, String more,
      long date, int page, String sub) {
    // subName is the bank name for offers and privileges, the range name for topics, and the
    // item's own category for other types; unknown codes give "".
    String subName = switch (type) {
      case "welcomeoffer", "privilege" -> st.banks.containsKey(sub) ? st.banks.get(sub).optString("BankName") : "";
      case "forum" -> st.ranges.getOrDefault(sub, new String[] {""})[0];
      default -> src.optString("category");
    };
    // Matching runs on the title, text, extra text and subName together.
    String all = title + " " + text + " " + more + " " + subName;
    if (Store.matches(all, w)) {
      // The score is the count over all of that text plus three times the count over the title.
      // Because the title is part of both, a title match weighs four times as much as one found
      // only in the text.
      out.add(new Hit(type, id, title, Store.plain(text, 80), date, Store.count(all, w) + 3 * Store.count(title, w), page, sub,
          subName, src));
    }
  }

  /** Items of every type whose text holds every word of q (case-insensitive). */
  private List<Hit> hits(String q) throws JSONException {
    // A null or blank q gives an empty word array; otherwise q is trimmed, lower-cased and split
    // on whitespace, so " Visa  Gold " becomes [visa, gold].
    String[] w = q == null || q.isBlank() ? new String[0] : q.trim().toLowerCase(Locale.ROOT).split("\\s+");
    List<Hit> out = new ArrayList<>();
    for (JSONObject x : st.wos.values()) {
      // Offers carry no date (0), which query shows as an empty Date.
      hit(out, w, "welcomeoffer", x, x.getString("cardid"), x.optString("cardname"), x.optString("title"), x.optString("content"),
          0, 1, x.optString("bankid"));
    }
    for (JSONObject x : st.privs.values()) {
      JSONObject m = st.merchants.get(x.optString("merchant_id"));
      hit(out, w, "privilege", x, x.getString("newsid"), x.optString("title"), x.optString("content"),
          x.optString("category") + " " + (m == null ? "" : m.optString("merchant_name")), x.optLong("created_at"), 1,
          x.optString("bankid"));
    }
    for (JSONObject x : st.merchants.values()) {
      StringBuilder all = new StringBuilder();
      for (JSONObject br : list(x.optJSONArray("branches"))) all.append(br.optString("branch_name") + " " + br.optString("address") + " ");
      hit(out, w, "merchant", x, x.getString("merchant_id"), x.optString("merchant_name"), all.toString(), "", 0, 1, "");
    }
    for (JSONObject x : st.blogs.values()) {
      hit(out, w, "blog", x, x.getString("article_id"), x.optString("blog_title"), x.optString("content"), "", x.optLong("created_at"), 1,
          x.optString("category_code"));
    }
    for (JSONObject t : st.topics.values()) {
      List<JSONObject> ps = list(t.getJSONArray("posts"));
      StringBuilder all = new StringBuilder();
      int first = 0; // the first post that matches by itself: its page is the one to open
      // Walking from the last post to the first leaves first at the earliest post that matches
      // together with the title; if none does, first stays 0. Meanwhile all gathers every post's
      // plain text for the topic-wide match.
      for (int i = ps.size() - 1; i >= 0; i--) {
        all.append(' ').append(Store.plain(ps.get(i).optString("content"), Integer.MAX_VALUE));
        if (Store.matches(t.optString("title") + " " + ps.get(i).optString("content"), w)) first = i;
      }
      // The page to open is first / post_page_size + 1, so post index 23 with a size of 10 opens
      // page 3.
      hit(out, w, "forum", t, t.getString("forum_id"), t.optString("title"), ps.get(first).optString("content"), all.toString(),
          Store.lastTime(t), first / st.size("post_page_size") + 1, t.optString("range_id"));
    }
    return out;
  }

  /** GET query (keyword, page, sort rel|d, type, sub): the mixed result list of the search screen. */
  private Object query(Req r) throws Exception {
    String type = r.s("type", ""), sub = r.s("sub", ""), q = r.s("keyword", "").trim();
    // sub is a comma-separated list of codes; an empty value or "none" means no filter.
    Set<String> subs = sub.isEmpty() || sub.equals("none") ? Set.of() : Set.of(sub.split(","));
    List<Hit> hs = new ArrayList<>();
    for (Hit h : hits(q)) {
      String code = h.type().equals("forum") ? st.categoryOf(h.src()) : h.sub(); // forum filters by category (2-5)
      if ((type.isEmpty() || type.equals(h.type())) && (subs.isEmpty() || subs.contains(code))) hs.add(h);
    }
    // sort=d orders newest first; any other value orders by score, highest first.
    hs.sort("d".equals(r.s("sort")) ? Comparator.comparingLong(Hit::date).reversed() : Comparator.comparingInt(Hit::score).reversed());
    List<JSONObject> items = new ArrayList<>();
    for (Hit h : hs) {
      items.add(obj("ContentType", CONTENT_TYPE.get(h.type()), "ID", h.id(), "Title", h.title(), "Content", h.text(), "Page", h.page(),
          "Category", h.subName(), "Date", h.date() == 0 ? "" : Store.time(h.date())));
    }
    JSONObject pg = page(r, items, "page_size");
    // Synonym is looked up by the trimmed keyword and is "" when none is configured.
    return obj("TotalPages", pg.get("total_page"), "CurrentPage", pg.get("current_page"), "TotalRecords", items.size(),
        "SearchResult", pg.get("data"), "Synonym", st.synonyms.optString(q, ""));
  }

  /** GET search[/<type>] (q, page, range_id): one type's results (else the first type with any), and the counts of all. */
  private Object search(Req r, String area) throws Exception {
    // Every type is matched and scored even when one area is asked for, so the totals of all types
    // can be returned.
    List<Hit> all = hits(r.s("q"));
    all.sort(Comparator.comparingInt(Hit::score).reversed());
    Map<String, Integer> totals = new LinkedHashMap<>();
    for (String t : TYPES) totals.put(t, 0);
    for (Hit h : all) totals.merge(h.type(), 1, Integer::sum);
    // Without an area, the first type in TYPES that has any hit is chosen, or welcomeoffer when
    // nothing matched.
    if (area == null) area = totals.entrySet().stream().filter(e -> e.getValue() > 0).map(Map.Entry::getKey).findFirst().orElse(TYPES[0]);
    // An area that is not one of TYPES throws NoSuchElementException.
    if (!totals.containsKey(area)) throw new NoSuchElementException("search/" + area);
    String range = r.s("range_id", "all");
    Map<String, String> subs = new LinkedHashMap<>();
    List<JSONObject> items = new ArrayList<>();
    for (Hit h : all) {
      if (!h.type().equals(area)) continue;
      // Sub-ranges are collected from every hit in the area before range filtering, so the range
      // list stays complete when one range is picked.
      if (!h.sub().isEmpty()) subs.put(h.sub(), h.subName());
      if (!range.equals("all") && !range.isEmpty() && !range.equals(h.sub())) continue;
      // A topic's author comes from Store.author; other types use author_id.
      JSONObject s = h.src(), u = st.users.get(area.equals("forum") ? Store.author(s) : s.optString("author_id"));
      String nick = u == null ? "" : u.optString("nickname");
      items.add(switch (area) { // the keys of the models' makeResult
        case "welcomeoffer" ->
            obj("CardID", h.id(), "CardName", h.title(), "BankName", h.subName(), "WelcomeOffer", h.text(), "title", h.text());
        case "privilege" -> st.privResult(s);
        case "merchant" -> st.merchantItem(s);
        case "blog" -> obj("article_id", h.id(), "title", h.title(), "Category", h.subName(), "name", nick);
        default -> obj("forum_id", h.id(), "forum_title", h.title(), "fm_range_name", h.subName(), "page", h.page(),
            "Member_id", u == null ? "" : u.optString("uid"), "Nick_Name", nick);
      });
    }
    totals.put(area, items.size()); // the area's count is that of its range
    JSONArray ranges = new JSONArray();
    for (Map.Entry<String, String> e : subs.entrySet()) ranges.put(obj("id", e.getKey(), "name", e.getValue()));
    return page(r, items, "page_size").put("range", ranges).put("area", area)
        .put("total_welcome", totals.get("welcomeoffer")).put("total_privilege", totals.get("privilege"))
        .put("total_merchant", totals.get("merchant")).put("total_blog", totals.get("blog")).put("total_forum", totals.get("forum"));
  }

  // ---- profile ----
  private Object editProfile(Req r) throws Exception {
    JSONObject me = user();
    String pw = r.s("password", "");
    if (!pw.isEmpty()) {
      // A new password must match verify_password and have at least 6 characters; an empty one
      // leaves the current password in place.
      if (!pw.equals(r.s("verify_password", ""))) throw refused("兩次輸入的密碼不相符。");
      if (pw.length() < 6) throw refused("密碼最少要有 6 個字元。");
      me.put("password", pw);
    }
    // Only the fields that were sent are changed, each trimmed.
    for (String k : new String[]{"last_name", "first_name", "tel", "gender"}) if (r.s(k) != null) me.put(k, r.s(k).trim());
    Part img = file(r, "image"); // default_icon=true wins over a picture sent along with it
    if (r.b("default_icon")) me.put("present_icon", st.settings.optString("default_avatar"));
    else if (img != null) me.put("present_icon", store(img));
    return st.userSelf(me);
  }

  // ---- shares ----
  private Object shares(Req r) throws Exception {
    List<JSONObject> items = new ArrayList<>();
    // Shares are listed newest first.
    for (JSONObject s : latestFirst(st.shares.values(), CREATED)) {
      int n = s.getJSONArray("comments").length();
      items.add(st.shareItem(s, n - 3, n)); // with its latest three comments, oldest first
    }
    return page(r, items, "page_size");
  }

  private Object postShare(Req r) throws Exception {
    JSONObject me = user();
    Part img = file(r, "image");
    String content = r.s("content", "").trim(), id = st.newId();
    // A share needs a picture or some text.
    if (img == null && content.isEmpty()) throw refused("請先提供優惠相片。");
    JSONObject s = obj("share_id", id, "uid", me.getString("uid"), "content", content, "image", img == null ? "" : store(img),
        "created_at", Store.now(), "likes", new JSONArray(), "comments", new JSONArray());
    st.shares.put(id, s);
    // A new share has no comments, so the range 0 to 0 renders none.
    return st.shareItem(s, 0, 0);
  }

  /** Page 1 holds the newest comments, page 2 the ones before; each page lists its comments oldest first. */
  private Object share(Req r) throws Exception {
    JSONObject s = item(st.shares, r, "share_id", "此分享");
    // Page p covers comment indices from n - p*size up to, but not including, n - (p-1)*size. With
    // 25 comments and size 10, page 1 is 15 to 25, page 2 is 5 to 15, and page 3 is passed as -5
    // to 5 for shareItem to handle.
    int n = s.getJSONArray("comments").length(), size = st.size("share_comment_page_size"), p = Math.max(1, r.i("page", 1));
    return obj("total_page", st.pages(n, size), "current_page", p, "comment_count", n,
        "data", st.shareItem(s, n - p * size, n - (p - 1) * size));
  }

  private Object comment(Req r) throws Exception {
    JSONObject me = user(), s = item(st.shares, r, "share_id", "此分享");
    // comment_id is parsed with Integer.parseInt, so newId must give digits.
    JSONObject c = obj("comment_id", Integer.parseInt(st.newId()), "uid", me.getString("uid"), "content", r.need("content").trim(),
        "created_at", Store.now());
    s.getJSONArray("comments").put(c);
    return st.commentItem(c, s.getString("share_id"));
  }

  /** Likes, or takes the like back when there is one: "liked" is the new state. */
  private Object like(Req r) throws Exception {
    String uid = user().getString("uid");
    JSONObject s = item(st.shares, r, "share_id", "此分享");
    JSONArray likes = s.getJSONArray("likes"), kept = new JSONArray();
    // kept holds every like except this user's. If nothing was removed, the user had not liked
    // yet, so the like is added; otherwise it stays removed. For example, likes [a, b] and uid c
    // keep a length of 2, so liked is true and the list becomes [a, b, c].
    for (int i = 0; i < likes.length(); i++) if (!likes.getString(i).equals(uid)) kept.put(likes.getString(i));
    boolean liked = kept.length() == likes.length();
    s.put("likes", liked ? kept.put(uid) : kept);
    return obj("share_id", Integer.parseInt(s.getString("share_id")), "liked", liked, "like_count", s.getJSONArray("likes").length());
  }
}
