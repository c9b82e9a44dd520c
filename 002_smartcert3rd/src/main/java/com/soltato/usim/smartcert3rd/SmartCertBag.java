package com.soltato.usim.smartcert3rd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A certificate and its private key as read from a file (readCertFromSD), handed over through
 * SmartCertAidlService as a Parcelable.
 */
public class SmartCertBag implements Parcelable {
	private byte[] mCertificate;
	private byte[] mPrivateKey;

	public SmartCertBag(byte[] aCertificate, byte[] aPrivateKey) {
		mCertificate = aCertificate;
		mPrivateKey = aPrivateKey;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(mCertificate);
		dest.writeByteArray(mPrivateKey);
	}

	public static final Parcelable.Creator<SmartCertBag> CREATOR = new Parcelable.Creator<SmartCertBag>() {
		public SmartCertBag createFromParcel(Parcel in) {
			byte[] aCertificate = in.createByteArray();
			return new SmartCertBag(aCertificate, in.createByteArray());
		}

		public SmartCertBag[] newArray(int size) {
			return new SmartCertBag[size];
		}
	};
}
