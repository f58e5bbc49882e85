package com.brilabex.sdk.callback;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The navigation app's remote service as RemoteApi, RouteApi and NavigationApi call it. Every
 * query answers with a Bundle that holds "value" or, on failure, "exception". Built like
 * RemoteServiceCallback; the descriptor and the transaction codes follow that file's pattern, as the
 * tree does not give the navigation app's own.
 */
public interface RemoteService extends IInterface {
    public static abstract class RemoteServiceStub extends Binder implements RemoteService {
        private static final String DESCRIPTOR = "com.brilabex.sdk.aidl.IRemoteService";

        static final int SET_ROUTE = 1;
        static final int NAVIGATE_TO = 2;
        static final int APPLY_OPTION = 3;
        static final int NAVIGATE_TO_WAY_POINT = 4;
        static final int SET_VEHICLE_TYPE = 5;
        static final int SET_LOCATION = 6;
        static final int SET_FLAG = 7;
        static final int REGISTER_CALLBACK = 8;
        static final int UNREGISTER_CALLBACK = 9;
        static final int QUERY_BOOLEAN = 10;
        static final int QUERY_STRING = 11;
        static final int GET_APPLICATION_VERSION = 12;

        private static class Proxy implements RemoteService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            /** Sends the written call and reads the answer bundle (null when the service sent none). */
            private Bundle call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    this.remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public Bundle setRoute(Bundle[] points, String retId, int flags) throws RemoteException {
                Parcel data = start();
                data.writeTypedArray(points, 0);
                data.writeString(retId);
                data.writeInt(flags);
                return call(SET_ROUTE, data);
            }

            @Override
            public Bundle navigateTo(String address, int x, int y) throws RemoteException {
                Parcel data = start();
                data.writeString(address);
                data.writeInt(x);
                data.writeInt(y);
                return call(NAVIGATE_TO, data);
            }

            @Override
            public Bundle applyOption(String key, int value) throws RemoteException {
                Parcel data = start();
                data.writeString(key);
                data.writeInt(value);
                return call(APPLY_OPTION, data);
            }

            @Override
            public Bundle navigateToWayPoint(Bundle wayPoint, int messageId, boolean simulation, int speedMultiplier) throws RemoteException {
                Parcel data = start();
                writeBundle(data, wayPoint);
                data.writeInt(messageId);
                data.writeInt(simulation ? 1 : 0);
                data.writeInt(speedMultiplier);
                return call(NAVIGATE_TO_WAY_POINT, data);
            }

            @Override
            public Bundle setVehicleType(int vehicleType) throws RemoteException {
                Parcel data = start();
                data.writeInt(vehicleType);
                return call(SET_VEHICLE_TYPE, data);
            }

            @Override
            public Bundle setLocation(String name, int latitude, int longitude) throws RemoteException {
                Parcel data = start();
                data.writeString(name);
                data.writeInt(latitude);
                data.writeInt(longitude);
                return call(SET_LOCATION, data);
            }

            @Override
            public void setFlag(boolean flag) throws RemoteException {
                Parcel data = start();
                data.writeInt(flag ? 1 : 0);
                call(SET_FLAG, data);
            }

            @Override
            public void registerCallback(RemoteServiceCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(REGISTER_CALLBACK, data);
            }

            @Override
            public void unregisterCallback(RemoteServiceCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(UNREGISTER_CALLBACK, data);
            }

            @Override
            public Bundle queryBoolean(int serviceFunction) throws RemoteException {
                Parcel data = start();
                data.writeInt(serviceFunction);
                return call(QUERY_BOOLEAN, data);
            }

            @Override
            public Bundle queryString(String value, int serviceFunction) throws RemoteException {
                Parcel data = start();
                data.writeString(value);
                data.writeInt(serviceFunction);
                return call(QUERY_STRING, data);
            }

            @Override
            public Bundle getApplicationVersion(int packageFlags) throws RemoteException {
                Parcel data = start();
                data.writeInt(packageFlags);
                return call(GET_APPLICATION_VERSION, data);
            }
        }

        public RemoteServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object directly when the binder lives in this process, otherwise wraps
         * it in a Proxy; null in gives null out.
         */
        public static RemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof RemoteService)) {
                return (RemoteService) iin;
            }
            return new Proxy(obj);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /** A bundle travels as a presence flag (1 or 0) and, when present, its parcel. */
        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            }
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < SET_ROUTE || code > GET_APPLICATION_VERSION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Bundle result = null;
            switch (code) {
                case SET_ROUTE:
                    result = setRoute(data.createTypedArray(Bundle.CREATOR), data.readString(), data.readInt());
                    break;
                case NAVIGATE_TO:
                    result = navigateTo(data.readString(), data.readInt(), data.readInt());
                    break;
                case APPLY_OPTION:
                    result = applyOption(data.readString(), data.readInt());
                    break;
                case NAVIGATE_TO_WAY_POINT:
                    result = navigateToWayPoint(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null,
                            data.readInt(), data.readInt() != 0, data.readInt());
                    break;
                case SET_VEHICLE_TYPE:
                    result = setVehicleType(data.readInt());
                    break;
                case SET_LOCATION:
                    result = setLocation(data.readString(), data.readInt(), data.readInt());
                    break;
                case SET_FLAG:
                    setFlag(data.readInt() != 0);
                    break;
                case REGISTER_CALLBACK:
                    registerCallback(RemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case UNREGISTER_CALLBACK:
                    unregisterCallback(RemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case QUERY_BOOLEAN:
                    result = queryBoolean(data.readInt());
                    break;
                case QUERY_STRING:
                    result = queryString(data.readString(), data.readInt());
                    break;
                case GET_APPLICATION_VERSION:
                    result = getApplicationVersion(data.readInt());
                    break;
            }
            reply.writeNoException();
            writeBundle(reply, result);
            return true;
        }
    }

    Bundle setRoute(Bundle[] points, String retId, int flags) throws RemoteException;

    Bundle navigateTo(String address, int x, int y) throws RemoteException;

    Bundle applyOption(String key, int value) throws RemoteException;

    Bundle navigateToWayPoint(Bundle wayPoint, int messageId, boolean simulation, int speedMultiplier) throws RemoteException;

    Bundle setVehicleType(int vehicleType) throws RemoteException;

    Bundle setLocation(String name, int latitude, int longitude) throws RemoteException;

    void setFlag(boolean flag) throws RemoteException;

    void registerCallback(RemoteServiceCallback callback) throws RemoteException;

    void unregisterCallback(RemoteServiceCallback callback) throws RemoteException;

    Bundle queryBoolean(int serviceFunction) throws RemoteException;

    Bundle queryString(String value, int serviceFunction) throws RemoteException;

    Bundle getApplicationVersion(int packageFlags) throws RemoteException;
}
