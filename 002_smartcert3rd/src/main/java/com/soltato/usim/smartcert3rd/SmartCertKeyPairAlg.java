package com.soltato.usim.smartcert3rd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of key pair that genKeyPair makes on the USIM. It travels by its ordinal.
 */
public enum SmartCertKeyPairAlg implements Parcelable {
	RSA_2048;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<SmartCertKeyPairAlg> CREATOR = new Parcelable.Creator<SmartCertKeyPairAlg>() {
		public SmartCertKeyPairAlg createFromParcel(Parcel in) {
			return values()[in.readInt()];
		}

		public SmartCertKeyPairAlg[] newArray(int size) {
			return new SmartCertKeyPairAlg[size];
		}
	};
}
