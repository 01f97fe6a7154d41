// Stand-in for the Flyme OAuth SDK (sdk.meizu.auth.IAccountLoginCallback), a vendor library that no
// registry serves: the binder interface through which the account app reports a login's result.
package sdk.meizu.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccountLoginCallback extends IInterface {

    void loginResultCallback(boolean isLogin) throws RemoteException;

    abstract class Stub extends Binder implements IAccountLoginCallback {
        static final String DESCRIPTOR = "sdk.meizu.auth.IAccountLoginCallback";
        static final int TRANSACTION_loginResultCallback = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_loginResultCallback) {
                data.enforceInterface(DESCRIPTOR);
                loginResultCallback(data.readInt() != 0);
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
