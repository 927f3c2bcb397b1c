/*
 * Links the page's JavaScript bridge calls to Bluetooth discovery and to a shared PrintUtil
 * printer. scanPrinterNames and autoConnectPrinter store the page's handler and then start
 * discovery once location permission is granted and the adapter is on; those answers come back
 * through onRequestPermissionsResult and onActivityResult. The receiver keeps printer-like devices
 * and answers the stored handler once the list is non-empty. printLabel runs a job on a new
 * background thread and reports through PrintJobCallback. isConnectedPrinter records that a
 * printer was opened, so onDestroy knows to close it.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.printer.BluetoothDeviceInfo;
import hk.ralteto.schoolinkdev.printer.PrintCallback;
import hk.ralteto.schoolinkdev.printer.PrintUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

/**
 * Base for pages whose web content drives a Bluetooth label printer through JavaScript bridge
 * methods. Scan results arrive through searchDevicesBroadcastReceiver, which is registered in
 * onResume and unregistered in onPause.
 */
public abstract class BasePrinterFragment extends BaseScanCodeFragment {
    /**
     * The request codes route the permission answer and the enable-Bluetooth result back into
     * startScanningBluetooth.
     */
    public final int REQUEST_COARSE_LOCATION = 25018;
    public final int REQUEST_ENABLE_BT = 25019;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Devices kept by the receiver; this class never clears the list, so it grows across scans for
     * the fragment's lifetime.
     */
    public ArrayList<BluetoothDeviceInfo> bluetoothDevices = new ArrayList<>();
    public boolean isConnectedPrinter = false;
    /**
     * The page handler waiting for a scan result; the receiver completes it once and then sets it
     * to null, so devices found later in the same discovery do not answer it again.
     */
    public CompletionHandler scanCompletionHandler;
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @JavascriptInterface
    public void checkConnection(Object arg, CompletionHandler handler) {
        // Passes PrintUtil's static connectionStatus to the page as it is.
        handler.complete(PrintUtil.connectionStatus);
    }
    @JavascriptInterface
    public void scanPrinterNames(Object arg, CompletionHandler handler) {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            scanCompletionHandler = handler;
            // Both coarse and fine location must be granted before discovery can start; otherwise
            // both are requested under one code, and scanning resumes from
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startScanningBluetooth();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_COARSE_LOCATION);
            }
        } else {
            UIHelpers.showToast(getActivity(), "Bluetooth is not on this device.");
        }
    }
    @JavascriptInterface
    public void openPrinter(Object arg, CompletionHandler handler) {
        // arg must be the device address as a String; the flag is set without checking the open
        // result, so onDestroy will try to close the printer.
        String address = (String) arg;
        PrintUtil.getInstance(application).openPrinterByAddress(address);
        isConnectedPrinter = true;
        handler.complete(null);
    }
    @JavascriptInterface
    public void autoConnectPrinter(Object arg, CompletionHandler handler) {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            scanCompletionHandler = handler;
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startScanningBluetooth();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_COARSE_LOCATION);
            }
        } else {
            UIHelpers.showToast(getActivity(), "Bluetooth is not on this device.");
        }
    }

    @JavascriptInterface
    public void printLabel(Object arg, CompletionHandler handler) {
        // Each call makes its own single-thread executor, so the print setup runs off the bridge's
        // calling thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                // arg must be a JSONObject holding page and printerInfo objects; each becomes a
                // one-item list, and a JSONException is only printed, leaving the handler
                // uncompleted.
                JSONObject data = (JSONObject) arg;
                Slog.log();
                ArrayList<String> pages = new ArrayList<String>();
                pages.add(data.getJSONObject("page").toString());
                ArrayList<String> printerInfos = new ArrayList<String>();
                printerInfos.add(data.getJSONObject("printerInfo").toString());
                // A total of 1 matches the single page, so PrintJobCallback's onProgress finishes
                // the job once one label has printed.
                PrintUtil.getInstance(null).setTotalQuantityOfPrints(1);
                PrintUtil.getInstance(null).startPrintJob(5, 1, 2, new PrintJobCallback(this, handler, pages, printerInfos));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanning is retried only if the user turned Bluetooth on; if the user declines, the
        // stored handler stays pending.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    startScanningBluetooth();
                }
                break;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the coarse location grant, decides whether scanning starts.
        switch (requestCode) {
            case REQUEST_COARSE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanningBluetooth();
                }
        }
    }
    /**
     * The default adapter must be non-null, which both callers check first. If the adapter is off,
     * the user is asked to turn it on and scanning continues in onActivityResult. If discovery is
     * already running, nothing new starts and the receiver keeps serving the stored handler.
     */
    public void startScanningBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
        }
    }
    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so devices found while the fragment is paused
        // are not received.
        getActivity().unregisterReceiver(searchDevicesBroadcastReceiver);
        super.onPause();
    }
    @Override
    public void onDestroy() {
        // The printer is closed only if this fragment opened one, and any exception is ignored so
        // that destroy always finishes.
        if(isConnectedPrinter){
            try {
                PrintUtil.getInstance(null).close();
            } catch (Exception e) {

            }
        }
        super.onDestroy();

    }
    public final BroadcastReceiver searchDevicesBroadcastReceiver = new BroadcastReceiver() {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                boolean isSameDevice = false;
                int totalDevices = bluetoothDevices.size();
                // Devices with no name, or with a name shorter than 2 characters after trimming,
                // are ignored.
                String deviceName = device.getName();
                if (deviceName == null) {
                    return;
                } else if(deviceName.trim().length() < 2) {
                    return;
                }
                // A device counts as a printer when its name contains any one of this fixed set of
                // substrings.
                boolean isPrinter = deviceName.contains("B21") || deviceName.contains("B3") || deviceName.contains("D11") || deviceName.contains("D41")
                        || deviceName.contains("D61") || deviceName.contains("P1") || deviceName.contains("T2") || deviceName.contains("B50")
                        || deviceName.contains("B11") || deviceName.contains("T6") || deviceName.contains("T7") || deviceName.contains("T8")
                        || deviceName.contains("B16") || deviceName.contains("B18") || deviceName.contains("D101") || deviceName.contains("S6")
                        || deviceName.contains("Fust") || deviceName.contains("B203") || deviceName.contains("A8") || deviceName.contains("Z401")
                        || deviceName.contains("JC");
                // With an empty list, a printer-named, non-LE device of class 1664 is added and
                // the method returns without answering the handler. Any other printer-named,
                // non-LE device falls through the empty loop, is added below, and the handler is
                // answered at once.
                if (totalDevices == 0) {
                    int deviceType = device.getType();
                    if (isPrinter && deviceType != BluetoothDevice.DEVICE_TYPE_LE) {
                        if (device.getName() == null) {
                            return;
                        }
                        if (device.getBluetoothClass().getDeviceClass() == 1664) {
                            BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
                            deviceInfo.device = device;
                            bluetoothDevices.add(deviceInfo);
                            return;
                        }
                    }
                }

                // A found device counts as already listed only when its name, address and device
                // class all match a listed entry.
                for (int i = 0; i < totalDevices; i++) {
                    String address = device.getAddress();
                    String name = device.getName();
                    if (name == null || address == null) {
                        // A missing address or empty name stops the search with isSameDevice still
                        // false.
                        break;
                    } else if (name.isEmpty()) {
                        break;
                    }
                    if(device.getName().endsWith("7999")){
                        Log.d("","");
                    }
                    BluetoothDevice listedDevice = bluetoothDevices.get(i).device;
                    String listedName = listedDevice.getName();
                    String listedAddress = listedDevice.getAddress();
                    if (name.equals(listedName) && address.equals(listedAddress)) {

                        if (device.getBluetoothClass().getDeviceClass() == listedDevice.getBluetoothClass().getDeviceClass()) {
                            isSameDevice = true;
                            break;
                        }

                    }
                }

                // Only new, printer-named devices that are not LE-only are added.
                if (!isSameDevice && isPrinter && device.getType() != BluetoothDevice.DEVICE_TYPE_LE && device.getName() != null) {
                    BluetoothDeviceInfo printerInfo = new BluetoothDeviceInfo();
                    printerInfo.device = device;
                    bluetoothDevices.add(printerInfo);

                }
                // Opens the first listed device whose name contains B50 or B32 and answers "true",
                // or answers "false" if there is none. In both cases discovery stops and the
                // handler is cleared, so each scan request is answered once.
                if(scanCompletionHandler != null && bluetoothDevices.size() > 0) {
                    String address = "";
                    for (BluetoothDeviceInfo info : bluetoothDevices) {
                        if (info.device.getName().contains("B50") || info.device.getName().contains("B32")) {
                            address = info.device.getAddress();
                            break;
                        }
                    }
                    System.out.println("address: " + address);
                    if(!address.isEmpty()) {
                        PrintUtil.getInstance(application).openPrinterByAddress(address);
                        isConnectedPrinter = true;
                        scanCompletionHandler.complete("true");
                    }
                    else {
                        scanCompletionHandler.complete("false");
                    }
                    mBluetoothAdapter.cancelDiscovery();
                    scanCompletionHandler = null;
                }

            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered for found-device broadcasts only, and matched by the unregistration in
        // onPause.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        getActivity().registerReceiver(searchDevicesBroadcastReceiver, filter);

    }

    /**
     * Print-job callback of printLabel. When the printer asks for data it gets the pages and their
     * printer info. The handler gets "true" once every label is out, or "false" on a printer error.
     */
    public static class PrintJobCallback implements PrintCallback {
        public final BasePrinterFragment fragment;
        public final CompletionHandler handler;
        public final ArrayList<String> pages;
        public final ArrayList<String> printerInfos;

        public PrintJobCallback(BasePrinterFragment fragment, CompletionHandler handler, ArrayList<String> pages, ArrayList<String> printerInfos) {
            this.fragment = fragment;
            this.handler = handler;
            this.pages = pages;
            this.printerInfos = printerInfos;
        }

        @Override
        public void onBufferFree(int pageIndex, int bufferSize) {
            // Commits the whole page list and printer-info list each time the printer reports free
            // buffer space.
            PrintUtil.getInstance(null).commitData(this.pages, this.printerInfos);
        }

        @Override
        public void onProgress(int printedCount, int totalCount) {
            // The job ends before the page is answered, so the next print starts from a closed
            // job; for example, 1 of 1 printed completes the handler with "true".
            if (printedCount == totalCount) {
                PrintUtil.getInstance(null).endPrintJob();
                this.handler.complete("true");
            }
        }

        @Override
        public void onError(int errorCode) {
            // Any printer error ends the job and answers "false".
            PrintUtil.getInstance(null).endPrintJob();
            this.handler.complete("false");
        }
    }
}
