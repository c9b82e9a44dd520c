/*
 * Writes one int per value and reads it back as an index into values(), so the order of the
 * constants is what a parcel carries.
 */
package com.soltato.usim.smartcert3rd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signature algorithm of getSignature. It travels by its ordinal.
 */
public enum SmartCertSignAlg implements Parcelable {
	SHA256_WITH_RSA;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<SmartCertSignAlg> CREATOR = new Parcelable.Creator<SmartCertSignAlg>() {
		public SmartCertSignAlg createFromParcel(Parcel in) {
			// An int other than 0 indexes past the single constant and throws
			// ArrayIndexOutOfBoundsException.
			return values()[in.readInt()];
		}

		public SmartCertSignAlg[] newArray(int size) {
			return new SmartCertSignAlg[size];
		}
	};
}
