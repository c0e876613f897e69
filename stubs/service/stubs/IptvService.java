// Stand-in for the real IPTV service (not the real server): serves the data in stubs/catalog.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;

public final class IptvService
{
    public static final int PORT = 8888;
    private static final String[] INFO = {"date", "genre", "cast", "director", "plot", "age"};

    private static HttpServer server;
    /** The path and query of every request served, for the tests to read. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Section name -> (category or sub-category id -> its catalog node, holding "items"). */
    private static final Map<String, Map<Integer, JSONObject>> CATEGORIES = new HashMap<>();
    /** Section name -> answer to action=categories. */
    private static final Map<String, JSONArray> CATEGORY_LISTS = new HashMap<>();
    private static final Map<Integer, JSONObject> CHANNELS = new HashMap<>();
    private static final Map<Integer, JSONObject> VODS = new HashMap<>();

    public static synchronized void start()
    {
        if (server != null)
        {
            return;
        }
        try
        {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            load();
            s.setExecutor(Executors.newFixedThreadPool(4, r ->
            {
                Thread t = new Thread(r, "iptv-stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", IptvService::handle);
            // The dispatcher thread inherits its daemon status from the thread that starts the server.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        }
        catch (BindException e)
        {
            // Port already in use: assume the service is already running.
        }
        catch (IOException | InterruptedException | JSONException e)
        {
            throw new IllegalStateException("cannot start the IPTV stand-in", e);
        }
    }

    public static void main(String[] args) throws InterruptedException
    {
        start();
        System.out.println("IPTV stand-in listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    private static void load() throws IOException, JSONException
    {
        JSONObject catalog = new JSONObject(Files.readString(
                Paths.get(System.getProperty("user.dir"), "stubs", "catalog.json")));
        for (String section : new String[] {"live", "movie", "serie"})
        {
            Map<Integer, JSONObject> cats = new HashMap<>();
            JSONArray top = catalog.getJSONArray(section);
            JSONArray answer = new JSONArray();
            for (int i = 0; i < top.length(); i++)
            {
                JSONObject cat = top.getJSONObject(i);
                JSONArray subs = cat.getJSONArray("list");
                index(section, cats, cat);
                for (int j = 0; j < subs.length(); j++)
                {
                    index(section, cats, subs.getJSONObject(j));
                }
                answer.put(new JSONObject().put("id", cat.getInt("id")).put("nm", cat.getString("nm"))
                        .put("list", describe(subs, "nm")));
            }
            CATEGORIES.put(section, cats);
            CATEGORY_LISTS.put(section, answer);
        }
    }

    private static void index(String section, Map<Integer, JSONObject> cats, JSONObject cat) throws JSONException
    {
        cats.put(cat.getInt("id"), cat);
        JSONArray items = items(cat);
        for (int i = 0; i < items.length(); i++)
        {
            (section.equals("live") ? CHANNELS : VODS).put(items.getJSONObject(i).getInt("id"), items.getJSONObject(i));
        }
    }

    private static JSONArray items(JSONObject cat)
    {
        return cat == null || !cat.has("items") ? new JSONArray() : cat.optJSONArray("items");
    }

    private static void handle(HttpExchange ex) throws IOException
    {
        requests.add(ex.getRequestURI().toString());
        try (ex)
        {
            route(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
        }
        catch (JSONException e)
        {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void route(HttpExchange ex, String path, Map<String, String> q) throws IOException, JSONException
    {
        String section = path.startsWith("/android/") ? path.substring(9) : "";
        String action = q.getOrDefault("action", "");
        Map<Integer, JSONObject> cats = CATEGORIES.get(section);
        JSONObject item = (section.equals("getvod") ? VODS : CHANNELS).get(toInt(q.get("id")));
        byte[] png = path.startsWith("/logo/") ? logo(path.substring(6).split("/")) : null;
        if (section.equals("login"))
        {
            json(ex, new JSONObject().put("status", "error")
                    .put("message", "Code " + q.getOrDefault("code", "") + " is not active"));
        }
        else if (section.matches("getchn|getvod") && item != null)
        {
            if (section.equals("getvod"))
            {
                ex.getResponseHeaders().set("X-Content-Duration", String.valueOf(item.getInt("length")));
            }
            send(ex, 200, "video/mp2t", ("stream " + item.getInt("id") + "\n").getBytes(StandardCharsets.UTF_8));
        }
        else if (png != null)
        {
            send(ex, 200, "image/png", png);
        }
        else if (cats != null && action.equals("categories"))
        {
            json(ex, CATEGORY_LISTS.get(section));
        }
        else if (cats != null && action.equals("streams"))
        {
            JSONObject cat = cats.get(toInt(q.get("pid")));
            json(ex, cat == null ? new JSONArray() : new JSONArray().put(new JSONObject()
                    .put("id", cat.getInt("id")).put("list", describe(items(cat), "nm"))));
        }
        else if (section.equals("live") && action.equals("shortepg"))
        {
            json(ex, describe(selected(q, cats, CHANNELS), "epg"));
        }
        else if (section.equals("movie") && action.equals("infoMovie"))
        {
            cats = new HashMap<>(cats);
            cats.putAll(CATEGORIES.get("serie"));
            json(ex, describe(selected(q, cats, VODS), INFO));
        }
        else
        {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Per item: its id and the given fields, "epg" being its short EPG. */
    private static JSONArray describe(JSONArray items, String... keys) throws JSONException
    {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject item = items.getJSONObject(i);
            JSONObject o = new JSONObject().put("id", item.getInt("id"));
            for (String key : keys)
            {
                o.put(key, key.equals("epg") ? epg(item.getJSONArray("epg")) : item.get(key));
            }
            out.put(o);
        }
        return out;
    }

    /** The items of category "pid", or the single item "id". */
    private static JSONArray selected(Map<String, String> q, Map<Integer, JSONObject> cats, Map<Integer, JSONObject> all)
    {
        if (!q.containsKey("id"))
        {
            return items(cats.get(toInt(q.get("pid"))));
        }
        JSONObject one = all.get(toInt(q.get("id")));
        return one == null ? new JSONArray() : new JSONArray().put(one);
    }

    /** The programme on air now and the one after it (maybe tomorrow's first), times in Unix seconds. */
    private static JSONArray epg(JSONArray day) throws JSONException
    {
        long now = System.currentTimeMillis() / 1000;
        long midnight = now - Math.floorMod(now, 86400L);
        int cur = 0;
        while (cur + 1 < day.length() && midnight + start(day, cur + 1) <= now)
        {
            cur++;
        }
        JSONArray out = new JSONArray();
        for (int k = cur; k <= cur + 1; k++)
        {
            JSONObject p = day.getJSONObject(k % day.length());
            out.put(new JSONObject().put("t", p.getString("t")).put("d", p.optString("d"))
                    .put("s", midnight + start(day, k)).put("e", midnight + start(day, k + 1)));
        }
        return out;
    }

    /** Start of programme k in seconds after today's midnight UTC; k past the end wraps to later days. */
    private static long start(JSONArray day, int k) throws JSONException
    {
        String[] hm = day.getJSONObject(k % day.length()).getString("s").split(":");
        return k / day.length() * 86400L + Integer.parseInt(hm[0]) * 3600L + Integer.parseInt(hm[1]) * 60L;
    }

    /** A tiny solid PNG (blue: category, red: channel, green: movie or series), or null for an unknown id. */
    private static byte[] logo(String[] kindAndId) throws IOException
    {
        int id = kindAndId.length == 2 ? toInt(kindAndId[1]) : -1;
        int rgb = switch (kindAndId[0])
        {
            case "cat" -> CATEGORIES.values().stream().anyMatch(m -> m.containsKey(id)) ? 0x3366CC : -1;
            case "chn" -> CHANNELS.containsKey(id) ? 0xCC3333 : -1;
            case "vod" -> VODS.containsKey(id) ? 0x33AA55 : -1;
            default -> -1;
        };
        if (rgb < 0)
        {
            return null;
        }
        int[] pixels = new int[64];
        Arrays.fill(pixels, rgb);
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 8, 8, pixels, 0, 8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    private static void json(HttpExchange ex, Object body) throws IOException
    {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(body);
        }
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static int toInt(String s)
    {
        return s != null && s.trim().matches("-?\\d{1,9}") ? Integer.parseInt(s.trim()) : -1;
    }
}
