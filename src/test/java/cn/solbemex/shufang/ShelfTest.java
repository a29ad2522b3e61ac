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
        String id = library.saveBook(null, "山河故人", "一段旅程", "", "codebuddy", 100000, 3000);
        library.saveDraft(id, 1, 1, "启程", "天亮了。");
        ActivityController<ShelfActivity> shelf = Robolectric.buildActivity(ShelfActivity.class).setup();
        String text = stubs.Screen.text(shelf.get());
        assertTrue(text, text.contains("山河故人"));
        assertTrue(text, text.contains("本机创作 · 1 章"));
        assertTrue(text, text.contains("待同步 2 项"));
    }
}
