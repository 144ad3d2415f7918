/*
 * Stand-in for the client SDK's ISubscriber binder interface (outside code that this
 * project calls); written from the project's call sites, in the shape the aidl tool generates.
 */
package com.sec.android.allshare.iface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ISubscriber extends IInterface {

    public static abstract class Stub extends Binder implements ISubscriber {
        private static final String DESCRIPTOR = "com.sec.android.allshare.iface.ISubscriber";

        static final int TRANSACTION_requestCVAsync = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_requestCVSync = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_subscribeEvent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unsubscribeEvent = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getServiceVersion = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Returns the local Stub when obj lives in this process, else a Proxy over obj. */
        public static ISubscriber asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISubscriber) {
                return (ISubscriber) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_requestCVAsync: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    CVMessage arg1 = readMessage(data);
                    boolean result = requestCVAsync(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_requestCVSync: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    CVMessage arg1 = readMessage(data);
                    CVMessage result = requestCVSync(arg0, arg1);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_subscribeEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    CVMessage arg1 = readMessage(data);
                    boolean result = subscribeEvent(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unsubscribeEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    CVMessage arg1 = readMessage(data);
                    unsubscribeEvent(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getServiceVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getServiceVersion();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static CVMessage readMessage(Parcel p) {
            return (p.readInt() != 0) ? CVMessage.CREATOR.createFromParcel(p) : null;
        }

        private static void writeMessage(Parcel p, CVMessage cvm) {
            if (cvm != null) {
                p.writeInt(1);
                cvm.writeToParcel(p, 0);
            } else {
                p.writeInt(0);
            }
        }

        private static class Proxy implements ISubscriber {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean requestCVAsync(String subscriber, CVMessage cvm) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(subscriber);
                    writeMessage(data, cvm);
                    mRemote.transact(TRANSACTION_requestCVAsync, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public CVMessage requestCVSync(String subscriber, CVMessage cvm) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(subscriber);
                    writeMessage(data, cvm);
                    mRemote.transact(TRANSACTION_requestCVSync, data, reply, 0);
                    reply.readException();
                    return readMessage(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean subscribeEvent(String subscriber, CVMessage cvm) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(subscriber);
                    writeMessage(data, cvm);
                    mRemote.transact(TRANSACTION_subscribeEvent, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unsubscribeEvent(String subscriber, CVMessage cvm) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(subscriber);
                    writeMessage(data, cvm);
                    mRemote.transact(TRANSACTION_unsubscribeEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getServiceVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getServiceVersion, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public boolean requestCVAsync(String subscriber, CVMessage cvm) throws RemoteException;

    public CVMessage requestCVSync(String subscriber, CVMessage cvm) throws RemoteException;

    public boolean subscribeEvent(String subscriber, CVMessage cvm) throws RemoteException;

    public void unsubscribeEvent(String subscriber, CVMessage cvm) throws RemoteException;

    public String getServiceVersion() throws RemoteException;
}
