// Stand-in (stubs/): the Weibo app's sign-in service interface, which no registry serves.
package com.sina.sso;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Weibo app's sign-in service interface (AIDL com.sina.sso.RemoteSSO). The Weibo
 * app is never installed here, so the service behind any binder is unavailable: its calls throw
 * RemoteException.
 */
public interface RemoteSSO extends IInterface {
	String getPackageName() throws RemoteException;

	String getActivityName() throws RemoteException;

	class Stub {
		public static RemoteSSO asInterface(final IBinder obj) {
			// Null binder still yields an object; AIDL returns null.
			return new RemoteSSO() {
				@Override
				public String getPackageName() throws RemoteException {
					throw new RemoteException();
				}

				@Override
				public String getActivityName() throws RemoteException {
					throw new RemoteException();
				}

				@Override
				public IBinder asBinder() {
					return obj;
				}
			};
		}
	}
}
