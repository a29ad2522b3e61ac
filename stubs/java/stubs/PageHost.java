/*
 * Stand-in for the phone's WebView renderer, which Robolectric does not have: a shadow of WebView
 * that runs each page in headless Chromium (Debian's chromium), driven over the DevTools protocol.
 * Every request the page makes is answered by the activity's own WebViewClient.shouldInterceptRequest;
 * the objects given to addJavascriptInterface are reached from the page through synchronous calls;
 * evaluateJavascript runs in the page; the page's file chooser goes to the activity's
 * WebChromeClient.onShowFileChooser, and the content URI it is answered with is read through the
 * app's ContentResolver. Used with @Config(shadows = PageHost.class).
 */
package stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageHost extends ShadowWebView {
    private static final String BRIDGE = "https://reader.invalid/.bridge/";
    @RealObject private WebView real;
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private String target;
    private String session;

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        try {
            Chrome chrome = Chrome.get();
            target = chrome.call(null, "Target.createTarget", new JSONObject().put("url", "about:blank")).getString("targetId");
            session = chrome.call(null, "Target.attachToTarget", new JSONObject().put("targetId", target)
                    .put("flatten", true)).getString("sessionId");
            chrome.pages.put(session, this);
            call("Fetch.enable", new JSONObject().put("patterns", new JSONArray().put(new JSONObject().put("urlPattern", "*"))));
            call("Page.enable", new JSONObject());
            call("Runtime.enable", new JSONObject());
            call("Page.setInterceptFileChooserDialog", new JSONObject().put("enabled", true));
            StringBuilder script = new StringBuilder("(() => { const call = (o, m, a) => { const x = new XMLHttpRequest();"
                    + " x.open('POST', '" + BRIDGE + "' + o + '/' + m, false); x.send(JSON.stringify(a));"
                    + " return x.responseText; };");
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                script.append(" window.").append(entry.getKey()).append(" = {");
                for (Method method : entry.getValue().getClass().getDeclaredMethods()) {
                    if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
                    script.append(method.getName()).append(": (...a) => call('").append(entry.getKey())
                            .append("', '").append(method.getName()).append("', a),");
                }
                script.append("};");
            }
            call("Page.addScriptToEvaluateOnNewDocument", new JSONObject().put("source", script.append(" })();")));
            call("Page.navigate", new JSONObject().put("url", url));
        } catch (Exception e) {
            throw new IllegalStateException("页面宿主无法打开 " + url, e);
        }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String value = evaluate(script);
        // Unlike WebView, whose evaluateJavascript returns at once and runs the script later, this
        // blocks the calling thread until the page answers; only the callback is posted to the
        // main looper.
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        if (session == null) return;
        Chrome.get().pages.remove(session);
        try {
            Chrome.get().call(null, "Target.closeTarget", new JSONObject().put("targetId", target));
        } catch (Exception ignored) {
            // The browser may already be gone.
        }
        session = null;
    }

    /** The page's result of the script, JSON-encoded as WebView hands it on ("null" for none). */
    public String evaluate(String script) {
        if (session == null) return "null";
        try {
            JSONObject reply = call("Runtime.evaluate", new JSONObject().put("expression",
                    "(() => { const v = (0, eval)(" + JSONObject.quote(script) + ");"
                            + " return v === undefined ? 'null' : JSON.stringify(v); })()")
                    .put("returnByValue", true).put("userGesture", true));
            if (reply.has("exceptionDetails")) {
                System.err.println("页面脚本出错：" + reply.getJSONObject("exceptionDetails"));
                return "null";
            }
            return reply.getJSONObject("result").optString("value", "null");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page's visible text. */
    public String text() throws Exception {
        String value = evaluate("document.body ? document.body.innerText : ''");
        return value.equals("null") ? "" : (String) new org.json.JSONTokener(value).nextValue();
    }

    /** Taps the index-th visible button, link or list entry whose text is the given one. */
    public boolean tap(String text, int index) {
        return evaluate("(() => { const hit = [...document.querySelectorAll('button, a, li, summary, label')]"
                + ".filter(e => e.offsetParent !== null && e.innerText.trim() === " + JSONObject.quote(text) + ")["
                + index + "]; if (hit) hit.click(); return !!hit; })()").equals("true");
    }

    /** Types into the visible field whose placeholder is the hint. */
    public boolean type(String hint, String value) {
        return evaluate("(() => { const f = [...document.querySelectorAll('input, textarea')].find(e =>"
                + " e.offsetParent !== null && e.placeholder === " + JSONObject.quote(hint) + "); if (!f) return false;"
                + " f.value = " + JSONObject.quote(value) + "; f.dispatchEvent(new Event('input', {bubbles: true}));"
                + " f.dispatchEvent(new Event('change', {bubbles: true})); return true; })()").equals("true");
    }

    public void screenshot(File file) throws Exception {
        Files.write(file.toPath(), Base64.getDecoder().decode(
                call("Page.captureScreenshot", new JSONObject().put("format", "png")).getString("data")));
    }

    private JSONObject call(String method, JSONObject params) throws Exception {
        return Chrome.get().call(session, method, params);
    }

    /** Runs on the bridge thread, as a WebView runs interceptors and interfaces off the UI thread. */
    private void event(String method, JSONObject params) throws Exception {
        if (method.equals("Fetch.requestPaused")) {
            String id = params.getString("requestId");
            JSONObject request = params.getJSONObject("request");
            String url = request.getString("url");
            if (url.startsWith(BRIDGE)) {
                String body = request.has("postData") ? request.getString("postData")
                        : call("Fetch.getRequestPostData", new JSONObject().put("requestId", id)).getString("postData");
                String[] names = url.substring(BRIDGE.length()).split("/");
                Object result = invoke(interfaces.get(names[0]), names[1], new JSONArray(body));
                // Results reach the page as text: an int or boolean return arrives as a string and
                // null as an empty string, where WebView hands numbers and booleans over as such.
                fulfill(id, "text/plain", String.valueOf(result == null ? "" : result).getBytes("UTF-8"));
                return;
            }
            WebResourceResponse response = getWebViewClient().shouldInterceptRequest(real, new Request(url, request.getString("method")));
            // Where WebView would load the URL itself when the client returns null, here the
            // request fails, so every resource has to come from shouldInterceptRequest.
            if (response == null) {
                call("Fetch.failRequest", new JSONObject().put("requestId", id).put("errorReason", "BlockedByClient"));
                return;
            }
            try (InputStream data = response.getData()) {
                fulfill(id, response.getMimeType() + "; charset=" + response.getEncoding(), data.readAllBytes());
            }
        } else if (method.equals("Page.fileChooserOpened")) {
            int node = params.getInt("backendNodeId");
            new Handler(Looper.getMainLooper()).post(() -> getWebChromeClient().onShowFileChooser(real, uris -> {
                if (uris == null || uris.length == 0) return;
                try {
                    // Only the first chosen URI is given to the page, even where WebView would
                    // pass several to a multiple-file input.
                    File file = new File(Files.createTempDirectory("chooser").toFile(), uris[0].getLastPathSegment());
                    try (InputStream in = real.getContext().getContentResolver().openInputStream(uris[0])) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    call("DOM.setFileInputFiles", new JSONObject().put("backendNodeId", node)
                            .put("files", new JSONArray().put(file.getAbsolutePath())));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, null));
        } else if (method.equals("Runtime.exceptionThrown")) {
            System.err.println("页面脚本出错：" + params.getJSONObject("exceptionDetails"));
        }
    }

    private static Object invoke(Object target, String name, JSONArray args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length()
                    || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // Only int, boolean and String parameters are converted; a long or double
                // parameter gets a string and fails in invoke, where WebView's bridge would
                // convert the number.
                values[i] = type == int.class ? args.getInt(i) : type == boolean.class ? args.getBoolean(i)
                        : args.isNull(i) ? null : args.get(i).toString();
            }
            method.setAccessible(true);
            return method.invoke(target, values);
        }
        throw new IllegalArgumentException("没有这个接口方法：" + name);
    }

    private void fulfill(String id, String type, byte[] body) throws Exception {
        call("Fetch.fulfillRequest", new JSONObject().put("requestId", id).put("responseCode", 200)
                .put("responseHeaders", new JSONArray().put(new JSONObject().put("name", "Content-Type").put("value", type)))
                .put("body", Base64.getEncoder().encodeToString(body)));
    }

    private record Request(String url, String method) implements WebResourceRequest {
        @Override public Uri getUrl() {return Uri.parse(url);}
        /**
         * Every request is reported as main-frame, without gesture and without headers, unlike
         * WebView, which reports subresources, gestures and headers as they are.
         */
        @Override public boolean isForMainFrame() {return true;}
        @Override public boolean isRedirect() {return false;}
        @Override public boolean hasGesture() {return false;}
        @Override public String getMethod() {return method;}
        @Override public Map<String, String> getRequestHeaders() {return Map.of();}
    }

    /** The one headless Chromium of this JVM and its DevTools connection. */
    static final class Chrome implements WebSocket.Listener {
        private static Chrome instance;
        final Map<String, PageHost> pages = new ConcurrentHashMap<>();
        private final Map<Integer, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<>();
        private final AtomicInteger ids = new AtomicInteger();
        private final ExecutorService bridge = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "pool-page-bridge");
            thread.setDaemon(true);
            return thread;
        });
        private final StringBuilder partial = new StringBuilder();
        private final WebSocket socket;

        static synchronized Chrome get() {
            if (instance == null) {
                try {
                    instance = new Chrome();
                } catch (Exception e) {
                    throw new IllegalStateException("无法启动 chromium", e);
                }
            }
            return instance;
        }

        private Chrome() throws Exception {
            Process process = new ProcessBuilder(System.getProperty("stubs.chromium", "chromium"), "--headless",
                    "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                    "--disable-background-networking", "--disable-component-update", "--disable-sync",
                    "--remote-debugging-port=0", "--window-size=412,860",
                    "--user-data-dir=" + Files.createTempDirectory("chromium"), "about:blank").start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader errors = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            Pattern listening = Pattern.compile("DevTools listening on (ws://\\S+)");
            String address = null;
            for (String line; address == null && (line = errors.readLine()) != null; ) {
                Matcher match = listening.matcher(line);
                if (match.find()) address = match.group(1);
            }
            if (address == null) throw new IllegalStateException("chromium 没有打开调试端口");
            Thread drain = new Thread(() -> errors.lines().forEach(line -> {}));
            drain.setDaemon(true);
            drain.start();
            socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(address), this).get(30, TimeUnit.SECONDS);
        }

        JSONObject call(String session, String method, JSONObject params) throws Exception {
            int id = ids.incrementAndGet();
            CompletableFuture<JSONObject> reply = new CompletableFuture<>();
            waiting.put(id, reply);
            JSONObject message = new JSONObject().put("id", id).put("method", method).put("params", params);
            if (session != null) message.put("sessionId", session);
            synchronized (socket) {
                socket.sendText(message.toString(), true).get(30, TimeUnit.SECONDS);
            }
            JSONObject answer = reply.get(60, TimeUnit.SECONDS);
            if (answer.has("error")) throw new IllegalStateException(method + ": " + answer.get("error"));
            return answer.optJSONObject("result");
        }

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            partial.append(data);
            socket.request(1);
            if (!last) return null;
            String text = partial.toString();
            partial.setLength(0);
            try {
                JSONObject message = new JSONObject(text);
                if (message.has("id")) {
                    CompletableFuture<JSONObject> reply = waiting.remove(message.getInt("id"));
                    if (reply != null) reply.complete(message);
                } else {
                    PageHost page = pages.get(message.optString("sessionId"));
                    if (page != null) bridge.execute(() -> {
                        try {
                            page.event(message.getString("method"), message.optJSONObject("params"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
