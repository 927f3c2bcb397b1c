/*
 * Single host activity that picks the first screen and swaps fragments in R.id.container, where
 * switchFragment clears history and pushFragment adds to it. On a fresh start it shows the startup
 * screen when no default customer is stored, the login screen when a customer exists but no user
 * does, and otherwise the landing. The options menu is rebuilt from AppMenuItems.findAll() on
 * every invalidation, with each item's list index as its id, so a selection maps back into that
 * same list. fetchMessages posts all user ids, stores every returned message, then hides progress
 * on the UI thread and reloads MainFragment if it is showing.
 */
package hk.ralteto.schoolinkdev;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.StartupFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.CheckInRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioFormFragment;
import hk.ralteto.schoolinkdev.fragments.printer.LabelPrinterFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONException;

/**
 * Hosts every screen in R.id.container. The action bar's menu is the app's sliding menu: the app
 * menu items stored at login.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Read in onCreateOptionsMenu; switchFragment sets it back to true, so a screen that called
     * disableSlidingMenu loses the menu only until the next switch.
     */
    public boolean slidingMenuEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After a restore the fragment manager brings back the previous screen itself, so choosing
        // a screen again here would add a second one on top.
        if (savedInstanceState == null) {
            if (CustomerInfo.getDefaultCustomer(this) == null) {
                switchFragment(new StartupFragment());
            } else if (AppUser.getDefaultUser() == null) {
                switchFragment(LoginFragment.newInstance(CustomerInfo.getDefaultCustomer(this)));
            } else {
                goToLanding();
            }
        }
    }

    /** Replaces the screen and clears the back stack. */
    public void switchFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        // Committing after onSaveInstanceState throws, so the request is dropped instead; a reply
        // that arrives while the activity is stopped changes no screen.
        if (manager.isStateSaved()) {
            return;
        }
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so the new screen
        // becomes the only one.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        slidingMenuEnabled = true;
        // commitNow runs at once, so the new fragment is in place before invalidateOptionsMenu
        // rebuilds the menu.
        manager.beginTransaction().replace(R.id.container, fragment).commitNow();
        invalidateOptionsMenu();
    }

    public void pushFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        // commitNow cannot be combined with addToBackStack, so the transaction is committed and
        // then flushed with executePendingTransactions; the menu flag is left as it was.
        manager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        manager.executePendingTransactions();
    }

    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    public void goToLanding() {
        switchFragment(new MainFragment());
    }

    public void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    public void disableSlidingMenu() {
        slidingMenuEnabled = false;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first means each rebuild shows only the current items and never adds to the
        // ones already there.
        menu.clear();
        if (slidingMenuEnabled && AppUser.getDefaultUser() != null) {
            List<AppMenuItems> items = AppMenuItems.findAll();
            for (int i = 0; i < items.size(); i++) {
                // The list index serves as both item id and order, so the third stored item gets
                // id 2; onOptionsItemSelected relies on findAll returning the same order.
                menu.add(Menu.NONE, i, i, items.get(i).title);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        List<AppMenuItems> items = AppMenuItems.findAll();
        // Ids outside the current list, such as system items or an id left from a list that has
        // since changed, fall back to the default handling.
        if (item.getItemId() < 0 || item.getItemId() >= items.size()) {
            return super.onOptionsItemSelected(item);
        }
        String module = items.get(item.getItemId()).module;
        if ("checkInRecords".equals(module)) {
            pushFragment(new CheckInRecordsFragment());
        } else if ("portfolioForm".equals(module)) {
            pushFragment(new PortfolioFormFragment());
        } else if ("labelPrinter".equals(module)) {
            pushFragment(new LabelPrinterFragment());
        } else {
            // Any other module, including null, goes back to the landing and clears the back
            // stack.
            goToLanding();
        }
        return true;
    }

    /**
     * Loads the messages of every stored user (one list request) and stores each entry, then
     * refreshes the landing if it shows.
     */
    public void fetchMessages(boolean showProgress) {
        List<Integer> userIDs = new ArrayList<>();
        for (AppUser user : AppUser.getAllUsers()) {
            userIDs.add(user.userID);
        }
        if (showProgress) {
            showProgress();
        }
        FormBody.Builder builder = new FormBody.Builder();
        APIHelper.addListParameters(builder, "userID", userIDs);
        APIHttpClient.post("/api/getMessages", builder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int httpStatusCode, Object data) {
                // A null reply skips storing but still reaches messagesUpdated, so the spinner is
                // hidden either way.
                JsonObject json = (JsonObject) data;
                if (json != null && json.get("success").getAsBoolean()) {
                    JsonArray entries = json.getAsJsonArray("data");
                    for (int i = 0; i < entries.size(); i++) {
                        JsonObject entry = entries.get(i).getAsJsonObject();
                        // sender is optional: a missing field or a JSON null gives null rather
                        // than a failed cast.
                        JsonObject sender = entry.has("sender") && entry.get("sender").isJsonObject() ? entry.getAsJsonObject("sender") : null;
                        // A bad entry is logged and skipped, so the rest are still stored.
                        try {
                            Messages.handleSingleMessage(entry.getAsJsonObject("message"), entry.getAsJsonArray("messageStatus"), sender);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Posted to the UI thread because it touches views; the failure path below ends
                // the same way so the spinner never stays up.
                runOnUiThread(MainActivity.this::messagesUpdated);
            }

            @Override
            public void onException(int httpStatusCode, Exception exception) {
                exception.printStackTrace();
                runOnUiThread(MainActivity.this::messagesUpdated);
            }
        });
    }

    private void messagesUpdated() {
        hideProgress();
        // Only a MainFragment in the container is reloaded; any other screen is left as it is.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current instanceof MainFragment) {
            ((MainFragment) current).reload();
        }
    }
}
