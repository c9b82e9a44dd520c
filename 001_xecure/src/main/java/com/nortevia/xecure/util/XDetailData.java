package com.nortevia.xecure.util;

/**
 * The fields of one certificate as XDetailDataParser splits them: type 0 is the full data, types 3
 * and 4 (USIM) are list rows. XDetailDataParser's javadoc lists the fields.
 */
public class XDetailData {
	private static final String[] mFullKeyTexts = { "상태", "버전", "일련번호", "서명 알고리즘", "발급자",
			"유효기간 시작", "유효기간 만료", "주체", "공개키", "키 용도", "인증서 정책", "저장매체" };
	private static final String[] mRowKeyTexts = { "상태", "이름", "주체", "만료일", "발급기관", "발급자",
			"일련번호", "인증서 정책", "저장매체" };

	private String[] mValues;
	private int mType;

	public XDetailData(String[] aValues, int aType) {
		mValues = aValues;
		mType = aType;
	}

	/** The field at aIndex, "" where the data has none. */
	public String getValue(int aIndex) {
		if (mValues == null || aIndex < 0 || aIndex >= mValues.length || mValues[aIndex] == null)
			return "";
		return mValues[aIndex];
	}

	/** The Korean name of the field at aIndex. */
	public String getKeyText(int aIndex) {
		String[] aKeyTexts = (mType == 0) ? mFullKeyTexts : mRowKeyTexts;
		return (aIndex >= 0 && aIndex < aKeyTexts.length) ? aKeyTexts[aIndex] : "";
	}

	public String[] getValueArray() {
		return mValues;
	}
}
