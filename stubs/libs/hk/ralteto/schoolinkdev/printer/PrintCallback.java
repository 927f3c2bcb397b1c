// Stand-in for the label printer SDK's print-job callback (the printer is a Bluetooth device, not
// here): how a running job asks for its pages and reports progress, the end and errors.
package hk.ralteto.schoolinkdev.printer;

public interface PrintCallback {
    /** The printer is ready for the job's data: answer with PrintUtil.commitData. */
    void onBufferFree(int pageIndex, int bufferSize);

    /** A label came out; the job is done when printedCount reaches totalCount. */
    void onProgress(int printedCount, int totalCount);

    void onError(int errorCode);
}
