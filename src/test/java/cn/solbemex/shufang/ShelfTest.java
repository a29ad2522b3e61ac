/*
 * Robolectric tests of the shelf screen over a library prepared before the activity starts. The
 * first checks the card text for title, status label with chapter count, and the pending total.
 * The second drives the edit and draft dialogs and checks the shown messages and the saved rows.
 */
package cn.solbemex.shufang;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    @Test
    public void shelfListsBooksWithStatusChaptersAndPending() {
        Library library = new Library(RuntimeEnvironment.getApplication());
        // A null id creates a new book and returns its id.
        String id = library.saveBook(null, "山河故人", "一段旅程", "", "codebuddy", 100000, 3000);
        library.saveDraft(id, 1, 1, "启程", "天亮了。");
        ActivityController<ShelfActivity> shelf = Robolectric.buildActivity(ShelfActivity.class).setup();
        String text = stubs.Screen.text(shelf.get());
        assertTrue(text, text.contains("山河故人"));
        assertTrue(text, text.contains("本机创作 · 1 章"));
        // The book save and its draft make 2 pending items.
        assertTrue(text, text.contains("待同步 2 项"));
    }

    @Test
    public void editsDetailsRefusingBadInputAndWritesTheNextChapterDraft() {
        Library library = new Library(RuntimeEnvironment.getApplication());
        String id = library.saveBook(null, "山河故人", "一段旅程", "", "codebuddy", 100000, 3000);
        library.saveDraft(id, 1, 1, "启程", "天亮了。");
        android.app.Activity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        stubs.Screen.tap(shelf, "编辑资料", 0);
        // A chapter average of 90000 is outside 500 to 8000, so Library refuses it and work()
        // shows the refusal.
        stubs.Screen.type(shelf, "章均字数", "90000");
        stubs.Screen.tap(shelf, "保存", 0);
        assertTrue(stubs.Screen.text(shelf).contains("目标应为 500 至 1000 万字，章均应为 500 至 8000 字。"));
        stubs.Screen.tap(shelf, "编辑资料", 0);
        stubs.Screen.type(shelf, "书名", "山河新篇");
        stubs.Screen.tap(shelf, "保存", 0);
        assertTrue(stubs.Screen.text(shelf).contains("资料已保存，等待同步。"));
        assertTrue(library.book(id).optString("title").equals("山河新篇"));
        stubs.Screen.tap(shelf, "写草稿", 0);
        stubs.Screen.type(shelf, "章名", "渡河");
        stubs.Screen.type(shelf, "正文", "船到对岸。");
        stubs.Screen.tap(shelf, "保存", 0);
        // Chapter 1 already exists, so the new draft becomes chapter 2.
        assertTrue(stubs.Screen.text(shelf).contains("第 2 章草稿已保存，等待同步。"));
        assertTrue(library.chapter(id, 2, "draft").optString("body").equals("船到对岸。"));
    }
}
