/*
 * Defines the binder interface of the management app's SDK service and its hand-written transport.
 * Stub.asInterface wraps a binder. Proxy marshals each call into a Parcel headed by the interface
 * token, and Stub.onTransact checks that token, reads the arguments in the same order, calls the
 * implementation and writes the result. Both sides must agree on the transaction codes and on
 * argument order and encoding: strings, bundles, ints for booleans, and a presence int before an
 * optional file descriptor. Results go back as an int (booleans as 1 or 0), as a string, or as
 * nothing for void calls.
 */
package com.lanrilor.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * The management (anchor) app's SDK service, bound with the action
 * "com.lanrilor.sdk.ILanriLorSDKService": the calls SDKManager and SecureAppInfo make.
 * The profile JSON of SDKProfileManager is the service response (getResponse).
 */
public interface AnchorService extends IInterface {

    int getVersion() throws RemoteException;

    void registerClient(String packageName) throws RemoteException;

    int getStatus() throws RemoteException;

    String getResponse() throws RemoteException;

    String getSettingsJson() throws RemoteException;

    int queryStatus(String message) throws RemoteException;

    boolean fetchSettingsFlag(String key) throws RemoteException;

    void reportOpData(Bundle data) throws RemoteException;

    int uploadLogs(ParcelFileDescriptor logs) throws RemoteException;

    String getEnrollmentUsername(Bundle requestData) throws RemoteException;

    String getEnrollmentPassword(Bundle requestData) throws RemoteException;

    String register(Bundle requestData, String appId, boolean forceRefresh) throws RemoteException;

    String getUserId(Bundle requestData) throws RemoteException;

    boolean updateEnrollmentCredentials(String userName, String password) throws RemoteException;

    boolean registerProfileUpdateListener(String packageName) throws RemoteException;

    /**
     * The service side: the agent returns a Stub from onBind; a client in another process gets a Proxy.
     */
    abstract class Stub extends Binder implements AnchorService {
        static final String DESCRIPTOR = "com.lanrilor.sdk.ILanriLorSDKService";
        /**
         * Codes are positional from FIRST_CALL_TRANSACTION and must match the remote service.
         * Inserting a method in the middle renumbers every later call, so a new call goes after
         * REGISTER_PROFILE_UPDATE_LISTENER, which onTransact also uses as its upper bound.
         */
        static final int GET_VERSION = FIRST_CALL_TRANSACTION;
        static final int REGISTER_CLIENT = FIRST_CALL_TRANSACTION + 1;
        static final int GET_STATUS = FIRST_CALL_TRANSACTION + 2;
        static final int GET_RESPONSE = FIRST_CALL_TRANSACTION + 3;
        static final int GET_SETTINGS_JSON = FIRST_CALL_TRANSACTION + 4;
        static final int QUERY_STATUS = FIRST_CALL_TRANSACTION + 5;
        static final int FETCH_SETTINGS_FLAG = FIRST_CALL_TRANSACTION + 6;
        static final int REPORT_OP_DATA = FIRST_CALL_TRANSACTION + 7;
        static final int UPLOAD_LOGS = FIRST_CALL_TRANSACTION + 8;
        static final int GET_ENROLLMENT_USERNAME = FIRST_CALL_TRANSACTION + 9;
        static final int GET_ENROLLMENT_PASSWORD = FIRST_CALL_TRANSACTION + 10;
        static final int REGISTER = FIRST_CALL_TRANSACTION + 11;
        static final int GET_USER_ID = FIRST_CALL_TRANSACTION + 12;
        static final int UPDATE_ENROLLMENT_CREDENTIALS = FIRST_CALL_TRANSACTION + 13;
        static final int REGISTER_PROFILE_UPDATE_LISTENER = FIRST_CALL_TRANSACTION + 14;

        /**
         * Marks a void call so that onTransact writes no result. A String call that returns null
         * stays distinct from this and is written as a null string.
         */
        private static final Object NO_RESULT = new Object();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AnchorService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from the same process yields the Stub itself, found through the
            // attachInterface call in the constructor, so calls run directly. Any other binder is
            // wrapped in a Proxy that marshals each call.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof AnchorService ? (AnchorService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the fifteen declared calls go to Binder's default handling, which
            // covers the system transactions.
            if (code < GET_VERSION || code > REGISTER_PROFILE_UPDATE_LISTENER) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the incoming parcel does not start with this
            // DESCRIPTOR token, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            // Bundles are read with this class's loader so that Parcelable values inside them can
            // be recreated.
            ClassLoader loader = getClass().getClassLoader();
            Object result = NO_RESULT;
            switch (code) {
                case GET_VERSION: result = getVersion(); break;
                case REGISTER_CLIENT: registerClient(data.readString()); break;
                case GET_STATUS: result = getStatus(); break;
                case GET_RESPONSE: result = getResponse(); break;
                case GET_SETTINGS_JSON: result = getSettingsJson(); break;
                case QUERY_STATUS: result = queryStatus(data.readString()); break;
                case FETCH_SETTINGS_FLAG: result = fetchSettingsFlag(data.readString()); break;
                case REPORT_OP_DATA: reportOpData(data.readBundle(loader)); break;
                // The proxy writes 1 and then the descriptor, or 0 alone for null, so the leading
                // int decides whether a descriptor follows.
                case UPLOAD_LOGS: result = uploadLogs(data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null); break;
                case GET_ENROLLMENT_USERNAME: result = getEnrollmentUsername(data.readBundle(loader)); break;
                case GET_ENROLLMENT_PASSWORD: result = getEnrollmentPassword(data.readBundle(loader)); break;
                // Arguments come in the order register writes them: the bundle, then appId, then
                // forceRefresh as an int where any non-zero value means true.
                case REGISTER: result = register(data.readBundle(loader), data.readString(), data.readInt() != 0); break;
                case GET_USER_ID: result = getUserId(data.readBundle(loader)); break;
                case UPDATE_ENROLLMENT_CREDENTIALS: result = updateEnrollmentCredentials(data.readString(), data.readString()); break;
                // Only REGISTER_PROFILE_UPDATE_LISTENER reaches here, because the range check
                // above admits just the fifteen codes.
                default: result = registerProfileUpdateListener(data.readString());
            }
            // the reply is written once the call returned; an exception thrown above goes back instead
            reply.writeNoException();
            // Encoding examples: getVersion returning 3 writes the int 3, and fetchSettingsFlag
            // returning true writes 1. getResponse writes its string or null. registerClient and
            // reportOpData write nothing after the no-exception header.
            if (result instanceof Integer) {
                reply.writeInt((Integer) result);
            } else if (result instanceof Boolean) {
                reply.writeInt((Boolean) result ? 1 : 0);
            } else if (result != NO_RESULT) {
                reply.writeString((String) result);
            }
            return true;
        }

        private static final class Proxy implements AnchorService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call; the reply is read by the caller and recycled by it. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // Ownership of the parcels: the request is recycled here in every case. The reply
                // is recycled here only when transact or readException throws; otherwise it passes
                // to the caller. readException rethrows an exception that the service wrote in
                // place of a result.
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Every request starts with the interface token that enforceInterface checks on the
             * service side.
             */
            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Reads the single int result and recycles the reply whether or not the read succeeds.
             * readString does the same for a string result.
             */
            private int readInt(Parcel reply) {
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private String readString(Parcel reply) {
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            private static Parcel withString(String value) {
                Parcel data = request();
                data.writeString(value);
                return data;
            }

            @Override
            public int getVersion() throws RemoteException {
                return readInt(call(GET_VERSION, request()));
            }

            @Override
            public void registerClient(String packageName) throws RemoteException {
                // call has already rethrown any remote exception, so with no result to read the
                // reply is only recycled.
                call(REGISTER_CLIENT, withString(packageName)).recycle();
            }

            @Override
            public int getStatus() throws RemoteException {
                return readInt(call(GET_STATUS, request()));
            }

            @Override
            public String getResponse() throws RemoteException {
                return readString(call(GET_RESPONSE, request()));
            }

            @Override
            public String getSettingsJson() throws RemoteException {
                return readString(call(GET_SETTINGS_JSON, request()));
            }

            @Override
            public int queryStatus(String message) throws RemoteException {
                return readInt(call(QUERY_STATUS, withString(message)));
            }

            @Override
            public boolean fetchSettingsFlag(String key) throws RemoteException {
                // Booleans travel as ints: any non-zero reply means true, matching the 1 or 0 that
                // the Stub writes.
                return readInt(call(FETCH_SETTINGS_FLAG, withString(key))) != 0;
            }

            @Override
            public void reportOpData(Bundle opData) throws RemoteException {
                Parcel data = request();
                data.writeBundle(opData);
                call(REPORT_OP_DATA, data).recycle();
            }

            @Override
            public int uploadLogs(ParcelFileDescriptor logs) throws RemoteException {
                Parcel data = request();
                // A presence flag goes before the descriptor so that null can be sent, and the
                // Stub reads this flag first.
                data.writeInt(logs != null ? 1 : 0);
                if (logs != null) {
                    logs.writeToParcel(data, 0);
                }
                return readInt(call(UPLOAD_LOGS, data));
            }

            private static Parcel withBundle(Bundle requestData) {
                Parcel data = request();
                data.writeBundle(requestData);
                return data;
            }

            @Override
            public String getEnrollmentUsername(Bundle requestData) throws RemoteException {
                return readString(call(GET_ENROLLMENT_USERNAME, withBundle(requestData)));
            }

            @Override
            public String getEnrollmentPassword(Bundle requestData) throws RemoteException {
                return readString(call(GET_ENROLLMENT_PASSWORD, withBundle(requestData)));
            }

            @Override
            public String register(Bundle requestData, String appId, boolean forceRefresh) throws RemoteException {
                Parcel data = withBundle(requestData);
                data.writeString(appId);
                data.writeInt(forceRefresh ? 1 : 0);
                return readString(call(REGISTER, data));
            }

            @Override
            public String getUserId(Bundle requestData) throws RemoteException {
                return readString(call(GET_USER_ID, withBundle(requestData)));
            }

            @Override
            public boolean updateEnrollmentCredentials(String userName, String password) throws RemoteException {
                // userName and password are written in that order after the token, and the Stub
                // reads them back as two strings in the same order.
                Parcel data = withString(userName);
                data.writeString(password);
                return readInt(call(UPDATE_ENROLLMENT_CREDENTIALS, data)) != 0;
            }

            @Override
            public boolean registerProfileUpdateListener(String packageName) throws RemoteException {
                return readInt(call(REGISTER_PROFILE_UPDATE_LISTENER, withString(packageName))) != 0;
            }
        }
    }
}
