package com.nortevia.xecure.usim;

import android.os.Parcel;
import android.os.Parcelable;

import com.consortium.smartusim.SmartUsim;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Hands a bound SmartUsim to the USIM password windows in an intent. The connection lives in
 * this process, so a parcel carries only a key to it.
 */
public class SmartUsimParcelable implements Parcelable {
	private static final HashMap<Integer, WeakReference<SmartUsim>> mSmartUsims = new HashMap<Integer, WeakReference<SmartUsim>>();

	private SmartUsim mSmartUsim;

	public SmartUsimParcelable(SmartUsim aSmartUsim) {
		mSmartUsim = aSmartUsim;
	}

	public SmartUsim getSmartUsim() {
		return mSmartUsim;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int aKey = System.identityHashCode(mSmartUsim);
		synchronized (mSmartUsims) {
			mSmartUsims.put(aKey, new WeakReference<SmartUsim>(mSmartUsim));
		}
		dest.writeInt(aKey);
	}

	public static final Parcelable.Creator<SmartUsimParcelable> CREATOR = new Parcelable.Creator<SmartUsimParcelable>() {
		public SmartUsimParcelable createFromParcel(Parcel in) {
			synchronized (mSmartUsims) {
				WeakReference<SmartUsim> aReference = mSmartUsims.get(in.readInt());
				return new SmartUsimParcelable(aReference == null ? null : aReference.get());
			}
		}

		public SmartUsimParcelable[] newArray(int size) {
			return new SmartUsimParcelable[size];
		}
	};
}
