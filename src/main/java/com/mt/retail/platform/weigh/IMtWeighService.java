/*
 * Defines the Binder contract of a weighing service along with a no-op Default implementation and
 * the Stub and Proxy pair that carry calls between processes. A client gets an IMtWeighService
 * from Stub.asInterface, and each Proxy method writes the interface token and its arguments into a
 * Parcel and sends them under a fixed transaction code. On the service side Stub.onTransact checks
 * the token, reads the arguments in the same order, calls the concrete method and writes a
 * no-exception header followed by the result. Both sides must agree on the transaction numbering
 * and on the field order within each parcel. A process-wide fallback implementation can be set
 * once and is used by any Proxy whose transact call returns false.
 */
package com.mt.retail.platform.weigh;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Represents available functions of a MT balance.
 *
 * Weight changes are reported over a registered callback.
 * Methods read, write and set maintenance command allow this interface
 * to be used for other devices as well.
 */

public interface IMtWeighService extends IInterface {
    /**
     * Returns the base info as a string, or null from Default.
     */
    String getBaseInfo() throws RemoteException;

    String getWeight() throws RemoteException;

    /**
     * Blocking zero request whose int is returned to the caller; setZeroAsync below has the same
     * int reply shape over IPC.
     */
    int setZero() throws RemoteException;

    int setZeroAsync() throws RemoteException;

    /**
     * Taring according to the range. {@param strTareValue requested tare value.}, {@return actual tare value}.
     */
    String setPresetTare(String strTareValue) throws RemoteException;

    /**
     * Taring according to the range. {@param strTareValue requested tare value.}.
     */
    int setPresetTareAsync(String strTareValue) throws RemoteException;

    /**
     * Returns the tare result as a string, while setTareAsync returns only an int status.
     */
    String setTare() throws RemoteException;

    int setTareAsync() throws RemoteException;

    int clearTare() throws RemoteException;

    int openCashDrawer() throws RemoteException;

    /**
     * The listener travels as a strong binder, so the service side receives a proxy to the
     * client's listener object rather than a copy.
     */
    void registerCallback(IMtWeighServiceListener callback) throws RemoteException;

    void unregisterCallback(IMtWeighServiceListener callback) throws RemoteException;

    /**
     * data is an out parameter: only timeOut is sent, and the service's filled-in result is copied
     * back into data when the reply carries one.
     */
    int read(MtWeighResult data, int timeOut) throws RemoteException;

    /**
     * A {@param data} string containing the data to be written.
     */
    int write(String data) throws RemoteException;

    /**
     * Sends a maintenance command to the MtWeighService.
     */
    int setMaintenanceCommand(int iCommand, int iInfo, String strData) throws RemoteException;


    /**
     * Default implementation for {@link IMtWeighService}.
     */
    class Default implements IMtWeighService {
        /**
         * Every Default method does nothing and returns null or 0, so a caller cannot tell a
         * Default reply from a real zero result.
         */
        @Override
        public String getBaseInfo() throws RemoteException {
            return null;
        }

        @Override
        public String getWeight() throws RemoteException {
            return null;
        }

        @Override
        public int setZero() throws RemoteException {
            return 0;
        }

        @Override
        public int setZeroAsync() throws RemoteException {
            return 0;
        }

        @Override
        public String setPresetTare(String strTareValue) throws RemoteException {
            return null;
        }

        @Override
        public int setPresetTareAsync(final String strTareValue) throws RemoteException {
            return 0;
        }

        @Override
        public String setTare() throws RemoteException {
            return null;
        }

        @Override
        public int setTareAsync() throws RemoteException {
            return 0;
        }

        @Override
        public int clearTare() throws RemoteException {
            return 0;
        }

        @Override
        public int openCashDrawer() throws RemoteException {
            return 0;
        }

        /**
         * Default ignores callback registration and removal, so no listener events come from it.
         */
        @Override
        public void registerCallback(IMtWeighServiceListener callback) throws RemoteException {
        }

        @Override
        public void unregisterCallback(IMtWeighServiceListener callback) throws RemoteException {
        }

        @Override
        public int read(MtWeighResult data, int timeOut) throws RemoteException {
            return 0;
        }

        @Override
        public int write(String data) throws RemoteException {
            return 0;
        }

        @Override
        public int setMaintenanceCommand(int iCommand, int iInfo, String strData) throws RemoteException {
            return 0;
        }

        /**
         * No Binder backs a Default, so asBinder gives null.
         */
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IMtWeighService {
        /**
         * Interface token written by every Proxy call, checked by enforceInterface in onTransact
         * and used as the key for queryLocalInterface; both processes must use the identical
         * string.
         */
        private static final String DESCRIPTOR = "com.mt.retail.platform.weigh.IMtWeighService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface on the same binder
            // return this instance, so in-process callers skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.mt.retail.platform.weigh.IMtWeighService interface,
         * generating a proxy if needed.
         */
        public static IMtWeighService asInterface(android.os.IBinder obj) {
            // A null binder, for example from a service not yet bound, yields null instead of a
            // Proxy.
            if (obj == null) {
                return null;
            }
            // When the binder lives in this process, the local stub is returned directly and calls
            // run as plain method calls.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMtWeighService) {
                return (IMtWeighService) iin;
            }
            // A remote binder gets a fresh Proxy on each call; Proxy instances keep no state
            // beyond the binder.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The stub itself is the Binder that gets handed to other processes.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            // Dispatches on the transaction code; each case must read arguments in exactly the
            // order the matching Proxy method writes them.
            switch (code) {
                // Answers a descriptor query without checking a token, since the caller is asking
                // which interface this is.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getBaseInfo: {
                    // enforceInterface consumes the token written by Proxy and throws
                    // SecurityException when it is not DESCRIPTOR, so mismatched clients are
                    // rejected before the method runs.
                    data.enforceInterface(DESCRIPTOR);
                    String baseInfo = this.getBaseInfo();
                    // The no-exception header must come before the result, because Proxy calls
                    // readException before reading the value.
                    reply.writeNoException();
                    reply.writeString(baseInfo);
                    return true;
                }
                case TRANSACTION_getWeight: {
                    data.enforceInterface(DESCRIPTOR);
                    String weightInfo = this.getWeight();
                    reply.writeNoException();
                    reply.writeString(weightInfo);
                    return true;
                }
                case TRANSACTION_setZero: {
                    data.enforceInterface(DESCRIPTOR);
                    int setZeroResult = this.setZero();
                    reply.writeNoException();
                    reply.writeInt(setZeroResult);
                    return true;
                }
                case TRANSACTION_setZeroAsync: {
                    data.enforceInterface(DESCRIPTOR);
                    int setZeroResult = this.setZeroAsync();
                    reply.writeNoException();
                    reply.writeInt(setZeroResult);
                    return true;
                }
                case TRANSACTION_setPresetTare: {
                    data.enforceInterface(DESCRIPTOR);
                    // The tare value may be null; writeString and readString carry null across as
                    // null.
                    String strTareValue = data.readString();
                    String setTareResult = this.setPresetTare(strTareValue);
                    reply.writeNoException();
                    reply.writeString(setTareResult);
                    return true;
                }
                case TRANSACTION_setPresetTareAsync: {
                    data.enforceInterface(DESCRIPTOR);
                    String strTareValue = data.readString();
                    int setTareResult = this.setPresetTareAsync(strTareValue);
                    reply.writeNoException();
                    reply.writeInt(setTareResult);
                    return true;
                }
                case TRANSACTION_setTare: {
                    data.enforceInterface(DESCRIPTOR);
                    String setTareResult = this.setTare();
                    reply.writeNoException();
                    reply.writeString(setTareResult);
                    return true;
                }
                case TRANSACTION_setTareAsync: {
                    data.enforceInterface(DESCRIPTOR);
                    int setTareResult = this.setTareAsync();
                    reply.writeNoException();
                    reply.writeInt(setTareResult);
                    return true;
                }
                case TRANSACTION_clearTare: {
                    data.enforceInterface(DESCRIPTOR);
                    int clearTareResult = this.clearTare();
                    reply.writeNoException();
                    reply.writeInt(clearTareResult);
                    return true;
                }
                case TRANSACTION_openCashDrawer: {
                    data.enforceInterface(DESCRIPTOR);
                    int retOpenDrawer = this.openCashDrawer();
                    reply.writeNoException();
                    reply.writeInt(retOpenDrawer);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IMtWeighServiceListener callback;
                    // The binder is wrapped as a listener; a null binder from the client gives a
                    // null callback passed to registerCallback.
                    callback = IMtWeighServiceListener.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IMtWeighServiceListener callback;
                    // Removal builds the listener the same way as registration, so the
                    // implementation must match callbacks by their binder rather than by object
                    // identity of these wrappers.
                    callback = IMtWeighServiceListener.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_read: {
                    data.enforceInterface(DESCRIPTOR);
                    // A new empty result object is filled by the implementation, because the
                    // client never sends its own MtWeighResult contents.
                    MtWeighResult weighResult = new MtWeighResult();
                    int timeOut;
                    timeOut = data.readInt();
                    int result = this.read(weighResult, timeOut);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // The 1 flags that a parcelable follows; Proxy reads this flag and only then
                    // calls readFromParcel, so the two writes must stay in this order.
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value while it is
                    // written into the reply.
                    weighResult.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_write: {
                    data.enforceInterface(DESCRIPTOR);
                    String writeData;
                    // The written data arrives as a single string, possibly null.
                    writeData = data.readString();
                    int result = this.write(writeData);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setMaintenanceCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    int cmd;
                    // Command, info and data are read in the same order Proxy writes them: int,
                    // int, then string.
                    cmd = data.readInt();
                    int info;
                    info = data.readInt();
                    String strData;
                    strData = data.readString();
                    int result = this.setMaintenanceCommand(cmd, info, strData);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's own handling, which covers system
            // transactions such as ping and dump.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy implementation for {@link IMtWeighService}.
         */
        private static class Proxy implements IMtWeighService {
            /**
             * Process-wide fallback shared by all Proxy instances; it is set only through
             * Stub.setDefaultImpl and read through Stub.getDefaultImpl.
             */
            public static IMtWeighService sDefaultImpl;
            /**
             * Remote binder that every call transacts on; it is also what asBinder hands back, so
             * the Proxy can be passed on as the same remote object.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Every Proxy method follows this shape: obtain two parcels, write the token and
             * arguments, transact with flags 0 for a blocking two-way call, then read the reply.
             */
            @Override
            public String getBaseInfo() throws RemoteException {
                String baseInfoReturnValue;
                android.os.Parcel requestData = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    requestData.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side did not handle the code; only
                    // then, and only if a default is set, is the call delegated to it.
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_getBaseInfo, requestData, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getBaseInfo();
                    }
                    // Rethrows any exception the service wrote into the reply, so a service-side
                    // failure surfaces here before the result is read.
                    reply.readException();
                    baseInfoReturnValue = reply.readString();
                } finally {
                    // Both parcels are recycled on every exit path, including the early delegated
                    // return and a thrown exception, so they go back to the pool.
                    reply.recycle();
                    requestData.recycle();
                }
                return baseInfoReturnValue;
            }

            @Override
            public String getWeight() throws RemoteException {
                String returnValue;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same shape as getBaseInfo but with the getWeight code; the reply carries one
                    // string.
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_getWeight, data, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getWeight();
                    }
                    reply.readException();
                    returnValue = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return returnValue;
            }

            @Override
            public int setZero() throws RemoteException {
                int result;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The zero result comes back as a single int after the exception header.
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_setZero, data, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().setZero();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int setZeroAsync() throws RemoteException {
                int result;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same reply layout as setZero, so only the transaction code tells the service
                    // which method to run.
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_setZeroAsync, data, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().setZeroAsync();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String setPresetTare(String strTareValue) throws RemoteException {
                String returnValue;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The tare value is written after the token, matching the readString in the
                    // setPresetTare case of onTransact.
                    data.writeString(strTareValue);
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_setPresetTare, data, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().setPresetTare(strTareValue);
                    }
                    reply.readException();
                    returnValue = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return returnValue;
            }

            @Override
            public int setPresetTareAsync(final String strTareValue) throws RemoteException {
                int result;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the same single string as setPresetTare, but the reply is an int
                    // status rather than a string.
                    data.writeString(strTareValue);
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_setPresetTareAsync, data, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().setPresetTareAsync(strTareValue);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String setTare() throws RemoteException {
                String setTareReturnValue;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends no arguments beyond the token; the reply is one string.
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_setTare, data, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().setTare();
                    }
                    reply.readException();
                    setTareReturnValue = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return setTareReturnValue;
            }

            @Override
            public int setTareAsync() throws RemoteException {
                int result;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same request as setTare under a different code; the reply is an int.
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_setTareAsync, data, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().setTareAsync();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int clearTare() throws RemoteException {
                int result;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends only the token and reads one int back.
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_clearTare, data, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().clearTare();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int openCashDrawer() throws RemoteException {
                int result;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends only the token and reads one int back, the same layout as clearTare.
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_openCashDrawer, data, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().openCashDrawer();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void registerCallback(IMtWeighServiceListener callback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the listener's binder, or null when no listener is given, so the
                    // service sees the exact binder the client owns.
                    data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        // The delegated call has no return value, so the method returns here to
                        // skip reading the reply.
                        Stub.getDefaultImpl().registerCallback(callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IMtWeighServiceListener callback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the same binder that registerCallback sent, so the service can match
                    // the listener to remove.
                    data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().unregisterCallback(callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int read(MtWeighResult data, int timeOut) throws RemoteException {
                int result;
                android.os.Parcel requestData = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    requestData.writeInterfaceToken(DESCRIPTOR);
                    // Only the timeout is sent; the caller's data object is not written into the
                    // request.
                    requestData.writeInt(timeOut);
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_read, requestData, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().read(data, timeOut);
                    }
                    reply.readException();
                    result = reply.readInt();
                    // data is filled from the reply only when the flag is non-zero; otherwise it
                    // keeps whatever it held before the call.
                    if ((0 != reply.readInt())) {
                        data.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    requestData.recycle();
                }
                return result;
            }

            @Override
            public int write(String writeData) throws RemoteException {
                int result;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The string is sent as is, and null stays null.
                    data.writeString(writeData);
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_write, data, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().write(writeData);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int setMaintenanceCommand(int cmd, int info, String data) throws RemoteException {
                int result;
                android.os.Parcel requestData = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    requestData.writeInterfaceToken(DESCRIPTOR);
                    // The arguments are written as cmd, info, data, the order the
                    // setMaintenanceCommand case of onTransact reads them.
                    requestData.writeInt(cmd);
                    requestData.writeInt(info);
                    requestData.writeString(data);
                    boolean isRemoteCallSuccessfull = mRemote.transact(TRANSACTION_setMaintenanceCommand, requestData, reply, 0);
                    if (!isRemoteCallSuccessfull && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().setMaintenanceCommand(cmd, info, data);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    requestData.recycle();
                }
                return result;
            }
        }

        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order, for example setTare
         * is FIRST_CALL_TRANSACTION + 6 and setMaintenanceCommand is + 14; client and service must
         * be built with the same numbering or calls land on the wrong method.
         */
        static final int TRANSACTION_getBaseInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getWeight = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setZero = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setZeroAsync = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setPresetTare = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setPresetTareAsync = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_setTare = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setTareAsync = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_clearTare = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_openCashDrawer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_read = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_write = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_setMaintenanceCommand = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);

        /**
         * Stores the first non-null implementation and returns true; passing null while none is
         * set returns false; any call once one is set throws IllegalStateException, even with
         * null, so the fallback cannot be replaced.
         */
        public static boolean setDefaultImpl(IMtWeighService impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                if (Proxy.sDefaultImpl != null) {
                    throw new IllegalStateException("setDefaultImpl() called twice");
                }
                return false;
            }
        }

        /**
         * Returns null until setDefaultImpl succeeds, in which case Proxy methods do not delegate.
         */
        public static IMtWeighService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
