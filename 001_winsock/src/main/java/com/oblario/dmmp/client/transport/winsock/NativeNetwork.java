/*
 * Loads a native network library and exposes its entry points as native methods. init() first
 * tries a direct library path, then falls back to JNILoader found by reflection, and finally calls
 * the native init with a connection limit of 16. It returns -1 when loading or native
 * initialisation fails. Every native method other than init takes an int networkHandle.
 */
package com.oblario.dmmp.client.transport.winsock;

import java.lang.reflect.Method;

public class NativeNetwork {

    protected static final int DEFAULT_MAX_NUM_CONNECTIONS = 16;

    /**
     * Returns -1 if neither load path succeeds or if the native init throws; otherwise it returns
     * whatever the native init(16) returns.
     */
    public synchronized int init() {
        int returnVal = -1;
        try {
            System.loadLibrary("WT\\webdriver\\wtdmmp");
            System.out.println ("Loaded RNI library");
        }
        catch (Throwable t) {
            // fall back to loading the library through the JNI loader
            boolean success = false;
            try {
                // Any failure of the direct load, including UnsatisfiedLinkError, reaches this
                // fallback.
                success = loadJNILibrary();
            }
            catch (Throwable t2) {
                System.err.println("Initialization failure.  Couldn't load native " +
                                   "network library: "+t2);
                return -1;
            }
            if (!success) {
                System.err.println("Initialization failure.  Couldn't load native " +
                                   "network library.");
                return -1;
            }
        }
        try {
            returnVal = init(DEFAULT_MAX_NUM_CONNECTIONS);
        } catch (Throwable t3) {
            System.err.println("Initialization failure.  Couldn't initialise native network " +
                               "library "+t3);
        }
        return returnVal;
    }

    /**
     * Returns false instead of throwing when JNILoader is absent or its load fails, because
     * reflective invoke wraps the loader's error in an exception that is caught here.
     */
    protected boolean loadJNILibrary() {
        // the loader is looked up by name so this class links without it
        try {
            Class loaderClass = Class.forName("com.oblario.dmmp.client.transport.winsock.JNILoader");
            Method loadMethod = loaderClass.getMethod("loadJNILibrary");
            loadMethod.invoke(null);
            return true;
        }
        catch (Throwable t) {
            System.err.println("Couldn't load JNI library: "+t);
        }
        return false;
    }

    public native int init(int maxConnections);

    public native int shutdown(int networkHandle);

    public native int acceptConnections(int networkHandle, String hostname, short port);

    public native int openConnection(int networkHandle, String hostname, short port);

    public native int closeConnection(int networkHandle, int connectionId);

    public native NetworkChange poll (int networkHandle, long pollTimeout);

    /**
     * Overload that writes len bytes starting at offset 0 of data.
     */
    public void write(int networkHandle, int connectionId, byte[] data, int len) {
        write(networkHandle, connectionId, data, 0, len);
    }

    public native void write(int networkHandle, int connectionId, byte[] data, int offset, int len);

    public native String getConnectionIP(int networkHandle, int connectionId);

}
