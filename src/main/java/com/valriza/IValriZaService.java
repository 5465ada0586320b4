/*
 * Defines the remote calls of the SDK's service and their Binder wire format. Stub is the
 * receiving side: it registers itself under DESCRIPTOR, and onTransact turns each transaction code
 * into a call on the implementing service, writing any result into the reply. Proxy is the sending
 * side: each method packs its arguments in the same order, transacts synchronously, and reads back
 * the exception marker and then the result. asInterface chooses between the local object and a
 * Proxy, so callers use one interface in or across processes. Stub and Proxy must agree on codes,
 * argument order and encodings.
 */
package com.valriza;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Implemented by ValriZaService and called by the SDK's clients through Binder.
 */
public interface IValriZaService extends IInterface
{
    /**
     * Each method maps to one TRANSACTION_ code in Stub. Through a Proxy, RemoteException signals
     * a failed transaction, for example when the service's process has died.
     */
    public void registerCallback(ICallback cb, IAppInfo appInfo) throws RemoteException;
    public void unregisterCallback(ICallback cb) throws RemoteException;
    public int getPaymentSdkType(IAppInfo appInfo) throws RemoteException;
    public void postSdkSwitch(String sr) throws RemoteException;
    public void postLog(int type, String log) throws RemoteException;
    public String getUid() throws RemoteException;
    public String getUidGenTime() throws RemoteException;
    public void setCkSdkVersion(String version) throws RemoteException;
    public String getCkSdkVersion() throws RemoteException;
    public void setAppInfo(IAppInfo appInfo) throws RemoteException;
    public void sendMessage(int what, String obj, long delay) throws RemoteException;
    public String getSimOperator() throws RemoteException;
    public long getNetworkTS() throws RemoteException;
    public void lock(boolean locked) throws RemoteException;
    public boolean inServiceState() throws RemoteException;

    /**
     * Extended by the implementing service; an instance is both the Binder that is handed out and
     * the interface itself.
     */
    public static abstract class Stub extends Binder implements IValriZaService
    {
        /**
         * Interface token written first by every Proxy call and checked by enforceInterface on the
         * Stub side; INTERFACE_TRANSACTION answers with it. Both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.valriza.IValriZaService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, shared by Proxy and
         * Stub. Inserting or reordering one shifts every later code, and callers built with the
         * other numbering would then reach the wrong method.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPaymentSdkType = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_postSdkSwitch = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_postLog = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getUid = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getUidGenTime = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setCkSdkVersion = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getCkSdkVersion = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setAppInfo = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getSimOperator = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getNetworkTS = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_lock = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_inServiceState = IBinder.FIRST_CALL_TRANSACTION + 14;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so queryLocalInterface can find it in the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IValriZaService asInterface(IBinder obj)
        {
            // A null binder yields null rather than a Proxy.
            if (obj == null) return null;

            // In the same process, the binder is this Stub itself, so the object is returned
            // directly and calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (iin != null && iin instanceof IValriZaService)
            {
                return (IValriZaService)iin;
            }

            // Otherwise calls go through a Proxy that marshals them over the binder.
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
            // Every case checks the token, reads arguments in the order Proxy wrote them and calls
            // the implementation. It then writes the no-exception marker before any result.
            // Returning true marks the code as handled.
            switch (code)
            {
                // Lets a client ask which interface this binder implements.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder and is wrapped so the service can call back
                    // into the client's process.
                    ICallback cb = ICallback.Stub.asInterface(data.readStrongBinder());
                    // A leading int flags the parcelable: 0 means null, and any other value means
                    // IAppInfo data follows and is rebuilt by its CREATOR.
                    IAppInfo appInfo = data.readInt() != 0 ? IAppInfo.CREATOR.createFromParcel(data) : null;
                    this.registerCallback(cb, appInfo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    ICallback cb = ICallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPaymentSdkType:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IAppInfo appInfo = data.readInt() != 0 ? IAppInfo.CREATOR.createFromParcel(data) : null;
                    // The int result is written after the no-exception marker, which Proxy reads
                    // before the value.
                    int result = this.getPaymentSdkType(appInfo);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_postSdkSwitch:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String sr = data.readString();
                    this.postSdkSwitch(sr);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_postLog:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // type is read before log because Proxy writes them in that order.
                    int type = data.readInt();
                    String log = data.readString();
                    this.postLog(type, log);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getUid:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.getUid();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getUidGenTime:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.getUidGenTime();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setCkSdkVersion:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String version = data.readString();
                    this.setCkSdkVersion(version);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCkSdkVersion:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.getCkSdkVersion();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setAppInfo:
                {
                    data.enforceInterface(DESCRIPTOR);
                    IAppInfo appInfo = data.readInt() != 0 ? IAppInfo.CREATOR.createFromParcel(data) : null;
                    this.setAppInfo(appInfo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMessage:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as int, then string, then long, matching Proxy.sendMessage's write
                    // order.
                    int what = data.readInt();
                    String obj = data.readString();
                    long delay = data.readLong();
                    this.sendMessage(what, obj, delay);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSimOperator:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.getSimOperator();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getNetworkTS:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long result = this.getNetworkTS();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_lock:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints: any nonzero value is true.
                    boolean locked = data.readInt() != 0;
                    this.lock(locked);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_inServiceState:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.inServiceState();
                    reply.writeNoException();
                    // Encoded as 1 or 0, which Proxy compares against 0.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }

            // Unknown codes go to Binder's default handling, which covers the system codes and
            // returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IValriZaService
        {
            /**
             * The remote binder every call transacts on; asBinder returns it so the proxy can be
             * passed on or compared.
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

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void registerCallback(ICallback cb, IAppInfo appInfo) throws RemoteException
            {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the Stub turns into a null
                    // ICallback.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // The presence flag must come before the parcelable, matching the Stub's
                    // readInt check.
                    if (appInfo != null)
                    {
                        data.writeInt(1);
                        // Flags 0 writes the object as a plain value, not as a return value.
                        appInfo.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // Flags 0 makes the call synchronous, so this thread blocks until the service
                    // replies.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    // Rethrows here any exception the Stub wrote into the reply; for the void
                    // calls this is the only thing read back.
                    reply.readException();
                }
                finally
                {
                    // Reply is recycled before data; each parcel goes back to the pool exactly
                    // once per call.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ICallback cb) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the binder is sent, so the service can match it against the one given
                    // to registerCallback.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPaymentSdkType(IAppInfo appInfo) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = 0;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (appInfo != null)
                    {
                        data.writeInt(1);
                        appInfo.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // Unlike the void calls, this reply carries a payload after the marker.
                    mRemote.transact(Stub.TRANSACTION_getPaymentSdkType, data, reply, 0);
                    reply.readException();
                    // Read only after readException has passed, matching the Stub writing the int
                    // after the marker.
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void postSdkSwitch(String sr) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null string is carried through writeString and comes out as null on the
                    // Stub side.
                    data.writeString(sr);
                    mRemote.transact(Stub.TRANSACTION_postSdkSwitch, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void postLog(int type, String log) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // type then log must match the Stub's read order.
                    data.writeInt(type);
                    data.writeString(log);
                    mRemote.transact(Stub.TRANSACTION_postLog, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getUid() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = null;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // There are no arguments, so the token and the code alone identify the call.
                    mRemote.transact(Stub.TRANSACTION_getUid, data, reply, 0);
                    reply.readException();
                    // A null string from the service arrives as null here.
                    result = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public String getUidGenTime() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = null;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUidGenTime, data, reply, 0);
                    reply.readException();
                    // Returned as the string the Stub wrote; nothing is parsed here.
                    result = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void setCkSdkVersion(String version) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(version);
                    mRemote.transact(Stub.TRANSACTION_setCkSdkVersion, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getCkSdkVersion() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = null;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCkSdkVersion, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void setAppInfo(IAppInfo appInfo) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (appInfo != null)
                    {
                        data.writeInt(1);
                        // Same presence-flag encoding as registerCallback and getPaymentSdkType.
                        appInfo.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setAppInfo, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendMessage(int what, String obj, long delay) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(what);
                    data.writeString(obj);
                    // what, obj and delay are written in the order the Stub reads them; the long
                    // keeps all 64 bits.
                    data.writeLong(delay);
                    mRemote.transact(Stub.TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getSimOperator() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result = null;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSimOperator, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public long getNetworkTS() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result = 0;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getNetworkTS, data, reply, 0);
                    reply.readException();
                    // Read as a long to match the Stub's writeLong.
                    result = reply.readLong();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void lock(boolean locked) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0, which the Stub reads back as nonzero or
                    // zero.
                    data.writeInt(locked ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_lock, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean inServiceState() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_inServiceState, data, reply, 0);
                    reply.readException();
                    // Any nonzero reply int counts as true.
                    result = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
