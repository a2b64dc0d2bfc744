/*
 * Defines a Binder interface for reporting dialog state changes (idle, listening, expecting,
 * thinking, speaking, finished) and for reading an integer id across processes. Stub is the
 * receiving side: its onTransact checks the interface token, maps each transaction code to the
 * matching method, and writes the reply. Proxy is the calling side: each method writes the token,
 * sends a blocking transaction with that code, and rethrows any exception the receiver reported.
 * asInterface chooses between the local object and a Proxy. A single process-wide default
 * implementation takes over when a transaction is not handled. Default is a do-nothing
 * implementation.
 */
package com.jaltatia.vantage.avenger.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * All calls return only after the receiving side finishes, since the proxy sends them with flags
 * 0; only getId carries data back.
 */
public interface IDialogStateCallback extends IInterface {
    void onIdle() throws RemoteException;

    void onListening() throws RemoteException;

    void onExpecting() throws RemoteException;

    void onThinking() throws RemoteException;

    void onSpeaking() throws RemoteException;

    void onFinished() throws RemoteException;

    /**
     * Answered by the receiver's implementation; the value is written to the reply after the
     * no-exception header.
     */
    int getId() throws RemoteException;

    /**
     * Extend this class to receive callbacks: implement the seven methods and hand out the object,
     * whose asBinder returns itself.
     */
    public static abstract class Stub extends Binder implements IDialogStateCallback {
        /**
         * Same text as the literal repeated in the constructor, asInterface, onTransact and every
         * proxy call; both sides must use it or enforceInterface rejects the transaction.
         */
        private static final String DESCRIPTOR = "com.jaltatia.vantage.avenger.service.IDialogStateCallback";
        /**
         * Renumbering these codes breaks peers built with the old values.
         */
        static final int TRANSACTION_getId = 7;
        static final int TRANSACTION_onExpecting = 3;
        static final int TRANSACTION_onFinished = 6;
        static final int TRANSACTION_onIdle = 1;
        static final int TRANSACTION_onListening = 2;
        static final int TRANSACTION_onSpeaking = 5;
        static final int TRANSACTION_onThinking = 4;

        /**
         * Registering the object under the descriptor is what lets queryLocalInterface in
         * asInterface find it within the same process.
         */
        public Stub() {
            this.attachInterface(this, "com.jaltatia.vantage.avenger.service.IDialogStateCallback");
        }

        /**
         * Returns null for a null binder, the object itself when the binder belongs to this
         * process, and a Proxy otherwise, so local callers skip parceling.
         */
        public static IDialogStateCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                // The instanceof check guards the cast when the local object registered under this
                // descriptor is of some other type.
                return localInterface != null && localInterface instanceof IDialogStateCallback?(IDialogStateCallback)localInterface:new Proxy(binder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on the receiving side for each incoming call; codes not listed here fall through to
         * Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onIdle:
                    // Throws SecurityException before the method runs if the caller did not write
                    // this interface's token first.
                    data.enforceInterface("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    this.onIdle();
                    // The proxy reads this header with readException before anything else in the
                    // reply.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onListening:
                    data.enforceInterface("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    this.onListening();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onExpecting:
                    data.enforceInterface("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    this.onExpecting();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onThinking:
                    data.enforceInterface("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    this.onThinking();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSpeaking:
                    data.enforceInterface("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    this.onSpeaking();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFinished:
                    data.enforceInterface("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    this.onFinished();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getId:
                    data.enforceInterface("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    int id = this.getId();
                    // Header first, then the int: Proxy.getId reads them in this same order, so
                    // swapping them would misread the reply.
                    reply.writeNoException();
                    reply.writeInt(id);
                    return true;
                // The reply is only the descriptor string, with no exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Calling side, holding the remote binder; each method obtains two pooled parcels and
         * recycles them in finally, even when transact or readException throws.
         */
        private static class Proxy implements IDialogStateCallback {
            private IBinder mRemote;
            /**
             * Written by Stub.setDefaultImpl and read by Stub.getDefaultImpl; one value shared by
             * all proxies in the process.
             */
            public static IDialogStateCallback sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.jaltatia.vantage.avenger.service.IDialogStateCallback";
            }

            public void onIdle() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // Must come before any arguments, since the receiver's enforceInterface reads
                    // it first.
                    data.writeInterfaceToken("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    // Flags 0 make this a blocking two-way call. When transact returns false and a
                    // default implementation is set, the call goes to that implementation instead
                    // of reading the reply.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onIdle, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onIdle();
                        return;
                    }

                    // Rethrows any exception the receiver wrote into the reply.
                    reply.readException();
                } finally {
                    // Recycled parcels go back to the pool and must not be used afterwards.
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onListening() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    if (!this.mRemote.transact(Stub.TRANSACTION_onListening, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onListening();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onExpecting() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    if (!this.mRemote.transact(Stub.TRANSACTION_onExpecting, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onExpecting();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onThinking() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    if (!this.mRemote.transact(Stub.TRANSACTION_onThinking, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onThinking();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onSpeaking() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    if (!this.mRemote.transact(Stub.TRANSACTION_onSpeaking, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSpeaking();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onFinished() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    if (!this.mRemote.transact(Stub.TRANSACTION_onFinished, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFinished();
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public int getId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.jaltatia.vantage.avenger.service.IDialogStateCallback");
                    // Same fallback as the void methods, but the default implementation's id is
                    // returned.
                    if (!this.mRemote.transact(Stub.TRANSACTION_getId, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getId();
                    }

                    reply.readException();
                    // The int follows the no-exception header written by Stub.onTransact.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }


            }
        }
        /**
         * Accepts only the first non-null implementation. It returns true when it stores one, and
         * false for null or once one is already set, leaving the earlier one in place.
         */
        public static boolean setDefaultImpl(IDialogStateCallback impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IDialogStateCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method does nothing; getId returns 0 and asBinder returns null, so this object is not
     * backed by a binder.
     */
    public static class Default implements IDialogStateCallback {

        public Default() {
        }
        @Override
        public IBinder asBinder() {
            return null;
        }
        @Override
        public void onIdle() throws RemoteException {

        }

        @Override
        public void onListening() throws RemoteException {

        }

        @Override
        public void onExpecting() throws RemoteException {

        }

        @Override
        public void onThinking() throws RemoteException {

        }

        @Override
        public void onSpeaking() throws RemoteException {

        }

        @Override
        public void onFinished() throws RemoteException {

        }

        @Override
        public int getId() throws RemoteException {
            return 0;
        }
    }
}
