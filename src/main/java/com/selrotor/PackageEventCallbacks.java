/*
 * Holds three package-event callbacks for a PackageEventsReceiver. Only the install callback acts:
 * it passes the new package name, with the Context from contextHelper, to
 * AdActivity.getInstalledRate, which checks it against the offers that AdInfoItem.addTryingInstall
 * recorded. The remove and update callbacks do nothing.
 */
package com.selrotor;

import com.analyticsutils.core.storage.SecuredFilePersistence;
import com.analyticsutils.core.util.ContextHelper;
import com.analyticsutils.core.util.PackageEventsReceiver;

import elsadex.trial_sc.AdActivity;

/**
 * The package event callbacks: onInstalled, onRemoved and onUpdated. An installed package may be a
 * trial offer, so it is handed to AdActivity.getInstalledRate to credit.
 */
public class PackageEventCallbacks {

    final SecuredFilePersistence persistence;
    final ContextHelper contextHelper;

    /**
     * Runs for every installed package, so a package never recorded as an offer still reaches
     * getInstalledRate.
     */
    public final PackageEventsReceiver.Callback onInstalled = new PackageEventsReceiver.Callback() {
        @Override
        public void onPackageEvent(String packageName) {
            AdActivity.getInstalledRate(contextHelper.getContext(), packageName);
        }
    };

    public final PackageEventsReceiver.Callback onRemoved = new PackageEventsReceiver.Callback() {
        @Override
        public void onPackageEvent(String packageName) {
        }
    };

    public final PackageEventsReceiver.Callback onUpdated = new PackageEventsReceiver.Callback() {
        @Override
        public void onPackageEvent(String packageName) {
        }
    };

    /**
     * contextHelper must be set here, because onInstalled reads its Context each time it fires.
     */
    public PackageEventCallbacks(SecuredFilePersistence persistence, ContextHelper contextHelper) {
        this.persistence = persistence;
        this.contextHelper = contextHelper;
    }
}
