/*
 * Shows one startup page by loading its link in the fragment_web WebView. The page is looked up
 * from the pageID argument in onViewCreated and kept in the page field so that onResume can take
 * its title.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.StartupPage;

/** A startup page opened in the app: its link in a WebView. Argument pageID. */
public class StartupPageFragment extends BaseFragment {
    public StartupPage page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        page = StartupPage.findPage(getArguments().getInt("pageID"));
        ((WebView) view.findViewById(R.id.webView)).loadUrl(page.getPageLink());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses page as set in onViewCreated, which runs before onResume.
        setTitle(page.getPageTitle());
    }
}
