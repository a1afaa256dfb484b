package com.selrotor;

import android.content.Context;
import android.content.Intent;

public class ao {

    /** Starts the given service. */
    public static void b(Context context, Class<?> service) {
        context.startService(new Intent(context, service));
    }
}
