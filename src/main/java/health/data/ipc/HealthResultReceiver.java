/*
 * Defines a one-method Binder callback that delivers an int code and an optional Bundle, together
 * with its stub and proxy. asInterface turns an IBinder into a receiver: in the same process it
 * returns the local stub object, otherwise a proxy that parcels the call. The proxy writes the
 * descriptor, the code, a 1/0 presence flag and then the Bundle. onTransact in the stub reads them
 * back in that order before calling the implementor's onResult.
 */
package health.data.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HealthResultReceiver extends IInterface {
    void onResult(int i, Bundle bundle);

    public static abstract class ResultReceiverStub extends Binder implements HealthResultReceiver {

        static final class ResultReceiverProxy implements HealthResultReceiver {
            private IBinder remote;

            ResultReceiverProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void onResult(int i, Bundle bundle) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.samsung.android.sdk.internal.healthdata.IHealthResultReceiver");
                    data.writeInt(i);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The call is sent one-way with no reply parcel, so onResult returns without
                    // waiting for the remote side, and exceptions thrown there never come back.
                    this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // the receiving process is gone; there is nobody left to deliver the result to
                } finally {
                    data.recycle();
                }
            }
        }

        public ResultReceiverStub() {
            // Registering under the descriptor lets queryLocalInterface find this object when the
            // binder stays in-process.
            attachInterface(this, "com.samsung.android.sdk.internal.healthdata.IHealthResultReceiver");
        }

        public static HealthResultReceiver asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.samsung.android.sdk.internal.healthdata.IHealthResultReceiver");
            // A local interface of another type also falls through to a proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof HealthResultReceiver)) {
                return new ResultReceiverProxy(iBinder);
            }
            return (HealthResultReceiver) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i == 1) {
                // Throws SecurityException when the caller's interface token does not match the
                // descriptor.
                parcel.enforceInterface("com.samsung.android.sdk.internal.healthdata.IHealthResultReceiver");
                onResult(parcel.readInt(), parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                return true;
            } else if (i != 1598968902) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                // interface query: answer with the descriptor
                parcel2.writeString("com.samsung.android.sdk.internal.healthdata.IHealthResultReceiver");
                return true;
            }
        }
    }
}
