/*
 * Lists three cache categories that can be cleared: shortcuts, application data and runtimes.
 */
package de.pelnovik.runway.client.processmodel.clearingcache;

public enum ClearCacheOptionEnum {
    CLEAR_APPLICATION_SHORTCUTS,
    CLEAR_APPLICATION_DATA, CLEAR_RUNTIMES
}
