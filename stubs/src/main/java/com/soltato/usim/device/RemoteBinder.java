// Stand-in for the Binder driver between two processes: the app and the USIM certificate service
// app run in one process here, so this hands each call over as Parcels, as another process gets it.
package com.soltato.usim.device;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A client's view of a Binder that lives in another process: it has no local interface, so the
 * client's asInterface makes a Proxy, and every call reaches the Stub's onTransact as Parcels.
 */
public class RemoteBinder extends Binder {
	private final Binder mBinder;

	public RemoteBinder(Binder aBinder) {
		mBinder = aBinder;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		return mBinder.transact(code, data, reply, flags);
	}
}
