package com.data.cache;

/**
 * The main process's data cache, held by ComponentFactory.dataCache.
 */
public class DataCache {
}
