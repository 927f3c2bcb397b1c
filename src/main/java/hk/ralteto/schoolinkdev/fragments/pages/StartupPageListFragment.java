/*
 * Lists the sub-pages of one startup page by title and opens the tapped one. open chooses from the
 * page's data: a page with its own sub-pages pushes another list one level deeper, an external
 * page goes out through an ACTION_VIEW intent, and any other page pushes StartupPageFragment. The
 * pages field keeps the list in the order shown, so a tap's position maps straight to its page.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.StartupPage;

import java.util.ArrayList;
import java.util.List;

/** The sub-pages of a startup page (argument parentPageID), opened as the login screen opens pages. */
public class StartupPageListFragment extends BaseFragment {
    public List<StartupPage> pages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pages = StartupPage.findSubPages(getArguments().getInt("parentPageID"));
        List<String> titles = new ArrayList<>();
        for (StartupPage page : pages) {
            titles.add(page.getPageTitle());
        }
        ListView listView = view.findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, item, position, id) -> open(pages.get(position)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parent page is looked up again on each resume rather than kept in a field.
        setTitle(StartupPage.findPage(getArguments().getInt("parentPageID")).getPageTitle());
    }

    public void open(StartupPage page) {
        Bundle bundle = new Bundle();
        // Sub-pages are checked first, so a page with children always opens as a list, whatever
        // its openInApp flag and link.
        if (StartupPage.findSubPages(page.pageID).size() > 0) {
            StartupPageListFragment fragment = new StartupPageListFragment();
            bundle.putInt("parentPageID", page.pageID);
            fragment.setArguments(bundle);
            pushFragment(fragment);
        } else if (!page.openInApp) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getPageLink())));
        } else {
            StartupPageFragment fragment = new StartupPageFragment();
            bundle.putInt("pageID", page.pageID);
            fragment.setArguments(bundle);
            pushFragment(fragment);
        }
    }
}
