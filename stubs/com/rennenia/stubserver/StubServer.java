// Stand-in for the library's servers appserver.example, reports.example, recom-server.example and ip-api.com: answers on 127.0.0.1:80 from data.json.
package com.rennenia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the apps, translations, ad providers, feature bits and concepts of data.json, which sits beside the hosts
 * file named by -Djdk.net.hosts.file, and keeps the reports it receives.
 */
public class StubServer implements HttpHandler {
    public final List<JSONObject> actionReports = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> recomReports = new CopyOnWriteArrayList<JSONObject>();
    private final JSONObject data;
    private final long dataTime;
    private HttpServer server;

    public StubServer() throws IOException, JSONException {
        File file = new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile(), "data.json");
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        dataTime = file.lastModified();
    }

    public StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        p.putAll(params(body));
        byte[] out = null;
        String type = "application/json";
        try {
            String where = host + path;
            if (where.equals("appserver.example/mobile/sync.php")) {
                out = json(sync(p));
            } else if (where.equals("appserver.example/imgs/mtime.php")) {
                out = json(mtime(p.get("AppId"), 0));
            } else if (where.equals("appserver.example/fa4u/mtime.php")) {
                out = json(mtime(p.get("AppId"), 4096));
            } else if (where.startsWith("appserver.example/imgs/pic")) {
                type = "image/png";
                out = picture(path.substring(9), 0, 96, 96, "png");
            } else if (where.startsWith("appserver.example/fa4u/pic")) {
                type = "image/jpeg";
                out = picture(path.substring(9), 4096, 320, 480, "jpg");
            } else if (where.equals("reports.example/mobile/action_report.php")) {
                out = json(report(p, actionReports));
            } else if (where.equals("reports.example/mobile/recom_report.php")) {
                out = json(report(p, recomReports));
            } else if (where.equals("recom-server.example/recom/update_exa_db.php")) {
                out = json(newConcepts(Integer.parseInt(p.get("last_id"))));
            } else if (where.equals("recom-server.example/recom/get_concepts.php")) {
                out = json(new JSONObject().put("con", concepts(p.get("Package"), null)));
            } else if (where.equals("ip-api.com/json")) {
                out = json(country(ex.getRemoteAddress().getAddress().getHostAddress()));
            }
        } catch (Exception e) {
            out = null;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
        }
        ex.close();
    }

    /** sync.php: the asked app (by Package for myself=1, else by appid) when its Version is above the client's ver. */
    private JSONObject sync(Map<String, String> p) throws JSONException {
        boolean myself = "1".equals(p.get("myself"));
        String platform = p.get("Platform");
        JSONObject app = myself ? appByPackage(p.get("Package")) : app(Integer.parseInt(p.get("appid")));
        JSONObject ret = new JSONObject();
        if (app == null || app.getInt("Version") <= Integer.parseInt(p.get("ver"))) {
            return ret.put("result", new JSONObject().put("type", 0));
        }
        int id = app.getInt("AppId");
        JSONObject a = new JSONObject().put("AppId", id).put("Package", app.getString("Package"))
                .put("Version", app.getInt("Version"));
        JSONArray trans = new JSONArray();
        JSONObject langs = app.getJSONObject("Lang");
        for (Iterator<String> it = langs.keys(); it.hasNext();) {
            String lang = it.next();
            JSONArray t = langs.getJSONArray(lang);
            trans.put(new JSONObject().put("AppId", id).put("Lang", lang).put("Title", t.getString(0))
                    .put("Description", t.getString(1)).put("AppList", appList(app.optJSONArray("AppsForYou"), platform)));
            // the front-app row (id + 4096) carries the store link and the front-app list
            trans.put(new JSONObject().put("AppId", id + 4096).put("Lang", lang).put("Title", t.getString(0))
                    .put("Description", storeLink(app.getString("Package"), platform))
                    .put("AppList", appList(app.optJSONArray("FrontApps"), platform)));
        }
        if (myself) {
            for (String key : new String[] {"Feat", "AutoRecomTimeout", "UpdateDelay"}) {
                if (app.has(key)) a.put(key, app.get(key));
            }
            ret.put("ads", app.optJSONArray("ads") == null ? new JSONArray() : app.getJSONArray("ads"));
        }
        return ret.put("result", new JSONObject().put("type", 1)).put("app", a).put("trans", trans);
    }

    /** The listed apps that the platform has, as 3-digit hex ids. */
    private String appList(JSONArray ids, String platform) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject app = app(ids.getInt(i));
            if (app != null && app.getJSONArray("Platforms").toString().contains("\"" + platform + "\"")) {
                sb.append(String.format("%03x", ids.getInt(i)));
            }
        }
        return sb.toString();
    }

    private static String storeLink(String pkg, String platform) {
        if ("SA".equals(platform)) return "samsungapps://ProductDetail/" + pkg;
        if ("AM".equals(platform)) return "amzn://apps/android?p=" + pkg;
        return "market://details?id=" + pkg;
    }

    /** The pictures are made from the data, so they change when the data file does. */
    private JSONObject mtime(String id, int offset) throws JSONException {
        return app(Integer.parseInt(id) - offset) == null ? new JSONObject() : new JSONObject().put("mtime", dataTime);
    }

    /** A solid picture in a colour of the app's own. */
    private byte[] picture(String id, int offset, int w, int h, String format) throws Exception {
        JSONObject app = app(Integer.parseInt(id) - offset);
        if (app == null) return null;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((app.getInt("AppId") * 0.17f + offset / 4096 * 0.5f) % 1f, 0.7f, 0.9f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, format, bytes);
        return bytes.toByteArray();
    }

    /** Keeps a report={"report":{...}} post; result 1 means it was taken. */
    private static JSONObject report(Map<String, String> p, List<JSONObject> into) throws JSONException {
        try {
            into.add(new JSONObject(p.get("report")).getJSONObject("report"));
            return new JSONObject().put("result", 1);
        } catch (Exception e) {
            return new JSONObject().put("result", 0);
        }
    }

    /** update_exa_db.php: the concepts of the catalogue's apps above the client's last id. */
    private JSONObject newConcepts(int lastId) throws JSONException {
        JSONArray con = new JSONArray();
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getInt("AppId") > lastId) {
                JSONArray c = concepts(app.getString("Package"), app.getInt("AppId"));
                for (int j = 0; j < c.length(); j++) con.put(c.get(j));
            }
        }
        return new JSONObject().put("con", con);
    }

    /** The package's phrases with their relevance; with an app id, each row also names the app. */
    private JSONArray concepts(String pkg, Integer appId) throws JSONException {
        JSONArray ret = new JSONArray();
        JSONObject c = data.getJSONObject("concepts").optJSONObject(pkg);
        for (Iterator<String> it = c == null ? null : c.keys(); it != null && it.hasNext();) {
            String phrase = it.next();
            JSONObject row = new JSONObject().put("Phrase", phrase).put("Relevance", "" + c.getDouble(phrase));
            ret.put(appId == null ? row : row.put("AppId", "" + appId).put("AppPackage", pkg));
        }
        return ret;
    }

    /** ip-api.com/json: the country of the caller's address. */
    private JSONObject country(String ip) throws JSONException {
        JSONObject countries = data.getJSONObject("countries");
        for (Iterator<String> it = countries.keys(); it.hasNext();) {
            String prefix = it.next();
            if (ip.startsWith(prefix)) {
                // Only status, countryCode and query are sent; the real ip-api.com answer also
                // carries fields such as the country name, region, city and coordinates.
                return new JSONObject().put("status", "success").put("countryCode", countries.getString(prefix)).put("query", ip);
            }
        }
        // This stub answers "reserved range" for any address whose prefix is missing from
        // data.json; the real service gives that message only for private or reserved addresses.
        return new JSONObject().put("status", "fail").put("message", "reserved range").put("query", ip);
    }

    private JSONObject app(int id) throws JSONException {
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getInt("AppId") == id) return apps.getJSONObject(i);
        }
        return null;
    }

    private JSONObject appByPackage(String pkg) throws JSONException {
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("Package").equals(pkg)) return apps.getJSONObject(i);
        }
        return null;
    }

    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> ret = new HashMap<String, String>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            ret.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return ret;
    }

    /** Non-ASCII goes as \\uXXXX, so the text survives whatever charset the client reads with. */
    private static byte[] json(JSONObject o) {
        StringBuilder sb = new StringBuilder();
        for (char ch : o.toString().toCharArray()) {
            sb.append(ch < 128 ? String.valueOf(ch) : String.format("\\u%04x", (int) ch));
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
