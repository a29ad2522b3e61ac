/*
 * Pairs this device with an HTTPS sync service and then exchanges the local library's queued
 * edits, per-book auto-sync policies and book content with it as JSON POST requests. Pairing
 * redeems a code for a device key, which is stored in the "paired-device" preferences only as
 * AES-GCM ciphertext plus IV under a keystore key; every later call decrypts it through token(). A
 * manual run() pushes the whole queue, sends pending policy changes, then pulls the bookshelf page
 * by page. An automatic run skips the global push and instead pushes each listed book's queue
 * during the pull. A non-null BooleanSupplier marks automatic mode and lets requireActive cancel
 * it between network steps.
 */
package cn.solbemex.shufang;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSync {
  static final String DEFAULT = "https://sync.example/api/novel-sync";
  /**
   * One fixed alias, so the key generated at pairing is the one looked up again for every
   * decryption.
   */
  private static final String ALIAS = "solbemex-mobile-sync-v1";
  private final SharedPreferences prefs;
  private final Library library;

  NativeSync(Context context, Library library) {
    this.library = library;
    prefs = context.getSharedPreferences("paired-device", Context.MODE_PRIVATE);
  }

  boolean paired() {
    return prefs.contains("encrypted");
  }

  boolean allowsAutomatic() {
    // A missing "automatic" entry counts as enabled, but only once pairing has stored a
    // ciphertext.
    return paired() && prefs.getBoolean("automatic", true);
  }

  void allowAutomatic(boolean allow) {
    prefs.edit().putBoolean("automatic", allow).apply();
  }

  String address() {
    return prefs.getString("address", DEFAULT);
  }

  /**
   * Loads the keystore (null parameter, no stream needed) and returns the stored key; only pairing
   * passes create=true, so a lost key makes token() fail with a re-pair message instead of
   * silently making a key that cannot decrypt the stored ciphertext.
   */
  private SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    SecretKey existing = (SecretKey) store.getKey(ALIAS, null);
    if (existing != null) return existing;
    if (!create) throw new IOException("设备凭据不可用，请重新配对。");
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }

  /**
   * Unlike allowsAutomatic, this ignores whether the device is paired.
   */
  boolean automaticPreference() {
    return prefs.getBoolean("automatic", true);
  }

  /**
   * The cipher is initialised before the code is redeemed, so a keystore failure aborts before the
   * service is contacted; the keystore picks a fresh IV, which is saved next to the ciphertext.
   */
  void pair(String address, String code, boolean automatic) throws Exception {
    String device = library.meta("device");
    if (device.isEmpty()) {
      device = Data.id();
      library.setMeta("device", device);
    }

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key(true));
    JSONObject result = post(address, Data.json("op", "native_pair_redeem",
        "device_id", device, "code", code.trim(), "name", "Android 长篇书房"));
    String owner = result.getString("owner_uid");
    String token = result.getString("device_key");
    String localOwner = library.meta("owner");
    // A blank owner or key counts as an invalid answer and nothing is stored.
    if (owner.isEmpty() || token.isEmpty()) {
      throw new IOException("云端返回了无效的设备凭据。");
    }
    // A library already bound to an owner cannot be re-paired to a different account.
    if (!localOwner.isEmpty() && !owner.equals(localOwner))
      throw new IOException("该书房已属于另一个账号，请使用原账号的配对码。");

    // The device key is only stored encrypted with a key held in the Android keystore.
    byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
    library.setMeta("owner", owner);
    // commit() rather than apply() so a failed write is reported to the caller before pairing is
    // treated as done.
    boolean saved = prefs.edit()
        .putString("encrypted", Base64.encodeToString(encrypted, Base64.NO_WRAP))
        .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
        .putString("address", address)
        .putBoolean("automatic", automatic)
        .commit();
    if (!saved) throw new IOException("未能保存本机配对凭据。");
  }

  private String token() throws Exception {
    if (!paired()) throw new IOException("请先输入配对码。");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Tag length 128 bits matches the keystore's default for GCM encryption; a mismatched IV or
    // ciphertext makes doFinal throw.
    cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128,
        Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
    return new String(cipher.doFinal(Base64.decode(prefs.getString("encrypted", ""), Base64.NO_WRAP)),
        StandardCharsets.UTF_8);
  }

  private JSONObject post(String address, JSONObject body) throws Exception {
    URI uri = new URI(address);
    // Only an absolute https URI with a host and no credentials, query or fragment is accepted.
    if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
        || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null)
      throw new IOException("请输入完整的 HTTPS 同步服务地址。");
    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
    // Redirects are not followed, so the body and device key go only to the checked address.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(35_000);
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    // The exact byte length is declared up front, so the body is streamed without chunking.
    connection.setFixedLengthStreamingMode(bytes.length);
    try {
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      int code = connection.getResponseCode();
      // Error statuses are read from the error stream so the service's JSON error message can
      // still be parsed.
      InputStream source = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (source == null) throw new IOException("同步服务暂不可用（HTTP " + code + "）");
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try (InputStream input = source) {
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) {
          // Checked before writing, so a body of exactly 16 MiB (16,777,216 bytes) is accepted and
          // one more byte is rejected.
          if (buffer.size() + read > 16 * 1024 * 1024)
            throw new IOException("单页同步数据过大。");
          buffer.write(chunk, 0, read);
        }
      }
      JSONObject response;
      try {
        response = new JSONObject(buffer.toString("UTF-8"));
      } catch (JSONException invalid) {
        throw new IOException("服务未返回有效的同步数据（HTTP " + code + "）。");
      }
      // A 2xx body with "error" but no "status" is still a failure; a status reply such as
      // {"status":"failed","error":"x"} is returned normally for push to read.
      if (code < 200 || code >= 300 || response.has("error") && !response.has("status"))
        throw new CloudError(response.optString("error", "同步请求失败（HTTP " + code + "）"), response.optString("code", "HTTP"));
      return response;
    } finally {
      // Runs on every path, including the size and parse failures above.
      connection.disconnect();
    }
  }

  private JSONObject call(String token, JSONObject body) throws Exception {
    // Works on a copy parsed from the text, so the device key is never added to the caller's
    // object, such as a queued payload.
    JSONObject request = new JSONObject(body.toString());
    Data.put(request, "device_key", token);
    return post(address(), request);
  }

  /**
   * Maps modelStatus to studio_status and modelSubmit to studio_submit with the payload attached;
   * payload must have "id", or getString throws before the name is checked.
   */
  JSONObject studio(String name, JSONObject payload) throws Exception {
    JSONObject request = Data.json("op", name.equals("modelStatus") ? "studio_status" : "studio_submit",
        "command_id", payload.getString("id"));
    if (name.equals("modelSubmit")) Data.put(request, "payload", payload);
    else if (!name.equals("modelStatus")) throw new IOException("未知的脑洞请求。");
    return call(token(), request);
  }

  void unpair(boolean redeemed) throws Exception {
    // If the service call throws, local credentials stay in place; the keystore key and
    // "automatic" flag are kept, and address() falls back to DEFAULT.
    if (redeemed) call(token(), Data.json("op", "native_unpair"));
    if (!prefs.edit().remove("encrypted").remove("iv").remove("address").commit())
      throw new IOException("无法清除本机凭据。");
  }

  private static String cursor(JSONObject page) {
    // An empty result marks the last page for every paged loop below.
    return page.isNull("after") ? "" : page.optString("after");
  }

  private void requireActive(BooleanSupplier active) {
    // Manual runs pass null and are never cancelled; automatic runs stop as soon as the caller's
    // flag turns false or automatic sync is switched off or unpaired.
    if (active != null && (!active.getAsBoolean() || !allowsAutomatic())) throw new CancellationException();
  }

  private boolean canAutoWrite(String bookId) {
    JSONObject policy = library.policy(bookId);
    // Auto writes need the policy enabled on the service, still wanted locally and not in
    // conflict.
    return policy.optBoolean("enabled") && policy.optBoolean("desired") && !policy.optBoolean("conflict");
  }

  /**
   * Items are handled in queue order, so a stuck book-level item blocks later items of the same
   * book. Desktop actions (native_action) are sent once, marked sent, then polled; a status other
   * than done or failed leaves the item as sent for a later run. Automatic mode skips these
   * actions and books it may not write.
   */
  private void push(String token, List<JSONObject> queue, BooleanSupplier active) throws Exception {
    // Books whose book-level change is stuck; their later queued items wait.
    HashSet<String> blocked = new HashSet<>();
    for (JSONObject item : queue) {
      String id = item.optString("id"), book = item.optString("book"), state = item.optString("state");
      requireActive(active);
      if (active != null && !canAutoWrite(book)) continue;
      if (state.equals("conflict") || state.equals("failed")) {
        if (item.optString("entity").equals("book")) blocked.add(book);
        continue;
      }
      if (blocked.contains(book)) continue;
      JSONObject payload = library.queued(id);
      if (payload == null) continue;
      try {
        if (payload.optString("op").equals("native_action")) {
          if (active != null) continue;
          if (!state.equals("sent")) {
            call(token, payload);
            library.mark(id, "sent", "");
          }
          JSONObject result = call(token, Data.json("op", "native_action_status", "command_id", id));
          if ("done".equals(result.optString("status"))) library.done(item, 0);
          else if ("failed".equals(result.optString("status")))
            library.mark(id, "failed", result.optString("error", "电脑执行失败"));
        } else {
          if (active != null) Data.put(payload, "auto_only", true);
          JSONObject result = call(token, payload);
          library.done(item, result.getInt("revision"));
        }
      } catch (CloudError error) {
        // A conflict is parked on the item instead of failing the run; AUTO_DISABLED in automatic
        // mode ends the whole push, leaving remaining items queued.
        if ("CONFLICT".equals(error.code)) {
          library.mark(id, "conflict", error.getMessage());
          if (item.optString("entity").equals("book")) blocked.add(book);
        } else if (active != null && "AUTO_DISABLED".equals(error.code)) return;
        else throw error;
      }
    }
  }

  void applyPolicy(String book) throws Exception {
    applyPolicy(token(), book, null);
  }

  /**
   * Sends the pending policy change identified by "cid". Before each network call the cid is read
   * again, so if the user changed the policy meanwhile, this stale change is dropped rather than
   * sent.
   */
  private void applyPolicy(String token, String book, BooleanSupplier active) throws Exception {
    JSONObject policy = library.policy(book);
    String change = policy.optString("cid");
    if (change.isEmpty() || policy.optBoolean("conflict")) return;
    boolean auto = policy.optBoolean("desired");
    JSONObject local = library.book(book);
    if (local == null) return;
    // A book that was never uploaded must reach the cloud before its policy can be set.
    if (auto && local.optInt("revision") == 0) {
      for (JSONObject item : library.queue(book)) {
        if (!item.optString("entity").equals("book")) continue;
        JSONObject payload = library.queued(item.optString("id"));
        if (payload == null || payload.optInt("base_revision") != 0) continue;
        if (!change.equals(library.policy(book).optString("cid"))) return;
        requireActive(active);
        JSONObject result = call(token, payload);
        library.done(item, result.getInt("revision"));
        break;
      }
    }
    if (!change.equals(library.policy(book).optString("cid"))) return;
    requireActive(active);
    try {
      JSONObject result = call(token, Data.json("op", "book_sync_policy",
          "book_id", book, "auto_sync", auto,
          "base_revision", policy.optInt("base_revision"), "change_id", change));
      library.policyResult(book, change, result.getBoolean("auto_sync"), result.getInt("auto_sync_revision"), false);
    } catch (CloudError error) {
      // Disabling a book the service does not know is recorded as disabled at revision 0.
      if ("MISSING".equals(error.code) && !auto) {
        library.policyResult(book, change, false, 0, false);
        return;
      }
      // On a conflict the service's current policy is fetched and stored with the conflict flag
      // set, which blocks auto writes until resolved.
      if (!"CONFLICT".equals(error.code)) throw error;
      requireActive(active);
      JSONObject result = call(token, Data.json("op", "book_sync_policy", "book_id", book));
      library.policyResult(book, change, result.getBoolean("auto_sync"), result.getInt("auto_sync_revision"), true);
    }
  }

  /**
   * Order matters: local edits go up before policies are applied and content is pulled, so a pull
   * cannot overwrite unsent edits.
   */
  String run() throws Exception {
    String token = token();
    push(token, library.queue(), null);
    for (String book : library.policyIds(true)) applyPolicy(token, book, null);
    pull(token, null);
    library.setMeta("last-sync", String.valueOf(System.currentTimeMillis()));
    return library.pending() == 0 ? "同步完成" : "作品已拉取，还有 " + library.pending() + " 项操作待处理";
  }

  boolean automatic(BooleanSupplier active) throws Exception {
    requireActive(active);
    String token = token();
    List<String> requested = library.policyIds(true);
    for (String book : requested) applyPolicy(token, book, active);
    boolean changed = pull(token, active);
    // Reports a change whenever a policy was pending, even if its call was a no-op.
    return changed || !requested.isEmpty();
  }

  /**
   * Walks the bookshelf pages and refreshes each book whose version differs from the stored
   * "version:<id>". The version is stored only after chapters and all four material tables arrive,
   * so an interrupted pull repeats fully next time. A repeated non-empty cursor throws to stop
   * endless paging.
   */
  private boolean pull(String token, BooleanSupplier active) throws Exception {
    boolean automatic = active != null;
    HashSet<String> seen = new HashSet<>();
    HashSet<String> books = new HashSet<>();
    String after = "";
    boolean changed = false;
    do {
      requireActive(active);
      JSONObject page = call(token, Data.json("op", automatic ? "native_auto_books" : "native_books", "after", after));
      JSONArray items = page.getJSONArray("books");
      books:
      for (int b = 0; b < items.length(); b++) {
        JSONObject book = items.getJSONObject(b);
        String id = book.getString("id"), version = book.getString("version");
        books.add(id);
        JSONObject before = library.policy(id);
        if (book.has("auto_sync")) {
          boolean enabled = book.getBoolean("auto_sync");
          if (before.optBoolean("enabled") != enabled) changed = true;
          library.readPolicy(id, enabled, book.getInt("auto_sync_revision"));
        }
        // In automatic mode only books enabled on the service and writable locally are fetched or
        // pushed.
        if (automatic && (!book.optBoolean("auto_sync") || !canAutoWrite(id))) continue;
        if (!version.equals(library.meta("version:" + id))) {
          library.merge(id, "book", book);
          String chapterCursor = "";
          HashSet<String> chapterCursors = new HashSet<>();
          do {
            try {
              requireActive(active);
              if (automatic && !canAutoWrite(id)) break;
              JSONObject request = Data.json("op", "native_chapters", "book_id", id, "after", chapterCursor);
              if (automatic) Data.put(request, "auto_only", true);
              JSONObject chapters = call(token, request);
              // Every chapter page must report the version seen in the listing, or the pull
              // aborts.
              if (!version.equals(chapters.getString("version")))
                throw new IOException("同步期间作品已更新，请再次同步。");
              JSONArray rows = chapters.getJSONArray("chapters");
              for (int c = 0; c < rows.length(); c++) {
                JSONObject chapter = rows.getJSONObject(c);
                library.merge(id, chapter.getString("kind") + ":" + chapter.getInt("number"), chapter);
              }
              chapterCursor = cursor(chapters);
              if (!chapterCursor.isEmpty() && !chapterCursors.add(chapterCursor))
                throw new IOException("云端章节分页未推进。");
            } catch (CloudError error) {
              if (!automatic || !"AUTO_DISABLED".equals(error.code)) throw error;
              // AUTO_DISABLED skips the rest of this book, including its push, and its version is
              // not recorded.
              continue books;
            }
          } while (!chapterCursor.isEmpty());
          try {
            // Like the catch below, this continue moves to the next book, skipping the version
            // update and push.
            if (automatic && !canAutoWrite(id)) continue;
            for (String table : new String[] {"artifacts", "volumes", "cards", "facts"})
              pullMaterials(token, id, table, version, active);
          } catch (CloudError error) {
            if (!automatic || !"AUTO_DISABLED".equals(error.code)) throw error;
            continue;
          }
          library.setMeta("version:" + id, version);
          changed = true;
        } else if (!automatic) library.merge(id, "book", book);
        if (automatic) {
          List<JSONObject> queue = library.queue(id);
          push(token, queue, active);
          if (!queue.isEmpty()) changed = true;
        }
      }
      after = cursor(page);
      if (!after.isEmpty() && !seen.add(after)) throw new IOException("云端书架分页未推进。");
    } while (!after.isEmpty());
    if (automatic) {
      // Policies of books that were not listed are refreshed one by one.
      for (String book : library.policyIds(false)) {
        if (books.contains(book)) continue;
        requireActive(active);
        try {
          JSONObject policy = call(token, Data.json("op", "book_sync_policy", "book_id", book));
          library.readPolicy(book, policy.getBoolean("auto_sync"), policy.getInt("auto_sync_revision"));
        } catch (CloudError error) {
          if (!"MISSING".equals(error.code)) throw error;
          library.readPolicy(book, false, library.policy(book).optInt("revision"));
        }
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Material rows are staged with one index running across all pages and committed by endMaterials
   * only after the last page; any exception leaves the staged set uncommitted.
   */
  private void pullMaterials(String token, String book, String table, String version,
      BooleanSupplier active) throws Exception {
    String cursor = "";
    int index = 0;
    HashSet<String> seen = new HashSet<>();
    library.beginMaterials(book, table);
    do {
      requireActive(active);
      // Raised locally with the service's code so pull handles a book disabled mid-pull the same
      // way.
      if (active != null && !canAutoWrite(book)) throw new CloudError("本书已关闭自动同步", "AUTO_DISABLED");
      JSONObject request = Data.json("op", "native_materials", "book_id", book, "table", table,
          "after", cursor);
      if (active != null) Data.put(request, "auto_only", true);
      JSONObject page = call(token, request);
      if (!version.equals(page.getString("version")))
        throw new IOException("同步期间作品已更新，请再次同步。");
      JSONArray items = page.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        library.stageMaterials(book, table, index++, items.getJSONObject(i));
      }
      cursor = cursor(page);
      if (!cursor.isEmpty() && !seen.add(cursor)) throw new IOException("云端资料分页未推进。");
    } while (!cursor.isEmpty());
    library.endMaterials(book, table);
  }

  /**
   * Carries the service's error code, or "HTTP" when the reply has none, for callers to branch on.
   */
  static class CloudError extends IOException {
    final String code;
    CloudError(String message, String code) {
      super(message);
      this.code = code;
    }
  }
}
