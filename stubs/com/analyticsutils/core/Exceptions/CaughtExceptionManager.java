// Stand-in for the analytics library's CaughtExceptionManager (no registry serves it): reports what
// it is given to the log.
package com.analyticsutils.core.Exceptions;

import android.util.Log;

public class CaughtExceptionManager {

    public static void handleException(Throwable t) {
        Log.e("CaughtExceptionManager", "caught", t);
    }
}
