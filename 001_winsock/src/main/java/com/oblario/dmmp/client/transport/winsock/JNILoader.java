/*
 * Loads the wtdmmp native library inside a privileged block and prints a message before and after;
 * a load failure propagates to the caller as an error.
 */
package com.oblario.dmmp.client.transport.winsock;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class JNILoader {

    public static void loadJNILibrary() {
        System.out.println ("About to try to load JNI library");
        PrivilegedAction action = new PrivilegedAction() {
            public Object run() {
                System.loadLibrary("wtdmmp");
                return null;
            }
        };
        AccessController.doPrivileged(action);
        System.out.println ("Using JNI library");
    }

}
