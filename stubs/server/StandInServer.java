/*
 * Stand-in for the app's backend, for tests and the start example. It serves the catalogue in
 * stubs/server/catalogue.json and the files in stubs/server/files/.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP stand-in for the store backend. Every state change (registrations, profile updates,
 * comments, votes, statistics, test hooks) lives in memory; a new start after stop reloads the
 * data file. Paths are relative to the working directory (the project root).
 */
public final class StandInServer implements HttpHandler {

    private static final File DIR = new File("stubs/server");
    private static final File FILES = new File(DIR, "files");
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    /**
     * Keyed by the exact base URL string. Two spellings of the same host and port, such as with
     * and without a trailing slash, are separate keys, and the second one fails to bind the
     * already used port.
     */
    private static final Map<String, StandInServer> RUNNING = new HashMap<String, StandInServer>();

    private final String base;
    private final String basePath;
    private final HttpServer http;
    /**
     * The parsed catalogue. The constructor edits it in place: it takes the "owned" arrays out of
     * the user objects and adds a "category" to listed apps.
     */
    private final JSONObject data;
    /**
     * Keyed by e-mail. The catalogue's user objects are the same instances as in data, so profile
     * updates change them directly. Registered users exist only in this map.
     */
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    /**
     * Insertion-ordered sets, so rest/myapps lists apps in catalogue order first, then in the
     * order they were granted.
     */
    private final Map<String, Set<Long>> owned = new HashMap<String, Set<Long>>();
    private final Map<Long, JSONObject> apps = new LinkedHashMap<Long, JSONObject>();
    private final Map<Long, JSONObject> books = new LinkedHashMap<Long, JSONObject>();
    /**
     * Item id, then e-mail, then vote. Each user keeps one vote per item; voting again replaces
     * the earlier value.
     */
    private final Map<Long, Map<String, Integer>> votes = new HashMap<Long, Map<String, Integer>>();
    private final List<Map<String, String>> statistics = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> crashes = new ArrayList<Map<String, String>>();
    private String paymentAnswer = "Unpaid";
    private boolean updateFlag;

    /** Starts the server on the host and port of baseUrl, or returns the one already running there. */
    public static synchronized StandInServer start(String baseUrl) {
        // The lookup and the put run under the class lock, which stop also takes. A failed
        // constructor puts nothing, so a later call can try again.
        StandInServer server = RUNNING.get(baseUrl);
        if (server == null) {
            try {
                server = new StandInServer(baseUrl);
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(e);
            }
            RUNNING.put(baseUrl, server);
        }
        return server;
    }

    /** Runs the server on the socio_mall_andappstore_url of the string resources until killed. */
    public static void main(String[] args) throws IOException {
        // Reads from the working directory. The regex takes the element text up to the first '<'.
        // If the string is missing, find() is false and group(1) throws IllegalStateException.
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("name=\"socio_mall_andappstore_url\"[^>]*>([^<]*)<").matcher(xml);
        m.find();
        start(m.group(1).trim());
        System.out.println("Stand-in server running on " + m.group(1).trim());
    }

    private StandInServer(String baseUrl) throws IOException, JSONException {
        base = baseUrl;
        URI uri = URI.create(baseUrl);
        basePath = uri.getPath();
        // Everything is loaded and cross-linked before any socket is opened. A malformed catalogue
        // therefore fails before a port is taken.
        data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            users.put(user.getString("email"), user);
            Set<Long> ids = new LinkedHashSet<Long>();
            // Every catalogue user must carry an "owned" array. remove returns null for a missing
            // one, and own.length() then throws a NullPointerException, which start does not wrap.
            JSONArray own = (JSONArray) user.remove("owned");
            for (int j = 0; j < own.length(); j++) {
                ids.add(own.getLong(j));
            }
            owned.put(user.getString("email"), ids);
        }
        list = data.getJSONArray("apps");
        for (int i = 0; i < list.length(); i++) {
            apps.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i));
        }
        list = data.getJSONArray("books");
        for (int i = 0; i < list.length(); i++) {
            books.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i));
        }
        // Each app's category is the subcategory that lists it.
        list = data.getJSONArray("categories");
        for (int i = 0; i < list.length(); i++) {
            JSONArray subs = list.getJSONObject(i).getJSONArray("subcategories");
            for (int j = 0; j < subs.length(); j++) {
                JSONArray ids = subs.getJSONObject(j).getJSONArray("apps");
                for (int k = 0; k < ids.length(); k++) {
                    // Every id listed in a subcategory must exist in "apps", or get returns null
                    // here. An app listed under two subcategories keeps the name of the last one.
                    // An app listed nowhere gets no "category".
                    apps.get(ids.getLong(k)).put("category", new JSONObject().put("name", subs.getJSONObject(j).getString("name")));
                }
            }
        }
        updateFlag = data.getJSONObject("settings").getBoolean("flag");
        // Binds to the URL's host and explicit port. A URL without a port gives -1, which
        // InetSocketAddress rejects.
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        // A single context at "/" sends every path to handle, including paths outside basePath.
        http.createContext("/", this);
        http.start();
    }

    public void stop() {
        synchronized (StandInServer.class) {
            // The entry is removed before the socket closes, so the next start with the same URL
            // builds a new instance that rereads the catalogue. stop(0) does not wait for running
            // exchanges.
            RUNNING.remove(base);
        }
        http.stop(0);
    }

    /** Test hook: the user with this e-mail owns the app from now on. */
    public synchronized void grantOwnership(String email, long appId) {
        // The e-mail must belong to a known user. For an unknown one, owned.get returns null and
        // this throws.
        owned.get(email).add(appId);
    }

    /** Test hook: the status that rest/payment answers ("Unpaid" by default, "Success", "Redirect"). */
    public synchronized void setPaymentAnswer(String status) {
        paymentAnswer = status;
    }

    /** Test hook: the body of rest/flag. */
    public synchronized void setUpdateFlag(boolean flag) {
        updateFlag = flag;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, TEXT, e.toString());
        }
        ex.close();
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        // Example: basePath "/store/" and request path "/store/rest/app/7" give "rest/app/7".
        // getPath has already decoded percent escapes, so "Board%20Games" arrives as "Board
        // Games".
        String p = path.startsWith(basePath) ? path.substring(basePath.length()) : path;
        // Parameters come only from the request body. Query strings in the URL are never read.
        Map<String, String> form = form(ex);
        JSONObject user = null;
        // Credentials are checked on any path that sends either field, public ones included. "u"
        // without "p" compares the password with null and gets 403.
        if (form.containsKey("u") || form.containsKey("p")) {
            user = users.get(form.get("u"));
            if (user == null || !user.getString("password").equals(form.get("p"))) {
                send(ex, 403, TEXT, "Forbidden");
                return;
            }
        }
        // These paths need a signed-in user. This check is what makes user non-null in the
        // branches below that read it.
        if (user == null && (p.equals("rest/login") || p.equals("rest/myapps") || p.startsWith("rest/profile")
                || p.startsWith("rest/comment/") || p.startsWith("rest/vote/") || p.startsWith("rest/payment/")
                || p.equals("download/paid"))) {
            send(ex, 403, TEXT, "Forbidden");
            return;
        }
        if (p.equals("rest/login") || p.equals("rest/crash")) {
            if (p.equals("rest/crash")) {
                crashes.add(form);
            }
            send(ex, 200, TEXT, "OK");
        } else if (p.equals("rest/categories")) {
            json(ex, new JSONObject().put("categories", names(data.getJSONArray("categories"))));
        } else if (p.startsWith("rest/categories/")) {
            // "rest/categories/Games/Puzzle" gives ["Games", "Puzzle"]. A trailing slash gives one
            // name, because split drops trailing empty strings. Unknown names give empty lists,
            // not 404.
            String[] names = p.substring("rest/categories/".length()).split("/");
            JSONObject top = byName(data.getJSONArray("categories"), names[0]);
            JSONArray subs = top == null ? new JSONArray() : top.getJSONArray("subcategories");
            if (names.length == 1) {
                json(ex, new JSONObject().put("categories", names(subs)));
            } else {
                JSONObject sub = byName(subs, names[1]);
                json(ex, appList(ids(sub == null ? new JSONArray() : sub.getJSONArray("apps"))));
            }
        } else if (p.startsWith("rest/app/")) {
            JSONObject app = find(apps, p.substring("rest/app/".length()));
            if (app == null) {
                send(ex, 404, TEXT, "Not found");
            } else {
                json(ex, appJson(app));
            }
        } else if (p.equals("rest/bundles")) {
            JSONArray out = new JSONArray();
            JSONArray bundles = data.getJSONArray("bundles");
            for (int i = 0; i < bundles.length(); i++) {
                JSONObject b = bundles.getJSONObject(i);
                out.put(new JSONObject().put("name", b.getString("name")).put("description", b.getString("description"))
                        .put("logo", base + "files/" + b.getString("logo")));
            }
            json(ex, new JSONObject().put("bundles", out));
        } else if (p.startsWith("rest/bundles/")) {
            JSONObject bundle = byName(data.getJSONArray("bundles"), p.substring("rest/bundles/".length()));
            json(ex, appList(ids(bundle == null ? new JSONArray() : bundle.getJSONArray("apps"))));
        } else if (p.equals("rest/search/apps")) {
            // Case-insensitive substring match on name or package name; an empty or missing q
            // matches every app. itemCount is the total before paging. For example, 25 matches
            // with c=10 and t=2 return 5 apps and itemCount 25.
            String q = form.getOrDefault("q", "").toLowerCase();
            List<Long> found = new ArrayList<Long>();
            for (JSONObject app : apps.values()) {
                if (app.getString("name").toLowerCase().contains(q) || app.getString("packageName").toLowerCase().contains(q)) {
                    found.add(app.getLong("id"));
                }
            }
            json(ex, appList(page(found, form)).put("pageableMetadata", new JSONObject().put("itemCount", found.size())));
        } else if (p.equals("rest/recommended")) {
            // Entries are compared with app ids as strings, not package names. Without the field
            // the set holds only "", which matches no id. Results keep catalogue order.
            Set<String> installed = new HashSet<String>(Arrays.asList(form.getOrDefault("installedApplications", "").split(",")));
            List<Long> found = new ArrayList<Long>();
            for (Long id : apps.keySet()) {
                if (!installed.contains(id.toString())) {
                    found.add(id);
                }
            }
            json(ex, appList(found));
        } else if (p.equals("rest/myapps")) {
            json(ex, appList(new ArrayList<Long>(owned.get(user.getString("email")))));
        } else if (p.startsWith("rest/comment/") || p.startsWith("rest/vote/")) {
            // "rest/vote/app/7" splits into ["rest", "vote", "app", "7"]. Any kind other than
            // "app" is looked up among books.
            String[] parts = p.split("/");
            JSONObject item = find(parts[2].equals("app") ? apps : books, parts[3]);
            if (item == null) {
                send(ex, 404, TEXT, "Not found");
            } else if (parts[1].equals("comment")) {
                // Comments are stored on the shared catalogue object, so later rest/app and
                // rest/book answers include them, because appJson and bookJson copy that object.
                JSONArray comments = item.optJSONArray("comments");
                if (comments == null) {
                    comments = new JSONArray();
                    item.put("comments", comments);
                }
                comments.put(new JSONObject().put("username", user.getString("username")).put("comment", form.get("text")));
                send(ex, 200, TEXT, "OK");
            } else {
                // Votes run from 0 to 10 inclusive. A missing v defaults to -1 and is rejected
                // with 400.
                int v = Integer.parseInt(form.getOrDefault("v", "-1"));
                if (v < 0 || v > 10) {
                    send(ex, 400, TEXT, "Bad vote");
                    return;
                }
                votes.computeIfAbsent(item.getLong("id"), k -> new HashMap<String, Integer>()).put(user.getString("email"), v);
                send(ex, 200, TEXT, "OK");
            }
        } else if (p.startsWith("rest/payment/")) {
            JSONObject app = find(apps, p.substring("rest/payment/".length()));
            if (app == null) {
                send(ex, 404, TEXT, "Not found");
                return;
            }
            JSONObject answer = new JSONObject().put("status", paymentAnswer);
            // Only "Redirect" adds a redirect URL to this server's payment/start page and a random
            // 32-character upper-case hex session id, which is a UUID without dashes.
            if (paymentAnswer.equals("Redirect")) {
                answer.put("redirectURL", base + "payment/start/" + app.getLong("id"))
                        .put("jsessionid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            }
            json(ex, answer);
        } else if (p.startsWith("rest/search/")) {
            String kind = p.substring("rest/search/".length());
            String q = form.getOrDefault("q", "").toLowerCase();
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject book : books.values()) {
                String title = book.getString("name").toLowerCase();
                String author = book.getString("author").toLowerCase();
                if (kind.equals("titles") ? title.contains(q) : kind.equals("authors") ? author.contains(q)
                        : title.contains(q) || author.contains(q) || book.optString("description").toLowerCase().contains(q)) {
                    found.add(book);
                }
            }
            json(ex, bookList(page(found, form)).put("pageableMetadata", new JSONObject().put("itemCount", found.size())));
        } else if (p.startsWith("rest/book/")) {
            JSONObject book = find(books, p.substring("rest/book/".length()));
            if (book == null) {
                send(ex, 404, TEXT, "Not found");
            } else {
                json(ex, bookJson(book));
            }
        } else if (p.equals("rest/books") || p.equals("rest/books/featured")) {
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject book : books.values()) {
                // Only rest/books/featured reads "featured", so every book must have that boolean
                // for that path. For rest/books the || short-circuits and skips the read.
                if (p.equals("rest/books") || book.getBoolean("featured")) {
                    found.add(book);
                }
            }
            json(ex, bookList(page(found, form)));
        } else if (p.equals("rest/register")) {
            String email = form.get("email");
            // "state" is not required: registration succeeds without it, and it is stored as "".
            // The e-mail is read before this check but used only after it has passed.
            for (String key : new String[] {"username", "password", "firstName", "lastName", "email", "birthDay", "country"}) {
                if (form.getOrDefault(key, "").isEmpty()) {
                    send(ex, 400, TEXT, "Missing " + key);
                    return;
                }
            }
            // Duplicate e-mails and birthdays that do not parse as dd-MM-yyyy give the same
            // "Rejected" answer. The new user owns nothing and has no rating or other extra
            // fields.
            if (users.containsKey(email) || date(form.get("birthDay")) == null) {
                send(ex, 400, TEXT, "Rejected");
                return;
            }
            JSONObject created = new JSONObject();
            for (String key : new String[] {"email", "password", "username", "firstName", "lastName", "birthDay", "country", "state"}) {
                created.put(key, form.getOrDefault(key, ""));
            }
            users.put(email, created);
            owned.put(email, new LinkedHashSet<Long>());
            send(ex, 200, TEXT, "OK");
        } else if (p.equals("rest/profile")) {
            // Works on a copy, so removing the password never touches the stored user.
            // Long.toString unboxes the date, so the stored birthDay must parse. Registration and
            // updateProfile ensure this for their own values; catalogue users need a valid one.
            JSONObject out = new JSONObject(user.toString());
            out.remove("password");
            out.put("dateOfBirth", Long.toString(date(user.getString("birthDay"))));
            json(ex, out);
        } else if (p.equals("rest/profile/update")) {
            updateProfile(ex, user, form);
        } else if (p.equals("rest/countries")) {
            json(ex, new JSONObject().put("countries", data.getJSONArray("countries")));
        } else if (p.equals("rest/timezones")) {
            json(ex, new JSONObject().put("timezones", data.getJSONArray("timezones")));
        } else if (p.equals("rest/package")) {
            List<Long> found = new ArrayList<Long>();
            for (JSONObject app : apps.values()) {
                // An exact, case-sensitive package-name match. A missing q matches nothing.
                if (app.getString("packageName").equals(form.get("q"))) {
                    found.add(app.getLong("id"));
                }
            }
            json(ex, appList(found));
        } else if (p.equals("rest/flag")) {
            send(ex, 200, TEXT, Boolean.toString(updateFlag));
        } else if (p.equals("rest/statistics")) {
            statistics.add(form);
            send(ex, 200, TEXT, "OK");
        } else if (p.startsWith("download/free/")) {
            JSONObject app = find(apps, p.substring("download/free/".length()));
            if (app == null) {
                send(ex, 404, TEXT, "Not found");
            } else if (app.getInt("paid") == 1) {
                send(ex, 403, TEXT, "Forbidden");
            } else {
                download(ex, app.getString("apk"), "application/vnd.android.package-archive");
            }
        } else if (p.equals("download/paid")) {
            // "a" is matched against releaseId. optLong gives 0 when an app has none, so a=0
            // downloads the first owned app without a releaseId. The first match in set order
            // wins; no match gives 403.
            for (Long id : owned.get(user.getString("email"))) {
                if (Long.toString(apps.get(id).optLong("releaseId")).equals(form.get("a"))) {
                    download(ex, apps.get(id).getString("apk"), "application/vnd.android.package-archive");
                    return;
                }
            }
            send(ex, 403, TEXT, "Forbidden");
        } else if (p.startsWith("download/book/") && p.endsWith(".epub")) {
            // "download/book/12.epub" looks up book id "12"; a non-numeric id gives 404.
            JSONObject book = find(books, p.substring("download/book/".length(), p.length() - ".epub".length()));
            if (book == null) {
                send(ex, 404, TEXT, "Not found");
            } else {
                download(ex, book.getString("epub"), "application/epub+zip");
            }
        } else if (p.equals("download/version")) {
            send(ex, 200, TEXT, data.getJSONObject("settings").getInt("versionCode") + "\n");
        } else if (p.startsWith("payment/start/")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Payment unavailable</h1>"
                    + "<p>The stand-in server takes no payments.</p></body></html>");
        } else if (p.startsWith("files/") && (p.endsWith(".png") || p.endsWith(".jpg"))) {
            image(ex, p.substring("files/".length()));
        } else if (p.equals("cover")) {
            image(ex, "cover.png");
        } else {
            send(ex, 404, TEXT, "Not found");
        }
    }

    /** Empty values leave a field unchanged; a bad gender, date, country or time zone gives 400. */
    private void updateProfile(HttpExchange ex, JSONObject user, Map<String, String> form) throws Exception {
        // Form name on the left, stored key on the right. For example, "zipcode" is stored as
        // "zipCode" and "timezone" as "timeZone". A changed password must be sent as p from then
        // on.
        String[][] fields = {{"password", "password"}, {"timezone", "timeZone"}, {"userPhone", "userPhone"}, {"phone", "phone"},
                {"gender", "gender"}, {"birthDay", "birthDay"}, {"address", "address"}, {"country", "country"},
                {"state", "state"}, {"zipcode", "zipCode"}, {"city", "city"}, {"userpage", "userPage"}};
        String gender = form.getOrDefault("gender", "");
        String birthDay = form.getOrDefault("birthDay", "");
        String country = form.getOrDefault("country", "");
        String timezone = form.getOrDefault("timezone", "");
        // && binds tighter than ||, so each line reads "given and invalid". All four checks run
        // before any field is written, so a 400 leaves the user unchanged.
        if (!gender.isEmpty() && !gender.equals("1") && !gender.equals("2")
                || !birthDay.isEmpty() && date(birthDay) == null
                || !country.isEmpty() && byCode(data.getJSONArray("countries"), country) == null
                || !timezone.isEmpty() && byCode(data.getJSONArray("timezones"), timezone) == null) {
            send(ex, 400, TEXT, "Invalid");
            return;
        }
        for (String[] field : fields) {
            String value = form.getOrDefault(field[0], "");
            if (!value.isEmpty()) {
                user.put(field[1], value);
            }
        }
        send(ex, 200, TEXT, "OK");
    }

    private JSONObject appJson(JSONObject app) throws JSONException {
        // A deep copy through the JSON text, so the removals never touch the stored app. The apk
        // file name stays hidden. The stored "ratting" is overwritten with the vote average.
        JSONObject out = new JSONObject(app.toString());
        out.remove("apk");
        out.put("iconUrl", base + "files/" + out.remove("icon"));
        JSONArray shots = (JSONArray) out.remove("screenshots");
        if (shots != null) {
            out.put("screenshotUrls", urls(shots));
        }
        out.put("ratting", rating(app));
        return out;
    }

    private JSONObject bookJson(JSONObject book) throws JSONException {
        JSONObject out = new JSONObject(book.toString());
        out.remove("epub");
        out.remove("featured");
        JSONArray shots = (JSONArray) out.remove("screenshots");
        if (shots != null) {
            out.put("screenshotUrls", urls(shots));
        }
        out.put("ratting", rating(book));
        return out;
    }

    private JSONObject appList(List<Long> ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (Long id : ids) {
            // Every id must exist in apps, or appJson gets null and the request ends in 500. This
            // covers ids granted through grantOwnership.
            out.put(appJson(apps.get(id)));
        }
        return new JSONObject().put("applications", out);
    }

    private JSONObject bookList(List<JSONObject> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject book : list) {
            out.put(bookJson(book));
        }
        return new JSONObject().put("books", out);
    }

    /** The average of the stored votes (0-10), or the data file's rating without votes. */
    private double rating(JSONObject item) throws JSONException {
        // Example: votes 8 and 5 give 6.5. Until the first vote, the item's own "ratting" is used,
        // so every catalogue app and book needs one.
        Map<String, Integer> itemVotes = votes.get(item.getLong("id"));
        if (itemVotes == null) {
            return item.getDouble("ratting");
        }
        double sum = 0;
        for (int v : itemVotes.values()) {
            sum += v;
        }
        return sum / itemVotes.size();
    }

    private JSONArray urls(JSONArray files) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < files.length(); i++) {
            out.put(base + "files/" + files.getString(i));
        }
        return out;
    }

    /** Page t (0-based) of size c; all items without c. */
    private static <T> List<T> page(List<T> all, Map<String, String> form) {
        // Example: 25 items with c=10 and t=2 give items 20 to 24. t=5 gives an empty page,
        // because from is capped at 25. Without c, the page size is the whole list, so any t above
        // 0 gives an empty page. c=0 always gives an empty page.
        int c = Integer.parseInt(form.getOrDefault("c", Integer.toString(all.size())));
        int from = Math.min(Integer.parseInt(form.getOrDefault("t", "0")) * c, all.size());
        return all.subList(from, Math.min(from + c, all.size()));
    }

    private static JSONArray names(JSONArray list) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            out.put(new JSONObject().put("name", list.getJSONObject(i).getString("name")));
        }
        return out;
    }

    private static List<Long> ids(JSONArray list) throws JSONException {
        List<Long> out = new ArrayList<Long>();
        for (int i = 0; i < list.length(); i++) {
            out.add(list.getLong(i));
        }
        return out;
    }

    private static JSONObject byName(JSONArray list, String name) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("name").equals(name)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject byCode(JSONArray list, String code) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            // Countries and time zones are matched on their "@code" field, not their name.
            if (list.getJSONObject(i).getString("@code").equals(code)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject find(Map<Long, JSONObject> items, String id) {
        try {
            // Non-numeric ids, and numbers too large for a long, throw NumberFormatException and
            // give null, which callers answer with 404.
            return items.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Epoch ms of a dd-MM-yyyy date in the default time zone, or null if it does not parse. */
    private static Long date(String text) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        // Non-lenient, so dates such as 31-02-2000 are rejected. DateFormat.parse(String) need not
        // consume the whole text, so trailing characters after a valid date are accepted.
        format.setLenient(false);
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /** The url-encoded body in the charset of its Content-Type; a bare name is an empty value. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("charset=");
        String charset = at < 0 ? "UTF-8" : type.substring(at + "charset=".length()).trim();
        // ISO-8859-1 maps each byte to one char. The percent escapes are then decoded in the
        // declared charset. "a&b=1" gives a="" and b="1"; a repeated name keeps its last value;
        // "+" decodes to a space.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return form;
    }

    /** Sends a file, or its tail for "Range: bytes=N-" (206 with Content-Range). */
    private static void download(HttpExchange ex, String name, String type) throws IOException {
        // A missing file throws here and becomes a 500 in handle. Accept-Ranges is set before
        // branching, so both full and partial answers carry it.
        byte[] bytes = Files.readAllBytes(new File(FILES, name).toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, bytes);
            return;
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int from = Integer.parseInt(bounds[0].trim());
        // Example with a 1000-byte file: "bytes=100-" gives 206 with bytes 100 to 999 and
        // "Content-Range: bytes 100-999/1000". An end past the file is cut to 999. "bytes=500-200"
        // gives 416.
        int to = bounds[1].trim().isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), bytes.length - 1);
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(ex, 416, TEXT, "Range not satisfiable");
        } else {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            send(ex, 206, type, Arrays.copyOfRange(bytes, from, to + 1));
        }
    }

    /** Sends an image with an ETag; a matching If-None-Match gets 304. */
    private static void image(HttpExchange ex, String name) throws IOException {
        File file = new File(FILES, name);
        if (!file.isFile()) {
            send(ex, 404, TEXT, "Not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The tag is the quoted hex of the content hash. If-None-Match must equal it exactly, so
        // lists of tags or weak tags never match.
        String tag = "\"" + Integer.toHexString(Arrays.hashCode(bytes)) + "\"";
        ex.getResponseHeaders().set("ETag", tag);
        if (tag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            // The JDK server writes no Content-Length for a 304 by itself.
            ex.getResponseHeaders().set("Content-Length", "0");
            // No Content-Type is set for the 304, because send skips a null type.
            send(ex, 304, null, new byte[0]);
        } else {
            send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
        }
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, JSON, body.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** An empty body is sent with "Content-Length: 0" (length -1 for the JDK server). */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        // Headers go out once here, with the body length. The exchange is closed afterwards by
        // handle, not here.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
