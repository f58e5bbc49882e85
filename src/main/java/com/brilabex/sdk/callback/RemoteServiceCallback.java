/*
 * Defines a Binder callback interface with three one-way notifications, plus its Stub and Proxy
 * pair for crossing process boundaries. A caller holding a remote IBinder gets a Proxy from
 * asInterface. The Proxy's methods write their arguments into a Parcel and send them with
 * transaction code 1, 2 or 3. On the receiving side, Stub.onTransact checks the interface token,
 * reads the same fields in the same order and calls the matching abstract method. Both sides must
 * agree on the descriptor string and on the write and read order of each code's fields.
 */
package com.brilabex.sdk.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteServiceCallback extends IInterface {
    public static abstract class Stub extends Binder implements RemoteServiceCallback {
        /**
         * Interface token written by every Proxy call and checked by onTransact; enforceInterface
         * rejects a parcel carrying another token before any field is read.
         */
        private static final String DESCRIPTOR = "com.brilabex.sdk.aidl.IRemoteServiceCallback";

        private static class Proxy implements RemoteServiceCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.brilabex.sdk.callback.RemoteServiceCallback
            public void onEvent(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(message);
                    // Flag 1 is the one-way flag, so transact returns without waiting and no reply
                    // parcel is needed; the call cannot report the receiver's result.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.brilabex.sdk.callback.RemoteServiceCallback
            public void onFlag(boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Booleans travel as an int, 1 for true and 0 for false; onTransact maps any
                    // nonzero value back to true.
                    data.writeInt(flag ? 1 : 0);
                    this.remote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.brilabex.sdk.callback.RemoteServiceCallback
            public void onString(String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(text);
                    this.remote.transact(3, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object as the local implementation for DESCRIPTOR, so asInterface in
            // the same process finds it through queryLocalInterface.
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the binder lives in this process, the object itself is returned and calls skip
            // parceling; otherwise a Proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof RemoteServiceCallback)) {
                return (RemoteServiceCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onEvent(data.readInt(), data.readString());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onFlag(data.readInt() != 0);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    onString(data.readString());
                    return true;
                // Standard interface-descriptor query code; it answers with DESCRIPTOR in the
                // reply.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onEvent(int code, String message) throws RemoteException;

    void onFlag(boolean flag) throws RemoteException;

    void onString(String text) throws RemoteException;
}
