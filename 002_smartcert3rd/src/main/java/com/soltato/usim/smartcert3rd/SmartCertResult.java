package com.soltato.usim.smartcert3rd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of a call to the USIM certificate service: a result code (0 on success) and its
 * message. It travels through SmartCertAidlService as a Parcelable.
 */
public class SmartCertResult implements Parcelable {
	private String mMsg;
	private int mCode;

	public SmartCertResult(String msg, int code) {
		mMsg = msg;
		mCode = code;
	}

	public int getResultCode() {
		return mCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mMsg);
		dest.writeInt(mCode);
	}

	public static final Parcelable.Creator<SmartCertResult> CREATOR = new Parcelable.Creator<SmartCertResult>() {
		public SmartCertResult createFromParcel(Parcel in) {
			String aMsg = in.readString();
			return new SmartCertResult(aMsg, in.readInt());
		}

		public SmartCertResult[] newArray(int size) {
			return new SmartCertResult[size];
		}
	};
}
