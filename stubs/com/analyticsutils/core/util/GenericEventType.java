// Stand-in for the analytics library's GenericEventType (no registry serves it): the package events.
package com.analyticsutils.core.util;

public enum GenericEventType {
    PackageInstalled, PackageRemoved, PackageUpdated
}
