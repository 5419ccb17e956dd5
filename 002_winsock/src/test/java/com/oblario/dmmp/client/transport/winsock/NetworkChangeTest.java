/*
 * Checks three things: that NetworkChange splits one shared read buffer into per-connection arrays
 * and gives that buffer back to NativeMemoryCache, that toLog counts events, and that the cache
 * hands out each released array only once per length.
 */
package com.oblario.dmmp.client.transport.winsock;

import static org.junit.Assert.*;

import org.junit.Test;

public class NetworkChangeTest {

    @Test
    public void splitsDataPerConnectionAndHandsItBack() {
        byte[] data = NativeMemoryCache.getByteArray(8);
        System.arraycopy("abcdefgh".getBytes(), 0, data, 0, 8);
        // Read ids {4, 7} with lengths {3, 5}: bytes 0..2 go to connection 4 and bytes 3..7 to
        // connection 7, and the lengths add up to the buffer's 8 bytes.
        NetworkChange change = new NetworkChange(null, null, null, null, null, null,
                                                 new int[] {4, 7}, new int[] {3, 5}, data);
        assertArrayEquals("abc".getBytes(), (byte[]) change.dataRead[0]);
        assertArrayEquals("defgh".getBytes(), (byte[]) change.dataRead[1]);
        // The constructor has released the buffer back to the cache, so the next request for 8
        // bytes returns that same array.
        assertSame(data, NativeMemoryCache.getByteArray(8));
    }

    @Test
    public void toLogCountsNullListsAsZero() {
        NetworkChange change = new NetworkChange(new int[] {1}, null, new int[] {2, 3}, new int[] {0, 0},
                                                 null, null, null, null, null);
        // The null closed and errored lists count as 0, and two accepted ids give 2; the expected
        // text is taken exactly as it stands.
        assertEquals("{SocketsOpened=1|SocketsClosed=0|SocketsAccepted=2|SocketsErrored =0}", change.toLog());
    }

    @Test
    public void cacheHandsAnArrayOutOnceUntilReleased() {
        byte[] array = new byte[11];
        NativeMemoryCache.releaseByteArray(array);
        assertSame(array, NativeMemoryCache.getByteArray(11));
        // The released array was already taken, so this request for 11 bytes has to get a
        // different array.
        assertNotSame(array, NativeMemoryCache.getByteArray(11));
        NativeMemoryCache.releaseByteArray(array);
        assertSame(array, NativeMemoryCache.getByteArray(11));
    }
}
