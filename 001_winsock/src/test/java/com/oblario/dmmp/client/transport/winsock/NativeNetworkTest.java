/*
 * Drives NativeNetwork over real loopback sockets and checks its results and the events it
 * reports. setUp opens a fresh instance handle for each test and tearDown shuts it down. Events
 * come back from poll as NetworkChange batches: await keeps polling and appends each batch to
 * seen, and ids flattens one chosen id list across every batch. This lets assertions count events
 * that were split over several polls. listen stores the listening id in listener so later steps
 * can compare against it or close it.
 */
package com.oblario.dmmp.client.transport.winsock;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.*;
import java.util.function.Function;
import org.junit.*;

public class NativeNetworkTest {

    private final NativeNetwork net = new NativeNetwork();
    /**
     * Every batch polled during the current test, in poll order; ids rereads all of them, so an
     * event from an earlier poll still counts.
     */
    private final List<NetworkChange> seen = new ArrayList<>();
    /**
     * handle is set by setUp; listener is only valid after listen has run.
     */
    private int handle, listener;

    @Before
    public void setUp() {
        handle = net.init();
        assertTrue(handle >= 0);
    }

    @After
    public void tearDown() {
        net.shutdown(handle);
    }

    /** Listens on a free loopback port above 32767, so that the short is read as unsigned. */
    private short listen() {
        // Starts at a random port in 40000..59999 and tries up to 100 consecutive ports. Each one
        // is above 32767, so the cast gives a negative short (40000 becomes -25536), and binding
        // works only if the native side reads it as unsigned.
        for (int port = 40000 + new Random().nextInt(20000), tries = 0; tries < 100; port++, tries++) {
            listener = net.acceptConnections(handle, "127.0.0.1", (short) port);
            // A negative result means this port could not be bound, so the loop moves on to the
            // next one.
            if (listener >= 0) return (short) port;
        }
        throw new AssertionError("no free port");
    }

    /** Polls until the list has gathered n ids over all polls, and returns them in order. */
    private List<Integer> await(Function<NetworkChange, int[]> list, int n) {
        // Up to 50 polls of 100 each. The id count is recomputed from all of seen before every
        // poll, so the loop stops as soon as n ids have been gathered.
        for (int i = 0; i < 50 && ids(list).size() < n; i++) seen.add(net.poll(handle, 100));
        return ids(list);
    }

    private List<Integer> ids(Function<NetworkChange, int[]> list) {
        List<Integer> ids = new ArrayList<>();
        // A null list means that batch had no event of this kind, so it is treated as empty.
        for (NetworkChange change : seen) for (int id : Optional.ofNullable(list.apply(change)).orElse(new int[0])) ids.add(id);
        return ids;
    }

    @Test
    public void listenAndConnect() {
        short port = listen();
        int client = net.openConnection(handle, "127.0.0.1", port);
        assertEquals(List.of(client), await(change -> change.opened, 1));
        assertEquals(1, await(change -> change.accepted, 1).size());
        // acceptedFrom runs parallel to accepted, so the single accept should name the listener;
        // no further polling is needed because await already saw it.
        assertEquals(List.of(listener), ids(change -> change.acceptedFrom));
    }

    @Test
    public void writeAndPoll() {
        short port = listen();
        int first = net.openConnection(handle, "127.0.0.1", port);
        int firstPeer = await(change -> change.accepted, 1).get(0);
        int second = net.openConnection(handle, "127.0.0.1", port);
        // Accepted ids accumulate in poll order, so the second connection's peer is the second id
        // overall.
        int secondPeer = await(change -> change.accepted, 2).get(1);
        net.write(handle, first, "hello".getBytes(), 5);
        // This is the offset/length overload: offset 2 and length 6 skip "->" and send "world!".
        net.write(handle, second, "->world!".getBytes(), 2, 6);
        // The read list holds ids of the accepted peers, since those are the sockets that receive
        // the data.
        await(change -> change.read, 2);
        Map<Integer, String> got = new HashMap<>();
        for (NetworkChange change : seen) {
            for (int i = 0; change.read != null && i < change.read.length; i++) {
                // merge concatenates the chunks per id in poll order, because one write may arrive
                // split over several batches.
                got.merge(change.read[i], new String((byte[]) change.dataRead[i]), String::concat);
            }
        }
        assertEquals(Map.of(firstPeer, "hello", secondPeer, "world!"), got);
    }

    @Test
    public void peerAddress() {
        short port = listen();
        net.openConnection(handle, "127.0.0.1", port);
        int peer = await(change -> change.accepted, 1).get(0);
        assertEquals("127.0.0.1", net.getConnectionIP(handle, peer));
        // The listener is not a connected socket, and 99 is an id that was never issued; both are
        // expected to give null.
        assertNull(net.getConnectionIP(handle, listener));
        assertNull(net.getConnectionIP(handle, 99));
    }

    @Test
    public void peerClosing() {
        short port = listen();
        int client = net.openConnection(handle, "127.0.0.1", port);
        int peer = await(change -> change.accepted, 1).get(0);
        net.closeConnection(handle, client);
        assertEquals(List.of(peer), await(change -> change.closed, 1));
        // Once the peer's close has been reported, its id is expected to be gone, so closing it
        // fails.
        assertEquals(-1, net.closeConnection(handle, peer));
    }

    @Test
    public void refusedConnection() throws Exception {
        int port;
        // Binds an ephemeral port and frees it at once, leaving a port that most likely has no
        // listener, so the connect should be refused.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        int client = net.openConnection(handle, "127.0.0.1", (short) port);
        assertEquals(List.of(client), await(change -> change.errored, 1));
        // errorIds runs parallel to errored and should carry a nonzero error code.
        assertNotEquals(0, (int) ids(change -> change.errorIds).get(0));
        assertEquals(-1, net.closeConnection(handle, client));
    }

    @Test
    public void unknownHostAndOtherRefusals() {
        short port = listen();
        assertEquals(-1, net.openConnection(handle, "no.such.host.invalid", port));
        // A second listener on a port that is already bound is expected to fail.
        assertEquals(-1, net.acceptConnections(handle, "127.0.0.1", port));
        assertEquals(-1, net.openConnection(handle + 1, "127.0.0.1", port));
        // This instance allows one connection, so the first open succeeds and the second is
        // refused.
        int small = net.init(1);
        assertTrue(net.openConnection(small, "127.0.0.1", port) >= 0);
        assertEquals(-1, net.openConnection(small, "127.0.0.1", port));
        net.shutdown(small);
    }

    @Test
    public void close() {
        short port = listen();
        assertEquals(0, net.closeConnection(handle, listener));
        assertEquals(-1, net.closeConnection(handle, listener));
        // Closing the listener frees the port, so listening on it again succeeds.
        assertTrue(net.acceptConnections(handle, "127.0.0.1", port) >= 0);
    }

    @Test
    public void shutdown() {
        short port = listen();
        int other = net.init(NativeNetwork.DEFAULT_MAX_NUM_CONNECTIONS);
        assertNotEquals(handle, other);
        // Shutting down the first instance must release its listening port so that the other
        // instance can bind it; a second shutdown of the same handle fails.
        assertEquals(0, net.shutdown(handle));
        assertEquals(-1, net.shutdown(handle));
        assertTrue(net.acceptConnections(other, "127.0.0.1", port) >= 0);
        net.shutdown(other);
    }
}
