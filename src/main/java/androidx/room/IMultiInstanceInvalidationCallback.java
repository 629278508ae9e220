/*
 * Carries table-invalidation notices across a Binder boundary. A caller holding an IBinder gets an
 * IMultiInstanceInvalidationCallback from Stub.asInterface. It is the Stub itself when the binder
 * is in the same process, otherwise a Proxy wrapping the binder. Proxy.onInvalidation packs the
 * descriptor and the table names into a Parcel and sends transaction code 1. On the receiving
 * side, Stub.onTransact checks the descriptor, unpacks the array and calls the concrete
 * onInvalidation.
 */
package androidx.room;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiInstanceInvalidationCallback extends IInterface {

    void onInvalidation(String[] tables) throws RemoteException;

    abstract class Stub extends Binder implements IMultiInstanceInvalidationCallback {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return the object
            // itself, which asInterface relies on to skip the Proxy.
            attachInterface(this, "androidx.room.IMultiInstanceInvalidationCallback");
        }

        public static IMultiInstanceInvalidationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IMultiInstanceInvalidationCallback)) ? new Proxy(binder) : (IMultiInstanceInvalidationCallback) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                // Reads must mirror the writes in Proxy.onInvalidation: the interface token first,
                // then the string array.
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
                onInvalidation(data.createStringArray());
                return true;
            } else if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString("androidx.room.IMultiInstanceInvalidationCallback");
                return true;
            }
        }

        private static class Proxy implements IMultiInstanceInvalidationCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onInvalidation(String[] tables) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    data.writeStringArray(tables);
                    // Flag 1 is passed with a null reply parcel, so nothing is read back and no
                    // readException check is made.
                    mRemote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
