/*
 * Stand-in server for the services MapCentral reaches over HTTP, on 127.0.0.1 (JDK HttpServer):
 * the app's own API at the root paths of request/Api.java (AppApi), the cloud REST API of the
 * com.avos.avoscloud stand-in under /1.1/ (Cloud), Weibo's token and user API under /weibo/, and
 * the files under stubs/data at /files/<path> with Range requests answered. State is kept in
 * memory, seeded at start from stubs/data (relative to the working directory, the project root);
 * "{server}" in the seed files stands for getUrl(). It listens on PORT (system property standin.port,
 * default 8937), the port whose map URLs stubs/make_maps.py writes into the app's offline list.
 * Start: java -cp target/classes:$(cat target/cp.txt) standin.StandInServer [port, 0 for any]
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes each loopback request. Paths under /files/ are served outside any lock. Paths under
 * /1.1/, paths under /weibo/ and all other paths go to Cloud, the Weibo handler or AppApi while
 * holding this server's lock, so their in-memory state sees one request at a time. An exception
 * from any handler becomes an empty 500 response, not a JSON error body like the real services
 * send.
 */
public class StandInServer {
    static final File DATA = new File("stubs/data");
    static final Random RANDOM = new Random();
    public static final int PORT = Integer.getInteger("standin.port", 8937);

    private static StandInServer shared;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Cloud cloud;
    private final AppApi api;
    /** Weibo: access token to uid, and the known users by uid. */
    private final Map<String, String> weiboTokens = new HashMap<>();
    private final Map<String, JsonObject> weiboUsers = new HashMap<>();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        cloud = new Cloud(seed("cloud.json"), getUrl());
        JsonObject app = seed("app.json");
        api = new AppApi(app, this);
        for (JsonElement user : app.getAsJsonArray("weibo")) {
            weiboUsers.put(user.getAsJsonObject().get("id").getAsString(), user.getAsJsonObject());
        }
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /**
     * One server for the whole JVM, started at the first call, with mapcentral.api.url,
     * avoscloud.server.url and weibo.api.url pointing at it, and mapcentral.h5.url at its page.
     * For tests: ApiUtils reads its URL once, so every test of a run has to reach the same server.
     */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            shared = start(PORT);
            System.setProperty("mapcentral.api.url", shared.getUrl());
            System.setProperty("avoscloud.server.url", shared.getUrl());
            System.setProperty("weibo.api.url", shared.getUrl());
            System.setProperty("mapcentral.h5.url", shared.getUrl() + "/files/h5/index.html");
        }
        return shared;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The verification code last sent to a mobile (also printed to the log), or null. */
    public synchronized String vcode(String mobile) {
        return api.vcode(mobile);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Stand-in server at " + server.getUrl());
        Thread.currentThread().join();
    }

    private JsonObject seed(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
        return new JsonParser().parse(text.replace("{server}", getUrl())).getAsJsonObject();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            if (call.path.startsWith("/files/")) {
                serveFile(exchange, call.path.substring("/files/".length()));
                return;
            }
            synchronized (this) {
                if (call.path.startsWith("/1.1/")) {
                    cloud.handle(call);
                } else if (call.path.startsWith("/weibo/")) {
                    weibo(call);
                } else {
                    api.handle(call);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** POST /weibo/oauth2/access_token (for the uid given, or the first known Weibo user). */
    private void weibo(Call call) throws IOException {
        // Issues a token for any uid without checking client_id, client_secret, code or
        // redirect_uri, unlike Weibo's OAuth2 endpoint. An unknown numeric uid becomes a new user
        // on the spot, and a non-numeric one throws and answers 500. Tokens are never removed,
        // although expires_in is sent.
        if (call.path.equals("/weibo/oauth2/access_token")) {
            String uid = call.param("uid") != null ? call.param("uid")
                    : weiboUsers.keySet().stream().sorted().findFirst().get();
            if (!weiboUsers.containsKey(uid)) {
                JsonObject user = new JsonObject();
                user.addProperty("id", Long.parseLong(uid));
                user.addProperty("name", "weibo_" + uid);
                user.addProperty("profile_image_url", getUrl() + "/files/ads/ad.png");
                weiboUsers.put(uid, user);
            }
            String token = "wb" + Long.toHexString(RANDOM.nextLong());
            weiboTokens.put(token, uid);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("uid", uid);
            answer.addProperty("expires_in", 157679999);
            call.reply(200, answer);
        } else if (call.path.equals("/weibo/2/users/show.json") && weiboTokens.containsKey(call.param("access_token"))
                && weiboUsers.containsKey(call.param("uid"))) {
            call.reply(200, weiboUsers.get(call.param("uid")));
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_access_token");
            error.addProperty("error_code", 21332);
            call.reply(400, error);
        }
    }

    /** True when the Weibo stand-in issued this token for this uid. */
    synchronized boolean weiboTokenOf(String token, String uid) {
        return uid != null && uid.equals(weiboTokens.get(token));
    }

    JsonObject weiboUser(String uid) {
        return weiboUsers.get(uid);
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(DATA, path).getCanonicalFile();
        if (!file.getPath().startsWith(DATA.getCanonicalPath() + File.separator) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        boolean partial = matcher != null && matcher.matches();
        if (partial) {
            if (matcher.group(1).isEmpty()) {
                from = Math.max(0, length - Long.parseLong(matcher.group(2)));
            } else {
                from = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    to = Math.min(to, Long.parseLong(matcher.group(2)));
                }
            }
            if (from >= length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
        long count = to - from + 1;
        exchange.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        if (exchange.getRequestMethod().equals("HEAD")) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    /** One request: its path (repeated slashes folded), query and form parameters, and body. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final String body;
        final Map<String, String> params = new HashMap<>();

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, read);
                }
            }
            body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
        }

        private void parse(String query) throws UnsupportedEncodingException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int at = pair.indexOf('=');
                String name = URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), "UTF-8");
                params.put(name, at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        void reply(int status, JsonElement json) throws IOException {
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
