/*
 * Defines the three cache kinds: local, remote or none.
 */
package com.jalrodex.framework.cache;

public enum CacheType {
    LOCAL,
    REMOTE,
    NONE
}
