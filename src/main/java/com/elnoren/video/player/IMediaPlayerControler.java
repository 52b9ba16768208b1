/*
 * Binder interface exposing two playback queries. Stub registers itself under DESCRIPTOR, so
 * asInterface can hand back the same in-process object.
 */
package com.elnoren.video.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * MediaPlayerService的播放状态接口（AIDL的形式，服务在本进程内）
 */
public interface IMediaPlayerControler extends IInterface {

	boolean isPlaying() throws RemoteException;

	String getSeriesId() throws RemoteException;

	public static abstract class Stub extends Binder implements IMediaPlayerControler {

		private static final String DESCRIPTOR = "com.elnoren.video.player.IMediaPlayerControler";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMediaPlayerControler asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// Only a local implementation is returned; a binder from another process yields null,
			// because no proxy is built here.
			return iin instanceof IMediaPlayerControler ? (IMediaPlayerControler) iin : null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
