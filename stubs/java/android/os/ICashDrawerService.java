/*
 * Stand-in: the cash drawer service interface of the scale's ROM (registered with ServiceManager
 * as "CashDrawer"), with only what the weigh service calls: Stub.asInterface and open().
 */
package android.os;

public interface ICashDrawerService extends IInterface {
    void open() throws RemoteException;

    abstract class Stub extends Binder implements ICashDrawerService {
        private static final String DESCRIPTOR = "android.os.ICashDrawerService";
        private static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICashDrawerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICashDrawerService) {
                return (ICashDrawerService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_open) {
                data.enforceInterface(DESCRIPTOR);
                open();
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICashDrawerService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void open() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_open, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
