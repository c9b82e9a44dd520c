package com.soltato.usim.smartcert3rd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which certificates a signing request may use: by policy OID, by issuing CA, one specific
 * certificate, or by expiry (SmartCertActivity.setFilter). It travels by its ordinal.
 */
public enum SmartCertFilterType implements Parcelable {
	OID, CA, SPECIFIC, EXPIRE;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<SmartCertFilterType> CREATOR = new Parcelable.Creator<SmartCertFilterType>() {
		public SmartCertFilterType createFromParcel(Parcel in) {
			return values()[in.readInt()];
		}

		public SmartCertFilterType[] newArray(int size) {
			return new SmartCertFilterType[size];
		}
	};
}
