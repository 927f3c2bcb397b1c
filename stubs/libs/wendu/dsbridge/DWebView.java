// Stand-in for DSBridge's DWebView (not served): a WebView whose page script calls the
// @JavascriptInterface methods (Object arg, CompletionHandler handler) of the objects added under a
// namespace. dispatch() makes such a call, as the page's script would.
package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {
    private final Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<>();

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A null namespace is the default one: its methods are called by their bare names. */
    public void addJavascriptObject(Object object, String namespace) {
        javaScriptNamespaceInterfaces.put(namespace == null ? "" : namespace, object);
    }

    /**
     * Calls "method" or "namespace.method" with arg and the handler the answer goes to. False when
     * no object has such a @JavascriptInterface method.
     */
    public boolean dispatch(String method, Object arg, CompletionHandler handler) {
        String namespace = "";
        int dot = method.lastIndexOf('.');
        if (dot > 0) {
            namespace = method.substring(0, dot);
            method = method.substring(dot + 1);
        }
        Object target = javaScriptNamespaceInterfaces.get(namespace);
        if (target == null) {
            return false;
        }
        Method m;
        try {
            // Only the asynchronous signature is looked up here, whereas DSBridge also falls back
            // to a synchronous method that takes just the Object argument and returns its result
            // to the page.
            m = target.getClass().getMethod(method, Object.class, CompletionHandler.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
        if (m.getAnnotation(JavascriptInterface.class) == null) {
            return false;
        }
        try {
            m.invoke(target, arg, handler);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
        return true;
    }
}
