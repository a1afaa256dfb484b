// Stand-in for the analytics library's ContextHelper (no registry serves it): holds a Context.
package com.analyticsutils.core.util;

import android.content.Context;

public class ContextHelper {

    private final Context context;

    public ContextHelper(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
