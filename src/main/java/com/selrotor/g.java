package com.selrotor;

import com.analyticsutils.core.storage.SecuredFilePersistence;
import com.analyticsutils.core.util.ContextHelper;
import com.analyticsutils.core.util.PackageEventsReceiver;

import elsadex.trial_sc.AdActivity;

/**
 * The package event callbacks: dV installed, dW removed, dX updated. An installed package may be a
 * trial offer, so it is handed to AdActivity.getInstalledRate to credit.
 */
public class g {

    final SecuredFilePersistence persistence;
    final ContextHelper contextHelper;

    public final PackageEventsReceiver.Callback dV = new PackageEventsReceiver.Callback() {
        @Override
        public void onPackageEvent(String packageName) {
            AdActivity.getInstalledRate(contextHelper.getContext(), packageName);
        }
    };

    public final PackageEventsReceiver.Callback dW = new PackageEventsReceiver.Callback() {
        @Override
        public void onPackageEvent(String packageName) {
        }
    };

    public final PackageEventsReceiver.Callback dX = new PackageEventsReceiver.Callback() {
        @Override
        public void onPackageEvent(String packageName) {
        }
    };

    public g(SecuredFilePersistence persistence, ContextHelper contextHelper) {
        this.persistence = persistence;
        this.contextHelper = contextHelper;
    }
}
