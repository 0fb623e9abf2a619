/*
 * Stand-in for the publisher's content server: a small working replacement, written for the tests and the start
 * command, on the JDK's own com.sun.net.httpserver.HttpServer. It serves the sample data of stubs/data (content.json,
 * articles/, css/, templates/, media/, pdf/, users.json, config.json) and computes every answer from that data and the
 * request: feeds, articles, images (resized and cropped with java.awt), print-page PDFs (cut from one multi-page PDF),
 * search, tags, device config, login, push registration, comments, billing states, a URL shortener and a few Twitter
 * API endpoints. URLs in answers are built from the request's Host header. The two hosts fixed in VarsBase reach it
 * as an HTTP proxy (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=8765); requests are routed by path only.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {
    private static final String TAG = "ContentServer";
    public static final String CONTAINER = "demo";
    public static final String ROOT_FEED_ID = "root";
    private static final String NO_ID = "00000000-0000-0000-0000-000000000000";
    /** Print-page layout shared by the page images, the PDF and the search highlights (page pixels). */
    private static final int PAGE_W = 1240, PAGE_H = 1754, LINE_X = 100, LINE_Y = 200, LINE_H = 60, FONT = 40, CHAR_W = 24;

    private final int port;
    private final File dataDir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private HttpServer server;
    private ExecutorService executor;

    private JsonObject content, users, config;
    private final Map<String, JsonObject> issues = new LinkedHashMap<>();
    private final Map<String, JsonObject> articles = new LinkedHashMap<>();
    private final Map<String, JsonObject> pages = new LinkedHashMap<>();
    private final Map<String, JsonObject> owner = new HashMap<>();
    private final Map<String, String> bodies = new HashMap<>();
    private final Map<String, BufferedImage> sources = new ConcurrentHashMap<>();

    private final Map<String, String> logins = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> comments = new ConcurrentHashMap<>();
    private final Map<String, String> shortUrls = new ConcurrentHashMap<>();
    private final Map<String, String> twitterTokens = new ConcurrentHashMap<>();
    private final List<JsonObject> tweets = new CopyOnWriteArrayList<>();
    /** When set, a captive portal answers in the server's place: the answers lack the server's header. */
    public volatile boolean captivePortal;

    public ContentServer(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        new ContentServer(port, dir).start();
        System.out.println(TAG + ": serving " + dir.getAbsolutePath() + " on port " + port);
    }

    public void start() throws IOException {
        load();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", ex -> {
            try {
                handle(new Req(ex));
            } catch (Exception e) {
                System.err.println(TAG + ": " + ex.getRequestURI() + ": " + e);
                e.printStackTrace();
                try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    // ---------------------------------------------------------------- data

    private void load() throws IOException {
        content = readJson("content.json");
        users = readJson("users.json");
        config = readJson("config.json");
        for (JsonElement ie : content.getAsJsonArray("issues")) {
            JsonObject issue = ie.getAsJsonObject();
            issues.put(s(issue, "Id"), issue);
            for (JsonElement ae : issue.getAsJsonArray("Articles")) {
                JsonObject a = ae.getAsJsonObject();
                String id = s(a, "Id");
                articles.put(id, a);
                owner.put(id, issue);
                bodies.put(id, read(new File(dataDir, "articles/" + id + ".xhtml")).replaceAll("\\s*\\n\\s*", " "));
            }
            for (JsonElement pe : issue.getAsJsonArray("Pages")) {
                pages.put(s(pe.getAsJsonObject(), "Id"), pe.getAsJsonObject());
                owner.put(s(pe.getAsJsonObject(), "Id"), issue);
            }
        }
    }

    private JsonObject readJson(String name) throws IOException {
        return JsonParser.parseString(read(new File(dataDir, name))).getAsJsonObject();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean b(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private List<String> list(JsonObject o, String key) {
        List<String> l = new ArrayList<>();
        if (o != null && o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) l.add(e.getAsString());
        return l;
    }

    private JsonObject tag(String tagId) {
        for (JsonElement g : content.getAsJsonArray("tagGroups"))
            for (JsonElement t : g.getAsJsonObject().getAsJsonArray("Tags"))
                if (s(t.getAsJsonObject(), "Id").equals(tagId)) {
                    JsonObject r = t.getAsJsonObject().deepCopy();
                    r.addProperty("GroupId", s(g.getAsJsonObject(), "GroupId"));
                    return r;
                }
        return null;
    }

    private JsonObject group(String id) {
        for (JsonElement g : content.getAsJsonArray("groups"))
            if (s(g.getAsJsonObject(), "Id").equals(id)) return g.getAsJsonObject();
        return new JsonObject();
    }

    private JsonObject user(String name) {
        for (JsonElement u : users.getAsJsonArray("users"))
            if (s(u.getAsJsonObject(), "username").equalsIgnoreCase(name)) return u.getAsJsonObject();
        return null;
    }

    // ---------------------------------------------------------------- request plumbing

    private final class Req {
        final HttpExchange ex;
        final String[] seg;
        final Map<String, String> q = new HashMap<>();
        final String base;
        byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String p = ex.getRequestURI().getRawPath();
            seg = p.replaceAll("^/+|/+$", "").split("/+");
            for (int i = 0; i < seg.length; i++) seg[i] = dec(seg[i]);
            parseForm(ex.getRequestURI().getRawQuery(), q);
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host == null || host.isEmpty() ? "localhost:" + port : host);
            try (InputStream in = ex.getRequestBody()) {
                body = readAll(in);
            }
        }

        String h(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        String seg(int i) {
            return i < seg.length ? seg[i] : "";
        }

        String device() {
            String d = h("device-id");
            return d.isEmpty() ? q.getOrDefault("device-id", q.getOrDefault("device", "")) : d;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        boolean post() {
            return "POST".equalsIgnoreCase(ex.getRequestMethod());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String dec(String v) {
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }

    private static String enc(String v) {
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) into.put(dec(pair), "");
            else into.put(dec(pair.substring(0, i)), dec(pair.substring(i + 1)));
        }
    }

    private static int i(Map<String, String> q, String key) {
        try {
            return Integer.parseInt(q.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        if (!captivePortal) ex.getResponseHeaders().set("Bramelin", "1");
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private void json(Req r, JsonElement e) throws IOException {
        send(r.ex, 200, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private void text(Req r, int status, String type, String body) throws IOException {
        send(r.ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** An error answer, with the password / sign-up page headers the app reads on errors. */
    private void error(Req r, int status, String message) throws IOException {
        String service = r.h("auth-service-name").toLowerCase(Locale.ROOT);
        if (!service.isEmpty()) {
            r.ex.getResponseHeaders().set("Webpage_password_" + service, r.base + "/login/" + CONTAINER + "?page=password");
            r.ex.getResponseHeaders().set("Webpage_signup_" + service, r.base + "/login/" + CONTAINER + "?page=signup");
        }
        text(r, status, "text/plain", message);
    }

    private void handle(Req r) throws Exception {
        String first = r.seg(0).toLowerCase(Locale.ROOT);
        boolean demo = CONTAINER.equals(r.seg(1));
        switch (first) {
            case "content":
                if (!CONTAINER.equals(r.seg(2))) break;
                if (r.seg(1).equalsIgnoreCase("Feed")) { feed(r, r.seg(3)); return; }
                if (r.seg(1).equalsIgnoreCase("TagsFeed")) { tagsFeed(r); return; }
                if (r.seg(1).equalsIgnoreCase("Article")) { article(r, r.seg(3)); return; }
                break;
            case "feed": if (demo) { feed(r, r.seg(2)); return; } break;
            case "article": if (demo) { article(r, r.seg(2)); return; } break;
            case "image": if (demo) { image(r, r.seg(2)); return; } break;
            case "userphoto": if (demo) { imageOut(r, drawPhoto(r.seg(2))); return; } break;
            case "pdf": if (demo) { pdf(r, r.seg(2), r.seg(3).replaceFirst("\\.pdf$", "")); return; } break;
            case "media": if (demo) { file(r, new File(dataDir, "media"), r.seg(2)); return; } break;
            case "css": if (demo) { css(r, r.seg(2)); return; } break;
            case "template": if (demo) { templateZip(r, r.seg(2).replaceFirst("\\.zip$", "")); return; } break;
            case "search":
                if (!demo) break;
                if (r.seg(2).equalsIgnoreCase("GetHighlightsPosition")) highlights(r); else search(r);
                return;
            case "deviceconfig":
                if (demo && ROOT_FEED_ID.equals(r.seg(2))) { json(r, JsonParser.parseString(gson.toJson(config).replace("{base}", r.base))); return; }
                break;
            case "notification": if (demo && r.seg(2).equalsIgnoreCase("RegisterDevice")) { registerDevice(r); return; } break;
            case "external":
                if (r.seg(1).equalsIgnoreCase("authenticate") && CONTAINER.equals(r.seg(2))) { authenticate(r); return; }
                if (demo && r.seg(2).equalsIgnoreCase("IsDeviceLogged")) { isDeviceLogged(r); return; }
                break;
            case "login": if (demo) { loginPage(r); return; } break;
            case "help": file(r, dataDir, "help.html"); return;
            case "billing": if (demo) { billing(r, r.seg(2)); return; } break;
            case "comment": if (demo) { comment(r, r.seg(2)); return; } break;
            case "short": if (demo) { shorten(r); return; } break;
            case "s":
                String target = shortUrls.get(r.seg(1));
                if (target != null) { r.ex.getResponseHeaders().set("Location", target); send(r.ex, 302, "text/plain", new byte[0]); return; }
                break;
            case "twitter": case "oauth": case "1.1": twitter(r, first.equals("twitter") ? 1 : 0); return;
            default:
        }
        error(r, 404, "Not found: " + r.ex.getRequestURI());
    }

    // ---------------------------------------------------------------- access

    private boolean isTestDevice(Req r) {
        return list(content, "testDevices").contains(r.device());
    }

    private List<String> permissions(Req r) {
        JsonObject u = user(logins.getOrDefault(r.device(), ""));
        return u == null ? Collections.<String>emptyList() : list(u, "permissions");
    }

    private List<String> owned(String device) {
        JsonObject p = users.getAsJsonObject("purchases");
        return p == null ? Collections.<String>emptyList() : list(p, device);
    }

    /** 200, or the status that refuses the item: 521 (log in first) or 403 (not bought). */
    private int access(Req r, JsonObject issue, boolean free) {
        if (isTestDevice(r)) return 200;
        String required = s(issue, "RequiredPermissions");
        if (!required.isEmpty()) {
            boolean ok = false;
            for (String p : required.split(";")) ok |= permissions(r).contains(p.trim());
            if (!ok) return 521;
        }
        String product = s(issue, "AndroidProductId");
        if (free || product.isEmpty()) return 200;
        for (String p : product.split("[;,]")) if (owned(r.device()).contains(p.trim())) return 200;
        return 403;
    }

    // ---------------------------------------------------------------- feeds

    /** A JSON object from key/value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            if (v instanceof JsonElement) o.add((String) kv[k], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[k], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[k], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[k], v.toString());
        }
        return o;
    }

    private String url(Req r, String kind, String id) {
        return r.base + "/" + kind + "/" + CONTAINER + "/" + id;
    }

    private void feed(Req r, String id) throws IOException {
        if (ROOT_FEED_ID.equals(id)) { json(r, rootFeed(r)); return; }
        if (id.startsWith("tagissue-") && tag(id.substring(9)) != null) { json(r, tagIssueFeed(r, id.substring(9))); return; }
        JsonObject issue = issues.get(id);
        if (issue == null) { error(r, 404, "No feed " + id); return; }
        int status = access(r, issue, true);
        if (status != 200) { error(r, status, "Access denied"); return; }
        if (b(issue, "Atom")) { text(r, 200, "application/atom+xml", atomFeed(r, issue)); return; }
        JsonArray children = new JsonArray(), printPages = new JsonArray();
        for (JsonElement a : issue.getAsJsonArray("Articles")) children.add(articleEntry(r, a.getAsJsonObject(), children.size() + 1));
        for (JsonElement p : issue.getAsJsonArray("Pages")) printPages.add(printPage(r, issue, p.getAsJsonObject()));
        json(r, obj("Updated", s(issue, "Updated"), "IssueCssUrl", url(r, "Css", "issue.css"), "Template", template(r, s(issue, "Name")),
                "Toc", obj("ContentType", "Issue", "Children", children), "PrintPages", printPages));
    }

    /** The issue feed in the Atom format of FeedParser; each entry carries the issue's AdvertGroups switches. */
    private String atomFeed(Req r, JsonObject issue) {
        StringBuilder sb = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:bramelin=\"http://www.publisher.example\">")
                .append(el("issueCssStyle", "url", url(r, "Css", "issue.css"), "updated", s(issue, "Updated")))
                .append("<template url=\"").append(url(r, "Template", "list.zip")).append("\">").append(xml(gson.toJson(s(issue, "Name")))).append("</template>");
        for (JsonElement a : issue.getAsJsonArray("Articles")) {
            JsonObject e = articleEntry(r, a.getAsJsonObject(), 0);
            sb.append("<entry><id>").append(s(e, "Id")).append("</id><title>").append(xml(s(e, "Title"))).append("</title><summary>")
                    .append(xml(s(e, "Teaser"))).append("</summary><updated>").append(s(e, "Updated")).append("</updated>")
                    .append(el("link", "href", s(e, "ContentUrl"))).append(el("category", "term", s(e, "ContentType").toLowerCase(Locale.ROOT)))
                    .append(el("img", "src", s(e, "ImageUrl"))).append("<bramelin:multimedia>").append(s(e, "Multimedia"))
                    .append("</bramelin:multimedia><advertGroups>").append(xml(String.valueOf(issue.get("AdvertGroups")))).append("</advertGroups></entry>");
        }
        for (JsonElement pe : issue.getAsJsonArray("Pages")) {
            JsonObject p = printPage(r, issue, pe.getAsJsonObject());
            sb.append(el("pagePreview", "name", s(p, "Name"), "src", s(p, "ImageUrl"), "pdfUrl", s(p, "ServingPdfUrl"), "width", "" + PAGE_W, "height", "" + PAGE_H));
            for (JsonElement be : p.getAsJsonArray("Boxes")) {
                JsonObject b = be.getAsJsonObject();
                sb.append(el("box", "type", s(b, "Type"), "url", s(b, "Url"), "additionalUrl", s(b, "AdditionalUrl"), "title", s(b, "Title"), "loc",
                        s(b, "Left") + " " + s(b, "Top") + " " + s(b, "Right") + " " + s(b, "Bottom"), "autoplay", s(b, "Autoplay"), "visible", s(b, "Visible")));
            }
        }
        return sb.append("</feed>").toString();
    }

    /** An empty XML element with the given attribute pairs; empty values are left out. */
    private static String el(String name, String... kv) {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (int k = 0; k < kv.length; k += 2) if (!kv[k + 1].isEmpty()) sb.append(' ').append(kv[k]).append("=\"").append(xml(kv[k + 1])).append('"');
        return sb.append("/>").toString();
    }

    private JsonObject rootFeed(Req r) {
        JsonArray adverts = new JsonArray(), tagIssues = new JsonArray(), list = new JsonArray();
        for (JsonElement g : content.getAsJsonArray("adverts")) {
            JsonObject ag = g.getAsJsonObject().deepCopy();
            for (JsonElement d : ag.getAsJsonArray("AdvertDefinitions"))
                d.getAsJsonObject().addProperty("ImageUrl", url(r, "Image", d.getAsJsonObject().remove("Image").getAsString()));
            adverts.add(ag);
        }
        for (JsonElement g : content.getAsJsonArray("tagGroups"))
            for (JsonElement t : g.getAsJsonObject().getAsJsonArray("Tags")) {
                String tagId = s(t.getAsJsonObject(), "Id");
                tagIssues.add(obj("Id", "tagissue-" + tagId, "TagId", tagId, "ContentType", "TagIssue", "Name", s(t.getAsJsonObject(), "Name"),
                        "ContentUrl", url(r, "Content/Feed", "tagissue-" + tagId), "ImageUrl", url(r, "Image", "cover-tagissue-" + tagId),
                        "SortOrder", tagIssues.size() + 1, "Updated", tagUpdated(tagId)));
            }
        JsonArray groups = new JsonArray();
        for (JsonElement g : content.getAsJsonArray("groups")) if (g.getAsJsonObject().get("Type").getAsInt() == 0) groups.add(s(g.getAsJsonObject(), "Id"));
        for (JsonObject issue : issues.values()) {
            String id = s(issue, "Id");
            list.add(obj("Id", id, "ContentType", "Issue", "ContentUrl", url(r, "Content/Feed", id), "Name", s(issue, "Name"),
                    "Description", s(issue, "Description"), "ImageUrl", url(r, "Image", "cover-" + id), "ImageWidth", 768, "ImageHeight", 1024,
                    "AndroidProductId", s(issue, "AndroidProductId"), "Groups", groups, "SortOrder", list.size() + 1, "IssueType", 0,
                    "UsePdfPrintPages", true, "HideContentsPage", false, "RequiredPermissions", s(issue, "RequiredPermissions"),
                    "PublishDate", s(issue, "PublishDate"), "Updated", s(issue, "Updated")));
        }
        return obj("IsTestDevice", isTestDevice(r), "AdvertGroupDefinitions", adverts, "Groups", content.getAsJsonArray("groups"),
                "TagGroups", content.getAsJsonArray("tagGroups"), "TagIssues", tagIssues, "Issues", list);
    }

    private String tagUpdated(String tagId) {
        String u = "";
        for (Map.Entry<String, JsonObject> a : articles.entrySet())
            if (list(a.getValue(), "Tags").contains(tagId) && s(owner.get(a.getKey()), "Updated").compareTo(u) > 0) u = s(owner.get(a.getKey()), "Updated");
        return u;
    }

    private JsonObject template(Req r, String data) {
        return obj("Url", url(r, "Template", "list.zip"), "TemplateData", gson.toJson(data));
    }

    private JsonObject articleEntry(Req r, JsonObject a, int sortOrder) {
        String id = s(a, "Id");
        JsonObject issue = owner.get(id);
        JsonArray tags = new JsonArray();
        for (String tagId : list(a, "Tags")) tags.add(obj("Id", tagId, "Name", s(tag(tagId), "Name")));
        // the comment count is part of the stamp, so a new comment makes the app fetch the article again
        return obj("ContentType", a.has("ContentType") ? s(a, "ContentType") : "Article", "Id", id, "ContentUrl", url(r, "Article", id),
                "Title", s(a, "Title"), "Teaser", s(a, "Teaser"), "ImageUrl", a.has("Image") ? url(r, "Image", s(a, "Image")) : null,
                "PublishDate", s(issue, "PublishDate"), "Updated", s(issue, "Updated") + "-c" + visibleComments(id).size(),
                "SortOrder", sortOrder, "Multimedia", a.has("Multimedia") ? s(a, "Multimedia") : null, "AssociatedTags", tags.size() > 0 ? tags : null);
    }

    private JsonObject printPage(Req r, JsonObject issue, JsonObject p) {
        String id = s(p, "Id");
        JsonArray boxes = new JsonArray();
        for (JsonElement be : p.getAsJsonArray("Boxes")) {
            JsonObject b = be.getAsJsonObject();
            String type = s(b, "Type"), u = s(b, "Url"), more = null;
            if (type.equals("Article")) u = url(r, "Article", s(b, "Target"));
            else if (type.equals("Audio")) u = url(r, "media", s(b, "Media"));
            else if (type.equals("PrintPage")) u = url(r, "Image", "page-" + u);
            else if (type.equals("Video")) more = url(r, "media", s(b, "Media"));
            else if (type.equals("Image")) {
                u = url(r, "Image", s(b, "Image"));
                more = url(r, "Article", s(b, "Target"));
            }
            boxes.add(obj("Type", type, "Url", u, "AdditionalUrl", more, "Title", s(b, "Title"), "Left", b.get("Left"), "Top", b.get("Top"),
                    "Right", b.get("Right"), "Bottom", b.get("Bottom"), "Visible", "true", "Autoplay", b.has("Autoplay") ? s(b, "Autoplay") : "false"));
        }
        return obj("Id", id, "Name", s(p, "Name"), "ImageUrl", url(r, "Image", "page-" + id), "ServingPdfUrl", url(r, "Pdf", s(issue, "Id") + "/" + id + ".pdf"),
                "Width", PAGE_W, "Height", PAGE_H, "Boxes", boxes);
    }

    /** Entry of a tag feed: an article with its tag, group and source issue. */
    private JsonObject tagArticle(Req r, String articleId, String tagId, int sortOrder) {
        JsonObject e = articleEntry(r, articles.get(articleId), sortOrder), issue = owner.get(articleId), t = tag(tagId), g = group(s(t, "GroupId"));
        String issueId = s(issue, "Id");
        for (Map.Entry<String, JsonElement> x : obj("IssueId", issueId, "ParentId", issueId, "TagId", tagId, "TagName", s(t, "Name"), "TagColor", s(t, "Color"),
                "GroupId", s(g, "Id"), "GroupName", s(g, "Title"), "GroupColor", s(g, "Color"), "OriginalSourceIssueId", issueId,
                "OriginalSourceIssueName", s(issue, "Name")).entrySet()) e.add(x.getKey(), x.getValue());
        return e;
    }

    private JsonObject tagIssueFeed(Req r, String tagId) {
        JsonArray children = new JsonArray();
        for (Map.Entry<String, JsonObject> a : articles.entrySet())
            if (list(a.getValue(), "Tags").contains(tagId) && access(r, owner.get(a.getKey()), true) == 200)
                children.add(tagArticle(r, a.getKey(), tagId, children.size() + 1));
        return obj("Updated", tagUpdated(tagId), "IssueCssUrl", url(r, "Css", "issue.css"), "Template", template(r, s(tag(tagId), "Name")),
                "Toc", obj("ContentType", "TagIssue", "Children", children), "PrintPages", new JsonArray());
    }

    /** The "my tags" feed: the articles of the tags POSTed as tags=ID1,ID2,... */
    private void tagsFeed(Req r) throws IOException {
        if (!ROOT_FEED_ID.equals(r.seg(3))) { error(r, 404, "No tags feed " + r.seg(3)); return; }
        Map<String, String> form = new HashMap<>(r.q);
        parseForm(r.text().trim(), form);
        Set<String> chosen = new LinkedHashSet<>();
        for (String t : form.getOrDefault("tags", "").split(",")) if (tag(t.trim()) != null) chosen.add(t.trim());
        JsonObject latest = null;
        for (JsonObject issue : issues.values())
            if (latest == null || s(issue, "PublishDate").compareTo(s(latest, "PublishDate")) > 0) latest = issue;
        JsonArray children = new JsonArray();
        for (Map.Entry<String, JsonObject> a : articles.entrySet())
            for (String t : list(a.getValue(), "Tags"))
                if (chosen.contains(t) && access(r, owner.get(a.getKey()), true) == 200) {
                    children.add(tagArticle(r, a.getKey(), t, children.size() + 1));
                    break;
                }
        json(r, obj("Template", template(r, "My tags"), "DisableSwipingTemplate", false, "LatestIssue", latest == null ? null
                : obj("Id", s(latest, "Id"), "Name", s(latest, "Name"), "ImageUrl", url(r, "Image", "cover-" + s(latest, "Id"))),
                "Toc", obj("ContentType", "MyTagsIssue", "Children", children)));
    }

    // ---------------------------------------------------------------- articles, css, templates, files

    private static String xml(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private List<JsonObject> visibleComments(String articleId) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject c : comments.getOrDefault(articleId, Collections.<JsonObject>emptyList())) if (b(c, "publish")) l.add(c);
        return l;
    }

    private void article(Req r, String id) throws IOException {
        JsonObject a = articles.get(id);
        if (a == null) { error(r, 404, "No article " + id); return; }
        int status = access(r, owner.get(id), b(a, "Free"));
        if (status != 200) { error(r, status, "Access denied"); return; }
        String title = s(a, "Title");
        StringBuilder sb = new StringBuilder("<html><head><title>").append(xml(title)).append("</title><link rel=\"stylesheet\" href=\"")
                .append(url(r, "Css", "article.css")).append("\"/></head><body>");
        if (!a.has("ContentType") && !title.equalsIgnoreCase("Upsell_GooglePlay")) sb.append("<h1>").append(xml(title)).append("</h1>");
        sb.append(bodies.get(id).replace("{base}", r.base));
        for (JsonObject c : visibleComments(id))
            sb.append("<bramelin:comment username=\"").append(xml(s(c, "username"))).append("\" source=\"").append(xml(s(c, "source")))
                    .append("\" time=\"").append(s(c, "time")).append("\" location=\"").append(xml(s(c, "location")))
                    .append("\" userphoto=\"").append(xml(s(c, "userphoto").isEmpty() ? r.base + "/UserPhoto/" + CONTAINER + "/"
                            + enc(s(c, "username")) + "/photo.jpg" : s(c, "userphoto"))).append("\">").append(xml(s(c, "text"))).append("</bramelin:comment>");
        sb.append("</body></html>");
        text(r, 200, "application/xhtml+xml", sb.toString());
    }

    private void css(Req r, String name) throws IOException {
        File f = new File(dataDir, "css/" + name);
        if (!name.matches("[\\w.-]+\\.css") || !f.isFile()) { error(r, 404, "No style sheet " + name); return; }
        text(r, 200, "text/css", read(f).replace("{base}", r.base));
    }

    /** A list template zip, packed from the files of templates/{name}/. */
    private void templateZip(Req r, String name) throws IOException {
        File dir = new File(dataDir, "templates/" + name);
        File[] files = name.matches("[\\w-]+") ? dir.listFiles() : null;
        if (files == null) { error(r, 404, "No template " + name); return; }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        send(r.ex, 200, "application/zip", out.toByteArray());
    }

    /** A file of a data folder; the name is matched without case (the app lowercases audio URLs). */
    private void file(Req r, File dir, String name) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files)
            if (f.isFile() && f.getName().equalsIgnoreCase(name)) {
                String n = name.toLowerCase(Locale.ROOT);
                String type = n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".html") ? "text/html; charset=utf-8"
                        : n.endsWith(".ttf") ? "font/ttf" : "application/octet-stream";
                send(r.ex, 200, type, Files.readAllBytes(f.toPath()));
                return;
            }
        error(r, 404, "No file " + name);
    }

    // ---------------------------------------------------------------- images

    private void image(Req r, String id) throws IOException {
        BufferedImage src = source(id);
        if (src == null) { error(r, 404, "No image " + id); return; }
        int w = Math.min(i(r.q, "w"), 4096), h = Math.min(i(r.q, "h"), 4096);
        if (w <= 0 && h <= 0) { w = src.getWidth(); h = src.getHeight(); }
        else if (h <= 0) h = Math.max(1, Math.round((float) w * src.getHeight() / src.getWidth()));
        else if (w <= 0) w = Math.max(1, Math.round((float) h * src.getWidth() / src.getHeight()));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        int tw = i(r.q, "tw"), th = i(r.q, "th");
        if (tw > 0 && th > 0) {
            int tx = Math.max(0, i(r.q, "tx")), ty = Math.max(0, i(r.q, "ty"));
            tw = Math.min(tw, w - tx);
            th = Math.min(th, h - ty);
            if (tw <= 0 || th <= 0) { error(r, 400, "Crop outside the image"); return; }
            img = img.getSubimage(tx, ty, tw, th);
        }
        imageOut(r, img);
    }

    private void imageOut(Req r, BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        send(r.ex, 200, "image/jpeg", out.toByteArray());
    }

    /** The full-size source of an image id, drawn once from the sample data. */
    private BufferedImage source(String id) {
        BufferedImage img = sources.get(id);
        if (img != null) return img;
        JsonObject def = content.getAsJsonObject("images").getAsJsonObject(id);
        if (def != null) img = drawPicture(def.get("w").getAsInt(), def.get("h").getAsInt(), Color.decode(s(def, "color")), s(def, "title"));
        else if (id.startsWith("page-") && pages.containsKey(id.substring(5))) img = drawPage(pages.get(id.substring(5)));
        else if (id.startsWith("cover-tagissue-") && tag(id.substring(15)) != null)
            img = drawPicture(768, 1024, Color.decode("#" + s(tag(id.substring(15)), "Color").substring(3)), s(tag(id.substring(15)), "Name"));
        else if (id.startsWith("cover-") && issues.containsKey(id.substring(6))) {
            JsonObject issue = issues.get(id.substring(6));
            img = drawPicture(768, 1024, Color.decode(s(issue, "Color")), s(issue, "Name"));
        }
        if (img != null) sources.put(id, img);
        return img;
    }

    private static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    private static BufferedImage drawPicture(int w, int h, Color color, String title) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(img);
        g.setPaint(new GradientPaint(0, 0, color.brighter(), w, h, color.darker().darker()));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 60));
        int m = Math.min(w, h);
        for (int k = 1; k <= 3; k++) g.fillOval(w * k / 4 - m / 6, h / 2 - m / 6 + (k % 2) * m / 8, m / 3, m / 3);
        g.setColor(Color.WHITE);
        int size = Math.max(8, Math.min(m / 6, w * 3 / 2 / Math.max(4, title.length())));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(title, (w - fm.stringWidth(title)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
        return img;
    }

    private static BufferedImage drawPage(JsonObject p) {
        BufferedImage img = new BufferedImage(PAGE_W, PAGE_H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(img);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, PAGE_W, PAGE_H);
        g.setColor(new Color(0x22, 0x22, 0x22));
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, FONT));
        JsonArray lines = p.getAsJsonArray("Lines");
        for (int k = 0; k < lines.size(); k++) g.drawString(lines.get(k).getAsString(), LINE_X, LINE_Y + k * LINE_H);
        g.setStroke(new BasicStroke(3));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        for (JsonElement be : p.getAsJsonArray("Boxes")) {
            JsonObject b = be.getAsJsonObject();
            int l = b.get("Left").getAsInt(), t = b.get("Top").getAsInt();
            g.setColor(new Color(0x33, 0x66, 0x99));
            g.drawRect(l, t, b.get("Right").getAsInt() - l, b.get("Bottom").getAsInt() - t);
            g.drawString(b.get("Type").getAsString() + ": " + s(b, "Title"), l + 12, b.get("Bottom").getAsInt() - 14);
        }
        g.setColor(Color.GRAY);
        g.drawString(s(p, "Name"), PAGE_W / 2, PAGE_H - 40);
        g.dispose();
        return img;
    }

    private static BufferedImage drawPhoto(String name) {
        return drawPicture(96, 96, new Color(0x40 + Math.abs(name.hashCode()) % 0x80, 0x66, 0x99), name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------- PDF

    /** One print page as a single-page PDF, cut from pdf/demo.pdf (classic xref, no object streams). */
    private void pdf(Req r, String issueId, String pageId) throws IOException {
        JsonObject p = pages.get(pageId), issue = owner.get(pageId);
        if (p == null || !s(issue, "Id").equals(issueId)) { error(r, 404, "No page " + pageId); return; }
        int status = access(r, issue, b(p, "Free"));
        if (status != 200) { error(r, status, "Access denied"); return; }
        byte[] data = pdfPage(new File(dataDir, "pdf/demo.pdf"), p.get("PdfPage").getAsInt());
        if (data == null) { error(r, 404, "No PDF page " + pageId); return; }
        send(r.ex, 200, "application/pdf", data);
    }

    private static final Pattern OBJ = Pattern.compile("(\\d+) 0 obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern REF = Pattern.compile("(\\d+) 0 R");

    private static byte[] pdfPage(File file, int index) throws IOException {
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        Map<Integer, String> objects = new HashMap<>();
        for (Matcher m = OBJ.matcher(pdf); m.find(); ) objects.put(Integer.parseInt(m.group(1)), m.group(2));
        Matcher root = Pattern.compile("/Root (\\d+) 0 R").matcher(pdf);
        if (!root.find()) return null;
        List<Integer> leaves = new ArrayList<>();
        Matcher pagesRef = Pattern.compile("/Pages (\\d+) 0 R").matcher(objects.get(Integer.parseInt(root.group(1))));
        if (pagesRef.find()) collectPages(objects, Integer.parseInt(pagesRef.group(1)), leaves);
        if (index < 0 || index >= leaves.size()) return null;
        // renumber the page and everything it refers to (except its parent) from 3 on; 1 is the catalog, 2 the page tree
        Map<Integer, Integer> ids = new LinkedHashMap<>();
        List<Integer> todo = new ArrayList<>(Collections.singletonList(leaves.get(index)));
        while (!todo.isEmpty()) {
            int id = todo.remove(0);
            if (ids.containsKey(id) || !objects.containsKey(id)) continue;
            ids.put(id, ids.size() + 3);
            for (Matcher m = REF.matcher(dictionary(objects.get(id)).replaceAll("/Parent \\d+ 0 R", "")); m.find(); )
                todo.add(Integer.parseInt(m.group(1)));
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        List<Integer> offsets = new ArrayList<>();
        offsets.add(out.length());
        out.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(out.length());
        out.append("2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n");
        for (Map.Entry<Integer, Integer> e : ids.entrySet()) {
            String body = objects.get(e.getKey()), dict = dictionary(body);
            Matcher m = REF.matcher(dict.replaceAll("/Parent \\d+ 0 R", "/Parent #"));
            StringBuffer sb = new StringBuffer();
            while (m.find()) m.appendReplacement(sb, ids.getOrDefault(Integer.parseInt(m.group(1)), 0) + " 0 R");
            m.appendTail(sb);
            offsets.add(out.length());
            out.append(e.getValue()).append(" 0 obj").append(sb.toString().replace("/Parent #", "/Parent 2 0 R")).append(body.substring(dict.length())).append("endobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) out.append(String.format("%010d 00000 n \n", off));
        out.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The part of an object before its stream data. */
    private static String dictionary(String body) {
        Matcher m = Pattern.compile("stream\r?\n").matcher(body);
        return m.find() ? body.substring(0, m.start()) : body;
    }

    private static void collectPages(Map<Integer, String> objects, int id, List<Integer> leaves) {
        String o = objects.get(id);
        if (o == null) return;
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(o);
        if (!kids.find()) { leaves.add(id); return; }
        for (Matcher m = REF.matcher(kids.group(1)); m.find(); ) collectPages(objects, Integer.parseInt(m.group(1)), leaves);
    }

    // ---------------------------------------------------------------- search

    private static String plain(String xhtml) {
        return xhtml.replaceAll("<[^>]*>", " ").replace("&#160;", " ").replace("&amp;", "&").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replaceAll("\\s+", " ").trim();
    }

    private static List<String> words(String query) {
        List<String> l = new ArrayList<>();
        for (String w : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+")) if (!w.isEmpty()) l.add(w);
        return l;
    }

    /** The number of times the words occur in the text, or 0 unless every word occurs. */
    private static int score(String text, List<String> words) {
        String lower = text.toLowerCase(Locale.ROOT);
        int n = 0;
        for (String w : words) {
            int before = n;
            for (int k = lower.indexOf(w); k >= 0; k = lower.indexOf(w, k + 1)) n++;
            if (n == before) return 0;
        }
        return n;
    }

    /** A search result; Context is a snippet around the first hit, with the query words in bold. */
    private JsonObject hit(String title, String teaser, String text, List<String> words, JsonObject issue, String articleId, String pageId,
                           String cover, double score) {
        int at = Math.max(0, text.toLowerCase(Locale.ROOT).indexOf(words.get(0)));
        int from = Math.max(0, at - 60), to = Math.min(text.length(), at + 100);
        String snippet = (from > 0 ? "..." : "") + text.substring(from, to) + (to < text.length() ? "..." : "");
        for (String w : words) snippet = snippet.replaceAll("(?i)(" + Pattern.quote(w) + ")", "<b>$1</b>");
        return obj("Teaser", teaser, "Title", title, "Content", text.length() > 300 ? text.substring(0, 300) : text, "Context", snippet,
                "ParentId", s(issue, "Id"), "IssueId", s(issue, "Id"), "ArticleId", articleId, "PrintPageId", pageId, "CoverImageId", cover,
                "Permissions", s(issue, "RequiredPermissions"), "CreatedOn", s(issue, "PublishDate") + "T00:00:00",
                "IndexedOn", s(issue, "Updated").replace("Z", ""), "EndpointId", CONTAINER, "Score", String.valueOf(score), "HideIssue", "false");
    }

    private void search(Req r) throws IOException {
        List<String> words = words(r.q.getOrDefault("query", ""));
        List<JsonObject> hits = new ArrayList<>();
        if (!words.isEmpty()) {
            for (Map.Entry<String, JsonObject> e : articles.entrySet()) {
                JsonObject a = e.getValue(), issue = owner.get(e.getKey());
                if (a.has("ContentType") || s(a, "Title").equalsIgnoreCase("Upsell_GooglePlay")) continue;
                String text = s(a, "Title") + ". " + plain(bodies.get(e.getKey()));
                int score = score(text, words);
                if (score > 0) hits.add(hit(s(a, "Title"), s(a, "Teaser"), text, words, issue, e.getKey(), NO_ID,
                        a.has("Image") ? s(a, "Image") : "cover-" + s(issue, "Id"), score));
            }
            if (!"false".equalsIgnoreCase(r.q.getOrDefault("returnPrintPages", "true")))
                for (Map.Entry<String, JsonObject> e : pages.entrySet()) {
                    JsonObject issue = owner.get(e.getKey());
                    String text = String.join(" ", list(e.getValue(), "Lines")).replaceAll("\\s+", " ").trim();
                    int score = score(text, words);
                    if (score > 0) hits.add(hit("Page " + s(e.getValue(), "Name") + " - " + s(issue, "Name"), "", text, words, issue, NO_ID,
                            e.getKey(), "page-" + e.getKey(), score / 2.0));
                }
        }
        hits.sort((x, y) -> Double.compare(Double.parseDouble(s(y, "Score")), Double.parseDouble(s(x, "Score"))));
        int count = i(r.q, "count") > 0 ? i(r.q, "count") : 10, page = Math.max(1, i(r.q, "page"));
        JsonArray results = new JsonArray(), issueList = new JsonArray();
        Set<String> issueIds = new LinkedHashSet<>();
        for (int k = (page - 1) * count; k < Math.min(hits.size(), page * count); k++) {
            results.add(hits.get(k));
            if (issueIds.add(s(hits.get(k), "IssueId")))
                issueList.add(obj("IssueId", s(hits.get(k), "IssueId"), "IssueName", s(issues.get(s(hits.get(k), "IssueId")), "Name")));
        }
        json(r, obj("totalCount", hits.size(), "results", results, "issues", issueList));
    }

    /** Where the query words are on the print pages, as fractions of the page (the layout of drawPage). */
    private void highlights(Req r) throws IOException {
        List<String> words = words(r.q.getOrDefault("query", ""));
        JsonArray list = new JsonArray();
        for (String id : new String[]{r.q.getOrDefault("leftPrintPageId", ""), r.q.getOrDefault("rightPrintPageId", "")}) {
            if (!pages.containsKey(id)) continue;
            JsonArray boxes = new JsonArray();
            List<String> lines = list(pages.get(id), "Lines");
            for (int k = 0; k < lines.size(); k++)
                for (String w : words)
                    for (int c = lines.get(k).toLowerCase(Locale.ROOT).indexOf(w); c >= 0; c = lines.get(k).toLowerCase(Locale.ROOT).indexOf(w, c + 1))
                        boxes.add(obj("X", (double) (LINE_X + c * CHAR_W) / PAGE_W, "Y", (double) (LINE_Y + k * LINE_H - FONT) / PAGE_H,
                                "Width", (double) (w.length() * CHAR_W) / PAGE_W, "Height", (double) (FONT + 12) / PAGE_H));
            list.add(obj("PrintPageId", id, "HighlightPosition", boxes));
        }
        json(r, obj("PrintPageHighlights", list));
    }

    // ---------------------------------------------------------------- login, push, billing, comments, short URLs

    private void authenticate(Req r) throws IOException {
        if ("1".equals(r.h("logout"))) {
            logins.remove(r.device());
            text(r, 200, "text/plain", "Logged out");
            return;
        }
        JsonObject u = user(r.h("username"));
        if (u == null || !s(u, "password").equals(r.h("password"))) { error(r, 401, "Wrong username or password"); return; }
        logins.put(r.device(), s(u, "username"));
        if ("true".equalsIgnoreCase(r.h("permission_list"))) r.ex.getResponseHeaders().set("permission_list", String.join(";", list(u, "permissions")));
        text(r, 200, "text/plain", "Logged in as " + s(u, "username"));
    }

    private void isDeviceLogged(Req r) throws IOException {
        String name = logins.get(r.device());
        if (name == null) { error(r, 401, "Not logged in"); return; }
        r.ex.getResponseHeaders().set("permission_list", String.join(";", permissions(r)));
        text(r, 200, "text/plain", name);
    }

    /** The web login page (LoginWebBase); a successful login goes on to the app's userloggedin: URL. */
    private void loginPage(Req r) throws IOException {
        String name = r.q.getOrDefault("username", ""), error = "";
        if (!name.isEmpty()) {
            JsonObject u = user(name);
            if (u != null && s(u, "password").equals(r.q.getOrDefault("password", ""))) {
                logins.put(r.device(), s(u, "username"));
                String target = "userloggedin:" + obj("username", s(u, "username"), "permission_list", String.join(";", list(u, "permissions")));
                text(r, 200, "text/html", "<html><head><title>Logged in</title><script>window.location.href=" + gson.toJson(target)
                        + ";</script></head><body><p>Logged in as " + xml(s(u, "username")) + ".</p><p><a id=\"done\" href=\""
                        + xml(target) + "\">Continue</a></p></body></html>");
                return;
            }
            error = "Wrong username or password.";
        }
        text(r, 200, "text/html", read(new File(dataDir, "login.html")).replace("{error}", error).replace("{username}", xml(name))
                .replace("{device}", xml(r.device())).replace("{action}", r.base + "/login/" + CONTAINER));
    }

    private void registerDevice(Req r) throws IOException {
        String token = r.h("gcm-registration-id");
        if (token.isEmpty()) { error(r, 400, "No registration id"); return; }
        pushTokens.put(r.device(), token);
        text(r, 200, "text/plain", "Registered");
    }

    /** The device ids and push tokens registered so far. */
    public Map<String, String> getPushTokens() {
        return Collections.unmodifiableMap(pushTokens);
    }

    /** The texts of the tweets posted so far. */
    public List<String> getTweets() {
        List<String> l = new ArrayList<>();
        for (JsonObject t : tweets) l.add(s(t, "text"));
        return l;
    }

    private void billing(Req r, String what) throws IOException {
        JsonObject req;
        try {
            req = JsonParser.parseString(r.text()).getAsJsonObject();
        } catch (Exception e) {
            error(r, 400, "Body is not a JSON object");
            return;
        }
        List<String> owned = owned(s(req, "DeviceUUID"));
        if (what.equalsIgnoreCase("PurchaseStates")) {
            JsonArray a = new JsonArray();
            for (String p : owned) a.add(p);
            json(r, a);
        } else if (what.equalsIgnoreCase("ValidateSignature")) {
            String product = "";
            boolean signed = false;
            try {
                byte[] receipt = Base64.getDecoder().decode(s(req, "Receipt"));
                Matcher m = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(receipt, StandardCharsets.UTF_8));
                if (m.find()) product = m.group(1);
                // the receipt's signature is checked with the key the app checks with (config.json)
                Signature check = Signature.getInstance("SHA1withRSA");
                check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                        Base64.getDecoder().decode(s(config.getAsJsonObject("additionalConfig"), "androidBillingPublicKey")))));
                check.update(receipt);
                signed = check.verify(Base64.getDecoder().decode(s(req, "Signature")));
            } catch (GeneralSecurityException | IllegalArgumentException ignored) {
            }
            boolean valid = signed && sold(product);
            // a signed receipt of a product on sale is recorded as owned by the device
            if (valid && !owned.contains(product)) synchronized (this) {
                JsonObject p = users.getAsJsonObject("purchases");
                if (!p.has(s(req, "DeviceUUID"))) p.add(s(req, "DeviceUUID"), new JsonArray());
                p.getAsJsonArray(s(req, "DeviceUUID")).add(product);
            }
            json(r, obj("Status", valid ? 0 : 1, "ProductId", product));
        } else error(r, 404, "No billing call " + what);
    }

    /** Whether an issue sells the product (AndroidProductId lists ids separated by ';' or ','). */
    private boolean sold(String product) {
        for (JsonObject issue : issues.values())
            for (String p : s(issue, "AndroidProductId").split("[;,]")) if (!product.isEmpty() && p.trim().equals(product)) return true;
        return false;
    }

    private void comment(Req r, String guid) throws IOException {
        String id = guid.replaceFirst("\\?.*", "");
        if (!articles.containsKey(id)) { error(r, 404, "No article " + guid); return; }
        String text = dec(r.h("comment-text")).trim();
        if (text.isEmpty()) { error(r, 400, "Empty comment"); return; }
        String name = dec(r.h("account-name")).trim();
        comments.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(obj("username", name.isEmpty() ? dec(r.h("account-id")) : name,
                "source", r.h("social-media"), "time", date("yyyy-MM-dd HH:mm:ss"), "location", dec(r.h("location")), "userphoto", r.h("profile-image"),
                "text", text, "publish", !"0".equals(r.h("publish-with-cms"))));
        text(r, 200, "text/plain", "OK");
    }

    private void shorten(Req r) throws IOException {
        String longUrl = r.q.containsKey("url") ? r.q.get("url") : dec(r.ex.getRequestURI().getRawQuery() == null ? "" : r.ex.getRequestURI().getRawQuery());
        if (!longUrl.matches("(?i)https?://.+")) { error(r, 400, "Not a URL"); return; }
        String code = Integer.toString(longUrl.hashCode() & 0x7fffffff, 36);
        shortUrls.put(code, longUrl);
        text(r, 200, "text/plain", r.base + "/s/" + code);
    }

    // ---------------------------------------------------------------- Twitter API (for twitter4j)

    private static Map<String, String> oauthParams(Req r) {
        Map<String, String> m = new HashMap<>();
        for (Matcher x = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(r.h("Authorization")); x.find(); ) m.put(x.group(1), dec(x.group(2)));
        return m;
    }

    private JsonObject twitterUser(Req r) {
        JsonObject u = users.getAsJsonObject("twitterAccount").deepCopy();
        u.addProperty("id_str", s(u, "id"));
        // created_at is a fixed value here, unlike a real account's, and statuses_count counts
        // every tweet the server holds. The photo URL points at this server's UserPhoto route, not
        // at Twitter's image host.
        u.addProperty("created_at", "Mon Jan 05 10:00:00 +0000 2026");
        u.addProperty("profile_image_url", r.base + "/UserPhoto/" + CONTAINER + "/" + s(u, "screen_name") + "/photo.jpg");
        u.addProperty("statuses_count", tweets.size());
        return u;
    }

    private void twitter(Req r, int from) throws IOException {
        Map<String, String> oauth = oauthParams(r);
        String path = String.join("/", java.util.Arrays.copyOfRange(r.seg, from, r.seg.length));
        // Twitter shows this page only after the user signs in. Here, anyone holding a known
        // request token gets it at once. The allow link returns to the stored callback with the
        // verifier v plus the token; the deny link sends denied=token, the parameter Twitter uses
        // for a refusal.
        if (path.equals("oauth/authorize")) {
            String token = r.q.getOrDefault("oauth_token", ""), callback = twitterTokens.get(token);
            if (callback == null) { error(r, 401, "Unknown request token"); return; }
            String sep = callback.contains("?") ? "&" : "?";
            text(r, 200, "text/html", "<html><body><h1>Authorize the reader app?</h1><p><a id=\"allow\" href=\"" + xml(callback + sep + "oauth_token="
                    + token + "&oauth_verifier=v" + token) + "\">Authorize app</a></p><p><a id=\"deny\" href=\"" + xml(callback + sep + "denied=" + token)
                    + "\">Cancel</a></p></body></html>");
            return;
        }
        // Only the presence of oauth_consumer_key is checked; its value, the signature, timestamp
        // and nonce are never verified. Twitter refuses a bad signature with 401 and code 32, the
        // same answer this gives when the key is missing.
        if (!oauth.containsKey("oauth_consumer_key")) { twitterError(r, 401, 32, "Could not authenticate you."); return; }
        if (path.startsWith("oauth/")) parseForm(r.text(), oauth); // twitter4j posts oauth_callback / oauth_verifier in the body
        switch (path) {
            case "oauth/request_token": {
                // Request tokens come from System.nanoTime in base 36 and go to any consumer. The
                // secret s plus the token is never checked later, whereas Twitter requires it in
                // the signature of the following calls.
                String token = "rt" + Long.toString(System.nanoTime(), 36);
                // Without an oauth_callback the token is stored with oob, so the authorize page
                // links to oob?oauth_token=..., where Twitter would show a PIN for out-of-band
                // clients.
                twitterTokens.put(token, oauth.getOrDefault("oauth_callback", "oob"));
                text(r, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true");
                return;
            }
            case "oauth/access_token": {
                String token = oauth.getOrDefault("oauth_token", "");
                // The request token is removed before the verifier is compared, so any exchange,
                // right or wrong, uses it up. A missing oauth_verifier defaults to the expected
                // value and passes, though OAuth 1.0a as Twitter runs it requires one; a wrong
                // verifier gets 401 with code 89. Example: token rtabc expects vrtabc.
                if (twitterTokens.remove(token) == null || !("v" + token).equals(oauth.getOrDefault("oauth_verifier", "v" + token))) {
                    twitterError(r, 401, 89, "Invalid or expired token.");
                    return;
                }
                JsonObject u = twitterUser(r);
                // The access token is the account id, then -at, then the request token; its
                // secret, as plus the token, is never checked afterwards.
                text(r, 200, "text/plain", "oauth_token=" + s(u, "id") + "-at" + token + "&oauth_token_secret=as" + token + "&user_id=" + s(u, "id")
                        + "&screen_name=" + s(u, "screen_name"));
                return;
            }
            default:
        }
        // Any oauth_token containing -at passes, whoever made it, so every API call acts for the
        // single twitterAccount of users.json. Twitter instead ties each access token to the user
        // who granted it and checks it through the signature.
        if (!oauth.getOrDefault("oauth_token", "").contains("-at")) { twitterError(r, 401, 89, "Invalid or expired token."); return; }
        if (path.equals("1.1/account/verify_credentials.json")) { json(r, twitterUser(r)); return; }
        if (path.equals("1.1/statuses/update.json") && r.post()) {
            Map<String, String> form = new HashMap<>();
            parseForm(r.text(), form);
            form.putAll(r.q);
            String status = form.getOrDefault("status", "").trim();
            if (status.isEmpty()) { twitterError(r, 403, 170, "Missing required parameter: status."); return; }
            synchronized (tweets) {
                for (JsonObject t : tweets) if (s(t, "text").equals(status)) { twitterError(r, 403, 187, "Status is a duplicate."); return; }
                // Ids are 1000000 plus the tweet's position, so the first post gets 1000001 and
                // the second 1000002, a plain count unlike Twitter's ids.
                long id = 1000000L + tweets.size() + 1;
                JsonObject t = obj("created_at", date("EEE MMM dd HH:mm:ss Z yyyy"), "id", id, "id_str", String.valueOf(id), "text", status,
                        "user", twitterUser(r));
                tweets.add(t);
                json(r, t);
            }
            return;
        }
        twitterError(r, 404, 34, "Sorry, that page does not exist.");
    }

    private static String date(String format) {
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    private void twitterError(Req r, int status, int code, String message) throws IOException {
        JsonArray a = new JsonArray();
        a.add(obj("code", code, "message", message));
        send(r.ex, status, "application/json; charset=utf-8", gson.toJson(obj("errors", a)).getBytes(StandardCharsets.UTF_8));
    }
}
