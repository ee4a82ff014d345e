/*
 * Defines the Binder callback contract through which a weighing service pushes weight readings,
 * scale info, tare results and zero results to a client. The receiving side subclasses Stub, whose
 * onTransact unpacks each incoming Parcel and calls the matching method. The sending side gets a
 * Proxy from asInterface for a remote binder; it packs the single argument into a Parcel and sends
 * it one-way, so no reply is ever read. Transaction codes, argument order and the descriptor token
 * must match on both sides. Default is a no-op implementation that setDefaultImpl can install as a
 * process-wide fallback for proxies whose transact fails.
 */
package com.mt.retail.platform.weigh;

/**
 * <pre>
 * Weigh Service Callback
 */
public interface IMtWeighServiceListener extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.mt.retail.platform.weigh.IMtWeighServiceListener {
        /**
         * Token written by every Proxy call and checked by enforceInterface on receipt; it is also
         * the key for queryLocalInterface, so changing it breaks both the check and local lookup.
         */
        private static final String DESCRIPTOR = "com.mt.retail.platform.weigh.IMtWeighServiceListener";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface, called in the same
            // process, gets this object back instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.mt.retail.platform.weigh.IMtWeighServiceListener interface,
         * generating a proxy if needed.
         */
        public static com.mt.retail.platform.weigh.IMtWeighServiceListener asInterface(android.os.IBinder obj) {
            // A null binder yields a null listener rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In-process case: calls go straight to the Java object with no Parcel marshalling.
            if (((iin != null) && (iin instanceof com.mt.retail.platform.weigh.IMtWeighServiceListener))) {
                return ((com.mt.retail.platform.weigh.IMtWeighServiceListener) iin);
            }
            // Cross-process case: a new Proxy is created on each call, wrapping the remote binder.
            return new com.mt.retail.platform.weigh.IMtWeighServiceListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Standard descriptor query; answered with the token so the caller can verify
                // which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onWeightChanged: {
                    // Throws SecurityException if the Parcel's token differs from DESCRIPTOR, so a
                    // Parcel meant for another interface never reaches the callback.
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    // Must read in the order Proxy wrote: token first, then this one string.
                    _arg0 = data.readString();
                    // Calls are one-way, so nothing is written to reply and true marks the code as
                    // handled.
                    this.onWeightChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onBaseInfoChanged: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onBaseInfoChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onSetTareFinished: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onSetTareFinished(_arg0);
                    return true;
                }
                case TRANSACTION_onZeroFinished: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // onZeroFinished is the one callback whose argument is an int, matching the
                    // Proxy's writeInt.
                    _arg0 = data.readInt();
                    this.onZeroFinished(_arg0);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder, which handles its own built-in transactions.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Sending side: each method marshals its argument and fires a one-way transaction at
         * mRemote.
         */
        private static class Proxy implements com.mt.retail.platform.weigh.IMtWeighServiceListener {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * <pre>
             *  实时重量信息
             */
            @Override
            public void onWeightChanged(java.lang.String jsonWeightResult) throws android.os.RemoteException {
                // Parcels come from a pool; the finally block returns this one on every path,
                // including exceptions.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jsonWeightResult);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, which is
                    // why the reply Parcel is null.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onWeightChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    // Fallback only when transact reports failure and a default was installed;
                    // otherwise a failed call is silently dropped.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onWeightChanged(jsonWeightResult);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * <pre>
             *  秤信息
             */
            @Override
            public void onBaseInfoChanged(java.lang.String jsonBaseInfo) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jsonBaseInfo);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onBaseInfoChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onBaseInfoChanged(jsonBaseInfo);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * <pre>
             * 设置皮重结果反馈
             */
            @Override
            public void onSetTareFinished(java.lang.String jsonTareResult) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jsonTareResult);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onSetTareFinished, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onSetTareFinished(jsonTareResult);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * <pre>
             * 执行置零结果通知
             */
            @Override
            public void onZeroFinished(int result) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onZeroFinished, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onZeroFinished(result);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Static, so one fallback is shared by every Proxy in the process.
             */
            public static com.mt.retail.platform.weigh.IMtWeighServiceListener sDefaultImpl;
        }

        /**
         * Codes are positional from FIRST_CALL_TRANSACTION; reordering or inserting methods
         * renumbers them and desynchronises sender and receiver.
         */
        static final int TRANSACTION_onWeightChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onBaseInfoChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onSetTareFinished = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onZeroFinished = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * One-shot: once a fallback is set, any later call throws, even with null; a null first
         * call sets nothing and returns false.
         */
        public static boolean setDefaultImpl(com.mt.retail.platform.weigh.IMtWeighServiceListener impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.mt.retail.platform.weigh.IMtWeighServiceListener getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * <pre>
     *  实时重量信息
     */
    public void onWeightChanged(java.lang.String jsonWeightResult) throws android.os.RemoteException;

    /**
     * <pre>
     *  秤信息
     */
    public void onBaseInfoChanged(java.lang.String jsonBaseInfo) throws android.os.RemoteException;

    /**
     * <pre>
     * 设置皮重结果反馈
     */
    public void onSetTareFinished(java.lang.String jsonTareResult) throws android.os.RemoteException;

    /**
     * <pre>
     * 执行置零结果通知
     */
    public void onZeroFinished(int results) throws android.os.RemoteException;

    /**
     * No-op listener; its asBinder returns null, so it exists only as a local object and has no
     * binder to send.
     */
    public static class Default implements com.mt.retail.platform.weigh.IMtWeighServiceListener {
        /**
         * <pre>
         *  实时重量信息
         */
        @Override
        public void onWeightChanged(java.lang.String jsonWeightResult) throws android.os.RemoteException {
        }

        /**
         * <pre>
         *  秤信息
         */
        @Override
        public void onBaseInfoChanged(java.lang.String jsonBaseInfo) throws android.os.RemoteException {
        }

        /**
         * <pre>
         * 设置皮重结果反馈
         */
        @Override
        public void onSetTareFinished(java.lang.String jsonTareResult) throws android.os.RemoteException {
        }

        /**
         * <pre>
         * 执行置零结果通知
         */
        @Override
        public void onZeroFinished(int results) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
