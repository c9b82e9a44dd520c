package com.soltato.usim.smartcert3rd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The item of the token that getTokenInfo reports. It travels by its ordinal.
 */
public enum SmartCertInfoType implements Parcelable {
	SERIAL_NUMBER;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<SmartCertInfoType> CREATOR = new Parcelable.Creator<SmartCertInfoType>() {
		public SmartCertInfoType createFromParcel(Parcel in) {
			return values()[in.readInt()];
		}

		public SmartCertInfoType[] newArray(int size) {
			return new SmartCertInfoType[size];
		}
	};
}
