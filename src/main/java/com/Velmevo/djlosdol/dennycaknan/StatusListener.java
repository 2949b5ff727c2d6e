/*
 * Callback told, by item key, of every download status change in the cache.
 */
package com.Velmevo.djlosdol.dennycaknan;

import com.Velmevo.djlosdol.dennycaknan.CacheItem.DownloadStatus;

/**
 * Told of every download status change of a cache item.
 */
public interface StatusListener {
    void onStatusChanged(String key, DownloadStatus status);
}
