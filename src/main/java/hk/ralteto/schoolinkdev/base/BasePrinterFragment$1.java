package hk.ralteto.schoolinkdev.base;

import hk.ralteto.schoolinkdev.printer.PrintCallback;
import hk.ralteto.schoolinkdev.printer.PrintUtil;

import java.util.ArrayList;

import wendu.dsbridge.CompletionHandler;

/**
 * Print-job callback of printLabel. When the printer asks for data it gets the pages and their
 * printer info. The handler gets "true" once every label is out, or "false" on a printer error.
 */
public class BasePrinterFragment$1 implements PrintCallback {
    public final BasePrinterFragment fragment;
    public final CompletionHandler handler;
    public final ArrayList<String> pages;
    public final ArrayList<String> printerInfos;

    public BasePrinterFragment$1(BasePrinterFragment fragment, CompletionHandler handler, ArrayList<String> pages, ArrayList<String> printerInfos) {
        this.fragment = fragment;
        this.handler = handler;
        this.pages = pages;
        this.printerInfos = printerInfos;
    }

    @Override
    public void onBufferFree(int pageIndex, int bufferSize) {
        PrintUtil.getInstance(null).commitData(this.pages, this.printerInfos);
    }

    @Override
    public void onProgress(int printedCount, int totalCount) {
        if (printedCount == totalCount) {
            PrintUtil.getInstance(null).endPrintJob();
            this.handler.a("true");
        }
    }

    @Override
    public void onError(int errorCode) {
        PrintUtil.getInstance(null).endPrintJob();
        this.handler.a("false");
    }
}
