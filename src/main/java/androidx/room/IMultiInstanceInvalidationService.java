/*
 * Lets processes register for and broadcast table invalidations through one Binder service.
 * Clients get the interface from Stub.asInterface, which returns the in-process Stub directly or
 * wraps a remote binder in a Proxy. Proxy methods marshal their arguments into a Parcel under
 * transaction codes 1 (register), 2 (unregister) and 3 (broadcast). Stub.onTransact dispatches on
 * the same codes and reads the fields in the exact order they were written. Register returns an
 * int through the reply parcel, and unregister and broadcast each take an int identifier;
 * broadcast sends no reply.
 */
package androidx.room;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiInstanceInvalidationService extends IInterface {

    void broadcastInvalidation(int identifier, String[] tables) throws RemoteException;

    int registerCallback(IMultiInstanceInvalidationCallback callback, String name) throws RemoteException;

    void unregisterCallback(IMultiInstanceInvalidationCallback callback, int identifier) throws RemoteException;

    abstract class Stub extends Binder implements IMultiInstanceInvalidationService {

        public Stub() {
            // Makes queryLocalInterface return this object, so in-process callers bypass the
            // Proxy.
            attachInterface(this, "androidx.room.IMultiInstanceInvalidationService");
        }

        public static IMultiInstanceInvalidationService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationService");
            // A local object that does not implement this interface is treated like a remote
            // binder and wrapped.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IMultiInstanceInvalidationService)) ? new Proxy(binder) : (IMultiInstanceInvalidationService) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
                // The binder read here is wrapped by
                // IMultiInstanceInvalidationCallback.Stub.asInterface. A callback from the same
                // process therefore arrives as its own object, a remote one arrives as a callback
                // Proxy, and a null binder gives a null callback.
                int registerCallback = registerCallback(IMultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                // writeNoException must come before the result, because Proxy.registerCallback
                // calls readException before readInt.
                reply.writeNoException();
                reply.writeInt(registerCallback);
                return true;
            } else if (code == 2) {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
                unregisterCallback(IMultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
                reply.writeNoException();
                return true;
            } else if (code == 3) {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
                // No reply is written, which matches the Proxy sending this code with a null reply
                // parcel.
                broadcastInvalidation(data.readInt(), data.createStringArray());
                return true;
            } else if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString("androidx.room.IMultiInstanceInvalidationService");
                return true;
            }
        }

        private static class Proxy implements IMultiInstanceInvalidationService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public int registerCallback(IMultiInstanceInvalidationCallback callback, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationService");
                    // A null callback is sent as a null binder, which the Stub side turns back
                    // into a null callback.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(name);
                    this.mRemote.transact(1, data, reply, 0);
                    // Rethrows any exception the Stub side wrote in place of writeNoException,
                    // before the int is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels are recycled on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IMultiInstanceInvalidationCallback callback, int identifier) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeInt(identifier);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void broadcastInvalidation(int identifier, String[] tables) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationService");
                    data.writeInt(identifier);
                    data.writeStringArray(tables);
                    // Flag 1 is passed with no reply parcel, so unlike the other two calls this
                    // one reads nothing back.
                    this.mRemote.transact(3, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
