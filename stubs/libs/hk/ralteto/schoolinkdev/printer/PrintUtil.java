// Stand-in for the label printer SDK's PrintUtil (the printer is a Bluetooth device, not here): it
// opens a printer by its address, runs print jobs through a PrintCallback and keeps what it printed.
package hk.ralteto.schoolinkdev.printer;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PrintUtil {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTED = 1;
    public static final int ERROR_NOT_CONNECTED = 1;
    public static int connectionStatus = DISCONNECTED;
    private static PrintUtil instance;

    public String address;
    public int totalQuantityOfPrints = 1;
    public int density;
    public int labelType;
    public int printMode;
    /** Each label printed (its page data) and the printer info committed with the pages. */
    public final List<String> printedPages = new ArrayList<>();
    public final List<String> printerInfos = new ArrayList<>();
    private PrintCallback jobCallback;
    private int printedInJob;

    /** One printer per app; the context may be null once it exists. */
    public static synchronized PrintUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PrintUtil();
        }
        return instance;
    }

    public synchronized void openPrinterByAddress(String address) {
        if (address != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            this.address = address;
            connectionStatus = CONNECTED;
        } else {
            this.address = null;
            connectionStatus = DISCONNECTED;
        }
    }

    /** The number of labels the next job prints. */
    public synchronized void setTotalQuantityOfPrints(int quantity) {
        totalQuantityOfPrints = quantity;
    }

    public void startPrintJob(int density, int labelType, int printMode, PrintCallback callback) {
        synchronized (this) {
            if (connectionStatus != CONNECTED) {
                jobCallback = null;
            } else {
                this.density = density;
                this.labelType = labelType;
                this.printMode = printMode;
                jobCallback = callback;
                printedInJob = 0;
            }
        }
        if (jobCallback == null) {
            callback.onError(ERROR_NOT_CONNECTED);
        } else {
            callback.onBufferFree(1, totalQuantityOfPrints);
        }
    }

    /** The running job's pages (label JSON) and printer info; prints them up to the job's quantity. */
    public void commitData(List<String> pages, List<String> infos) {
        PrintCallback callback = jobCallback;
        if (callback == null) {
            return;
        }
        printerInfos.addAll(infos);
        for (String page : pages) {
            if (printedInJob >= totalQuantityOfPrints) {
                break;
            }
            printedPages.add(page);
            printedInJob++;
            callback.onProgress(printedInJob, totalQuantityOfPrints);
        }
    }

    public synchronized void endPrintJob() {
        jobCallback = null;
    }

    public synchronized void close() {
        endPrintJob();
        address = null;
        connectionStatus = DISCONNECTED;
    }
}
