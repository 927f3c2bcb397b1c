/*
 * Abstract web screen: once its view exists it enables JavaScript, registers this fragment with
 * DSBridge and loads the page that the subclass names in getPageUrl.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.ralteto.schoolinkdev.R;

import wendu.dsbridge.DWebView;

/**
 * A web page whose script calls this fragment's @JavascriptInterface methods through DSBridge.
 */
public abstract class BaseScanCodeFragment extends BaseFragment {
    public DWebView webView;

    /** The address of the page to show. */
    public abstract String getPageUrl();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl, so the methods are already there when the page's first script
        // calls them.
        webView.addJavascriptObject(this, null);
        webView.loadUrl(getPageUrl());
    }
}
