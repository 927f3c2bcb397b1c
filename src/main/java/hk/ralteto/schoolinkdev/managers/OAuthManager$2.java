package hk.ralteto.schoolinkdev.managers;

/**
 * Runnable that hands a token, possibly null, to the listener. deliverToken posts it to the UI
 * thread.
 */
public final class OAuthManager$2 implements Runnable {
    public final OAuthManager.OAuthListener listener;
    public final String token;

    public OAuthManager$2(OAuthManager.OAuthListener oAuthListener, String str) {
        this.listener = oAuthListener;
        this.token = str;
    }

    @Override
    public final void run() {
        this.listener.onToken(this.token);
    }
}
