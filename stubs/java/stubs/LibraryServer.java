/*
 * Stand-in for the StudyShelf library server, which these machines can't reach: a small HTTP
 * server on 127.0.0.1 that answers every path LibraryApi and MainActivity request, computed from
 * its own data in stubs/library (data.json, app-assets/, media/). Resource files are made from
 * the data: PDFs with PDFBox, one page per pageCount showing the title; other types as a small
 * zip. start() sets the library.base property that LibraryApi.BASE reads, and keeps the port
 * across stop() and a later start().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryServer {
  public static final File FOLDER = new File("stubs/library");
  /** Files served as they are, by path: /app-assets/... and /media/...; tests may replace one. */
  public static final Map<String, byte[]> FILES = new HashMap<>();
  private static final Map<String, byte[]> MADE = new HashMap<>();
  private static HttpServer server;
  private static int port;
  private static JSONObject data;
  private static final JSONArray classes = new JSONArray();

  private LibraryServer() {}

  public static synchronized String start() throws Exception {
    if (data == null) {
      data = new JSONObject(new String(Files.readAllBytes(new File(FOLDER, "data.json").toPath()), StandardCharsets.UTF_8));
      JSONArray levels = data.getJSONObject("taxonomy").getJSONArray("levels");
      for (int i = 0; i < levels.length(); i++) {
        JSONArray list = levels.getJSONObject(i).getJSONArray("classes");
        for (int j = 0; j < list.length(); j++) {
          classes.put(new JSONObject(list.getJSONObject(j).toString()).put("level", levels.getJSONObject(i).getString("slug")));
        }
      }
      for (String folder : new String[] {"app-assets", "media"}) {
        for (File file : new File(FOLDER, folder).listFiles()) {
          FILES.put("/" + folder + "/" + file.getName(), Files.readAllBytes(file.toPath()));
        }
      }
    }
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      port = server.getAddress().getPort();
      server.createContext("/", LibraryServer::handle);
      server.setExecutor(Executors.newFixedThreadPool(4));
      server.start();
    }
    String base = "http://127.0.0.1:" + port;
    System.setProperty("library.base", base);
    return base;
  }

  public static synchronized void stop() {
    if (server != null) server.stop(0);
    server = null;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      Map<String, String> query = new HashMap<>();
      String raw = exchange.getRequestURI().getRawQuery();
      if (raw != null) {
        for (String pair : raw.split("&")) {
          String[] parts = pair.split("=", 2);
          query.put(URLDecoder.decode(parts[0], "UTF-8"),
              parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
      }
      answer(exchange, exchange.getRequestURI().getPath().split("/"), query);
    } catch (Exception e) {
      send(exchange, 500, "application/json", "{\"error\":\"server error\"}".getBytes(StandardCharsets.UTF_8));
    } finally {
      exchange.close();
    }
  }

  private static void answer(HttpExchange exchange, String[] path, Map<String, String> query) throws Exception {
    String full = exchange.getRequestURI().getPath();
    String first = path.length > 1 ? path[1] : "";
    if (("app-assets".equals(first) || "media".equals(first)) && FILES.containsKey(full)) {
      send(exchange, 200, full.endsWith(".png") ? "image/png" : "application/json", FILES.get(full));
      return;
    }
    int slugAt = "download".equals(first) ? 2 : 3;
    JSONObject item = path.length > slugAt ? resource(path[slugAt]) : null;
    if ("download".equals(first) && path.length == 3 && item != null) {
      send(exchange, 200, mime(item.getString("ext")), file(item));
      return;
    }
    if (full.matches("/api/files/[^/]+/preview") && item != null && "pdf".equals(item.getString("ext"))) {
      send(exchange, 200, "application/pdf", file(item));
      return;
    }
    if (full.matches("/api/illustrations/[^/]+/image") && illustration(path[3]) != null) {
      if (query.containsKey("download")) {
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"diagram.png\"");
      }
      send(exchange, 200, "image/png", FILES.get("/media/diagram.png"));
      return;
    }
    JSONObject reply = "api".equals(first) ? api(path, query) : null;
    if (reply == null) send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
    else send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** The JSON reply for an /api/ path, or null for 404. */
  private static JSONObject api(String[] path, Map<String, String> query) throws Exception {
    String what = path.length > 2 ? path[2] : "";
    int size = path.length;
    JSONObject out = new JSONObject();
    if ("home".equals(what) && size == 3) {
      out.put("taxonomy", taxonomy());
      JSONArray sections = new JSONArray();
      sections.put(section("popular", "Most downloaded", filter(Map.of("sort", "downloads"))));
      sections.put(section("recent", "Recently added", filter(Map.of("sort", "newest"))));
      sections.put(section("featured", "Approved by teachers", filter(Map.of("collection", "renvador-approved-resources"))));
      sections.put(section("past-papers", "Past papers", filter(Map.of("type", "past-papers"))));
      out.put("sections", sections);
      out.put("collections", collections());
      return out;
    }
    if ("taxonomy".equals(what) && size == 3) return taxonomy();
    if ("collections".equals(what) && size == 3) return out.put("items", collections());
    if (("resources".equals(what) || "search".equals(what)) && size == 3) {
      List<JSONObject> items = filter(query);
      int pageSize = Math.max(1, number(query.get("pageSize"), 20));
      return page(out, items, query, pageSize).put("totalPages", (items.size() + pageSize - 1) / pageSize);
    }
    if ("resources".equals(what) && size >= 4) {
      String renamed = data.getJSONObject("renamed").optString(path[3], null);
      JSONObject item = resource(path[3]);
      if (size == 4 && renamed != null) return out.put("redirect", renamed);
      if (item == null) return null;
      if (size == 4) return out.put("resource", full(item));
      if (size == 5 && "related".equals(path[4])) return out.put("groups", related(item));
      return null;
    }
    if ("news".equals(what)) {
      JSONArray news = data.getJSONArray("news");
      if (size == 4) {
        JSONObject article = find(news, "slug", path[3]);
        return article == null ? null : out.put("article", article);
      }
      List<JSONObject> items = new ArrayList<>();
      for (int i = 0; i < news.length(); i++) {
        JSONObject item = new JSONObject(news.getJSONObject(i).toString());
        item.remove("body");
        item.remove("sources");
        items.add(item);
      }
      return page(out, items, query, data.getInt("newsPageSize"));
    }
    if ("illustrations".equals(what) && size == 3) {
      JSONArray all = data.getJSONArray("illustrations");
      List<JSONObject> items = new ArrayList<>();
      for (int i = 0; i < all.length(); i++) items.add(all.getJSONObject(i));
      return page(out, items, query, Math.max(1, number(query.get("pageSize"), 12)));
    }
    return null;
  }

  private static int number(String value, int fallback) {
    try {
      return value == null ? fallback : Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /** The query's page (1 when missing) of items, with the total and page size. */
  private static JSONObject page(JSONObject out, List<JSONObject> items, Map<String, String> query, int pageSize) throws Exception {
    int page = Math.max(1, number(query.get("page"), 1));
    JSONArray slice = new JSONArray();
    for (int i = (page - 1) * pageSize; i < Math.min(items.size(), page * pageSize); i++) slice.put(items.get(i));
    return out.put("items", slice).put("total", items.size()).put("page", page).put("pageSize", pageSize);
  }

  private static JSONObject section(String key, String title, List<JSONObject> items) throws Exception {
    JSONArray list = new JSONArray();
    for (int i = 0; i < Math.min(8, items.size()); i++) list.put(items.get(i));
    return new JSONObject().put("key", key).put("title", title).put("items", list);
  }

  /** The taxonomy with each subject's count of resources. */
  private static JSONObject taxonomy() throws Exception {
    JSONObject out = new JSONObject(data.getJSONObject("taxonomy").toString());
    JSONArray subjects = out.getJSONArray("subjects");
    for (int i = 0; i < subjects.length(); i++) {
      JSONObject subject = subjects.getJSONObject(i);
      subject.put("count", filter(Map.of("subject", subject.getString("slug"))).size());
    }
    return out;
  }

  private static JSONArray collections() throws Exception {
    JSONArray out = new JSONArray(data.getJSONArray("collections").toString());
    for (int i = 0; i < out.length(); i++) {
      JSONObject item = out.getJSONObject(i);
      item.put("resourceCount", filter(Map.of("collection", item.getString("slug"))).size());
    }
    return out;
  }

  /** The first object in the list whose key holds this value, or null. */
  private static JSONObject find(JSONArray all, String key, String value) throws Exception {
    for (int i = 0; i < all.length(); i++) {
      if (value.equals(all.getJSONObject(i).optString(key))) return all.getJSONObject(i);
    }
    return null;
  }

  private static JSONObject illustration(String id) throws Exception {
    return find(data.getJSONArray("illustrations"), "id", id);
  }

  private static JSONObject resource(String slug) throws Exception {
    return find(data.getJSONArray("resources"), "slug", slug);
  }

  /** The entry of a taxonomy list (classes: every level's, each with its level) with this slug. */
  private static JSONObject named(String list, String slug) throws Exception {
    JSONObject found = find("classes".equals(list) ? classes : data.getJSONObject("taxonomy").getJSONArray(list), "slug", slug);
    return found != null ? found : new JSONObject().put("slug", slug).put("name", slug);
  }

  /** A resource in the shape the app reads, from its row in the data. */
  private static JSONObject full(JSONObject item) throws Exception {
    String ext = item.getString("ext");
    JSONObject out = new JSONObject()
        .put("slug", item.getString("slug"))
        .put("title", item.getString("title"))
        .put("description", item.getString("description"))
        .put("author", item.getString("author"))
        .put("downloadCount", item.getLong("downloads"))
        .put("publishedAt", item.getString("date"))
        .put("class", named("classes", item.getString("class")))
        .put("subject", named("subjects", item.getString("subject")))
        .put("resourceType", named("types", item.getString("type")))
        .put("term", named("terms", item.getString("term")))
        .put("academicYear", new JSONObject().put("year", item.getString("year")))
        .put("file", new JSONObject().put("extension", ext).put("label", ext.toUpperCase(Locale.US))
            .put("pageCount", item.getInt("pages")).put("sizeBytes", file(item).length))
        .put("fileDetail", new JSONObject().put("previewable", "pdf".equals(ext) ? "pdf" : ""));
    if (item.has("cover")) out.put("thumbnail", new JSONObject().put("src", item.getString("cover")));
    return out;
  }

  /**
   * The resources matching every given filter, in the asked sort. q matches when each of its
   * words is in the title or description; relevance counts title matches twice.
   */
  static List<JSONObject> filter(Map<String, String> query) throws Exception {
    String[] words = query.getOrDefault("q", "").trim().toLowerCase(Locale.US).split("\\s+");
    Map<JSONObject, Integer> score = new HashMap<>();
    List<JSONObject> found = new ArrayList<>();
    JSONArray all = data.getJSONArray("resources");
    for (int i = 0; i < all.length(); i++) {
      JSONObject item = all.getJSONObject(i);
      String level = named("classes", item.getString("class")).optString("level");
      if (!matches(query, "class", item.getString("class")) || !matches(query, "subject", item.getString("subject"))
          || !matches(query, "type", item.getString("type")) || !matches(query, "term", item.getString("term"))
          || !matches(query, "year", item.getString("year")) || !matches(query, "level", level)
          || (query.containsKey("collection") && !item.getJSONArray("collections").toString().contains("\"" + query.get("collection") + "\""))) continue;
      String title = item.getString("title").toLowerCase(Locale.US);
      String description = item.getString("description").toLowerCase(Locale.US);
      int points = 0;
      boolean every = true;
      for (String word : words) {
        if (word.isEmpty()) continue;
        every &= title.contains(word) || description.contains(word);
        points += (title.contains(word) ? 2 : 0) + (description.contains(word) ? 1 : 0);
      }
      if (!every) continue;
      score.put(item, points);
      found.add(item);
    }
    Comparator<JSONObject> newest = Comparator.comparing((JSONObject item) -> item.optString("date")).reversed();
    switch (query.getOrDefault("sort", "newest")) {
      case "relevance": found.sort(Comparator.comparing((JSONObject item) -> -score.get(item)).thenComparing(newest)); break;
      case "downloads": found.sort(Comparator.comparing((JSONObject item) -> -item.optLong("downloads"))); break;
      case "popular": found.sort(Comparator.comparing((JSONObject item) -> -item.optLong("views"))); break;
      case "title": found.sort(Comparator.comparing((JSONObject item) -> item.optString("title").toLowerCase(Locale.US))); break;
      default: found.sort(newest);
    }
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject item : found) out.add(full(item));
    return out;
  }

  private static boolean matches(Map<String, String> query, String key, String value) {
    return !query.containsKey(key) || query.get(key).equals(value);
  }

  /** Groups of other resources sharing the subject, then the class, of the given one. */
  private static JSONArray related(JSONObject item) throws Exception {
    JSONArray groups = new JSONArray();
    String[][] by = {{"subject", "subjects", "More in "}, {"class", "classes", "More for "}};
    for (String[] group : by) {
      JSONArray items = new JSONArray();
      for (JSONObject other : filter(Map.of(group[0], item.getString(group[0])))) {
        if (!other.getString("slug").equals(item.getString("slug"))) items.put(other);
      }
      String name = named(group[1], item.getString(group[0])).getString("name");
      groups.put(new JSONObject().put("title", group[2] + name).put("items", items));
    }
    return groups;
  }

  private static String mime(String ext) {
    return "pdf".equals(ext) ? "application/pdf"
        : "docx".equals(ext) ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        : "application/octet-stream";
  }

  /** The resource's file, made once: a PDF whose pages show the title, or a small zip. */
  private static synchronized byte[] file(JSONObject item) throws Exception {
    String slug = item.getString("slug");
    if (MADE.containsKey(slug)) return MADE.get(slug);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if ("pdf".equals(item.getString("ext"))) {
      try (PDDocument document = new PDDocument()) {
        int pages = item.getInt("pages");
        for (int i = 1; i <= pages; i++) {
          PDPage page = new PDPage(PDRectangle.A5);
          document.addPage(page);
          try (PDPageContentStream text = new PDPageContentStream(document, page)) {
            text.beginText();
            text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 16);
            text.newLineAtOffset(36, 520);
            text.showText(item.getString("title"));
            text.newLineAtOffset(0, -28);
            text.showText("Page " + i + " of " + pages);
            text.endText();
          }
        }
        document.save(bytes);
      }
    } else {
      try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
        zip.putNextEntry(new ZipEntry("resource.txt"));
        zip.write(item.getString("title").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    MADE.put(slug, bytes.toByteArray());
    return MADE.get(slug);
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
