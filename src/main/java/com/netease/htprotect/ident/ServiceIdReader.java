/*
 * Reads an id from a service in a system-flagged package using raw Binder transactions. getId
 * delegates to bindAndQuery and turns every exception into null. bindAndQuery refuses the main
 * thread, checks the target package's FLAG_SYSTEM bit, binds with an IdServiceConnection, waits
 * for its binder, queries through IdServiceProxy and unbinds in finally. The connection and the
 * waiting thread share the binder only through the connection's one-slot queue.
 */
package com.netease.htprotect.ident;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ServiceIdReader {
    public static String getId(Context context) {
        try {
            return bindAndQuery(context).id;
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes an obfuscated string in place using the given key.
    public static String decodeString(char[] resChars, String key) {
        char[] keys = key.toCharArray();
        int n = keys.length;
        for (int i = 0; i < resChars.length; i++) {
            if (resChars[i] <= 255) {
                char sChar = resChars[i];
                int z1 = ((((sChar << 7 | sChar >> 1) & 0xFF) + i & 0xFF ^ i) & 0xFF) + 166 & 0xFF;
                int z2 = ((z1 << 7 & 0xFF ^ z1 >> 1 & 0xFF) & 0xFF) - 90 & 0xFF;
                char z3 = (char) (((z2 << 5 & 0xFF | z2 >> 3 & 0xFF) & 0xFF ^ keys[i % n]) & 0xFF);
                resChars[i] = z3;
            } else {
                resChars[i] = (char) ((resChars[i] ^ 0xFF & keys[i % n]) & 0xFFFF);
            }
        }
        return new String(resChars);
    }

    private static IdResult bindAndQuery(Context context)
            throws Exception {
        // The poll below blocks, and ServiceConnection callbacks arrive on the main thread by
        // default, so waiting there would stall until the timeout without ever receiving the
        // binder.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(decodeString(new char[]{
            }, ""));
        } else {
            PackageManager packageManager = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException if the package is not installed, which
            // getId reports as null.
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(decodeString(new char[]{
            }, ""), 0).applicationInfo;
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                throw new IllegalStateException(decodeString(new char[]{
                }, ""));
            } else {
                IdServiceConnection idServiceConnection = new IdServiceConnection();
                Intent intent = new Intent(decodeString(new char[]{
                }, ""));
                intent.setPackage(decodeString(new char[]{
                }, ""));
                // A false return means no connection will be delivered, so the method fails at
                // once instead of waiting for the timeout.
                if (!context.bindService(intent, idServiceConnection, Context.BIND_AUTO_CREATE)) {
                    throw new IOException(decodeString(new char[]{
                    }, ""));
                } else {
                    IdResult result;
                    try {
                        // A new connection is made on each call, so this guard against reusing one
                        // is only false here.
                        if (idServiceConnection.bound) {
                            throw new IllegalStateException();
                        }

                        idServiceConnection.bound = true;
                        // Waits at most timeoutMillis (2000 ms); on timeout poll returns null and
                        // the first transact throws a NullPointerException, which getId reports as
                        // null.
                        IBinder iBinder = idServiceConnection.binderQueue.poll(idServiceConnection.timeoutMillis, TimeUnit.MILLISECONDS);
                        IdServiceProxy idServiceProxy = new IdServiceProxy(iBinder);

                        String id = idServiceProxy.getId();
                        boolean isLimited = idServiceProxy.isTrackingLimited();
                        result = new IdResult(id, isLimited);

                    } finally {
                        // Unbinding in finally releases the connection even when the wait or a
                        // transaction throws.
                        context.unbindService(idServiceConnection);
                    }

                    return result;
                }
            }
        }
    }

    /**
     * Holds the id string and the tracking-limited flag read from the service; only id is
     * package-visible.
     */
    public static final class IdResult {
        final String id;
        private final boolean trackingLimited;

        IdResult(String id, boolean trackingLimited) {
            this.id = id;
            this.trackingLimited = trackingLimited;
        }
    }

    /**
     * Binder client written by hand: each call writes an interface token, sends a fixed
     * transaction code, rethrows any remote exception from the reply, then reads the value.
     */
    static final class IdServiceProxy implements IInterface {
        private final IBinder binder;

        public IdServiceProxy(IBinder iBinder) {
            this.binder = iBinder;
        }

        @Override
        public final IBinder asBinder() {
            return this.binder;
        }

        public final String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
                data.writeInterfaceToken(decodeString(new char[]{
                }, ""));
                this.binder.transact(1, data, reply, 0);
                // readException rethrows an exception the remote side wrote into the reply, so a
                // remote failure never gets read as a value.
                reply.readException();
                result = reply.readString();
            } finally {
                // Parcels come from a pool, so both are recycled whether or not the transaction
                // succeeds.
                reply.recycle();
                data.recycle();
            }

            return result;
        }

        public final boolean isTrackingLimited() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean isLimited;
            try {
                data.writeInterfaceToken(decodeString(new char[]{
                        0x17, 0xB0, 0xA4, 0xCF, 0xCC, 0x73, 0x8F, 0xAF, 0xCE, 0xD6,
                        0xFD, 0x8A, 0x57, 0xEF, 0x75, 0x87, 0x1D, 0x54, 0x27, 0x6F,
                        0x5C, 0xE7, 0xFD, 0x6A, 0xD5, 0xD0, 0xEE, 0x17, 0x4C, 0xD5,
                        0x0F, 0xF1, 0x2C, 0x56, 0x15, 0x2C, 0x74, 0x46, 0x14, 0x47,
                        0x9E, 0x14, 0x4C, 0x2E, 0x1F, 0xE7, 0xFD, 0x87, 0x5A, 0x0E,
                        0x04, 0x36, 0xAD, 0xD3, 0x4F, 0xF0, 0xED, 0x37, 0x34, 0x57,
                        0xD5, 0xDC, 0x57, 0xA7, 0xFF, 0xB2, 0x0F, 0xEE
                }, ""));
                // One int argument follows the token; the reply int counts as true when it is
                // non-zero.
                data.writeInt(1);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                isLimited = reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }

            return isLimited;
        }
    }

    /**
     * Passes the binder from the callback thread to the waiting thread; timeoutMillis bounds that
     * wait and bound records that a wait has started.
     */
    static final class IdServiceConnection implements ServiceConnection {
        boolean bound = false;
        final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
        long timeoutMillis = 2000L;

        public IdServiceConnection() {
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // With a capacity of one, a second put would block until the first binder is
                // taken; an interrupt drops the binder without notice.
                this.binderQueue.put(iBinder);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
        }
    }
}
