/*
 * Groups the calls a client makes on the cache. These cover looking up an item, its path and file
 * name by key, choosing and merging a listing file, setting a flag, starting or cancelling a
 * download, and one status listener.
 */
package com.Velmevo.djlosdol.dennycaknan;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheApi {

    boolean deleteFile(String filename);

    CacheItem getItem(String key);

    boolean isItemTracked(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();

    void selectCacheFile(String file);

    void mergeAndDeleteFile(String file);

    void setItemFlag(String filename, boolean flag);

    boolean download(String filename);

    void cancelDownload(String uri);

    void setStatusListener(StatusListener listener);
}
