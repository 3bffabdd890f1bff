/*
 * Part of the backend stand-in (see BackendServer): media files, as MediaAPI and its response
 * handlers use them. Both calls are posted to Configuration.getMediaBaseUrl() (/media) with method=,
 * which BackendServer answers as it does on any path no route takes.
 *   media.upload  token, msgType, roomId|groupId|msgId, text, data={"totalFiles","fileInfo":[{"type","md5",
 *                 "size","withTbnl","metadata"}]} and the parts file0, file0_tb, ...: stores the bytes.
 *                 With data.linkToExisting (no parts; fileInfo names "name") it links to files stored
 *                 already with that md5 and size, or answers an error envelope when one is missing,
 *                 after which the app uploads.
 *   media.getInfo data={"media":[{"id","contextId"}]}: the files again with fresh URLs.
 * Both answer the server media message {"mediaType","text","info":[{"id","type","name","size","md5",
 * "url","ct","et","thumb":{"url","size"},"metadata"}]}; an unknown id comes back with "valid":false.
 * GET /media/files/{id} gives the stored bytes, /media/files/{id}/thumb the thumbnail.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Media {
    static final long URL_LIFE_MS = 24L * 60 * 60 * 1000;

    /** Stored content, shared by every file record that links to it. */
    static final class Blob {
        final byte[] bytes;
        final String md5;
        byte[] thumb;
        JSONObject metadata;

        Blob(byte[] bytes, String md5) {
            this.bytes = bytes;
            this.md5 = md5;
        }
    }

    static final class File {
        final String id;
        final String type;
        final String name;
        final Blob blob;
        final long created;

        File(String id, String type, String name, Blob blob, long created) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.blob = blob;
            this.created = created;
        }
    }

    private final BackendServer server;
    private final Map<String, File> files = new HashMap<String, File>();
    /** By "md5_size". */
    private final Map<String, Blob> blobs = new HashMap<String, Blob>();

    Media(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.call("media.upload", new BackendServer.Call() {
            public Object answer(BackendServer.Request r) throws Exception {
                return upload(r);
            }
        });
        server.call("media.getInfo", new BackendServer.Call() {
            public Object answer(BackendServer.Request r) throws Exception {
                return getInfo(r);
            }
        });
        server.route("/media/files/", new BackendServer.Route() {
            public void handle(BackendServer.Request r, HttpExchange exchange) throws Exception {
                download(r.path.substring("/media/files/".length()), exchange);
            }
        });
    }

    private static String md5(byte[] bytes) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /** The app sends its base64 md5 with a line break at the end. */
    private static String key(String md5, int size) {
        return md5.trim() + "_" + size;
    }

    private synchronized Object upload(BackendServer.Request r) throws Exception {
        server.accounts.user(r);
        JSONObject data = new JSONObject(r.get("data"));
        JSONArray fileInfo = data.getJSONArray("fileInfo");
        boolean link = data.optBoolean("linkToExisting", false);
        List<File> stored = new ArrayList<File>();
        for (int i = 0; i < fileInfo.length(); i++) {
            JSONObject f = fileInfo.getJSONObject(i);
            String type = f.getString("type");
            Blob blob;
            String name;
            if (link) {
                blob = blobs.get(key(f.getString("md5"), f.getInt("size")));
                if (blob == null) {
                    return BackendServer.error("no such media stored yet");
                }
                name = f.optString("name", null);
            } else {
                byte[] bytes = r.files.get("file" + i);
                if (bytes == null) {
                    return BackendServer.error("file" + i + " missing");
                }
                String md5 = md5(bytes);
                blob = blobs.get(key(md5, bytes.length));
                if (blob == null) {
                    blob = new Blob(bytes, md5);
                    blobs.put(key(md5, bytes.length), blob);
                }
                if (r.files.containsKey("file" + i + "_tb")) {
                    blob.thumb = r.files.get("file" + i + "_tb");
                }
                if (f.has("metadata")) {
                    blob.metadata = f.getJSONObject("metadata");
                }
                name = fileName(r, "file" + i);
            }
            stored.add(new File(String.valueOf(server.nextId()), type, name, blob, System.currentTimeMillis()));
        }
        JSONObject message = new JSONObject();
        if (r.get("text") != null) {
            message.put("text", r.get("text"));
        }
        JSONArray info = new JSONArray();
        for (File file : stored) {
            files.put(file.id, file);
            info.put(json(file));
        }
        return message.put("mediaType", stored.isEmpty() ? "PHOTO" : stored.get(0).type).put("info", info);
    }

    /** The file name of a multipart part, from its Content-Disposition. */
    private static String fileName(BackendServer.Request r, String part) {
        String head = new String(r.body, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("name=\"" + part + "\"; filename=\"([^\"]*)\"").matcher(head);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : part;
    }

    private synchronized Object getInfo(BackendServer.Request r) throws Exception {
        if (r.get("token") != null) {
            server.accounts.user(r);
        }
        JSONArray media = new JSONObject(r.get("data")).getJSONArray("media");
        JSONArray info = new JSONArray();
        String mediaType = null;
        for (int i = 0; i < media.length(); i++) {
            String id = media.getJSONObject(i).getString("id");
            File file = files.get(id);
            if (file == null) {
                info.put(new JSONObject().put("id", id).put("valid", false));
            } else {
                info.put(json(file));
                if (mediaType == null) {
                    mediaType = file.type;
                }
            }
        }
        return new JSONObject().put("mediaType", mediaType == null ? "PHOTO" : mediaType).put("info", info);
    }

    private JSONObject json(File file) throws Exception {
        String url = server.url() + "/media/files/" + file.id;
        JSONObject json = new JSONObject().put("id", file.id).put("type", file.type)
                .put("size", file.blob.bytes.length).put("md5", file.blob.md5).put("url", url)
                .put("ct", file.created).put("et", System.currentTimeMillis() + URL_LIFE_MS);
        if (file.name != null) {
            json.put("name", file.name);
        }
        if (file.blob.thumb != null) {
            json.put("thumb", new JSONObject().put("url", url + "/thumb").put("size", file.blob.thumb.length));
        }
        if (file.blob.metadata != null) {
            json.put("metadata", file.blob.metadata);
        }
        return json;
    }

    private void download(String rest, HttpExchange exchange) throws Exception {
        boolean thumb = rest.endsWith("/thumb");
        File file;
        synchronized (this) {
            file = files.get(thumb ? rest.substring(0, rest.length() - "/thumb".length()) : rest);
        }
        byte[] bytes = file == null ? null : thumb ? file.blob.thumb : file.blob.bytes;
        if (bytes == null) {
            throw BackendServer.failure(404, "no such file");
        }
        String type = thumb || file.name == null ? null : URLConnection.guessContentTypeFromName(file.name);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        server.console.println("backend: download " + rest + " (" + bytes.length + " bytes)");
        BackendServer.send(exchange, 200, bytes);
    }
}
