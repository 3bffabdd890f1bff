package com.zalrebex.replyall.utils;

import com.zalrebex.gupshup.sync.gson.Emoticon;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An LRU cache, based on <code>LinkedHashMap</code>.
 * 
 * <p>
 * This cache has a fixed maximum number of elements (<code>maxEntries</code>).
 * If the cache is full and another entry is added, the LRU (least recently
 * used) entry is dropped.
 */
public final class UtilsRecentEmoticons extends LinkedHashMap<String, Emoticon> {
    /**
     * Cap on entries; once an insert pushes size() above 18, the eldest entry is evicted, so at
     * most 18 are kept.
     */
    private int maxEntries = 18;
    Object removedValue;

    public UtilsRecentEmoticons() {
        // The third argument true gives access order, so get() moves an entry to the end and
        // eviction drops the least recently used one.
        super(10, 0.75f, true);
        if (this.maxEntries < 0) {
            throw new IllegalArgumentException("Must have at least one entry");
        } 
    } 

    @Override
    protected final boolean removeEldestEntry(Map.Entry eldest) {
        // Runs after each insert; removedValue holds the evicted value, or null when nothing was
        // evicted on that insert.
        boolean remove = size() > this.maxEntries;
        if (remove) {
            removedValue = eldest.getValue();
        } else {
            removedValue = null;
        }
        return remove;
    } 

}
