/*
 * Binder interface for sending a notification to another process under a package name, id and tag.
 * asInterface returns the local object when the binder lives in this process, and otherwise wraps
 * it in Proxy, which marshals the arguments after the interface token and sends transaction code
 * 1.
 */
package app.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
	void sendNotification(String packageName, int id, String tag, Notification notification) throws RemoteException;

	abstract class Stub extends Binder implements NotificationSideChannel {

		public static NotificationSideChannel asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			} else {
				android.os.IInterface iin = obj.queryLocalInterface("android.support.v4.app.INotificationSideChannel");
				return iin != null && iin instanceof NotificationSideChannel ? (NotificationSideChannel) iin : new Proxy(obj);
			}
		}

		private static class Proxy implements NotificationSideChannel {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void sendNotification(String packageName, int id, String tag, Notification notification) throws RemoteException {
				Parcel data = Parcel.obtain();

				try {
					// The arguments follow the token in a fixed order: package, id, tag, then the
					// notification.
					data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
					data.writeString(packageName);
					data.writeInt(id);
					data.writeString(tag);
					ParcelWriter.writeParcelable(data, notification, 0);
					// A one-way call has no reply parcel and does not wait.
					remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the parcel to the pool even when transact
					// throws.
					data.recycle();
				}
			}
		}
	}

	class ParcelWriter {
		/**
		 * A leading 1 or 0 tells the reader whether a parcelable follows, so a null notification
		 * is sent as the 0 marker alone.
		 */
		private static <T extends Parcelable> void writeParcelable(Parcel out, T t, int flags) {
			if (t != null) {
				out.writeInt(1);
				t.writeToParcel(out, flags);
			} else {
				out.writeInt(0);
			}
		}
	}
}
