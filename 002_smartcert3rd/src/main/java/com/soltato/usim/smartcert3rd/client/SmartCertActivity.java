package com.soltato.usim.smartcert3rd.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.soltato.usim.smartcert3rd.SmartCertFilterType;
import com.soltato.usim.smartcert3rd.SmartCertResult;
import com.soltato.usim.smartcert3rd.SmartCertSignOption;
import com.soltato.usim.smartcert3rd.SmartCertSignType;

import java.util.ArrayList;

public class SmartCertActivity {

	public Context mContext;

    public SmartCertActivity(Context context) {
        this.mContext = context;
    }

    private boolean vaccineEnabled = true;	/* Vaccine 사용 여부 설정 (기본값 true) */

    private String certAlias = "";
    private int certIndex = -1;

    /**
     * The one-argument constructor leaves certAlias empty and certIndex at -1.
     */
    public SmartCertActivity(Context context, String certAlias, int certIndex) {
        this.mContext = context;
        this.certAlias = certAlias;
        this.certIndex = certIndex;
    }

    /**
     * Nothing re-enables the vaccine option once this is called; it affects every later start
     * method on this instance.
     */
    public void disableVaccine() {
    	vaccineEnabled = false;
    }

	/*
     * 스마트인증 인증서 관리 실행 메소드
     * (이 메소드의 결과 코드는 호출 Activity의 onActivityResult 메소드를 통하여 수신하게 된다.)
     * 
     * 파라미터 설명
     * resultCode : 호출 Activity의 onActivityResult 메소드에서 스마트인증 실행 결과를 수신하기 위한 결과 코드
     * 
     */
    public void startManageCert(int resultCode) {

        Intent intent = new Intent();

        // This is an implicit intent with only an action set; if no installed activity handles it,
        // startActivityForResult throws ActivityNotFoundException. mContext must be an Activity or
        // the cast below throws ClassCastException.
        intent.setAction(decodeString(encodedBytes[260], encodedBytes[260] | 6, 238));
        intent.putExtra(decodeString(decodeKey & 0x73, encodedBytes[49], 120), certAlias);
        intent.putExtra(decodeString(decodeKey & 0x6c, encodedBytes[82], 96), certIndex);
        // The value under this key selects the operation and differs between the start methods;
        // the action, alias, index and vaccine extras are the same.
        intent.putExtra(decodeString(encodedBytes[7], encodedBytes[82], 241), decodeString(encodedBytes[74], encodedBytes[22], encodedBytes[260]));
        intent.putExtra(decodeString(encodedBytes[16], encodedBytes[22], encodedBytes[22] | 0x42), vaccineEnabled);	// vaccine 사용여부 설정값 전달

        ((Activity)mContext).startActivityForResult(intent, resultCode);
    }

    /*
     * 스마트인증 인증서 이동 실행 메소드
     * (이 메소드의 결과 코드는 호출 Activity의 onActivityResult 메소드를 통하여 수신하게 된다.)
     * 
     * 파라미터 설명
     * resultCode : 호출 Activity의 onActivityResult 메소드에서 스마트인증 실행 결과를 수신하기 위한 결과 코드
     * 
     */
    public void startMoveCert(int resultCode) {

        Intent intent = new Intent();

        intent.setAction(decodeString(encodedBytes[260], encodedBytes[260] | 6, 238));
        intent.putExtra(decodeString(decodeKey & 0x73, encodedBytes[49], 120), certAlias);
        intent.putExtra(decodeString(decodeKey & 0x6c, encodedBytes[82], 96), certIndex);
        // This differs from startManageCert only in the operation value.
        intent.putExtra(decodeString(encodedBytes[7], encodedBytes[82], 241), decodeString(encodedBytes[74], encodedBytes[16], decodeKey + 1));

        intent.putExtra(decodeString(encodedBytes[16], encodedBytes[22], encodedBytes[22] | 0x42), vaccineEnabled);	// vaccine 사용여부 설정값 전달
        ((Activity)mContext).startActivityForResult(intent, resultCode);
	}

    /* 
     * 스마트인증 초기화 실행 메소드
     * (이 메소드의 결과 코드는 호출 Activity의 onActivityResult 메소드를 통하여 수신하게 된다.)
     *
     * 파라미터 설명
     * resultCode : 호출 Activity의 onActivityResult 메소드에서 스마트인증 실행 결과를 수신하기 위한 결과 코드
     * 
     */
    public void startResetSmartCert(int resultCode) {

        String packageName = mContext.getApplicationContext().getPackageName();
        
        Intent intent = new Intent();

        intent.setAction(decodeString(encodedBytes[260], encodedBytes[260] | 6, 238));
        intent.putExtra(decodeString(decodeKey & 0x73, encodedBytes[49], 120), certAlias);
        intent.putExtra(decodeString(decodeKey & 0x6c, encodedBytes[82], 96), certIndex);
        intent.putExtra(decodeString(encodedBytes[7], encodedBytes[82], 241), decodeString(encodedBytes[16], encodedBytes[176], encodedBytes[2] + 1));

        intent.putExtra(decodeString(encodedBytes[16], encodedBytes[22], encodedBytes[22] | 0x42), vaccineEnabled);	// vaccine 사용여부 설정값 전달
        // Only the reset request also sends the caller's package name.
        intent.putExtra(decodeString(encodedBytes[14], encodedBytes[60], encodedBytes[60] | 0x105), packageName);
        ((Activity)mContext).startActivityForResult(intent,  resultCode);
    }

    /* 
     * 데이터 전자서명 실행 메소드 (원문 암호화 옵션 포함)
     * (이 메소드의 결과 코드는 호출 Activity의 onActivityResult 메소드를 통하여 수신하게 된다.)
     *
     * 파라미터 설명
     * resultCode : 호출 Activity의 onActivityResult 메소드에서 스마트인증 실행 결과를 수신하기 위한 결과 코드
     * signType : 전자서명 유형
     * option : 전자서명 옵션
     * plainText : 전자서명할 원문
     * 
     */
    public void startSignData(int resultCode, SmartCertSignType signType, SmartCertSignOption option, byte[] plainText, String intendedUse) {

        Intent intent = new Intent();

        intent.setAction(decodeString(encodedBytes[260], encodedBytes[260] | 6, 238));
        intent.putExtra(decodeString(decodeKey & 0x73, encodedBytes[49], 120), certAlias);
        intent.putExtra(decodeString(decodeKey & 0x6c, encodedBytes[82], 96), certIndex);
        intent.putExtra(decodeString(encodedBytes[7], encodedBytes[82], 241), decodeString(encodedBytes[10], encodedBytes[60], decodeKey & 0x3ec));
        // The casts select the Parcelable overload of putExtra; they throw ClassCastException if
        // the argument does not implement Parcelable.
        intent.putExtra(decodeString(encodedBytes[22], encodedBytes[16], 82), (Parcelable) signType);
        intent.putExtra(decodeString(encodedBytes[7], encodedBytes[4], decodeKey & 0x3f9), plainText);

        intent.putExtra(decodeString(encodedBytes[22], encodedBytes[22], 250), (Parcelable) option);
        intent.putExtra(decodeString(encodedBytes[16], encodedBytes[22], encodedBytes[22] | 0x42), vaccineEnabled);	// vaccine 사용여부 설정값 전달
        intent.putExtra(decodeString(encodedBytes[22], encodedBytes[13], encodedBytes[13] | 0x39), intendedUse);
        // Null lists and filters are still put, so the extras are always present but may hold
        // null. The attribute list goes through the Serializable overload, so its elements must be
        // serializable for the intent to be marshalled.
        intent.putExtra(decodeString(encodedBytes[16], encodedBytes[182], encodedBytes[182]), unSignedAttributes);
        intent.putExtra(decodeString(decodeKey & 0x76, encodedBytes[49], encodedBytes[49] | 0x60), expireFilter);
        intent.putExtra( decodeString( decodeKey & 0x76, encodedBytes[49], encodedBytes[49] | 0x5a ), oidFilter );
        intent.putExtra( decodeString( decodeKey & 0x76, encodedBytes[49], 92 ), caFilter );
        intent.putExtra(decodeString(decodeKey & 0x76, encodedBytes[49], encodedBytes[49] | 0x5c), specificFilter);
        ((Activity)mContext).startActivityForResult(intent, resultCode);
    }

    /*
     * 스마트인증 PIN(인증서 비밀번호) 변경 실행 메소드
     * (이 메소드의 결과 코드는 호출 Activity의 onActivityResult 메소드를 통하여 수신하게 된다.)
     * 
     * 파라미터 설명
     * resultCode : 호출 Activity의 onActivityResult 메소드에서 스마트인증 실행 결과를 수신하기 위한 결과 코드
     * 
     */
    public void startChangePIN(int resultCode) {

        Intent intent = new Intent();

        intent.setAction(decodeString(encodedBytes[260], encodedBytes[260] | 6, 238));
        intent.putExtra(decodeString(decodeKey & 0x73, encodedBytes[49], 120), certAlias);
        intent.putExtra(decodeString(decodeKey & 0x6c, encodedBytes[82], 96), certIndex);
        intent.putExtra(decodeString(encodedBytes[7], encodedBytes[82], 241), decodeString(encodedBytes[260], encodedBytes[7], encodedBytes[7] | 0x52));
        intent.putExtra(decodeString(encodedBytes[16], encodedBytes[22], encodedBytes[22] | 0x42), vaccineEnabled);	// vaccine 사용여부 설정값 전달

        ((Activity)mContext).startActivityForResult(intent, resultCode);
    }

    /*
     * 스마트인증 수신 결과 파싱 메소드들(파라미터 : onActivityResult 에서 수신한 Intent 객체)
     * 
     */
    // 전자서명 데이터
    public byte[] getSignedData(Intent intent) {
        // These getters return null when the result intent lacks the extra.
        return intent.getByteArrayExtra(decodeString( encodedBytes[22], encodedBytes[22], decodeKey & 0x62 ));
    }

    // 전자서명 데이터(Base64)
    public String getSignedDataBase64(Intent intent) {
        return intent.getStringExtra( decodeString( decodeKey & 0x5a, encodedBytes[74], decodeKey & 0x3c7 ) );
    }

    // VID Random 데이터(전자서명에 사용된)
    public byte[] getVIDRandom(Intent intent) {
        return intent.getByteArrayExtra(decodeString( encodedBytes[60], encodedBytes[22], decodeKey & 0x3d0 ));
    }

    // VID Random 데이터(Base64, 전자서명에 사용된)
    public String getVIDRandomBase64(Intent intent) {
        return intent.getStringExtra(decodeString( decodeKey & 0x5a, encodedBytes[74], encodedBytes[74] | 0xc0));
    }

    // 전자서명에 사용된 인증서의 Subject DN
    public String getSignerSubjectDN(Intent intent) {
        return intent.getStringExtra(decodeString( encodedBytes[22], encodedBytes[7], encodedBytes[7] | 0x61));
    }

    // 전자서명에 사용된 인증서
    public byte[] getSignerCertificate(Intent intent) {
        return intent.getByteArrayExtra(decodeString( encodedBytes[260], encodedBytes[82], 66 ));
    }
    
    // 전자서명에 사용된 인증서(BASE64)
    public String getSignerCertificateBase64(Intent intent) {
        return intent.getStringExtra(decodeString( decodeKey & 0x5a, encodedBytes[22], encodedBytes[22] | 0x90 ));
    }

	// 기능 수행 결과 코드
	public SmartCertResult getResultCode(Intent intent) {
		// The result code is read as a Parcelable; it is null when the extra is absent.
		return intent.getParcelableExtra(decodeString(decodeKey & 0x6a, encodedBytes[22], decodeKey & 0x3e2));
	}

    // Subject Alternative Name 값
    public String getSubjectAltName(Intent intent) {
    	return intent.getStringExtra(decodeString( encodedBytes[22], encodedBytes[4], decodeKey & 0x79));
    }

    // 전자서명에 사용된 인증서의 serial number
    public String getSignerSerialNumber(Intent intent) {
        return intent.getStringExtra(decodeString( encodedBytes[22], encodedBytes[42], 261));
    }

    // 버전정보
    public String getVersionInfo(Intent intent) {
        return intent.getStringExtra(decodeString( encodedBytes[13], encodedBytes[60], decodeKey & 0x6c));
    }

    // unsignedAttributes
    private ArrayList<unSignedAttrList> unSignedAttributes = null;
    
    // oidPolicy
    private String[] oidPolicies = null;
    
    // FilterType
    private String oidFilter = null;
    private String caFilter = null;
    private String specificFilter = null;
    private String expireFilter = null;
    
    
    /**
     * Attributes accumulate across calls and are never cleared, so every later startSignData sends
     * all of them.
     */
    public void addUnSignedAttribute(String oid, byte[] value) {
        if (unSignedAttributes == null) {
            unSignedAttributes = new ArrayList<unSignedAttrList>();
        }
        unSignedAttributes.add(new unSignedAttrList(oid, value));
    }
    


    // 정책 OID 설정 메소드
    @Deprecated
    public void setOIDPolicy( String str_oid ) {
    	// str_oid must not be null. If the split yields no elements, reading oidPolicies[0] below
    	// throws ArrayIndexOutOfBoundsException.
    	oidPolicies = str_oid.split( decodeString( 66, encodedBytes[9], encodedBytes[9] | 0x5a ) );
        for(int i=0; i < oidPolicies.length; i++){
        	oidPolicies[i] = oidPolicies[i].replace(decodeString( 92, encodedBytes[9], encodedBytes[9] | 0x90 ), "");
        }
        
        // Every policy is followed by the separator, so tempOID always ends with it.
        String tempOID = oidPolicies[0] + decodeString( encodedBytes[9], encodedBytes[9], encodedBytes[9] );
        
        for ( int i = 1; i < oidPolicies.length; i++ ) {
        	tempOID += oidPolicies[i] + decodeString( encodedBytes[9], encodedBytes[9], encodedBytes[9] );
		}
        
        // Appends to an existing filter and inserts a separator only when the filter does not
        // already end with one. A later setFilter with OID replaces this result.
        if( oidFilter != null && !oidFilter.equalsIgnoreCase( "" )) {
        	if( oidFilter.substring( oidFilter.length()-1).equals( decodeString( encodedBytes[9], encodedBytes[9], encodedBytes[9] ) ) ) {
        		oidFilter = oidFilter + tempOID;
        	} else {
        		oidFilter = oidFilter + decodeString( encodedBytes[9], encodedBytes[9], encodedBytes[9] ) + tempOID;
        	}
        } else {
    		oidFilter = tempOID;        	
        }
    }

    
    public void setFilter( SmartCertFilterType filterType, String str ) {
    	if ( str == null ) str = "";
    	
    	if ( SmartCertFilterType.OID == filterType ){
    		String tempOID = null;
    		
    		// Policies stored by setOIDPolicy are appended to str on every call, so calling this
    		// again replaces oidFilter with the new str plus the same policies instead of
    		// accumulating.
    		if ( oidPolicies != null ) {
	    		tempOID = oidPolicies[0] + decodeString( encodedBytes[9], encodedBytes[9], encodedBytes[9] );
	            
	            for ( int i = 1; i < oidPolicies.length; i++ ) {
	            	tempOID += oidPolicies[i] + decodeString( encodedBytes[9], encodedBytes[9], encodedBytes[9] );
	    		}
	            
	            // The empty case is handled first, so the substring below always has at least one
	            // character to read.
	            if( str.equalsIgnoreCase( "" )) {
	            	str = tempOID;
	            } else if( str.substring( str.length()-1).equals( decodeString( encodedBytes[9], encodedBytes[9], encodedBytes[9] ) ) ) {
	        		str = str + tempOID;
	        	} else {
	        		str = str + decodeString( encodedBytes[9], encodedBytes[9], encodedBytes[9] ) + tempOID;
	        	}
    		}
    		
    		oidFilter = str;
    		
    	} else if ( SmartCertFilterType.CA == filterType ){
    		caFilter = str;

    	} else if ( SmartCertFilterType.SPECIFIC == filterType ){
    		specificFilter = str;

    	} else if ( SmartCertFilterType.EXPIRE == filterType ){
    		
    		// Only "0" or "1" is stored; any other number leaves expireFilter unchanged. A
    		// non-numeric string, including the empty string a null argument was turned into,
    		// makes parseInt throw NumberFormatException.
    		if( Integer.parseInt(str) >= 0 && Integer.parseInt(str) < 2) 
    			expireFilter = str;
    		
    	}
    }

    private static final byte[] encodedBytes = {56, -101, 118, -35, 13, -4, -10, 8, -8, 0, 21, -21, -14, 6, 12, -15, 7, 6, -13,
            28, -41, 6, 9, -5, -15, 8, 0, -9, 29, -35, -6, 9, -8, -1, -7, 7, 9, -14, 0, 61, -56, -16, 11, 2, -14, -8,
            12, 0, -20, 1, 7, -13, -7, 73, -73, 0, 8, -6, 61, -40, 10, -3, -11, 12, -14, 13, -19, -4, -1, -20, 12, 45,
            0, -64, 15, -15, 8, -13, 0, 55, -68, 11, 3, -4, -9, 15, 0, -4, -15, -4, 3, 11, -5, -16, 8, 0, -9, 7, -1, -2,
            1, -21, 17, 0, -17, -1, 8, 0, -9, 8, 1, -21, 17, -21, -16, -4, 7, -10, 47, -46, 9, -3, -1, -20, 12, 45, 0,
            -49, -4, -15, -4, 15, -15, 8, -13, 0, 55, -68, 11, 3, -1, -20, 12, 45, 0, -65, 8, 0, -9, 7, -1, -2, 1, -21,
            17, -9, 0, 8, -6, 12, -12, -7, 3, -13, 9, 6, -13, 1, -19, 19, -4, 17, -10, 3, 0, -19, 14, -12, 19, -33, -5,
            -4, 16, 17, 18, -7, 5, -15, 5, 0, 19, -27, -7, 8, 0, -9, -8, -7, 7, 9, 0, 12, 13, -13, -4, -2, -8, -7, 7,
            -4, -15, -4, -3, 0, 28, -23, -6, 6, -4, 17, -10, 3, 0, -19, 49, -45, -10, 36, -21, -14, 6, 15, -15, -3, 8,
            -8, -1, 35, -39, 6, -11, 8, 0, -9, 7, -1, -2, 1, -21, 17, 10, -15, 11, -8, 0, 0, -4, -15, -4, 5, 25, -24, 0,
            -9, 7, -1, 33, -53, -2, 0, 7, 5, -21, -1, 13};

    private static int decodeKey = 0xbf;

	// 인코딩된 바이트 테이블에서 문자열을 복원 (decodeKey1: 첫 문자, decodeKey2: 길이 - 1, decodeKey3: 테이블 위치)
	private static String decodeString( int decodeKey1, int decodeKey2, int decodeKey3 ) {
		decodeKey2++;
		final byte[] src = encodedBytes;
		int stringIndex = 0;
		int key = 274 - decodeKey3;
		int currentValue = 124 - decodeKey1;
		final byte[] token = new byte[decodeKey2];
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (src == null) {
			previous = decodeKey2;
			delta = key;
			emit = false;
		} else {
			emit = true;
		}
		while ( true ) {
			if (emit) {
				key++;
				token[stringIndex++] = (byte) currentValue;
				if (stringIndex == decodeKey2)
					return new String(token, 0).intern();
				previous = currentValue;
				delta = src[key];
				emit = false;
				continue;
			}
			currentValue = previous + -delta - 2;
			emit = true;
		}
	}
}
