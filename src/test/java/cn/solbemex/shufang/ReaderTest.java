/*
 * Robolectric tests of the reader as reached from the shelf. One fills the library with a synced
 * book, reads a chapter, enlarges the font, leaves and comes back, then checks that the position
 * and the font were kept in the reader's preferences. The other opens a text file through the
 * system document picker and checks that it is split at its chapter headings, that a file position
 * key is stored, and that the page's bridge stores and returns values.
 */
package cn.solbemex.shufang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.PageHost;
import stubs.Phone;
import stubs.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.class)
public class ReaderTest {
    @Test
    public void readsASyncedBookAndKeepsFontAndPosition() {
        Library library = new Library(RuntimeEnvironment.getApplication());
        // merge writes rows as a sync pull would; final chapters are keyed "final:" plus their
        // number.
        library.merge("b1", "book", Data.json("id", "b1", "title", "雾港纪事", "status", "running", "revision", 1));
        library.merge("b1", "final:1", Data.json("number", 1, "kind", "final", "volume", 1, "title", "第一章 倒流", "body", "潮水在午夜退去。"));
        library.merge("b1", "final:2", Data.json("number", 2, "kind", "final", "volume", 1, "title", "第二章 灯塔", "body", "看守人翻开日志。"));
        Phone phone = new Phone(ShelfActivity.class);
        Screen.tap(phone.top(), "阅读", 0);
        Activity reader = phone.top();
        assertTrue(reader instanceof LocalReaderActivity);
        String text = Screen.text(reader);
        assertTrue(text, text.contains("第一章 倒流") && text.contains("第二章 灯塔"));
        // Opens chapter 2 and then taps "大字" for the large font; both should be remembered.
        Screen.tap(reader, "第二章 灯塔", 0);
        Screen.tap(reader, "大字", 0);
        assertTrue(Screen.text(reader).contains("看守人翻开日志。"));
        // Three back presses must lead back to the shelf, which the next assertion checks.
        phone.back();
        phone.back();
        phone.back();
        assertTrue(phone.top() instanceof ShelfActivity);
        Screen.tap(phone.top(), "阅读", 0);
        text = Screen.text(phone.top());
        // Reopening the book lands on chapter 2 without tapping it, which shows that the position
        // survived.
        assertTrue(text, text.contains("看守人翻开日志。"));
        SharedPreferences kept = phone.top().getPreferences(Activity.MODE_PRIVATE);
        // The font is stored as "20" under a versioned key, and the book's position key names the
        // final-2 chapter.
        assertEquals("20", kept.getString("reader-v1:font", null));
        assertTrue(kept.getString("reader-v1:book:b1", "").contains("final-2"));
    }

    @Test
    public void readsALocalTextFileSplitAtChapterHeadings() {
        Phone phone = new Phone(ShelfActivity.class);
        Screen.menu(phone.top(), "打开本机文本");
        Activity reader = phone.top();
        Screen.tap(reader, "打开本机文本", 0);
        Intent chooser = phone.outside();
        // The reader opens no file itself; it asks the system to open a document and reads the
        // answer.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        Uri file = Uri.parse("content://stubs.files/novel.txt");
        // The text before the first heading ("序") should appear as a "前言" section ahead of the two
        // chapters.
        byte[] bytes = "序\n第一章 出发\n清晨上路。\n第二章 迷途\n雪越下越大。\n".getBytes(StandardCharsets.UTF_8);
        // Lets the content resolver return these bytes for the chosen uri.
        shadowOf(reader.getContentResolver()).registerInputStreamSupplier(file, () -> new ByteArrayInputStream(bytes));
        phone.answer(Activity.RESULT_OK, new Intent().setData(file));
        String text = Screen.text(reader);
        assertTrue(text, text.contains("前言") && text.contains("第一章 出发") && text.contains("第二章 迷途"));
        Screen.tap(reader, "第二章 迷途", 0);
        assertTrue(Screen.text(reader).contains("雪越下越大。"));
        assertTrue(reader.getPreferences(Activity.MODE_PRIVATE).getAll().keySet().stream()
                .anyMatch(key -> key.startsWith("reader-v1:file:")));
        phone.back();
        // evaluate returns JSON-encoded results, so strings come back with their quotes.
        assertEquals("\"novel.txt\"", Screen.page(reader).evaluate("document.getElementById('title').textContent"));
        // The bridge should store and return a value containing spaces and a comma unchanged.
        Screen.page(reader).evaluate("bridge('put', {key: 'file:note', value: '宋体 20, 粗'})");
        assertEquals("\"宋体 20, 粗\"", Screen.page(reader).evaluate("bridge('get', {key: 'file:note'})"));
    }
}
