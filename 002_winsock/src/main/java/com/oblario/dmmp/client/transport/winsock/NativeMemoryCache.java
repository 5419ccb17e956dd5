package com.oblario.dmmp.client.transport.winsock;

import java.util.Hashtable;

/**
 * Provides cache of memory across native functions, to cut down on garbage
 * collection.
 */
public class NativeMemoryCache {
    /**
     * Get a byte array of the given size, reusing a cached one if present (thread-safe)
     * 
     * @param size exact size of buffer needed
     * @return the byte array now in use
     */
    public static synchronized byte[] getByteArray(int size) {
        // Removing rather than reading the entry means two callers never hold the same array; a
        // cached array is handed out at most once until released again.
        byte[] existingArray = (byte[])_cache.remove(new Integer(size));
        if (existingArray == null) {
            existingArray = new byte[size];
        }

        return existingArray;
    }

    /**
     * Lets the cache reclaim the byte array (thread-safe)
     * 
     * @param byteArray the byte array
     */
    public static synchronized void releaseByteArray(byte[] byteArray) {
        if (byteArray != null) {
            // Only one array per length is kept; releasing a second array of the same size
            // replaces the cached one.
            _cache.put(new Integer(byteArray.length), byteArray);
        }
    }

    /** Map cache, keyed by array length */
    protected static Hashtable _cache = new Hashtable();

}
