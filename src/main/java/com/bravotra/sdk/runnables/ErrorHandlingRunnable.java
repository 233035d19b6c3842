/*
 * Wraps the work in doWork so that nothing it throws escapes run. Exceptions go to the report
 * helper with the stored context, and other throwables are only logged.
 */
package com.bravotra.sdk.runnables;

import android.content.Context;
import android.util.Log;

import com.bravotra.sdk.logging.BravoTraReport;

public abstract class ErrorHandlingRunnable implements Runnable {
    Context context;

    public ErrorHandlingRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            doWork();
        } catch (Exception e) {
            BravoTraReport.reportException(context, e);
        } catch (Throwable e) {
            Log.d("", "bravoTraRunnable err " + e.toString());
        }
    }
    
    public abstract void doWork();
}
