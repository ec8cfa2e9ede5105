package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the translation, text-to-speech and location-report servers (hosts that can't be
 * had): one plain HTTP server on a free localhost port. start() points the app at it through the
 * system property "vtr5103.baseUrl" (read where the app builds its URLs); the URLs' paths stay the
 * app's own.
 * <p>
 * /Translate/Handler.ashx?action=
 * <ul>
 * <li>getTk&amp;time=T: a token computed from T, as plain text;</li>
 * <li>getGoogleTrans&amp;tk&amp;sLang&amp;aLang&amp;text: with a token it issued, the array form
 * (element 5 lists the sentences, each with its translation at [2][0][0]); with any other token an
 * HTML page;</li>
 * <li>getTransRes&amp;sLang&amp;aLang&amp;text: {"Code":0,"Msg":translation};</li>
 * <li>getTTS&amp;sLang&amp;text: {"Code":0,"Msg":base64 WAV}, 16 kHz mono 16-bit, a tone lasting
 * 200 ms + 80 ms per character; empty text gives Code 1.</li>
 * </ul>
 * /panorama/getAddress?app&amp;device&amp;os&amp;lon&amp;lat: the location report, kept in
 * locationReports(); answers {"Code":0,"Msg":"ok"}.
 * <p>
 * A sentence ends after one of "，。,.？?！!；;"; each sentence s of text is translated as
 * "[" + from + ">" + to + "]" + s, so a text cut at sentence ends translates to the same as the
 * whole.
 */
public final class ServerStandIn {

    public static final String PROPERTY = "vtr5103.baseUrl";

    private static final String SENTENCE_ENDS = "，。,.？?！!；;";
    private static final int SAMPLE_RATE = 16000;

    private static HttpServer server;
    private static ExecutorService executor;
    private static String baseUrl;
    private static final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Map<String, String>> reports =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private ServerStandIn() {
    }

    /**
     * Starts the server unless it runs already, and sets the system property PROPERTY to its
     * base URL ("http://localhost:PORT"). Returns that URL.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            InetAddress host = InetAddress.getByName("localhost");
            server = HttpServer.create(new InetSocketAddress(host, 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ServerStandIn");
                    t.setDaemon(true);
                    return t;
                }
            });
            server.setExecutor(executor);
            server.start();
            baseUrl = "http://localhost:" + server.getAddress().getPort();
        }
        System.setProperty(PROPERTY, baseUrl);
        return baseUrl;
    }

    /**
     * Stops the server; the property keeps pointing at the closed port, so requests fail as with
     * an unreachable server. Kept records stay until clear().
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * Forgets the requests, reports and issued tokens.
     */
    public static void clear() {
        requests.clear();
        reports.clear();
        tokens.clear();
    }

    /**
     * The action (or "getAddress") of each request served, in arrival order.
     */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * The query parameters of each location report received.
     */
    public static List<Map<String, String>> locationReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /**
     * The translation this server gives for text.
     */
    public static String translation(String from, String to, String text) {
        StringBuilder out = new StringBuilder();
        for (String s : sentences(text)) {
            out.append('[').append(from).append('>').append(to).append(']').append(s);
        }
        return out.toString();
    }

    /**
     * The length in milliseconds of the speech this server gives for text.
     */
    public static int speechMillis(String text) {
        return 200 + 80 * text.length();
    }

    private static List<String> sentences(String text) {
        List<String> list = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (SENTENCE_ENDS.indexOf(text.charAt(i)) >= 0) {
                list.add(text.substring(start, i + 1));
                start = i + 1;
            }
        }
        if (start < text.length()) {
            list.add(text.substring(start));
        }
        return list;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String action = path.endsWith("/getAddress") ? "getAddress" : String.valueOf(query.get("action"));
        requests.add(action);
        String from = value(query, "sLang");
        String to = value(query, "aLang");
        String text = value(query, "text");
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        switch (action) {
            case "getTk":
                long time = Long.parseLong(value(query, "time").isEmpty() ? "0" : value(query, "time"));
                body = (time % 1000003) + "." + (time % 999983);
                tokens.add(body);
                type = "text/plain; charset=utf-8";
                break;
            case "getGoogleTrans":
                if (tokens.contains(value(query, "tk"))) {
                    body = arrayForm(from, to, text);
                } else {
                    body = "<html><head><title>403</title></head><body>token refused</body></html>";
                    type = "text/html; charset=utf-8";
                }
                break;
            case "getTransRes":
                body = codeMsg(0, translation(from, to, text));
                break;
            case "getTTS":
                body = text.isEmpty() ? codeMsg(1, "no text")
                        : codeMsg(0, Base64.getEncoder().encodeToString(speech(text)));
                break;
            case "getAddress":
                reports.add(query);
                body = codeMsg(0, "ok");
                break;
            default:
                status = 404;
                body = codeMsg(404, "unknown request");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String value(Map<String, String> query, String key) {
        String v = query.get(key);
        return v == null ? "" : v;
    }

    private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static String codeMsg(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        o.addProperty("Msg", msg);
        return o.toString();
    }

    private static String arrayForm(String from, String to, String text) {
        JsonArray items = new JsonArray();
        int offset = 0;
        for (String s : sentences(text)) {
            JsonArray choice = new JsonArray();
            choice.add(translation(from, to, s));
            choice.add(1000);
            choice.add(true);
            choice.add(false);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonArray span = new JsonArray();
            span.add(offset);
            span.add(offset + s.length());
            JsonArray spans = new JsonArray();
            spans.add(span);
            JsonArray item = new JsonArray();
            item.add(s);
            item.add(JsonNull.INSTANCE);
            item.add(choices);
            item.add(spans);
            item.add(s);
            item.add(0);
            item.add(0);
            items.add(item);
            offset += s.length();
        }
        JsonArray whole = new JsonArray();
        whole.add(translation(from, to, text));
        whole.add(text);
        JsonArray head = new JsonArray();
        head.add(whole);
        JsonArray root = new JsonArray();
        root.add(head);
        root.add(JsonNull.INSTANCE);
        root.add(from);
        root.add(JsonNull.INSTANCE);
        root.add(JsonNull.INSTANCE);
        root.add(items);
        return root.toString();
    }

    private static byte[] speech(String text) {
        int samples = SAMPLE_RATE * speechMillis(text) / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, SAMPLE_RATE);
        writeInt(out, SAMPLE_RATE * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, samples * 2);
        for (int i = 0; i < samples; i++) {
            writeShort(out, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v);
        writeShort(out, v >> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }
}
