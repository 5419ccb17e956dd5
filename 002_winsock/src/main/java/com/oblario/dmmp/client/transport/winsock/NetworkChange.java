package com.oblario.dmmp.client.transport.winsock;

/**
 * Encapsulates network changes collected by the winsock
 * server
 */
public class NetworkChange {
    /** sockets opened during check */
    public int[] opened;
    
    /** sockets closed during check */
    public int[] closed;
    
    /** sockets accepted during check (connections) */
    public int[] accepted;
    
    /** sockets this socket was accepted from (connections) */
    public int[] acceptedFrom;
    
    /** sockets with errors */
    public int[] errored;
    
    /** error ids associated with errored sockets */
    public int[] errorIds;
    
    /** sockets that have read data outstanding */
    public int[] read;
    
    /** data read from each socket, passed as byte array per socket */
    public Object[] dataRead;         
    
    /**
     * Constructor
     */
    public NetworkChange() {
        
    }
    
    /**
     * Constructor
     * 
     * @param opened the sockets opened
     * @param closed the sockets closed
     * @param accepted the sockets accepted
     * @param acceptedFrom the sockets parents
     * @param errored the sockets errored
     * @param errorIds the error ids 
     * @param read the sockets with data outstanding
     * @param dataAvailable the size of data available
     * @param data the data available
     */
    public NetworkChange(int[] opened,
                         int[] closed,
                         int[] accepted,
                         int[] acceptedFrom,
                         int[] errored,
                         int[] errorIds,
                         int[] read,
                         int[] dataAvailable,
                         byte[] data) {
        this.opened = opened;
        this.closed = closed;
        this.accepted = accepted;
        this.acceptedFrom = acceptedFrom;
        this.errored = errored;
        this.errorIds = errorIds;
        this.read = read;
        
        // An empty or null dataAvailable leaves dataRead null. The sum of the dataAvailable
        // entries must not exceed data.length, or arraycopy throws before data is released.
        if (dataAvailable != null && data != null && dataAvailable.length > 0) {
            dataRead = new Object[dataAvailable.length];
            // data holds every socket's bytes back to back, in the same order as dataAvailable.
            // For dataAvailable {3, 5}: dataRead[0] is data[0..2], dataRead[1] is data[3..7], and
            // idx ends at 8.
            for (int ii = 0, idx = 0; ii < dataAvailable.length; ii++) {
                dataRead[ii] = new byte[dataAvailable[ii]];
                System.arraycopy(data, idx, dataRead[ii], 0, dataAvailable[ii]);
                idx += dataAvailable[ii];
            }
        }
        
        // This only logs; dataRead stays null and construction continues.
        if (dataAvailable != null && data == null) {
            System.err.println("Problem constructing network change: data available indicated, but no data present.");
        }
        
        // data goes back to the shared cache and may be handed to another caller, so the bytes
        // above are copied out first and data itself is never kept.
        NativeMemoryCache.releaseByteArray(data);
    }
    
    /**
     * Returns an abbreviated result suitable for logging
     * 
     * @return an abbreviated result suitable for logging
     */
    public String toLog() {
        // Only counts are logged, with null arrays shown as 0; read sockets and their data are
        // left out.
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("SocketsOpened=");
        sb.append(this.opened != null ? this.opened.length : 0);
        sb.append("|");
        sb.append("SocketsClosed=");
        sb.append(this.closed != null ? this.closed.length : 0);
        sb.append("|");
        sb.append("SocketsAccepted=");
        sb.append(this.accepted != null ? this.accepted.length : 0);
        sb.append("|");
        sb.append("SocketsErrored =");
        sb.append(this.errored != null ? this.errored.length : 0);
        sb.append("}");
        return sb.toString();
    }
}
