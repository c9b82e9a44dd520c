/*
 * Parcels as one int, and CREATOR turns that int back into a constant by its position in values(),
 * so reordering the constants changes what is decoded.
 */
package com.soltato.usim.smartcert3rd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The digest that getSignedData signs with. It travels by its ordinal.
 */
public enum SmartCertSignOption implements Parcelable {
	/**
	 * It is the only constant, so ordinal 0 is the only int ever written for this type.
	 */
	SHA256;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<SmartCertSignOption> CREATOR = new Parcelable.Creator<SmartCertSignOption>() {
		public SmartCertSignOption createFromParcel(Parcel in) {
			return values()[in.readInt()];
		}

		public SmartCertSignOption[] newArray(int size) {
			return new SmartCertSignOption[size];
		}
	};
}
