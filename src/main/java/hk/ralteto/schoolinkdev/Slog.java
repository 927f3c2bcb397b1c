/*
 * Writes the class and method of log's caller to the debug log under one tag, falling back to the
 * last stack frame when the stack is short.
 */
package hk.ralteto.schoolinkdev;

import android.util.Log;

/** Logs which method called it. */
public class Slog {
    public static void log() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement caller = stack.length > 3 ? stack[3] : stack[stack.length - 1];
        Log.d("SchooLinkLog", caller.getClassName() + "." + caller.getMethodName());
    }
}
