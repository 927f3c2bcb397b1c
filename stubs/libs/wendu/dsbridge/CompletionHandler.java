// Stand-in for DSBridge's CompletionHandler (not served): how a native bridge method answers the
// page's call.
package wendu.dsbridge;

public interface CompletionHandler<T> {
    /**
     * DSBridge's handler also has complete() and setProgressData(T); this stub has only
     * complete(T).
     */
    void complete(T result);
}
