package com.soltato.usim.smartcert3rd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The structure that getSignedData makes: a CMS SignedData that holds the signed content and
 * the signer's certificate. It travels by its ordinal.
 */
public enum SmartCertSignType implements Parcelable {
	SIGNED_DATA;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<SmartCertSignType> CREATOR = new Parcelable.Creator<SmartCertSignType>() {
		public SmartCertSignType createFromParcel(Parcel in) {
			return values()[in.readInt()];
		}

		public SmartCertSignType[] newArray(int size) {
			return new SmartCertSignType[size];
		}
	};
}
