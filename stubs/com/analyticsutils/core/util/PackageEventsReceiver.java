// Stand-in for the analytics library's PackageEventsReceiver (no registry serves it): hands each
// package broadcast to the callback registered for its event type, with the package name. The
// added and removed broadcasts of an update (EXTRA_REPLACING) count as the update alone.
package com.analyticsutils.core.util;

import android.content.Context;
import android.content.Intent;

import java.util.EnumMap;
import java.util.Map;

public class PackageEventsReceiver {

    public interface Callback {
        void onPackageEvent(String packageName);
    }

    private final Map<GenericEventType, Callback> callbacks = new EnumMap<>(GenericEventType.class);
    private boolean onDefaultThread;

    public void setReturnCallbackOnDefaultThread(boolean onDefaultThread) {
        // Held only: callbacks always run on the thread that calls onReceive.
        this.onDefaultThread = onDefaultThread;
    }

    // The name only labels the callback in the library; it is not needed here.
    public void registerCallback(GenericEventType type, String name, Callback callback) {
        callbacks.put(type, callback);
    }

    public void onReceive(Context context, Intent intent) {
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        GenericEventType type = null;
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && !replacing)
            type = GenericEventType.PackageInstalled;
        else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && !replacing)
            type = GenericEventType.PackageRemoved;
        else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()))
            type = GenericEventType.PackageUpdated;
        Callback callback = callbacks.get(type);
        if (callback != null && intent.getData() != null)
            callback.onPackageEvent(intent.getData().getSchemeSpecificPart());
    }
}
