package com.soltato.usim.smartcert3rd.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.soltato.usim.smartcert3rd.SmartCertAidlService;
import com.soltato.usim.smartcert3rd.SmartCertResult;

/**
 * The connection that SmartCertAidl binds with. It keeps the service interface while bound and
 * tells the listener whether the bind gave a service (code 0) or not (code 9002).
 */
public class RemoteServiceConnection implements ServiceConnection {
	public SmartCertAidlService mUSimCertAidlService = null;

	private SmartCertListener mListener;

	public RemoteServiceConnection(SmartCertListener listener) {
		mListener = listener;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mUSimCertAidlService = SmartCertAidlService.Stub.asInterface(service);

		if (mUSimCertAidlService == null) {
			mListener.onSmartCertBind(new SmartCertResult("서비스 연결에 실패하였습니다.", 9002));
		} else {
			mListener.onSmartCertBind(new SmartCertResult("서비스에 연결되었습니다.", 0));
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mUSimCertAidlService = null;
	}
}
