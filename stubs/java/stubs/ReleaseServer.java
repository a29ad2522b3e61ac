/*
 * Stand-in for the release server at https://novel.example/ (pointed at this machine by the hosts
 * file that stubs/prepare writes): serves /releases/stable.json for the APK that stubs/prepare
 * built and signed, with its sha256 worked out from the file, and the APK itself under
 * /downloads/. Start: java stubs.ReleaseServer [PORT] (443 by default).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;

public final class ReleaseServer {
    public static final Path APK = Path.of("target/stubs/shufang-1.5.2.apk");
    private final HttpsServer server;

    /** Announces the package at announced and serves the one at served (the same file but in tests). */
    public ReleaseServer(int port, Path announced, Path served) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SyncService.tls()));
        server.createContext("/releases/stable.json", exchange -> {
            try {
                String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(announced)));
                JSONObject android = new JSONObject().put("version", "1.5.2").put("build", 8)
                        .put("notes", "修正长篇目录的排序；同步更省电。")
                        .put("url", "https://novel.example/downloads/" + announced.getFileName()).put("sha256", sha);
                send(exchange, "application/json; charset=utf-8", new JSONObject().put("schema", 1)
                        .put("channels", new JSONObject().put("android", android)).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.createContext("/downloads/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/downloads/" + announced.getFileName()))
                send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(served));
            else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        new ReleaseServer(port, APK, APK);
        System.out.println("发布服务 https://novel.example:" + port + "/releases/stable.json");
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
