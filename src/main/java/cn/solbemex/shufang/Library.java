/*
 * Keeps a novel-writing app's data in one SQLite database: books, chapters (a final and a draft
 * row may share a number), categorised materials, an outgoing change queue, the last cloud copy of
 * each entity, key-value meta and a per-book sync policy. Local edits write the local row and
 * append a queue entry in one transaction. Entries for the same book and entity are chained
 * through `previous`, so only the oldest one is sendable. done() applies the server revision and
 * promotes the next entry, merge() takes cloud data only where nothing is queued, and resolve()
 * rebases a rejected entry onto the cloud revision.
 */
package cn.solbemex.shufang;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Library extends SQLiteOpenHelper {
    Library(Context c) {
        // Version 2 is the schema built by onCreate; the application context is used so the helper
        // does not hold on to a short-lived context.
        super(c.getApplicationContext(), "novels.sqlite", null, 2);
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE books(id TEXT PRIMARY KEY,data TEXT NOT NULL,changed INTEGER NOT NULL)");
        // The key includes kind, so chapter 3 can have both a 'final' and a 'draft' row at once.
        db.execSQL("CREATE TABLE chapters(book TEXT NOT NULL,n INTEGER NOT NULL,kind TEXT NOT NULL,volume INTEGER NOT NULL,title TEXT NOT NULL,data TEXT NOT NULL,PRIMARY KEY(book,n,kind))");
        db.execSQL("CREATE TABLE materials(book TEXT NOT NULL,category TEXT NOT NULL,n INTEGER NOT NULL,data TEXT NOT NULL,PRIMARY KEY(book,category,n))");
        // seq gives the send order, and previous holds the cid of the entry this one waits behind,
        // or NULL when it can be sent.
        db.execSQL("CREATE TABLE queue(seq INTEGER PRIMARY KEY AUTOINCREMENT,cid TEXT UNIQUE NOT NULL,book TEXT NOT NULL,entity TEXT NOT NULL,payload TEXT NOT NULL,previous TEXT,error TEXT NOT NULL DEFAULT '',state TEXT NOT NULL DEFAULT 'pending')");
        // Serves the per-book, per-entity lookups of the newest or oldest entry ordered by seq.
        db.execSQL("CREATE INDEX book_queue ON queue(book,entity,seq)");
        db.execSQL("CREATE TABLE remote(book TEXT NOT NULL,entity TEXT NOT NULL,data TEXT NOT NULL,PRIMARY KEY(book,entity))");
        db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
        createPolicies(db);
    }

    private void createPolicies(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sync_policy(book TEXT PRIMARY KEY,enabled INTEGER NOT NULL DEFAULT 0,revision INTEGER NOT NULL DEFAULT 0,desired INTEGER,base_revision INTEGER NOT NULL DEFAULT 0,cid TEXT NOT NULL DEFAULT '',conflict INTEGER NOT NULL DEFAULT 0)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int old, int now) {
        // Only an upgrade from 1 to 2 is handled, by adding the table version 1 lacked; any other
        // version pair stops the open with an exception.
        if (old != 1 || now != 2) throw new IllegalStateException("无法识别数据库版本");
        createPolicies(db);
    }

    /**
     * SQLiteOpenHelper hands back the same open database on each call, so a transaction begun in
     * one method also covers the reads and writes of helpers it calls.
     */
    private SQLiteDatabase db() { return getWritableDatabase(); }

    private String first(String sql, String... args) {
        // Returns column 0 of the first row, or null when there is no row or the value is NULL.
        try (Cursor c = db().rawQuery(sql, args)) { return c.moveToFirst() ? c.getString(0) : null; }
    }

    private List<JSONObject> rows(String sql, String... args) {
        List<JSONObject> out = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(Data.parse(c.getString(0)));
        }
        return out;
    }

    /**
     * Most recently stored books come first, and equal times fall back to id order.
     */
    List<JSONObject> books() { return rows("SELECT data FROM books ORDER BY changed DESC,id"); }

    Map<String, Integer> chapterCounts() {
        Map<String, Integer> out = new HashMap<>();
        // DISTINCT n counts a number that has both a draft and a final row once; books without
        // chapters are left out of the map.
        try (Cursor c = db().rawQuery("SELECT book,COUNT(DISTINCT n) FROM chapters GROUP BY book", null)) {
            while (c.moveToNext()) out.put(c.getString(0), c.getInt(1));
        }
        return out;
    }

    JSONObject book(String id) {
        String data = first("SELECT data FROM books WHERE id=?", id);
        return data == null ? null : Data.parse(data);
    }

    List<JSONObject> chapters(String book) {
        List<JSONObject> out = new ArrayList<>();
        try (Cursor c = db().rawQuery(
                "SELECT n,kind,volume,title FROM chapters WHERE book=? ORDER BY n,CASE kind WHEN 'final' THEN 0 ELSE 1 END",
                new String[]{book})) {
            // Returns only the listing columns, never the body. For rows (3,draft), (3,final),
            // (2,final) the order is 2 final, 3 final, 3 draft.
            while (c.moveToNext()) out.add(Data.json("number", c.getInt(0), "kind",
                    c.getString(1), "volume", c.getInt(2), "title", c.getString(3)));
        }
        return out;
    }

    JSONObject chapter(String book, int number, String kind) {
        String data = first("SELECT data FROM chapters WHERE book=? AND n=? AND kind=?",
                book, String.valueOf(number), kind);
        return data == null ? null : Data.parse(data);
    }

    int nextChapter(String book) {
        // MAX over no rows is NULL, so a book without chapters gets 1; the query always yields a
        // row, so parseInt never sees null.
        return Integer.parseInt(first("SELECT COALESCE(MAX(n),0)+1 FROM chapters WHERE book=?", book));
    }

    String meta(String key) {
        String value = first("SELECT v FROM meta WHERE k=?", key);
        // A missing key reads as an empty string.
        return value == null ? "" : value;
    }

    void setMeta(String key, String value) {
        db().execSQL("INSERT OR REPLACE INTO meta VALUES(?,?)", new Object[]{key, value});
    }

    JSONObject policy(String book) {
        try (Cursor c = db().rawQuery(
                "SELECT enabled,revision,desired,base_revision,cid,conflict FROM sync_policy WHERE book=?",
                new String[]{book})) {
            // A book with no policy row reads as disabled at revision 0 with no outstanding
            // request; an empty cid means no request.
            if (!c.moveToFirst()) return Data.json("enabled", false, "revision", 0,
                    "desired", false, "cid", "", "conflict", false);
            // Without a desired value the current enabled state is reported as desired.
            return Data.json("enabled", c.getInt(0) != 0, "revision", c.getInt(1),
                    "desired", c.isNull(2) ? c.getInt(0) != 0 : c.getInt(2) != 0,
                    "base_revision", c.getInt(3), "cid", c.getString(4),
                    "conflict", c.getInt(5) != 0);
        }
    }

    void wantPolicy(String book, boolean enabled) {
        SQLiteDatabase s = db();
        s.beginTransaction();
        try {
            // The insert makes sure a row exists so the update below always has a target.
            s.execSQL("INSERT OR IGNORE INTO sync_policy(book) VALUES(?)", new Object[]{book});
            // Records the user's wish as a new request: base_revision snapshots the cloud revision
            // it was made against, a new cid identifies it, and any earlier conflict is cleared.
            s.execSQL("UPDATE sync_policy SET desired=?,base_revision=revision,cid=?,conflict=0 WHERE book=?",
                    new Object[]{enabled ? 1 : 0, Data.id(), book});
            s.setTransactionSuccessful();
        } finally { s.endTransaction(); }
    }

    List<String> policyIds(boolean requested) {
        List<String> out = new ArrayList<>();
        // true selects books with an outstanding, non-conflicting request; false selects books the
        // cloud currently has enabled.
        String where = requested ? "cid<>'' AND conflict=0" : "enabled=1";
        try (Cursor c = db().rawQuery("SELECT book FROM sync_policy WHERE " + where, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    void readPolicy(String book, boolean enabled, int revision) {
        SQLiteDatabase s = db();
        s.beginTransaction();
        try {
            s.execSQL("INSERT OR IGNORE INTO sync_policy(book) VALUES(?)", new Object[]{book});
            // Older cloud states are ignored: with revision 5 stored, an incoming 4 changes
            // nothing while 5 or 6 is written.
            s.execSQL("UPDATE sync_policy SET enabled=?,revision=? WHERE book=? AND revision<=?",
                    new Object[]{enabled ? 1 : 0, revision, book, revision});
            s.setTransactionSuccessful();
        } finally { s.endTransaction(); }
    }

    void policyResult(String book, String cid, boolean enabled, int revision, boolean applied) {
        SQLiteDatabase s = db();
        s.beginTransaction();
        try {
            // readPolicy and policy run on the same database, so they join this transaction as
            // nested work.
            readPolicy(book, enabled, revision);
            JSONObject local = policy(book);
            // A reply to the current request either flags a conflict or closes the request. With
            // desired true under cid X, an applied reply for X that reports enabled false sets
            // conflict=1; otherwise desired and cid are cleared.
            if (cid.equals(local.optString("cid"))) {
                if (applied && enabled != local.optBoolean("desired"))
                    s.execSQL("UPDATE sync_policy SET conflict=1 WHERE book=?", new Object[]{book});
                else s.execSQL("UPDATE sync_policy SET desired=NULL,cid='',conflict=0 WHERE book=?",
                        new Object[]{book});
            } else if (!local.optString("cid").isEmpty() && !applied) {
                // A reply for another request that was not applied moves the outstanding request's
                // base up to the revision just read.
                s.execSQL("UPDATE sync_policy SET base_revision=revision WHERE book=?", new Object[]{book});
            }
            s.setTransactionSuccessful();
        } finally { s.endTransaction(); }
    }

    void useCloudPolicy(String book) {
        // Drops the local request, so policy() then reports the cloud's enabled value as desired.
        db().execSQL("UPDATE sync_policy SET desired=NULL,cid='',conflict=0 WHERE book=?", new Object[]{book});
    }

    private void storeBook(JSONObject b) {
        // changed is set to now on every store, including stores from done and merge, which moves
        // the book to the front of books().
        db().execSQL("INSERT OR REPLACE INTO books VALUES(?,?,?)",
                new Object[]{b.optString("id"), b.toString(), System.currentTimeMillis()});
    }

    private void storeChapter(String book, JSONObject c) {
        db().execSQL("INSERT OR REPLACE INTO chapters VALUES(?,?,?,?,?,?)",
                new Object[]{book, c.optInt("number"), c.optString("kind"), c.optInt("volume", 1),
                c.optString("title"), c.toString()});
    }

    private void queue(String book, String entity, JSONObject payload) {
        // The newest entry for the same book and entity becomes this one's predecessor, or null
        // when the entity has nothing queued.
        String previous = first("SELECT cid FROM queue WHERE book=? AND entity=? ORDER BY seq DESC LIMIT 1",
                book, entity);
        String cid = Data.id();
        Data.put(payload, "book_id", book);
        // The caller's payload object is changed in place: native_action entries carry their id as
        // command_id and edits as change_id, always equal to the row's cid.
        Data.put(payload, payload.optString("op").equals("native_action") ? "command_id" : "change_id", cid);
        db().execSQL("INSERT INTO queue(cid,book,entity,payload,previous) VALUES(?,?,?,?,?)",
                new Object[]{cid, book, entity, payload.toString(), previous});
    }

    String saveBook(String id, String title, String idea, String notes, String mode,
                    int target, int average) {
        // Passing null keeps whatever writing_style the stored book already has.
        return saveBook(id, title, idea, notes, mode, target, average, null);
    }

    String saveBook(String id, String title, String idea, String notes, String mode,
                    int target, int average, JSONObject writingStyle) {
        if (title.trim().isEmpty() || title.length() > 120 || idea.trim().isEmpty()
                || idea.length() > 60000 || notes.length() > 20000)
            throw new IllegalArgumentException("请填写书名和构想。书名最多 120 字，构想最多 6 万字，补充要求最多 2 万字。");
        if (target < 500 || target > 10_000_000 || average < 500 || average > 8000)
            throw new IllegalArgumentException("目标应为 500 至 1000 万字，章均应为 500 至 8000 字。");
        // A null id creates a new book; a new book starts with status local and revision 0.
        String bookId = id == null ? Data.id() : id;
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            JSONObject book = book(bookId);
            if (book == null) book = Data.json("id", bookId, "status", "local", "revision", 0);
            JSONObject payload = Data.json("op", "native_put", "kind", "book",
                    "title", title.trim(), "idea", idea.trim(), "notes", notes, "mode", mode,
                    "target", target, "average", average, "base_revision", book.optInt("revision"));
            if (writingStyle != null) {
                Data.put(book, "writing_style", writingStyle);
                Data.put(payload, "writing_style", writingStyle);
            }
            // Copies the edited fields onto the local row so it shows the edit before syncing;
            // title and idea are trimmed, notes is stored as given.
            for (String key : new String[]{"title", "idea", "notes", "mode", "target", "average"}) {
                Data.put(book, key, payload.opt(key));
            }
            storeBook(book);
            queue(bookId, "book", payload);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return bookId;
    }

    void saveDraft(String book, int number, int volume, String title, String body) {
        if (number < 1 || number > 1_000_000 || volume < 1 || volume > 1_000_000
                || title.trim().isEmpty() || title.length() > 200 || body.trim().isEmpty()
                || body.length() > 100_000)
            throw new IllegalArgumentException("请填写章名和正文。章号与卷号须为正整数，每章最多 10 万字。");
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            JSONObject local = chapter(book, number, "draft");
            // An existing draft keeps its synced revision; a new draft starts at 0, and that value
            // is sent as base_revision.
            int revision = local == null ? 0 : local.optInt("revision");
            storeChapter(book, Data.json("number", number, "kind", "draft", "volume", volume,
                    "title", title.trim(), "body", body, "revision", revision));
            queue(book, "draft:" + number, Data.json("op", "native_put", "kind", "draft",
                    "number", number, "volume", volume, "title", title.trim(),
                    "body", body, "base_revision", revision));
            // Bumps the book's position in books(); if no book row exists the update touches
            // nothing.
            db.execSQL("UPDATE books SET changed=? WHERE id=?", new Object[]{System.currentTimeMillis(), book});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    void action(String book, String action) {
        // Each command gets its own entity from a new id, so it never has a predecessor and never
        // waits behind another entry.
        queue(book, "command:" + Data.id(), Data.json("op", "native_action", "action", action));
    }

    JSONObject guidance(String book, int next) {
        String committed = "";
        for (JSONObject item : materials(book, "artifacts")) {
            // Items are read in n order, so the last guidance item for this chapter wins; its data
            // may be an object or a JSON string.
            if ("chapter_guidance".equals(item.optString("kind")) && item.optInt("seq") == next) {
                Object value = item.opt("data");
                committed = (value instanceof JSONObject ? (JSONObject) value :
                        Data.parse(String.valueOf(value))).optString("text");
            }
        }
        // The oldest queued guidance, if any, is what the user is shown as the current text.
        String queued = first(
                "SELECT payload FROM queue WHERE book=? AND entity=? ORDER BY seq LIMIT 1",
                book, "guidance:" + next);
        return Data.json("expected", committed, "text", queued == null ? committed
                : Data.parse(queued).optJSONObject("payload").optString("text"),
                "pending", queued != null);
    }

    void saveGuidance(String book, int next, String text, String expected) {
        if (next < 1 || next > 1_000_000 || text.length() > 4000 || expected.length() > 4000)
            throw new IllegalArgumentException("本章要求格式有误，每章最多 4000 字符。");
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            String entity = "guidance:" + next;
            // Failed attempts for this chapter are dropped so the user can retry. If the check
            // below throws, the transaction rolls back and the failed rows stay.
            db.execSQL("DELETE FROM queue WHERE book=? AND entity=? AND state='failed'", new Object[]{book, entity});
            // At most one guidance entry per chapter exists at a time, so each one is queued with
            // a null predecessor.
            if (first("SELECT cid FROM queue WHERE book=? AND entity=? LIMIT 1", book, entity) != null)
                throw new IllegalArgumentException("这章的前一次要求仍在等待电脑处理，草稿已保留。请先完成同步。");
            queue(book, entity, Data.json("op", "native_action", "action", "guidance",
                    "payload", Data.json("number", next, "text", text, "expected", expected)));
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Counts every entry whatever its state, failed ones included.
     */
    int pending() { return Integer.parseInt(first("SELECT count(*) FROM queue")); }

    List<JSONObject> queue() { return queue(null); }

    List<JSONObject> queue(String book) {
        List<JSONObject> out = new ArrayList<>();
        // For one book only its book and draft entries are listed; commands and guidance are left
        // out.
        String where = book == null ? "" : " WHERE book=? AND (entity='book' OR entity LIKE 'draft:%')";
        String[] args = book == null ? null : new String[]{book};
        try (Cursor c = db().rawQuery(
                "SELECT cid,book,entity,payload,state,error FROM queue" + where + " ORDER BY seq", args)) {
            while (c.moveToNext()) out.add(Data.json("id", c.getString(0), "book", c.getString(1),
                    "entity", c.getString(2), "payload", Data.parse(c.getString(3)),
                    "state", c.getString(4), "error", c.getString(5)));
        }
        return out;
    }

    JSONObject queued(String id) {
        // Only the head of a chain is returned; an entry still waiting behind another, or an
        // unknown id, gives null.
        try (Cursor c = db().rawQuery("SELECT payload FROM queue WHERE cid=? AND previous IS NULL",
                new String[]{id})) {
            return c.moveToFirst() ? Data.parse(c.getString(0)) : null;
        }
    }

    void mark(String id, String state, String error) {
        db().execSQL("UPDATE queue SET state=?,error=? WHERE cid=?", new Object[]{state, error, id});
    }

    /**
     * operation is an entry in the form queue() lists. For chain A then B, done(A, 7) stores
     * revision 7 on the local row, makes B a head with base_revision 7, and deletes A.
     */
    void done(JSONObject operation, int revision) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            String cid = operation.optString("id");
            String book = operation.optString("book");
            String entity = operation.optString("entity");
            // Commands and guidance have no local row, so only book and draft entries record the
            // revision.
            if (entity.equals("book")) {
                JSONObject item = book(book);
                Data.put(item, "revision", revision);
                storeBook(item);
            } else if (entity.startsWith("draft:")) {
                int number = Integer.parseInt(entity.substring(6));
                JSONObject item = chapter(book, number, "draft");
                Data.put(item, "revision", revision);
                storeChapter(book, item);
            }
            // Successors were queued against the old revision, so they are rebased onto the one
            // just accepted before being made sendable.
            try (Cursor next = db.rawQuery(
                    "SELECT cid,payload FROM queue WHERE previous=?", new String[]{cid})) {
                while (next.moveToNext()) {
                    JSONObject item = Data.parse(next.getString(1));
                    Data.put(item, "base_revision", revision);
                    db.execSQL("UPDATE queue SET previous=NULL,payload=? WHERE cid=?",
                            new Object[]{item.toString(), next.getString(0)});
                }
            }
            db.execSQL("DELETE FROM queue WHERE cid=?", new Object[]{cid});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    void merge(String book, String entity, JSONObject data) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // The cloud copy is always kept so resolve() can later rebase onto its revision.
            db.execSQL("INSERT OR REPLACE INTO remote VALUES(?,?,?)", new Object[]{book, entity, data.toString()});
            boolean dirty = first("SELECT cid FROM queue WHERE book=? AND entity=? LIMIT 1",
                    book, entity) != null;
            if (entity.equals("book")) {
                // With nothing queued the cloud version replaces the local row outright.
                if (!dirty) storeBook(data);
                else {
                    JSONObject local = book(book);
                    if (local != null) {
                        // Queued edits are kept, but status, stage and progress are taken from the
                        // cloud; status falls back to paused when the cloud omits it.
                        Data.put(local, "status", data.optString("status", "paused"));
                        Data.put(local, "stage", data.optString("stage"));
                        if (data.has("progress")) Data.put(local, "progress", data.opt("progress"));
                        storeBook(local);
                    }
                }
            } else if (!dirty) storeChapter(book, data);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    void resolve(JSONObject operation) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            String remote = first("SELECT data FROM remote WHERE book=? AND entity=?",
                    operation.optString("book"), operation.optString("entity"));
            // Rebasing needs a cloud revision, so the cloud copy must have been fetched first.
            if (remote == null) throw new IllegalStateException("请先同步取得云端版本，再处理冲突。");
            String oldId = operation.optString("id");
            String newId = Data.id();
            JSONObject payload = operation.optJSONObject("payload");
            // The entry gets the cloud revision as its base and a new change id, so it goes out as
            // a fresh change in pending state with its error cleared.
            Data.put(payload, "base_revision", Data.parse(remote).optInt("revision"));
            Data.put(payload, "change_id", newId);
            db.execSQL("UPDATE queue SET cid=?,payload=?,state='pending',error='' WHERE cid=?",
                    new Object[]{newId, payload.toString(), oldId});
            // Entries queued behind the old id are pointed at the new one so the chain stays
            // linked.
            db.execSQL("UPDATE queue SET previous=? WHERE previous=?", new Object[]{newId, oldId});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    JSONObject remote(String book, String entity) {
        String data = first("SELECT data FROM remote WHERE book=? AND entity=?", book, entity);
        return data == null ? null : Data.parse(data);
    }

    List<JSONObject> materials(String book, String category) {
        // Items come back in n order.
        return rows("SELECT data FROM materials WHERE book=? AND category=? ORDER BY n", book, category);
    }

    void beginMaterials(String book, String category) {
        // Clears leftover staged rows from an earlier unfinished load; live rows keep serving
        // readers meanwhile.
        db().execSQL("DELETE FROM materials WHERE book=? AND category=?", new Object[]{book, "pending_" + category});
    }

    void stageMaterials(String book, String category, int n, JSONObject data) {
        // Staged rows sit under the pending_ category, so materials() for the real category cannot
        // see them; a repeated n in one load fails on the primary key.
        db().execSQL("INSERT INTO materials VALUES(?,?,?,?)",
                new Object[]{book, "pending_" + category, n, data.toString()});
    }

    void endMaterials(String book, String category) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Deleting the live rows and renaming the staged ones in one transaction swaps the
            // whole set at once: staged 'pending_outline' rows become 'outline'.
            db.execSQL("DELETE FROM materials WHERE book=? AND category=?", new Object[]{book, category});
            db.execSQL("UPDATE materials SET category=? WHERE book=? AND category=?",
                    new Object[]{category, book, "pending_" + category});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
}
