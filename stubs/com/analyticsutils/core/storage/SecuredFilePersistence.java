// Stand-in for the analytics library's SecuredFilePersistence (no registry serves it): holds the
// file path and key it is given.
package com.analyticsutils.core.storage;

public class SecuredFilePersistence<T> {

    private final String path;
    private final String key;

    public SecuredFilePersistence(String path, String key) {
        this.path = path;
        this.key = key;
    }
}
