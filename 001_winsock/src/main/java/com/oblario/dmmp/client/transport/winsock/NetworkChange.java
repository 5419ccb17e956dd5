/*
 * Holds the result of one poll as arrays of connection ids that opened, closed, were accepted or
 * errored, plus the bytes read. The constructor splits one concatenated data buffer into a
 * separate byte array for each length in dataAvailable, keeping their order.
 */
package com.oblario.dmmp.client.transport.winsock;

public class NetworkChange {

    public int[] opened;
    public int[] closed;
    public int[] accepted;
    public int[] acceptedFrom;
    public int[] errored;
    public int[] errorIds;

    public int[] read;
    // one byte[] per entry of dataAvailable
    public Object[] dataRead;


    public NetworkChange() {
    }


    public NetworkChange(int[] opened, int[] closed, int[] accepted, int[] acceptedFrom, int[] errored, int[] errorIds,
                         int[] read, int[] dataAvailable, byte[] data) {
        this.opened = opened;
        this.closed = closed;
        this.accepted = accepted;
        this.acceptedFrom = acceptedFrom;
        this.errored = errored;
        this.errorIds = errorIds;
        this.read = read;

        if ((dataAvailable != null) && (data != null) && (dataAvailable.length > 0)) {
            dataRead = new Object[dataAvailable.length];


            // idx is where the next chunk starts in data; for example, dataAvailable {3, 2} copies
            // data[0..2] and then data[3..4]. If the lengths add up to more than data holds,
            // arraycopy throws IndexOutOfBoundsException.
            int idx = 0;
            for (int ii = 0; ii < dataAvailable.length;  ii++) {
                dataRead[ii] = new byte[dataAvailable[ii]];
                System.arraycopy(data, idx, dataRead[ii], 0, dataAvailable[ii]);

                idx += dataAvailable[ii];
            }
        }

        // Only warns; dataRead stays null.
        if ((dataAvailable != null) && (data == null)) {
            System.err.println("Problem constructing network change: " +
                               "data available indicated, but no data present.");
        }
    }


    /**
     * Logs only counts, with a null array counted as 0; acceptedFrom, errorIds, read and dataRead
     * are not included.
     */
    public String toLog()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("SocketsOpened=");

        sb.append (opened != null ? opened.length : 0);
        sb.append("|");

        sb.append("SocketsClosed=");
        sb.append (closed != null ? closed.length : 0);
        sb.append("|");

        sb.append("SocketsAccepted=");
        sb.append (accepted != null ? accepted.length : 0);

        sb.append("|");
        sb.append("SocketsErrored =");
        sb.append (errored != null ? errored.length : 0);

        sb.append("}");

        return sb.toString();
    }
}
