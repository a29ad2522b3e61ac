/*
 * The app's main screen: the library's books with their covers, status, chapter counts and the
 * changes waiting to sync, and every action on them. Views are built in code. Database and network
 * work runs on one worker thread and the screen is redrawn on the UI thread afterwards; automatic
 * sync runs while the shelf is in front and stops (quietly, through CancellationException) when it
 * leaves.
 */
package cn.solbemex.shufang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ShelfActivity extends Activity {
    /**
     * Request code for the new-work screen; onActivityResult compares against it before showing
     * the "added to shelf" message.
     */
    private static final int CREATE = 1;
    /**
     * Pause between automatic sync rounds while the shelf stays in front.
     */
    private static final long AUTOMATIC_EVERY = 60_000;
    private static final int INK = 0xff23302a;
    /**
     * A single-thread executor runs every job and refresh one at a time in submission order, so a
     * refresh queued after a job always sees that job's writes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posts automatic rounds to the UI thread, including the postDelayed call made from the worker
     * in automatic().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable instance is used for every post and every removeCallbacks. A fresh method
     * reference would be a different object, and removeCallbacks would not find it.
     */
    private final Runnable automatic = this::automatic;
    private Library library;
    private NativeSync sync;
    private UpdateScreen updates;
    private LinearLayout shelf;
    private TextView message;
    /**
     * Written on the UI thread in onResume and onPause, and read on the worker by automatic
     * rounds. volatile makes a pause visible to a round that is already running.
     */
    private volatile boolean resumed;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle("长篇书房");
        library = new Library(this);
        // NativeSync is given the Library, so the library has to be built first.
        sync = new NativeSync(this, library);
        // Receives the saved state so that UpdateScreen can pick up where it was before the
        // activity was recreated.
        updates = new UpdateScreen(this, state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(12));
        message = new TextView(this);
        message.setTextColor(INK);
        root.addView(message);
        // Started for a result with CREATE, so that onActivityResult can tell this case apart from
        // other returns.
        root.addView(button("新建作品", "plus", v -> startActivityForResult(
                new Intent(this, LocalReaderActivity.class).putExtra("studio", true), CREATE)));
        shelf = new LinearLayout(this);
        shelf.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(shelf);
        root.addView(scroll);
        setContentView(root);
        // onResume calls refresh again right after, so on a fresh start the shelf is loaded twice.
        refresh();
    }

    private int dp(int value) {
        // Converts dp to pixels. For example, 16 dp at density 2.75 is 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private Button button(String text, String glyph, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setCompoundDrawables(new Glyph(glyph, INK, dp(20)), null, null, null);
        button.setOnClickListener(click);
        return button;
    }

    private void show(String text) {
        // Jobs call show from the worker thread, so the text is always set on the UI thread.
        runOnUiThread(() -> message.setText(text));
    }

    /**
     * Like Runnable, but may throw checked exceptions, which work() catches and turns into the
     * status message.
     */
    private interface Job {
        void run() throws Exception;
    }

    /**
     * Runs the job on the worker, shows its failure message, and redraws the shelf either way.
     */
    private void work(Job job) {
        worker.execute(() -> {
            try {
                job.run();
            } catch (CancellationException quiet) {
                // Automatic sync was stopped because the shelf left the front.
            } catch (Exception error) {
                // An exception with no message still produces a visible line, the generic "not
                // finished" text.
                show(error.getMessage() == null ? "操作未完成。" : error.getMessage());
            }
            // Runs after success and failure alike. It queues on the same worker, so it reads the
            // database only once the job is done.
            refresh();
        });
    }

    private void refresh() {
        // All reads happen on the worker. Only the finished lists cross to the UI thread for
        // render.
        worker.execute(() -> {
            List<JSONObject> books = library.books();
            Map<String, Integer> counts = library.chapterCounts();
            int pending = library.pending();
            List<JSONObject> queue = library.queue();
            // Attaches each book's sync policy under "policy", which card() reads to set the
            // switch.
            for (JSONObject book : books) Data.put(book, "policy", library.policy(book.optString("id")));
            runOnUiThread(() -> render(books, counts, pending, queue));
        });
    }

    private void render(List<JSONObject> books, Map<String, Integer> counts, int pending,
                        List<JSONObject> queue) {
        // The UI post can arrive after the activity is gone; its views are then not touched.
        if (isDestroyed()) return;
        // Rebuilds the whole list on each refresh, which discards the old cards and their
        // listeners.
        shelf.removeAllViews();
        TextView summary = new TextView(this);
        // For example, 3 books and 2 pending changes give "共 3 部作品 · 待同步 2 项". An empty shelf
        // shows only the empty message, whatever the pending count.
        summary.setText(books.isEmpty() ? "书架还是空的" : "共 " + books.size() + " 部作品 · 待同步 " + pending + " 项");
        shelf.addView(summary);
        for (JSONObject book : books) shelf.addView(card(book, counts));
        if (!queue.isEmpty()) {
            TextView heading = new TextView(this);
            heading.setText("待同步的改动");
            heading.setPadding(0, dp(12), 0, 0);
            shelf.addView(heading);
        }
        for (JSONObject item : queue) {
            TextView line = new TextView(this);
            String error = item.optString("error");
            // The error part is added only when the item has one, giving "entity · state" or
            // "entity · state · error".
            line.setText(item.optString("entity") + " · " + item.optString("state")
                    + (error.isEmpty() ? "" : " · " + error));
            shelf.addView(line);
            // Only items in the conflict state get a button. The lambda holds the queue item from
            // this render's snapshot.
            if (item.optString("state").equals("conflict")) {
                shelf.addView(button("处理冲突", "check", v -> work(() -> {
                    try {
                        library.resolve(item);
                        show("已按云端版本重新排队，下次同步时发送。");
                    } catch (IllegalStateException refused) {
                        show(refused.getMessage());
                    }
                })));
            }
        }
    }

    private View card(JSONObject book, Map<String, Integer> counts) {
        String id = book.optString("id");
        LinearLayout card = new LinearLayout(this);
        card.setPadding(0, dp(12), 0, dp(12));
        // The palette is derived from the book id, so a book keeps the same cover on every redraw.
        BookArt cover = new BookArt(this, BookArt.paletteFor(id));
        card.addView(cover, new LinearLayout.LayoutParams(dp(80), dp(112)));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(12), 0, 0, 0);
        // Zero width with weight 1 lets the text column take whatever width the 80 dp cover
        // leaves.
        card.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView title = new TextView(this);
        title.setText(book.optString("title"));
        title.setTextSize(18);
        title.setTextColor(INK);
        column.addView(title);
        TextView detail = new TextView(this);
        Integer chapters = counts.get(id);
        // A book with no chapter count shows 0, and a book with no status is labelled as "local".
        detail.setText(Data.label(book.optString("status", "local")) + " · " + (chapters == null ? 0 : chapters) + " 章");
        column.addView(detail);
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setGravity(Gravity.START);
        column.addView(actions);
        actions.addView(button("阅读", "book", v -> startActivity(
                new Intent(this, LocalReaderActivity.class).putExtra("book", id))));
        actions.addView(button("创作室", "type", v -> startActivity(studio(id))));
        // Opens the studio with the "chapter" extra, the same screen as "创作室" but with the
        // chapter-guidance flag set.
        actions.addView(button("本章要求", "next", v -> startActivity(studio(id).putExtra("chapter", true))));
        actions.addView(button("编辑资料", "pen", v -> edit(book)));
        actions.addView(button("写草稿", "pen", v -> draft(id)));
        actions.addView(button("电脑指令", "more", v -> command(id)));
        Switch automatic = new Switch(this);
        automatic.setText("自动同步");
        JSONObject policy = book.optJSONObject("policy");
        // The switch starts off when the book has no policy object or its "desired" flag is false.
        automatic.setChecked(policy != null && policy.optBoolean("desired"));
        // The listener is attached after setChecked, so setting the initial state does not queue a
        // policy job.
        automatic.setOnCheckedChangeListener((v, on) -> work(() -> policy(id, on)));
        actions.addView(automatic);
        return card;
    }

    private Intent studio(String id) {
        return new Intent(this, LocalReaderActivity.class).putExtra("studio", true).putExtra("book", id);
    }

    /**
     * The wish is stored locally first. If there is no pairing it stops there, and the wish stays
     * recorded for later.
     */
    private void policy(String id, boolean on) throws Exception {
        library.wantPolicy(id, on);
        if (!sync.paired()) {
            show("已记下，配对后同步时生效。");
            return;
        }
        sync.applyPolicy(id);
        // The policy is read back after applyPolicy. A conflict flag means the cloud value
        // differed, and the cloud value is then taken instead of the phone's choice.
        if (library.policy(id).optBoolean("conflict")) {
            library.useCloudPolicy(id);
            show("云端已改过这本书的自动同步，已采用云端设置。");
        } else show(on ? "已开启这本书的自动同步。" : "已关闭这本书的自动同步。");
    }

    private EditText field(LinearLayout form, String hint, String value, boolean number) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        // The number input type limits the keyboard only; number() still parses the text and may
        // fall back to 0.
        if (number) field.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(field);
        return field;
    }

    private static int number(EditText field) {
        try {
            // Surrounding spaces are removed first, so " 3000 " becomes 3000.
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException ignored) {
            // An unreadable number goes on as 0, which Library refuses with its own message.
            return 0;
        }
    }

    private LinearLayout form() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), 0);
        return form;
    }

    private void edit(JSONObject book) {
        LinearLayout form = form();
        EditText title = field(form, "书名", book.optString("title"), false);
        EditText idea = field(form, "构想", book.optString("idea"), false);
        EditText notes = field(form, "补充要求", book.optString("notes"), false);
        // Books that lack these values open with defaults: mode "codebuddy", target 3000000,
        // average 3000. Only the mode is trimmed when saved.
        EditText mode = field(form, "创作模式", book.optString("mode", "codebuddy"), false);
        EditText target = field(form, "目标字数", String.valueOf(book.optInt("target", 3000000)), true);
        EditText size = field(form, "章均字数", String.valueOf(book.optInt("average", 3000)), true);
        new AlertDialog.Builder(this).setTitle("编辑资料").setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> work(() -> {
                    // The id comes from the book JSON captured at render time, and the field texts
                    // are read when the button is pressed.
                    library.saveBook(book.optString("id"), title.getText().toString(),
                            idea.getText().toString(), notes.getText().toString(),
                            mode.getText().toString().trim(), number(target), number(size));
                    show("资料已保存，等待同步。");
                })).show();
    }

    private void draft(String id) {
        LinearLayout form = form();
        EditText volume = field(form, "卷号", "1", true);
        EditText title = field(form, "章名", "", false);
        EditText body = field(form, "正文", "", false);
        new AlertDialog.Builder(this).setTitle("写草稿").setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> work(() -> {
                    // The chapter number is chosen on the worker at save time, not when the dialog
                    // opens. If chapter 1 already exists, the draft becomes chapter 2.
                    int next = library.nextChapter(id);
                    library.saveDraft(id, next, number(volume), title.getText().toString(),
                            body.getText().toString());
                    show("第 " + next + " 章草稿已保存，等待同步。");
                })).show();
    }

    private void command(String id) {
        // names and actions are parallel arrays, and the tapped index picks from both. Any new
        // command must sit at the same index in each.
        String[] names = {"继续创作", "暂停创作"};
        String[] actions = {"resume", "pause"};
        new AlertDialog.Builder(this).setTitle("电脑指令")
                .setItems(names, (d, which) -> work(() -> {
                    library.action(id, actions[which]);
                    show("“" + names[which] + "”已排队，同步时交给电脑。");
                })).show();
    }

    private void pair() {
        LinearLayout form = form();
        // Prefills the address already known to sync, so pairing again only needs a new code.
        EditText address = field(form, "同步服务地址", sync.address(), false);
        EditText code = field(form, "一次性配对码", "", false);
        CheckBox automatic = new CheckBox(this);
        automatic.setText("允许自动同步");
        automatic.setChecked(sync.automaticPreference());
        form.addView(automatic);
        new AlertDialog.Builder(this).setTitle("配对").setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("配对", (d, w) -> work(() -> {
                    sync.pair(address.getText().toString().trim(), code.getText().toString(),
                            automatic.isChecked());
                    show("已与电脑配对。");
                    // The menu is rebuilt only after a successful pairing, so it then offers
                    // "取消配对". On failure work() shows the error and the menu stays as it was.
                    runOnUiThread(this::invalidateOptionsMenu);
                })).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean paired = sync.paired();
        // Items carry no ids. onOptionsItemSelected matches their titles, so a renamed title must
        // be changed in both places.
        menu.add(paired ? "取消配对" : "配对");
        menu.add("立即同步");
        menu.add("允许自动同步").setCheckable(true).setChecked(sync.automaticPreference());
        menu.add("打开本机文本");
        menu.add("检查更新");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt every time it opens, so the pair/unpair title and the
        // check mark follow the current sync state.
        menu.clear();
        return onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getTitle().toString()) {
            case "配对" -> pair();
            case "取消配对" -> work(() -> {
                sync.unpair(true);
                show("已取消配对。");
                runOnUiThread(this::invalidateOptionsMenu);
            });
            case "立即同步" -> {
                show("正在同步…");
                // sync.run returns the text to show. Any failure goes to work()'s catch.
                work(() -> show(sync.run()));
            }
            case "允许自动同步" -> {
                // item.isChecked() still holds the old state here, so the new preference is its
                // negation, and the message reads from the old state too.
                sync.allowAutomatic(!item.isChecked());
                show(item.isChecked() ? "已停止自动同步。" : "已允许自动同步。");
                invalidateOptionsMenu();
                // Drops any planned round. If the shelf is in front, one round is posted right
                // away; when automatic sync is now off, that round returns at once and the chain
                // ends.
                handler.removeCallbacks(automatic);
                if (resumed) handler.post(automatic);
            }
            case "打开本机文本" -> startActivity(new Intent(this, LocalReaderActivity.class));
            case "检查更新" -> updates.check();
            default -> {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    /**
     * One automatic round on the worker, then the next one is planned while the shelf stays in
     * front.
     */
    private void automatic() {
        // Checked on the UI thread when the round fires. If the shelf left, or automatic sync is
        // off, no further round is planned.
        if (!resumed || !sync.allowsAutomatic()) return;
        worker.execute(() -> {
            try {
                // The supplier lets sync keep checking whether the shelf is still in front. The
                // shelf is redrawn only when the round returns true.
                if (sync.automatic(() -> resumed)) refresh();
            } catch (CancellationException quiet) {
                // Returning here skips the postDelayed below, which ends the chain until onResume
                // posts again.
                return;
            } catch (Exception error) {
                show(error.getMessage() == null ? "自动同步未完成。" : error.getMessage());
            }
            // Planned even after a failure, so a failed round is retried 60 seconds later.
            handler.postDelayed(automatic, AUTOMATIC_EVERY);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before posting, so the first round passes the resumed check in automatic().
        resumed = true;
        refresh();
        handler.post(automatic);
    }

    @Override
    protected void onPause() {
        // Cleared before the callbacks are removed, so a round already running on the worker sees
        // it through its supplier.
        resumed = false;
        handler.removeCallbacks(automatic);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        updates.save(state);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // When UpdateScreen claims the result, nothing else runs, including the refresh.
        if (updates.result(request, result)) return;
        // Every other returning screen, such as the reader, still leads to a refresh, but only a
        // CREATE result that is OK and carries a book id shows the message.
        if (request == CREATE && result == RESULT_OK && data != null && data.hasExtra("book"))
            show("新作品已加入书架。");
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Stops automatic scheduling first, then the worker stops taking new tasks, then the
        // library is closed.
        handler.removeCallbacks(automatic);
        worker.shutdown();
        library.close();
        super.onDestroy();
    }
}
