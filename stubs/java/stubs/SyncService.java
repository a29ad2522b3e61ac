/*
 * Stand-in for the desktop's HTTPS sync service and for the paired desktop computer behind it.
 * It answers every op that NativeSync sends, keeps its data in memory (seeded from
 * stubs/sync-seed.json), and carries out the desktop's part itself: queued actions change the book
 * (guidance writes a chapter_guidance artifact) and studio requests get a reply worked out from the
 * submitted text. Start: java stubs.SyncService PORT [seed.json]; it prints a one-time pairing code.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves JSON POSTs on one HTTPS path, each naming an op, and answers each one while holding the
 * service's lock, so the synchronized test hooks book, editBook, setPolicy and code never
 * interleave with a request. A pairing code from code() can be redeemed only once, and it yields a
 * random device key that every other op must carry or be refused with 401. Book, chapter and
 * auto-sync writes compare a base revision with the stored one and answer 409 when they differ.
 * Book and chapter writes, title edits and carried-out actions bump the book's version string from
 * one shared counter. Actions and studio requests are settled at once into the commands map, which
 * the two status ops only read. List ops return pages of two items with a numeric cursor string.
 */
public final class SyncService {
    private static final int PAGE = 2;
    private static final String[] TABLES = {"artifacts", "volumes", "cards", "facts"};
    private final String owner;
    /** Books by id, each with its chapters ("kind:number" keyed) and material tables. */
    private final Map<String, JSONObject> books = new LinkedHashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, JSONObject> commands = new HashMap<>();
    private final List<String> codes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private int version;

    public SyncService(int port, Path seed) throws Exception {
        JSONObject data = new JSONObject(Files.readString(seed));
        owner = data.getString("owner");
        JSONArray list = data.getJSONArray("books");
        for (int i = 0; i < list.length(); i++) {
            JSONObject book = list.getJSONObject(i);
            JSONObject chapters = new JSONObject();
            JSONArray rows = book.optJSONArray("chapters");
            for (int c = 0; rows != null && c < rows.length(); c++) {
                JSONObject row = rows.getJSONObject(c);
                chapters.put(row.getString("kind") + ":" + row.getInt("number"), row);
            }
            book.put("chapters", chapters);
            for (String table : TABLES) if (!book.has(table)) book.put(table, new JSONArray());
            books.put(book.getString("id"), book);
            touch(book);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/api/novel-sync", this::handle);
        server.start();
    }

    /** The server certificate made by stubs/prepare, for localhost and novel.example. */
    static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        SyncService service = new SyncService(Integer.parseInt(args[0]),
                Path.of(args.length > 1 ? args[1] : "stubs/sync-seed.json"));
        System.out.println("同步服务 https://localhost:" + args[0] + "/api/novel-sync");
        System.out.println("配对码 " + service.code());
    }

    /** A new one-time pairing code, as the desktop shows one. */
    public synchronized String code() {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.add(code);
        return code;
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of a book as the service holds it, for looking at from outside. */
    public synchronized JSONObject book(String id) throws Exception {
        return new JSONObject(books.get(id).toString());
    }

    /** The desktop user edits a book's title there. */
    public synchronized void editBook(String id, String title) throws Exception {
        JSONObject book = books.get(id);
        book.put("title", title).put("revision", book.getInt("revision") + 1);
        touch(book);
    }

    /** The desktop user switches a book's automatic sync there. */
    public synchronized void setPolicy(String id, boolean enabled) throws Exception {
        JSONObject book = books.get(id);
        book.put("auto_sync", enabled).put("auto_sync_revision", book.getInt("auto_sync_revision") + 1);
    }

    private void touch(JSONObject book) throws Exception {
        book.put("version", "v" + ++version);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                reply = answer(request);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = Data.of("error", refusal.getMessage(), "code", refusal.code);
        } catch (Exception broken) {
            status = 400;
            reply = Data.of("error", "请求格式错误：" + broken.getMessage(), "code", "BAD_REQUEST");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private JSONObject answer(JSONObject request) throws Exception {
        String op = request.getString("op");
        if (op.equals("native_pair_redeem")) {
            if (!codes.remove(request.getString("code")))
                throw new Refusal(403, "BAD_CODE", "配对码无效或已用过。");
            String key = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            devices.put(key, request.getString("device_id"));
            return Data.of("owner_uid", owner, "device_key", key);
        }
        String device = request.optString("device_key");
        if (!devices.containsKey(device)) throw new Refusal(401, "UNPAIRED", "设备未配对或已取消配对。");
        switch (op) {
            case "native_unpair":
                devices.remove(device);
                return Data.of("ok", true);
            case "native_put":
                return put(request);
            case "native_action":
                return action(request);
            case "native_action_status":
                return status(request.getString("command_id"));
            case "studio_submit":
                return studio(request);
            case "studio_status":
                return status(request.getString("command_id"));
            case "book_sync_policy":
                return policy(request);
            case "native_books":
            case "native_auto_books":
                return shelf(request, op.equals("native_auto_books"));
            case "native_chapters":
                return chapters(request);
            case "native_materials":
                return materials(request);
            default:
                throw new Refusal(400, "UNKNOWN_OP", "未知操作：" + op);
        }
    }

    private JSONObject known(String id) throws Refusal {
        JSONObject book = books.get(id);
        if (book == null) throw new Refusal(404, "MISSING", "电脑上没有这部作品。");
        return book;
    }

    private void autoAllowed(JSONObject request, JSONObject book) throws Refusal {
        if (request.optBoolean("auto_only") && (book == null || !book.optBoolean("auto_sync")))
            throw new Refusal(409, "AUTO_DISABLED", "本书已关闭自动同步。");
    }

    private JSONObject put(JSONObject request) throws Exception {
        String id = request.getString("book_id");
        JSONObject book = books.get(id);
        autoAllowed(request, book);
        int base = request.getInt("base_revision");
        if (request.getString("kind").equals("book")) {
            if (book == null) {
                if (base != 0) throw new Refusal(404, "MISSING", "电脑上没有这部作品。");
                book = Data.of("id", id, "status", "draft", "stage", "outline", "revision", 0,
                        "auto_sync", false, "auto_sync_revision", 0, "chapters", new JSONObject());
                for (String table : TABLES) book.put(table, new JSONArray());
                books.put(id, book);
            }
            if (book.getInt("revision") != base) throw new Refusal(409, "CONFLICT", "电脑上的作品资料已被改过。");
            for (String key : new String[]{"title", "idea", "notes", "mode", "target", "average", "writing_style"})
                if (request.has(key)) book.put(key, request.get(key));
            book.put("revision", base + 1);
            touch(book);
            return Data.of("revision", base + 1);
        }
        if (book == null) throw new Refusal(404, "MISSING", "电脑上没有这部作品。");
        String key = "draft:" + request.getInt("number");
        JSONObject chapter = book.getJSONObject("chapters").optJSONObject(key);
        int current = chapter == null ? 0 : chapter.getInt("revision");
        if (current != base) throw new Refusal(409, "CONFLICT", "电脑上的这章草稿已被改过。");
        book.getJSONObject("chapters").put(key, Data.of("number", request.getInt("number"), "kind", "draft",
                "volume", request.getInt("volume"), "title", request.getString("title"),
                "body", request.getString("body"), "revision", current + 1));
        touch(book);
        return Data.of("revision", current + 1);
    }

    /** The desktop carries out each action as it arrives and records how it went. */
    private JSONObject action(JSONObject request) throws Exception {
        String id = request.getString("command_id");
        JSONObject book = books.get(request.getString("book_id"));
        JSONObject result = Data.of("status", "done");
        String action = request.getString("action");
        if (book == null) result = Data.of("status", "failed", "error", "电脑上没有这部作品。");
        else if (action.equals("guidance")) {
            JSONObject payload = request.getJSONObject("payload");
            JSONArray artifacts = book.getJSONArray("artifacts");
            artifacts.put(Data.of("kind", "chapter_guidance", "seq", payload.getInt("number"),
                    "data", Data.of("text", payload.getString("text"))));
            touch(book);
        } else if (action.equals("pause") || action.equals("resume")) {
            book.put("status", action.equals("pause") ? "paused" : "running");
            touch(book);
        } else result = Data.of("status", "failed", "error", "电脑不认识这条指令：" + action);
        commands.put(id, result);
        return Data.of("status", "queued");
    }

    private JSONObject status(String id) throws Refusal {
        JSONObject result = commands.get(id);
        if (result == null) throw new Refusal(404, "MISSING", "电脑上没有这条指令。");
        return result;
    }

    /**
     * The desktop's brainstorm: pairs each idea line of the request with the book's own words, so
     * the reply follows what was asked.
     */
    private JSONObject studio(JSONObject request) throws Exception {
        JSONObject payload = request.getJSONObject("payload");
        String prompt = payload.optString("prompt").trim();
        if (prompt.isEmpty()) {
            commands.put(request.getString("command_id"), Data.of("status", "failed", "error", "请先写下要讨论的内容。"));
            return Data.of("status", "queued");
        }
        StringBuilder reply = new StringBuilder();
        String[] lines = prompt.split("[\\n。！？!?]+");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            reply.append(i + 1).append(". 若“").append(line).append("”成真，谁最先失去什么？\n");
            reply.append("   反过来写：让“").append(line).append("”只是误会，代价落在旁人身上。\n");
        }
        reply.append("共 ").append(prompt.length()).append(" 字的设想，拆成 ").append(lines.length).append(" 个方向。");
        commands.put(request.getString("command_id"), Data.of("status", "done", "text", reply.toString()));
        return Data.of("status", "queued");
    }

    private JSONObject policy(JSONObject request) throws Exception {
        JSONObject book = known(request.getString("book_id"));
        if (request.has("auto_sync")) {
            if (request.getInt("base_revision") != book.getInt("auto_sync_revision"))
                throw new Refusal(409, "CONFLICT", "自动同步设置已在别处改过。");
            book.put("auto_sync", request.getBoolean("auto_sync"));
            book.put("auto_sync_revision", book.getInt("auto_sync_revision") + 1);
        }
        return Data.of("auto_sync", book.getBoolean("auto_sync"), "auto_sync_revision", book.getInt("auto_sync_revision"));
    }

    /** One page of a list, with the cursor of the next page or null after the last. */
    private static JSONObject page(List<JSONObject> items, String after, String field) throws Exception {
        int start = after.isEmpty() ? 0 : Integer.parseInt(after);
        JSONArray out = new JSONArray();
        for (int i = start; i < Math.min(items.size(), start + PAGE); i++) out.put(items.get(i));
        return Data.of(field, out, "after", start + PAGE < items.size() ? String.valueOf(start + PAGE) : JSONObject.NULL);
    }

    private JSONObject shelf(JSONObject request, boolean automatic) throws Exception {
        List<JSONObject> listed = new ArrayList<>();
        for (JSONObject book : books.values()) {
            if (automatic && !book.optBoolean("auto_sync")) continue;
            JSONObject item = new JSONObject(book.toString());
            item.remove("chapters");
            for (String table : TABLES) item.remove(table);
            listed.add(item);
        }
        return page(listed, request.optString("after"), "books");
    }

    private JSONObject chapters(JSONObject request) throws Exception {
        JSONObject book = known(request.getString("book_id"));
        autoAllowed(request, book);
        List<JSONObject> rows = new ArrayList<>();
        JSONObject chapters = book.getJSONObject("chapters");
        for (java.util.Iterator<String> keys = chapters.keys(); keys.hasNext(); )
            rows.add(chapters.getJSONObject(keys.next()));
        rows.sort((a, b) -> a.optInt("number") - b.optInt("number"));
        return page(rows, request.optString("after"), "chapters").put("version", book.getString("version"));
    }

    private JSONObject materials(JSONObject request) throws Exception {
        JSONObject book = known(request.getString("book_id"));
        autoAllowed(request, book);
        JSONArray table = book.getJSONArray(request.getString("table"));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < table.length(); i++) rows.add(table.getJSONObject(i));
        return page(rows, request.optString("after"), "items").put("version", book.getString("version"));
    }

    /** JSON built from alternating keys and values. */
    static final class Data {
        static JSONObject of(Object... values) {
            JSONObject out = new JSONObject();
            try {
                for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            return out;
        }
    }
}
