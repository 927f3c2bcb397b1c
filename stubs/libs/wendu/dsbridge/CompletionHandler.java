// Stand-in for DSBridge's CompletionHandler (not served): how a native bridge method answers the
// page's call. a(result) is the "complete" call the app makes.
package wendu.dsbridge;

public interface CompletionHandler<T> {
    void a(T result);
}
