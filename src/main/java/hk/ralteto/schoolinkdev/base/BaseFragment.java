/*
 * Common parent of the screens. On attach it caches the application and its analytics tracker, and
 * it wraps MainActivity's navigation and progress calls so they run on the UI thread and only
 * while the fragment is still attached. Network callbacks can therefore call switchFragment,
 * hideProgress and similar methods from any thread, and calls made after the fragment has left are
 * dropped instead of failing.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.Tracker;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.SchooLinkApplication;

/**
 * Base of every screen: delegates navigation, title, progress and the menu to MainActivity. The
 * progress and UI-thread calls may come from any thread.
 */
public abstract class BaseFragment extends Fragment {
    public SchooLinkApplication application;
    public Tracker tracker;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the app's Application class to be SchooLinkApplication.
        application = (SchooLinkApplication) context.getApplicationContext();
        tracker = application.getDefaultTracker();
    }

    /** A screen's progress goes with it, even when its reply comes later. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getMainActivity() != null) {
            getMainActivity().hideProgress();
        }
    }

    public MainActivity getMainActivity() {
        // The cast requires the host to be a MainActivity; it returns null while the fragment is
        // not attached.
        return (MainActivity) getActivity();
    }

    public void setTitle(String title) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    public void setTitle(int resId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(resId);
        }
    }

    public void disableSlidingMenu() {
        if (getMainActivity() != null) {
            getMainActivity().disableSlidingMenu();
        }
    }

    public void showProgress() {
        showProgress(true);
    }

    public void showProgress(final boolean cancelable) {
        // Posted, so background callbacks can call it.
        runOnUiThread(() -> getMainActivity().showProgress());
    }

    public void hideProgress() {
        runOnUiThread(() -> getMainActivity().hideProgress());
    }

    /** Runs on the UI thread; dropped once the fragment has left its activity. */
    public void runOnUiThread(Runnable runnable) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Checked again when the runnable runs, because the fragment may leave between
                // posting and running, and getMainActivity() would then return null inside the
                // runnable.
                if (getActivity() != null) {
                    runnable.run();
                }
            });
        }
    }

    public void switchFragment(Fragment fragment) {
        // Posting lets a background reply navigate; if the activity's state has been saved by
        // then, MainActivity ignores the switch.
        runOnUiThread(() -> getMainActivity().switchFragment(fragment));
    }

    public void pushFragment(Fragment fragment) {
        runOnUiThread(() -> getMainActivity().pushFragment(fragment));
    }

    public void popFragment() {
        runOnUiThread(() -> getMainActivity().popFragment());
    }

    public void goToLanding() {
        runOnUiThread(() -> getMainActivity().goToLanding());
    }
}
