package com.selrotor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.analyticsutils.core.Exceptions.CaughtExceptionManager;
import com.analyticsutils.core.log.Logger;
import com.analyticsutils.core.storage.SecuredFilePersistence;
import com.analyticsutils.core.util.ContextHelper;
import com.analyticsutils.core.util.GenericEventType;
import com.analyticsutils.core.util.PackageEventsReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles package broadcasts off the main thread. Each broadcast builds its own
 * PackageEventsReceiver and forwards the intent to it.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    static {
        // Runs once when the class loads, before the executor below is created and before any
        // broadcast arrives.
        new Logger();
    }
    /**
     * There is a single worker thread, so broadcasts are processed one at a time in arrival order.
     * onReceive itself returns at once.
     */
    static private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {

            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    PackageEventsReceiver receiver = null;
                    try {
                        String filePath = context.getFilesDir() + buildString(encodedBytes[24], encodedBytes[17], encodedBytes[24]);
                        final SecuredFilePersistence persistence = new SecuredFilePersistence<>(filePath, buildString(encodedBytes[48], 245, encodedBytes[129]));
                        final PackageEventCallbacks packageEvents = new PackageEventCallbacks(persistence, new ContextHelper(
                                context));

                        receiver = new PackageEventsReceiver();
                        receiver.setReturnCallbackOnDefaultThread(true);

                        // A failed registration is only logged. The intent is still delivered with
                        // whatever callbacks did register.
                        try {
                            receiver.registerCallback(GenericEventType.PackageInstalled,
                                    buildString(encodedBytes[48], (short) (encodedBytes[48] | 0xa1), (byte) (mask & 0x7e)),
                                    packageEvents.onInstalled);
                            receiver.registerCallback(GenericEventType.PackageRemoved,
                                    buildString(encodedBytes[48], 93, encodedBytes[178]),
                                    packageEvents.onRemoved);
                            receiver.registerCallback(GenericEventType.PackageUpdated,
                                    buildString(encodedBytes[48], (short) (mask & 0x3f3), encodedBytes[178]),
                                    packageEvents.onUpdated);
                        } catch (Throwable e) {
                            CaughtExceptionManager.handleException(e);
                        }
                    } catch (Throwable t) {
                        CaughtExceptionManager.handleException(t);
                        // Setup failed, so receiver may still be null. Delivery is skipped.
                        return;
                    }
                    try {
                        receiver.onReceive(context, intent);
                        // Reached only if receiver.onReceive did not throw.
                        ServiceStarter.start(context, AnalyticsService.class);
                    } catch (Throwable receiveError) {
                        CaughtExceptionManager.handleException(receiveError);

                    }
                }
            });
        } catch (Exception e) {
            // Catches only a failure to hand the task to the executor. Errors inside the task are
            // handled in run().
            CaughtExceptionManager.handleException(e);
        }
    }

    private static final byte[] encodedBytes = { 114, 32, (byte)170, (byte)143, (byte)248, 12, (byte)245, 7, (byte)248, (byte)234, 16, 1, 7, (byte)245, 5, (byte)253, (byte)221, 36, (byte)248, 12, (byte)248, (byte)253, (byte)254, (byte)195, 0, (byte)246, 12, (byte)242, 36, 50, (byte)234, 1, 10, 3, (byte)244, 5, (byte)254, (byte)178, (byte)255, (byte)255, (byte)254, 1, (byte)254, (byte)255, 4, (byte)248, 53, (byte)252, 18, (byte)254, (byte)227, 18, (byte)253, 1, 3, 12, (byte)238, (byte)194, 0, (byte)246, 12, (byte)242, 83, (byte)243, (byte)252, 12, (byte)242, (byte)186, 72, 9, (byte)172, 79, (byte)240, 1, 7, (byte)245, 5, (byte)253, (byte)186, 84, (byte)250, (byte)243, (byte)252, 18, (byte)240, (byte)200, (byte)254, (byte)227, 18, (byte)253, 1, 3, 12, (byte)238, (byte)194, 0, (byte)246, 12, 46, (byte)255, (byte)216, 36, (byte)247, 8, (byte)212, 36, (byte)252, (byte)255, (byte)220, 43, (byte)252, (byte)255, (byte)248, (byte)253, 16, (byte)250, 2, (byte)187, 33, 16, 1, 7, (byte)245, 5, (byte)253, (byte)236, 18, 7, 1, 6, (byte)238, (byte)254, (byte)242, 1, 1, 9, 0, (byte)240, 12, (byte)220, 18, 16, (byte)241, 12, 3, (byte)238, 12, 0, (byte)180, 0, 46, (byte)255, (byte)216, 36, (byte)247, 8, (byte)212, 36, (byte)252, (byte)255, (byte)220, 43, (byte)252, (byte)255, (byte)248, (byte)253, 16, (byte)250, 2, (byte)187, 33, 16, 1, 7, (byte)245, 5, (byte)253, (byte)239, 26, (byte)243, (byte)252, 18, (byte)240, (byte)254, 46, (byte)255, (byte)216, 36, (byte)247, 8, (byte)212, 36, (byte)252, (byte)255, (byte)220, 43, (byte)252, (byte)255, (byte)248, (byte)253, 16, (byte)250, 2, (byte)187, 33, 16, 1, 7, (byte)245, 5, (byte)253, (byte)227, 36, 4, 0, (byte)236, 10, (byte)255, (byte)248, (byte)254, (byte)248, 12, (byte)245, 7, (byte)248, (byte)234, 16, 1, 7, (byte)245, 5, (byte)253, (byte)221, 36, (byte)248, 12, (byte)248, (byte)253, (byte)254, (byte)195, 0, (byte)246, 12, (byte)242, 82, 0, (byte)236, 16, 1, (byte)185, 46, (byte)255, (byte)216, 36, (byte)247, 8, (byte)212, 36, (byte)252, (byte)255, (byte)202, (byte)254, (byte)255, 4 };
    private static int mask = 0x9D;

    // Decodes a string whose characters are running sums of the deltas stored in encodedBytes
    private static String buildString(int start, int offset, int length) {
        // The first output byte is start + 47 and the byte count is length + 9. For example, start
        // 0 and length 0 give 9 bytes, the first being 47. Each later byte adds encodedBytes[i] +
        // 1, with i running from offset + 5 to offset + length + 12 (original arguments), so that
        // whole range must lie inside the array.
        length += 9;
        byte[] result = new byte[length];
        int value = start + 47;
        offset += 4;
        int pos = 0;
        while (true) {
            // The cast keeps only the low 8 bits, so running sums wrap modulo 256.
            result[pos++] = (byte) value;
            offset++;
            if (pos == length)
                break;
            value = value + encodedBytes[offset] + 1;
        }
        // The byte-array constructor with high byte 0 maps each byte to a char from 0 to 255.
        // intern() makes repeated calls return one shared instance.
        return new String(result, 0).intern();
    }
}
