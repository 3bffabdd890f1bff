/*
 * Stand-in for the app's backend server, which cannot be had: a plain-JDK HTTP server on a loopback
 * port that keeps what it is sent in memory and answers only the calls the app makes, in the JSON
 * shapes the app's parsers read. The `method=` calls are answered by the Calls classes beside this
 * one, each registering the methods of one area; every answer is computed from the state here.
 * A verification code it issues is printed on its console, standing in for the SMS.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    /** One `method=` call: answers with the JSON object to send. */
    public interface Call {
        Object answer(Request request) throws Exception;
    }

    /** One path prefix of its own (rooms, events, media files, ...). */
    public interface Route {
        void handle(Request request, HttpExchange exchange) throws Exception;
    }

    /** The parameters of a request: query, form fields and multipart parts together. */
    public static final class Request {
        public final String httpMethod;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        public final Map<String, String> headers = new HashMap<String, String>();
        public byte[] body = new byte[0];

        Request(String httpMethod, String path) {
            this.httpMethod = httpMethod;
            this.path = path;
        }

        public String get(String name) {
            return params.get(name);
        }
    }

    /** An answer with an HTTP status other than 200. */
    public static final class Failure extends Exception {
        final int status;
        final Object body;

        public Failure(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    public final PrintStream console;
    public final Accounts accounts = new Accounts(this);
    private final Map<String, Call> calls = new HashMap<String, Call>();
    private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
    private final AtomicLong ids = new AtomicLong(1000);
    public final Board board = new Board(this);
    private HttpServer server;

    public BackendServer(PrintStream console) {
        this.console = console;
        accounts.register();
        new Contacts(board).register();
        new Stream(board).register();
        new Posts(board).register();
        new Groups(board).register();
        new Profiles(board).register();
        Events events = new Events(this);
        events.register();
        new Rooms(this, events).register();
        new Media(this).register();
        new Emoticons(this).register();
    }

    public void call(String method, Call call) {
        calls.put(method, call);
    }

    public void route(String prefix, Route route) {
        routes.put(prefix, route);
    }

    /** A fresh id, unique on this server. */
    public long nextId() {
        return ids.incrementAndGet();
    }

    /** {"response":{"success": value}}, the envelope the app's parsers read. */
    public static JSONObject success(Object value) throws JSONException {
        return new JSONObject().put("response", new JSONObject().put("success", value));
    }

    /** {"response":{"error":{"msg": msg}}}. */
    public static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("response",
                new JSONObject().put("error", new JSONObject().put("msg", msg)));
    }

    /** A failure whose body is {"error": error}, as the paths of their own answer. */
    public static Failure failure(int status, String error) throws JSONException {
        return new Failure(status, new JSONObject().put("error", error));
    }

    /** Starts on the given loopback port (0 picks a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }
        }));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = read(exchange);
            for (Map.Entry<String, Route> route : routes.entrySet()) {
                if (request.path.startsWith(route.getKey())) {
                    route.getValue().handle(request, exchange);
                    return;
                }
            }
            String method = request.get("method");
            Call call = method == null ? null : calls.get(method);
            if (call == null) {
                throw new Failure(404, error("unknown call " + request.httpMethod + " " + request.path
                        + " method=" + method));
            }
            console.println("backend: " + method + " " + request.params);
            send(exchange, 200, call.answer(request));
        } catch (Failure f) {
            send(exchange, f.status, f.body);
        } catch (Exception e) {
            e.printStackTrace(console);
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body
                : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        if (!(body instanceof byte[])) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        request.body = readAll(exchange.getRequestBody());
        String type = request.headers.get("content-type");
        if (type == null) {
            type = "";
        }
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(request, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(Request request, String boundary) {
        byte[] body = request.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(head, "name");
            if (name != null) {
                if (attribute(head, "filename") != null) {
                    request.files.put(name, content);
                } else {
                    request.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String head, String name) {
        String key = " " + name + "=\"";
        int i = head.indexOf(key);
        if (i < 0) {
            key = ";" + name + "=\"";
            i = head.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int end = head.indexOf('"', i + key.length());
        return head.substring(i + key.length(), end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
