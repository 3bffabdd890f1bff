/*
 * Part of the backend stand-in (see BackendServer): the emoticon sets, their images and which sets
 * each user has installed, as EmoticonService, EmoticonsGetSetsAPI, EmoticonsFetchAPI and
 * EmoticonsDownloadSetAPI read them. Two seed sets of one namespace; every emoticon image is a
 * solid-colour PNG square made here, its edge by "res" (ldpi 24, mdpi 32, hdpi 48, xhdpi 64 px)
 * times the emoticon's size in cells ("h"). A new user has the first set installed.
 *   gupshup.getEmoticonSets, GET /emoticons/sets  {"response":{"success":{"lastUpdated","namespaces":
 *       [{"info":{"namespace","author","status","lastUpdated"},"sets":[{"id","name","description",
 *       "price","img","url"} with "installed":true on the user's sets]}]}}}
 *   gupshup.getEmoticons, GET /emoticons  sets=ids or ids=emoticon ids (else all), res:
 *       {"response":{"success":{"namespaces":[{"info":{...},"sets":[{"info":{"id","namespace","name",
 *       "description","price","img","url"},"emoticons":[{"id","namespace","set","textRep","textSeq",
 *       "size":{"h","v"},"smsRep","url","src" (base64 PNG),"rank"}]}]}]}}}
 *   user.installEmoticons  token, sets, remove=true to uninstall:
 *       {"response":{"success":{"data":[{"id","operation":"Install"|"Uninstall"}]}}}
 *   GET /emoticons/img/{namespace}/{id}.png, /emoticons/img/set/{setId}.png  the images;
 *   /emoticons/submit  a page telling where to send new emoticons.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Emoticons {
    static final String NAMESPACE = "std";

    static final class Emote {
        final String id;
        final int rgb;
        final String smsRep;
        final List<String> textReps;

        Emote(String id, int rgb, String smsRep, String... textReps) {
            this.id = id;
            this.rgb = rgb;
            this.smsRep = smsRep;
            this.textReps = Arrays.asList(textReps);
        }
    }

    static final class EmoteSet {
        final String id;
        final String name;
        final String description;
        final int cells;
        final Emote[] emotes;

        EmoteSet(String id, String name, String description, int cells, Emote... emotes) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.cells = cells;
            this.emotes = emotes;
        }
    }

    private final BackendServer server;
    private final long lastUpdated = System.currentTimeMillis();
    private final Map<String, EmoteSet> sets = new LinkedHashMap<String, EmoteSet>();
    /** Per phone, the ids of the sets installed. */
    private final Map<String, Set<String>> installed = new HashMap<String, Set<String>>();
    /** Per text representation, its place in the order the app tries them (longer ones first). */
    private final Map<String, String> textSeq = new HashMap<String, String>();

    Emoticons(BackendServer server) {
        this.server = server;
        add(new EmoteSet("101", "Smileys", "Everyday faces", 1,
                new Emote("smile", 0xFFD93B, ":)", ":-)", ":)"),
                new Emote("sad", 0x4A90E2, ":(", ":-(", ":("),
                new Emote("wink", 0xF5A623, ";)", ";-)", ";)"),
                new Emote("laugh", 0x7ED321, ":D", ":-D", ":D")));
        add(new EmoteSet("102", "Hearts", "Big hearts, kisses and stars", 2,
                new Emote("heart", 0xD0021B, "<3", "<3"),
                new Emote("kiss", 0xFF6F91, ":*", ":-*", ":*"),
                new Emote("star", 0xF8E71C, "(*)", "(*)")));
    }

    private void add(EmoteSet set) {
        sets.put(set.id, set);
        for (Emote emote : set.emotes) {
            for (String rep : emote.textReps) {
                textSeq.put(rep, String.format("%03d", textSeq.size() + 1));
            }
        }
    }

    void register() {
        final BackendServer.Call getSets = new BackendServer.Call() {
            public Object answer(BackendServer.Request r) throws Exception {
                return getSets(r);
            }
        };
        final BackendServer.Call getEmoticons = new BackendServer.Call() {
            public Object answer(BackendServer.Request r) throws Exception {
                return getEmoticons(r);
            }
        };
        server.call("gupshup.getEmoticonSets", getSets);
        server.call("gupshup.getEmoticons", getEmoticons);
        server.call("user.installEmoticons", new BackendServer.Call() {
            public Object answer(BackendServer.Request r) throws Exception {
                return install(r);
            }
        });
        server.route("/emoticons", new BackendServer.Route() {
            public void handle(BackendServer.Request r, HttpExchange exchange) throws Exception {
                server.console.println("backend: GET " + r.path + " " + r.params);
                if (r.path.equals("/emoticons/sets")) {
                    BackendServer.send(exchange, 200, getSets.answer(r));
                } else if (r.path.equals("/emoticons") || r.path.equals("/emoticons/")) {
                    BackendServer.send(exchange, 200, getEmoticons.answer(r));
                } else if (r.path.startsWith("/emoticons/img/")) {
                    image(r.path.substring("/emoticons/img/".length()), r.get("res"), exchange);
                } else if (r.path.equals("/emoticons/submit")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    BackendServer.send(exchange, 200, ("<html><body><h1>Submit emoticons</h1><p>This server takes"
                            + " no new emoticon sets; it holds " + sets.size() + " sets.</p></body></html>")
                            .getBytes(StandardCharsets.UTF_8));
                } else {
                    throw BackendServer.failure(404, "no such path");
                }
            }
        });
    }

    /** The sets the user of the request's token has installed, or null without a token. */
    private synchronized Set<String> installedOf(BackendServer.Request r) throws Exception {
        if (r.get("token") == null) {
            return null;
        }
        String phone = server.accounts.user(r).phone;
        Set<String> ids = installed.get(phone);
        if (ids == null) {
            ids = new LinkedHashSet<String>();
            ids.add(sets.keySet().iterator().next());
            installed.put(phone, ids);
        }
        return ids;
    }

    private JSONObject namespaceInfo() throws Exception {
        return new JSONObject().put("namespace", NAMESPACE).put("author", "backend stand-in")
                .put("status", "active").put("lastUpdated", lastUpdated);
    }

    private String url(String path, String res) {
        return server.url() + "/emoticons/img/" + path + ".png" + (res == null || res.isEmpty() ? "" : "?res=" + res);
    }

    private JSONObject setInfo(EmoteSet set, String res) throws Exception {
        return new JSONObject().put("id", set.id).put("namespace", NAMESPACE).put("name", set.name)
                .put("description", set.description).put("price", "0").put("img", set.emotes[0].id)
                .put("url", url("set/" + set.id, res));
    }

    private synchronized Object getSets(BackendServer.Request r) throws Exception {
        Set<String> mine = installedOf(r);
        JSONArray list = new JSONArray();
        for (EmoteSet set : sets.values()) {
            JSONObject json = setInfo(set, r.get("res"));
            // The app counts a set as installed when the key is there at all.
            if (mine != null && mine.contains(set.id)) {
                json.put("installed", true);
            }
            list.put(json);
        }
        JSONObject namespace = new JSONObject().put("info", namespaceInfo()).put("sets", list);
        return BackendServer.success(new JSONObject().put("lastUpdated", lastUpdated)
                .put("namespaces", new JSONArray().put(namespace)));
    }

    private synchronized Object getEmoticons(BackendServer.Request r) throws Exception {
        Set<String> setIds = split(r.get("sets"));
        Set<String> emoteIds = split(r.get("ids"));
        String res = r.get("res");
        JSONArray list = new JSONArray();
        for (EmoteSet set : sets.values()) {
            if (!setIds.isEmpty() && !setIds.contains(set.id)) {
                continue;
            }
            JSONArray emoticons = new JSONArray();
            int rank = 0;
            for (Emote emote : set.emotes) {
                rank++;
                if (!emoteIds.isEmpty() && !emoteIds.contains(emote.id)) {
                    continue;
                }
                JSONArray seq = new JSONArray();
                for (String rep : emote.textReps) {
                    seq.put(textSeq.get(rep));
                }
                String cells = String.valueOf(set.cells);
                emoticons.put(new JSONObject().put("id", emote.id).put("namespace", NAMESPACE).put("set", set.id)
                        .put("textRep", new JSONArray(emote.textReps)).put("textSeq", seq)
                        .put("size", new JSONObject().put("h", cells).put("v", cells)).put("smsRep", emote.smsRep)
                        .put("url", url(NAMESPACE + "/" + emote.id, res))
                        .put("src", Base64.getEncoder().encodeToString(png(emote.rgb, edge(res) * set.cells)))
                        .put("rank", String.valueOf(rank)));
            }
            if (emoticons.length() > 0) {
                list.put(new JSONObject().put("info", setInfo(set, res)).put("emoticons", emoticons));
            }
        }
        JSONObject namespace = new JSONObject().put("info", namespaceInfo()).put("sets", list);
        return BackendServer.success(new JSONObject().put("namespaces", new JSONArray().put(namespace)));
    }

    private synchronized Object install(BackendServer.Request r) throws Exception {
        if (r.get("token") == null) {
            return BackendServer.error("token missing");
        }
        Set<String> mine = installedOf(r);
        boolean remove = "true".equals(r.get("remove"));
        JSONArray data = new JSONArray();
        for (String id : split(r.get("sets"))) {
            if (!sets.containsKey(id)) {
                return BackendServer.error("no such emoticon set: " + id);
            }
            if (remove) {
                mine.remove(id);
            } else {
                mine.add(id);
            }
            data.put(new JSONObject().put("id", id).put("operation", remove ? "Uninstall" : "Install"));
        }
        return BackendServer.success(new JSONObject().put("data", data));
    }

    private static Set<String> split(String list) {
        Set<String> items = new LinkedHashSet<String>();
        for (String item : (list == null ? "" : list).split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static int edge(String res) {
        return "ldpi".equals(res) ? 24 : "hdpi".equals(res) ? 48 : "xhdpi".equals(res) ? 64 : 32;
    }

    private void image(String path, String res, HttpExchange exchange) throws Exception {
        String name = path.endsWith(".png") ? path.substring(0, path.length() - 4) : path;
        int slash = name.indexOf('/');
        String group = slash < 0 ? "" : name.substring(0, slash);
        String id = name.substring(slash + 1);
        byte[] png = null;
        for (EmoteSet set : sets.values()) {
            if (group.equals("set") && set.id.equals(id)) {
                png = png(set.emotes[0].rgb, edge(res) * 2);
            }
            for (Emote emote : set.emotes) {
                if (group.equals(NAMESPACE) && emote.id.equals(id)) {
                    png = png(emote.rgb, edge(res) * set.cells);
                }
            }
        }
        if (png == null) {
            throw BackendServer.failure(404, "no such image");
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        BackendServer.send(exchange, 200, png);
    }

    /** A PNG of one colour, edge x edge pixels, 8-bit RGB. */
    static byte[] png(int rgb, int edge) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
        for (int y = 0; y < edge; y++) {
            deflate.write(0);
            for (int x = 0; x < edge; x++) {
                deflate.write(rgb >> 16 & 0xFF);
                deflate.write(rgb >> 8 & 0xFF);
                deflate.write(rgb & 0xFF);
            }
        }
        deflate.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(edge);
        ihdr.writeInt(edge);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception {
        DataOutputStream out = new DataOutputStream(png);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
