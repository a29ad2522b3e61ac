/*
 * Hosts a WebView that shows either a reader page or, when the launching intent sets the studio
 * flag, a studio page. Pages are served only from a fixed allow-list of bundled assets under a
 * fixed origin. Page scripts call the AndroidReader bridge with JSON holding an op and args. In
 * studio mode every request goes to MobileStudio; otherwise the bridge answers from Library and
 * private preferences itself. Model calls run on one background thread and reply later through a
 * window.studioModelReply script on the UI thread, while one pending file-chooser callback is kept
 * until onActivityResult answers it.
 */
package cn.solbemex.shufang;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class LocalReaderActivity extends Activity {
    /**
     * Prefix the asset interceptor recognises; any request URL not starting with it gets an empty
     * response.
     */
    private static final String ORIGIN = "https://reader.invalid/";
    /**
     * The set in use is chosen per request by whether studio exists, so the reader page cannot
     * load studio assets and the studio page cannot load reader assets.
     */
    private static final Set<String> ASSETS = new HashSet<>(Arrays.asList("index.html", "reader.js", "text.js", "paper.css"));
    private static final Set<String> STUDIO_ASSETS = new HashSet<>(Arrays.asList("studio.html", "studio.js", "studio-catalog.js", "studio.css"));
    /**
     * Request code that onActivityResult matches to find the file chooser's result.
     */
    private static final int OPEN_TEXT = 37;
    private WebView view;
    private Library library;
    private MobileStudio studio;
    /**
     * One thread, so model calls run one at a time in submission order; it is shut down in
     * onDestroy.
     */
    private final ExecutorService modelWorker = Executors.newSingleThreadExecutor();
    /**
     * Pending file-chooser callback, or null when no chooser is open.
     */
    private ValueCallback<Uri[]> fileResult;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        library = new Library(this);
        // Studio mode is fixed here from the intent; a null studio afterwards selects the reader
        // assets, the reader start page and the reader bridge ops.
        if (getIntent().getBooleanExtra("studio", false)) {
            studio = new MobileStudio(this, library, getIntent().getStringExtra("book"));
        }
        FrameLayout root = new FrameLayout(this);
        view = new WebView(this);
        root.addView(view);
        // Paints the area left by inset padding dark or light to match the night-mode setting.
        root.setBackgroundColor((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES ? 0xff1a201d : 0xfff8f6ef);
        // On API 35 and above, padding the root by system bars, cutout and keyboard keeps the
        // WebView clear of them; returning CONSUMED stops the insets reaching the WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets available = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(available.left, available.top, available.right, available.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkLoads(true);
        settings.setAllowFileAccess(false);
        // Network loads and file URLs are blocked, while content URIs stay reachable.
        settings.setAllowContentAccess(true);
        view.addJavascriptInterface(new Bridge(), "AndroidReader");
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, so the page never leaves its start URL.
                return true;
            }

            // Only bundled assets from the allow-list are served; everything else gets an empty response.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith(ORIGIN)) {
                    // For example ORIGIN plus "reader.js" gives "reader.js"; a query string or
                    // subpath makes the name miss the set and falls through to the empty response.
                    String asset = url.substring(ORIGIN.length());
                    Set<String> allowed = studio == null ? ASSETS : STUDIO_ASSETS;
                    if (allowed.contains(asset)) {
                        // MIME type comes from the extension, so the html entries get text/html.
                        String type = asset.endsWith(".js") ? "application/javascript"
                                : asset.endsWith(".css") ? "text/css" : "text/html";
                        try {
                            return new WebResourceResponse(type, "UTF-8", getAssets().open(asset));
                        } catch (IOException ignored) {
                        }
                    }
                }
                // An empty body rather than null, because null would let WebView load the URL
                // itself.
                return new WebResourceResponse("text/plain", "UTF-8",
                        new ByteArrayInputStream(new byte[0]));
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView ignored, ValueCallback<Uri[]> callback,
                    FileChooserParams ignoredParams) {
                // Answers any earlier pending callback with null before replacing it, so it is not
                // left waiting.
                if (fileResult != null) fileResult.onReceiveValue(null);
                fileResult = callback;
                Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                chooser.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                try {
                    startActivityForResult(chooser, OPEN_TEXT);
                } catch (ActivityNotFoundException ignoredMissing) {
                    // With no document picker installed, the callback is answered at once and
                    // cleared so the next chooser can start.
                    fileResult.onReceiveValue(null);
                    fileResult = null;
                }
                // Returning true tells WebView this code owns the callback.
                return true;
            }
        });
        view.loadUrl(ORIGIN + (studio == null ? "index.html" : "studio.html"));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes and results that arrive with no pending callback.
        if (request != OPEN_TEXT || fileResult == null) return;
        Uri source = result == Activity.RESULT_OK && data != null ? data.getData() : null;
        // Only content URIs are passed on; a cancelled pick, missing data or any other scheme such
        // as file gives null.
        fileResult.onReceiveValue(source == null || !"content".equals(source.getScheme())
                ? null : new Uri[]{source});
        fileResult = null;
    }

    @Override
    public void onBackPressed() {
        // The page gets first chance at back; the script yields "true" after calling the page's
        // handler and "false" only when none exists, in which case the activity finishes.
        view.evaluateJavascript("window.localReaderBack ? (window.localReaderBack(),true) : false",
                value -> { if ("false".equals(value)) finish(); });
    }

    @Override
    protected void onPause() {
        // Asks the page to save its reading position or studio draft before pausing; the result is
        // not awaited.
        view.evaluateJavascript("window.flushReadingPosition && window.flushReadingPosition(); "
                + "window.flushStudioDraft && window.flushStudioDraft()", null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Answers a chooser still open at teardown so the page is not left waiting.
        if (fileResult != null) {
            fileResult.onReceiveValue(null);
            fileResult = null;
        }
        // Shutdown still lets queued model tasks run; their replies are dropped by the isFinishing
        // and isDestroyed check.
        modelWorker.shutdown();
        view.removeJavascriptInterface("AndroidReader");
        view.destroy();
        library.close();
        super.onDestroy();
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, which is why UI work here
     * goes through runOnUiThread.
     */
    private final class Bridge {
        @JavascriptInterface
        public String request(String body) {
            try {
                JSONObject request = new JSONObject(body);
                JSONObject args = request.getJSONObject("args");
                String op = request.getString("op");
                // In studio mode every op, including init and close, is delegated.
                if (studio != null) return Data.json("value", studio.request(op, args)).toString();
                Object value = JSONObject.NULL;
                if (op.equals("init")) {
                    JSONArray books = new JSONArray();
                    for (JSONObject item : library.books()) {
                        books.put(Data.json("id", item.optString("id"), "title", item.optString("title")));
                    }
                    value = Data.json("books", books, "book", getIntent().getStringExtra("book"));
                } else if (op.equals("catalog")) {
                    JSONArray catalog = new JSONArray();
                    for (JSONObject item : library.chapters(args.getString("book"))) {
                        // Chapter ids join kind and number, e.g. kind "draft" and number 12 give
                        // "draft-12", the form the body op parses.
                        item.put("id", item.getString("kind") + "-" + item.getInt("number"));
                        catalog.put(item);
                    }
                    value = catalog;
                } else if (op.equals("body")) {
                    String id = args.getString("id");
                    // Only ids matching this pattern reach the split; "final-7" becomes kind
                    // "final" and number 7. A number too large for int makes parseInt throw and
                    // ends as an error reply.
                    if (!id.matches("(draft|final)-[0-9]+")) throw new Exception();
                    String[] part = id.split("-");
                    JSONObject row = library.chapter(args.getString("book"),
                            Integer.parseInt(part[1]), part[0]);
                    if (row == null) throw new Exception();
                    value = row.getString("body");
                } else if (op.equals("get") || op.equals("put")) {
                    String key = args.getString("key");
                    // Keys are "font" or a file or book prefix followed by 1 to 160 safe
                    // characters; storage names add a fixed version prefix.
                    if (!key.matches("font|(?:file|book):[a-zA-Z0-9_-]{1,160}")) throw new Exception();
                    String storage = "reader-v1:" + key;
                    if (op.equals("put")) {
                        Object raw = args.get("value");
                        String encoded = raw instanceof String ? JSONObject.quote((String) raw) : raw.toString();
                        // The value's JSON text is capped at 512 characters before it is written.
                        if (encoded.length() > 512) throw new Exception();
                        getPreferences(MODE_PRIVATE).edit().putString(storage, encoded).apply();
                    } else {
                        // A missing key defaults to the text "null", which parses to
                        // JSONObject.NULL.
                        String encoded = getPreferences(MODE_PRIVATE).getString(storage, "null");
                        value = new JSONTokener(encoded).nextValue();
                    }
                } else if (op.equals("close")) {
                    // Finish must run on the UI thread; the reply value stays NULL.
                    runOnUiThread(() -> finish());
                } else {
                    throw new Exception();
                }
                return Data.json("value", value).toString();
            } catch (Exception problem) {
                // Reader mode always returns one fixed message; studio mode passes the exception
                // message, which MobileStudio sets for display, and falls back to the fixed text
                // when it is null.
                return Data.json("error", studio == null || problem.getMessage() == null ? "这份本机阅读资料暂时无法打开。"
                        : problem.getMessage()).toString();
            }
        }

        @JavascriptInterface
        public void model(int id, String op, String payload) {
            // Outside studio mode the call is dropped and the page gets no reply.
            if (studio == null) return;
            modelWorker.execute(() -> {
                String reply;
                try {
                    JSONObject value = studio.model(op, new JSONObject(payload));
                    reply = Data.json("value", value).toString();
                } catch (Exception problem) {
                    String message = problem.getMessage() == null ? "无法连接配对电脑。" : problem.getMessage();
                    reply = Data.json("error", message).toString();
                }
                // The id lets the page match the reply to its call; quote turns the reply into a
                // JavaScript string literal.
                String script = "window.studioModelReply(" + id + "," + JSONObject.quote(reply) + ")";
                runOnUiThread(() -> {
                    // Skips the script once the activity is finishing or destroyed.
                    if (!isFinishing() && !isDestroyed()) view.evaluateJavascript(script, null);
                });
            });
        }
    }
}
