/*
 * Process-wide setup that runs once before any activity: it starts the ActiveAndroid database, the
 * API client and the image loader, creates a single-thread scheduler, and caches the default
 * customer for fragments to read through getCustomerInfo. The analytics tracker is created lazily
 * on its first request.
 */
package hk.ralteto.schoolinkdev;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SchooLinkApplication extends Application {
    /** The default customer (the school the app shows). */
    public CustomerInfo customerInfo;
    public ScheduledExecutorService scheduledExecutor;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        APIHttpClient.init(this);
        // Destroying an existing loader first lets init take this configuration instead of keeping
        // an earlier one.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        // Read once at start; it is null on a first run with no stored customer, and this class
        // does not update it later.
        customerInfo = CustomerInfo.getDefaultCustomer(this);
    }

    public CustomerInfo getCustomerInfo() {
        return customerInfo;
    }

    /**
     * synchronized so two threads asking at the same moment cannot create two trackers.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network or it is not yet connected.
        return info != null && info.isConnected();
    }
}
