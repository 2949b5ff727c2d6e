/*
 * A new item is READY and uncached, with an empty path and progress 0; empty() returns a fresh
 * object each time, so changing it touches no map.
 */
package com.Velmevo.djlosdol.dennycaknan;

/**
 * The state of one uri in an AudioCacheMap: its download status and progress, whether its file is
 * cached (flag) and the path of that file.
 */
public class CacheItem {

    public enum DownloadStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public DownloadStatus status = DownloadStatus.READY;
    public boolean flag;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
