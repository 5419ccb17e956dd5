/*
 * Command-line loopback run: args[0] is the host, args[1] the port and any further arguments are
 * messages. It listens on the host and port, connects to itself, writes each message and polls
 * until as many bytes have arrived as were sent, printing each batch's log and data along with the
 * sender's address. Then it closes the connection, polls until a close is reported, and shuts the
 * instance down.
 */
import com.oblario.dmmp.client.transport.winsock.NativeNetwork;
import com.oblario.dmmp.client.transport.winsock.NetworkChange;

/** Listens on HOST:PORT, connects to it, sends each MESSAGE and prints what arrives. */
public class Loopback {

    /**
     * Exits with status 1 on a negative result and otherwise returns the value, so it can wrap
     * calls inline.
     */
    static int check(int answer, String call) {
        if (answer < 0) {
            System.err.println(call + " failed");
            System.exit(1);
        }
        return answer;
    }

    public static void main(String[] args) {
        NativeNetwork net = new NativeNetwork();
        int handle = check(net.init(), "init");
        // Ports above 32767 wrap to a negative short, for example 50000 becomes -15536.
        short port = (short) Integer.parseInt(args[1]);
        check(net.acceptConnections(handle, args[0], port), "acceptConnections");
        int connection = check(net.openConnection(handle, args[0], port), "openConnection");
        for (int i = 2; i < args.length; i++) {
            byte[] message = args[i].getBytes();
            net.write(handle, connection, message, message.length);
            // Counts bytes from every read in every batch, because one message may arrive in
            // several pieces.
            for (int received = 0; received < message.length; ) {
                NetworkChange change = net.poll(handle, 1000);
                System.out.println(change.toLog());
                // Any errored connection in a batch ends the program.
                check(change.errored == null ? 0 : -1, "connection " + connection);
                for (int j = 0; change.read != null && j < change.read.length; j++) {
                    byte[] data = (byte[]) change.dataRead[j];
                    received += data.length;
                    System.out.println("connection " + change.read[j] + " from "
                                       + net.getConnectionIP(handle, change.read[j]) + " received: " + new String(data));
                }
            }
        }
        net.closeConnection(handle, connection);
        // change starts as null so at least one poll happens, and the loop ends at the first batch
        // whose closed list is non-null.
        for (NetworkChange change = null; change == null || change.closed == null; ) {
            change = net.poll(handle, 1000);
            System.out.println(change.toLog());
        }
        net.shutdown(handle);
    }
}
