/*
 * Defines a Binder interface with three no-argument callbacks, plus the code that carries them
 * across processes. The receiving side extends Stub, whose onTransact maps each transaction code
 * to the matching method and writes an empty success reply. asInterface returns the local object
 * when the binder is in the same process and otherwise wraps it in Proxy. Proxy's methods marshal
 * only the interface token, send the code and rethrow any exception reported in the reply.
 */
package com.valriza;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Implemented by the client and invoked by the service through Binder.
 */
public interface ICallback extends IInterface
{
    public void onPostAuth() throws RemoteException;
    public void onPostFirstActive() throws RemoteException;
    public void onInitPaymentSdk() throws RemoteException;

    public static abstract class Stub extends Binder implements ICallback
    {
        /**
         * Proxy writes this as the interface token, and onTransact checks it with
         * enforceInterface, so both ends must use the same string or the call fails.
         */
        private static final String DESCRIPTOR = "com.valriza.ICallback";

        /**
         * The codes are assigned in a different order from the method declarations. What must
         * agree between Stub and Proxy is the numbers: FIRST_CALL_TRANSACTION plus 0, 1 and 2.
         */
        static final int TRANSACTION_onInitPaymentSdk = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onPostAuth = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onPostFirstActive = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns this
            // and asInterface can skip Proxy within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICallback asInterface(IBinder obj)
        {
            // A null binder gives null rather than a Proxy.
            if (obj == null) return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            // A local match is called directly, with no parceling.
            if (iin != null && iin instanceof ICallback)
            {
                return (ICallback)iin;
            }

            // Nothing here checks that the remote object really implements this interface. A
            // descriptor mismatch shows up only when a call reaches enforceInterface on the other
            // side.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query without reading any token.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onInitPaymentSdk:
                {
                    // Throws if the caller's token differs from DESCRIPTOR, so the method never
                    // runs for a mismatched interface.
                    data.enforceInterface(DESCRIPTOR);
                    this.onInitPaymentSdk();
                    // The methods return nothing, so the reply carries only the no-exception
                    // marker that Proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPostAuth:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.onPostAuth();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPostFirstActive:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.onPostFirstActive();
                    reply.writeNoException();
                    return true;
                }
            }

            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallback
        {
            /**
             * The binder for the other process, through which every call is sent.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Not part of ICallback. It returns the same descriptor that Stub checks.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onPostAuth() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_onPostAuth, data, reply, 0);
                    // Rethrows an exception that the remote side recorded in the reply.
                    reply.readException();
                }
                finally
                {
                    // Both parcels go back to the pool even when transact throws, and they must
                    // not be touched after recycle.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPostFirstActive() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same sequence as onPostAuth, differing only in the transaction code sent.
                    mRemote.transact(Stub.TRANSACTION_onPostFirstActive, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onInitPaymentSdk() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same sequence again, using the code mapped to onInitPaymentSdk in
                    // onTransact.
                    mRemote.transact(Stub.TRANSACTION_onInitPaymentSdk, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
