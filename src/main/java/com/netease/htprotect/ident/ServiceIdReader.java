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
            ServiceIdReader.IdResult idResult = bindAndQuery(context);
            return idResult.id;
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

    private static ServiceIdReader.IdResult bindAndQuery(Context context)
            throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            String error_1 = decodeString(new char[]{
            }, "");
            throw new IllegalStateException(error_1);
        } else {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(decodeString(new char[]{
            }, ""), 0).applicationInfo;
            if ((applicationInfo.flags & 1) == 0) {
                String error_2 = decodeString(new char[]{
                }, "");
                throw new IllegalStateException(error_2);
            } else {
                ServiceIdReader.IdServiceConnection idServiceConnection = new ServiceIdReader.IdServiceConnection();
                Intent intent = new Intent(decodeString(new char[]{
                }, ""));
                intent.setPackage(decodeString(new char[]{
                }, ""));
                if (!context.bindService(intent, idServiceConnection, context.BIND_AUTO_CREATE)) {
                    String error_3 = decodeString(new char[]{
                    }, "");
                    throw new IOException(error_3);
                } else {
                    ServiceIdReader.IdResult result;
                    try {
                        if (idServiceConnection.bound) {
                            throw new IllegalStateException();
                        }

                        idServiceConnection.bound = true;
                        IBinder iBinder = (IBinder) idServiceConnection.binderQueue.poll(idServiceConnection.timeoutMillis, TimeUnit.MILLISECONDS);
                        ServiceIdReader.IdServiceProxy idServiceProxy = new ServiceIdReader.IdServiceProxy(iBinder);

                        String id = idServiceProxy.getId();
                        boolean isLimited = idServiceProxy.isTrackingLimited();
                        result = new ServiceIdReader.IdResult(id, isLimited);

                    } finally {
                        context.unbindService(idServiceConnection);
                    }

                    return result;
                }
            }
        }
    }

    public static final class IdResult {
        final String id;
        private final boolean trackingLimited;

        IdResult(String str, boolean z) {
            this.id = str;
            this.trackingLimited = z;
        }
    }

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
                reply.readException();
                String id = reply.readString();
                result = id;
            } finally {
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
                        (char)0x17, (char)0xB0,(char) 0xA4, (char)0xCF,(char)
                        0xCC, (char)0x73,(char)  0x8F, (char)0xAF, (char)0xCE,
                        (char)0xD6, (char)0xFD, (char)0x8A, (char)0x57, (char)
                        0xEF, (char)0x75, (char)0x87, (char)0x1D, (char)0x54,
                        (char)0x27, (char)0x6F,(char)  0x5C, (char)0xE7,(char)
                        0xFD,(char) 0x6A,(char)  0xD5,(char)  0xD0,(char)
                        0xEE,(char) 0x17, (char)0x4C,(char)  0xD5,(char)
                        0x0F,(char)  0xF1, (char)0x2C,(char)  0x56,(char)
                        0x15, (char)0x2C,(char)  0x74, (char)0x46,(char)
                        0x14, (char)0x47, (char)0x9E, (char)0x14,(char) 0x4C,
                        (char)0x2E, (char)0x1F,(char)  0xE7, (char)0xFD, (char)
                        0x87, (char)0x5A, (char)0x0E,(char)  0x04,(char)
                        0x36, (char)0xAD,(char)  0xD3,(char)  0x4F, (char)0xF0,
                        (char)0xED, (char)0x37,(char) 0x34, (char)0x57, (char)
                        0xD5, (char)0xDC, (char)0x57, (char)0xA7, (char)0xFF,
                        (char)0xB2, (char)0x0F,(char)  0xEE
                }, ""));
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

    static final class IdServiceConnection implements ServiceConnection {
        boolean bound = false;
        final LinkedBlockingQueue binderQueue = new LinkedBlockingQueue(1);
        long timeoutMillis = 2000L;

        public IdServiceConnection() {
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                this.binderQueue.put(iBinder);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
        }
    }
}
