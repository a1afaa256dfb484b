/*
 * Starts a service by class, through an explicit Intent built from the given context.
 */
package com.selrotor;

import android.content.Context;
import android.content.Intent;

public class ServiceStarter {

    /** Starts the given service. */
    public static void start(Context context, Class<?> service) {
        context.startService(new Intent(context, service));
    }
}
