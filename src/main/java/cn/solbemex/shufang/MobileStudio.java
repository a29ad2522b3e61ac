/*
 * Carries out studio-page operations for the activity's bridge. It reads and writes books,
 * artifacts, guidance and metadata through Library, hands model calls to NativeSync, and runs
 * clipboard, link and close actions on the UI thread. The book given at construction is the target
 * of style, guidance and saveGuidance, and also picks the metadata slot for the scratch draft, so
 * each book, or the shelf when none is given, keeps its own draft. Failures are thrown as
 * exceptions whose messages the bridge returns as error text.
 */
package cn.solbemex.shufang;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileStudio {
    private final Activity activity;
    private final Library library;
    private final NativeSync sync;
    private final String initial;
    private final String slot;

    MobileStudio(Activity activity, Library library, String initial) {
        this.activity = activity;
        this.library = library;
        this.sync = new NativeSync(activity, library);
        this.initial = initial;
        // For example, initial "42" gives "studio-draft:42", and null gives "studio-draft:shelf".
        this.slot = "studio-draft:" + (initial == null ? "shelf" : initial);
    }

    private JSONObject book(String id) throws Exception {
        JSONObject value = library.book(id);
        if (value == null) throw new Exception("当前设备没有这部作品。");
        return value;
    }

    /**
     * Returns the data of the first artifact of the kind, stored either as an object or as JSON
     * text; with no match it yields an empty object, so callers read it with opt methods.
     */
    private JSONObject artifact(String id, String kind) {
        for (JSONObject item : library.materials(id, "artifacts")) {
            if (kind.equals(item.optString("kind"))) {
                Object value = item.opt("data");
                if (value instanceof JSONObject) return (JSONObject) value;
                if (value instanceof String) return Data.parse((String) value);
            }
        }
        return Data.json();
    }

    private JSONObject styled(JSONObject value) {
        // Fills writing_style from the artifact only when the row lacks one; the same object is
        // changed and returned.
        if (!value.has("writing_style")) Data.put(value, "writing_style",
                artifact(value.optString("id"), "writing_style"));
        return value;
    }

    /**
     * Called from the activity's single worker thread, not from the bridge thread.
     */
    JSONObject model(String op, JSONObject args) throws Exception {
        return sync.studio(op, args);
    }

    Object request(String op, JSONObject args) throws Exception {
        switch (op) {
            case "init":
                JSONArray books = new JSONArray();
                for (JSONObject item : library.books())
                    books.put(Data.json("id", item.optString("id"), "title", item.optString("title")));
                String favourites = library.meta("studio-favourites");
                String scratch = library.meta(slot);
                // An empty metadata value means nothing was saved yet, so init returns an empty
                // draft object or favourites array; book is NULL when the studio opened from the
                // shelf.
                return Data.json("books", books, "book", initial == null ? JSONObject.NULL : styled(book(initial)),
                        "paired", sync.paired(),
                        "chapter", activity.getIntent().getBooleanExtra("chapter", false),
                        "scratch", scratch.isEmpty() ? Data.json() : Data.parse(scratch),
                        "favourites", favourites.isEmpty() ? new JSONArray() : new JSONArray(favourites));
            case "create":
                return library.saveBook(null, args.getString("title"), args.getString("idea"),
                        args.optString("notes"), args.getString("mode"), args.getInt("target"),
                        args.getInt("average"), args.getJSONObject("writing_style"));
            case "style":
                JSONObject current = book(initial);
                // The page must send the revision it started from; if the page holds 4 and the
                // stored book is 5, saving is refused so newer data is kept.
                if (current.optInt("revision") != args.getInt("base_revision"))
                    throw new Exception("作品资料已更新，草稿已保留。请返回书架重新打开后合并。");
                // Rewrites the book with its stored fields, using defaults of 3000000 and 3000
                // when target or average are absent; only the writing style comes from args.
                library.saveBook(initial, current.getString("title"), current.getString("idea"),
                        current.optString("notes"), current.optString("mode", "codebuddy"), current.optInt("target", 3000000),
                        current.optInt("average", 3000), args.getJSONObject("writing_style"));
                return Boolean.TRUE;
            case "copy":
                String text = args.getString("text");
                // The clipboard is set on the UI thread because this runs on the bridge thread.
                activity.runOnUiThread(() -> activity.getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("创作指令", text)));
                return Boolean.TRUE;
            case "reference":
                JSONObject row = styled(book(args.getString("id")));
                JSONObject plan = artifact(args.getString("id"), "outline");
                return Data.json("书名", row.optString("title"), "原始构想", row.optString("idea"),
                        "作者笔记", row.optString("notes"), "主文风", row.optJSONObject("writing_style"),
                        "规划文风", plan.optString("style"), "故事方向", plan.optString("synopsis"));
            case "source":
                Uri source = Uri.parse(args.getString("url"));
                // Only http and https links are accepted; resolveActivity checks that a handler
                // exists so a missing browser becomes an error reply instead of a failure on the
                // UI thread.
                if (!"https".equals(source.getScheme()) && !"http".equals(source.getScheme()))
                    throw new Exception("出处地址无效。");
                Intent link = new Intent(Intent.ACTION_VIEW, source);
                if (link.resolveActivity(activity.getPackageManager()) == null)
                    throw new Exception("设备上没有可打开链接的浏览器。");
                activity.runOnUiThread(() -> activity.startActivity(link));
                return Boolean.TRUE;
            case "guidance":
                return library.guidance(initial, args.getInt("number"));
            case "saveGuidance":
                library.saveGuidance(initial, args.getInt("number"), args.getString("text"),
                        args.getString("expected"));
                return Boolean.TRUE;
            case "scratch":
                String draft = args.getJSONObject("value").toString();
                // The serialized draft is capped at 300000 characters.
                if (draft.length() > 300_000) throw new Exception("草稿过长。");
                library.setMeta(slot, draft);
                return Boolean.TRUE;
            case "favourites":
                JSONArray saved = args.getJSONArray("ids");
                // At most 32 favourite ids are kept, stored as JSON text.
                if (saved.length() > 32) throw new Exception("收藏项过多。");
                library.setMeta("studio-favourites", saved.toString());
                return Boolean.TRUE;
            case "close":
                Intent back = new Intent();
                // The book id, when given, goes back to the caller as the "book" extra with
                // RESULT_OK.
                if (args.has("id")) back.putExtra("book", args.getString("id"));
                activity.runOnUiThread(() -> {
                    activity.setResult(Activity.RESULT_OK, back);
                    activity.finish();
                });
                return Boolean.TRUE;
            default:
                throw new Exception("未知创作操作。");
        }
    }
}
