/*
 * Defines a Binder IPC contract of 48 calls in the usual Stub and Proxy shape, with arguments and
 * results carried as ints, strings, byte arrays, string arrays and several Parcelable types. A
 * client gets an instance through Stub.asInterface: a Stub in the same process is returned as is,
 * and any other Binder is wrapped in a Proxy that writes each argument into a Parcel, sends it
 * under a numbered transaction code and reads the reply. On the service side Stub.onTransact
 * checks the interface token, reads the arguments in the same order, calls the abstract method a
 * subclass implements and writes the result back. Both sides rebuild the interface token at run
 * time from their own byte table, so the two builders must yield equal strings for any call to be
 * accepted.
 */
package com.soltato.usim.smartcert3rd;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because, when reached through a Proxy, each one is a
 * blocking Binder transaction that can fail in transit. When asInterface returns a Stub living in
 * the same process, calls go straight to the Java object and no Parcel marshalling or token check
 * happens at all, so argument copying and null encoding then differ from the remote path.
 */
public interface SmartCertAidlService extends IInterface{
    
    /**
     * Service-side base class: a subclass implements the abstract methods, and Binder delivers
     * each incoming transaction to onTransact below. Stub keeps no per-call state of its own;
     * every value it handles comes from the Parcel of the current transaction, so any state that
     * must outlive a call lives in the subclass.
     */
    public static abstract class Stub extends Binder implements SmartCertAidlService{
        private static final String DESCRIPTOR = "com.soltato.usim.smartcert3rd.SmartCertAidlService";

        /**
         * Transaction codes travel on the wire in place of method names, so the Stub switch and
         * every Proxy method must use the same number for the same call. The values run from 1 to
         * 48 without gaps, 1 being the value of IBinder.FIRST_CALL_TRANSACTION; changing one
         * breaks any peer built against the old numbering, so a new call would need a code above
         * 48.
         */
        static final int TRANSACTION_isServiceValid = 1;

        static final int TRANSACTION_getResultCode = 2;

        static final int TRANSACTION_getLastExceptions = 3;

        static final int TRANSACTION_setOIDPolicy = 4;

        static final int TRANSACTION_getMaxCertCount = 5;

        static final int TRANSACTION_getCertCount = 6;

        static final int TRANSACTION_getMaxPinLen = 7;

        static final int TRANSACTION_getMinPinLen = 8;

        static final int TRANSACTION_getRetryPinCount = 9;

        static final int TRANSACTION_isPinLocked = 10;

        static final int TRANSACTION_getCertificate = 11;

        static final int TRANSACTION_getDNAttributeValue = 12;

        static final int TRANSACTION_getDNAttributeValues = 13;

        static final int TRANSACTION_getIssuerDN = 14;

        static final int TRANSACTION_getSubjectDN = 15;

        static final int TRANSACTION_getExpiredDate = 16;

        static final int TRANSACTION_getValidStartDate = 17;

        static final int TRANSACTION_getCertificatePolicy = 18;

        static final int TRANSACTION_login = 19;

        static final int TRANSACTION_logout = 20;

        static final int TRANSACTION_getVIDRandom = 21;

        static final int TRANSACTION_getVIDRandomBase64 = 22;

        static final int TRANSACTION_verifyID = 23;

        static final int TRANSACTION_getSignedData = 24;

        static final int TRANSACTION_getSignedDataBase64 = 25;

        static final int TRANSACTION_writeCertAndPriKey = 26;

        static final int TRANSACTION_possibleKeyGen = 27;

        static final int TRANSACTION_genKeyPair = 28;

        static final int TRANSACTION_getPublicKey = 29;

        static final int TRANSACTION_getSignature = 30;

        static final int TRANSACTION_writeCertificate = 31;

        static final int TRANSACTION_deleteCertAndPriKey = 32;

        static final int TRANSACTION_getRegisterSessionTimout = 33;

        static final int TRANSACTION_getRegisterURL = 34;

        static final int TRANSACTION_getUpdateURL = 35;

        static final int TRANSACTION_getIsServiceValidState = 36;

        static final int TRANSACTION_getUpdateState = 37;

        static final int TRANSACTION_addUnSignedAttribute = 38;

        static final int TRANSACTION_addUnSignedAttributeWithSignedData = 39;

        static final int TRANSACTION_addUnSignedAttributeWithSignedDataBase64 = 40;

        static final int TRANSACTION_getSubjectAltName = 41;

        static final int TRANSACTION_getSerialNumber = 42;

        static final int TRANSACTION_findCertIndex = 43;

        static final int TRANSACTION_isInitPin = 44;

        static final int TRANSACTION_getTokenInfo = 45;

        static final int TRANSACTION_readCertFromSD = 46;

        static final int TRANSACTION_deleteSDMemoryCert = 47;

        /**
         * setFilter has the highest code; onTransact passes any code it does not list, above 48 or
         * otherwise, to Binder.onTransact.
         */
        static final int TRANSACTION_setFilter = 48;
        
        /**
         * Registers this object under its descriptor so that queryLocalInterface on the same
         * Binder can return it; it sits in the constructor so every subclass instance is
         * registered before it can be handed to anyone.
         */
        public Stub()
        {
            // The descriptor is rebuilt from encodedStrings with the fixed arguments 5, 16, 5, the
            // same triple passed at every enforceInterface call below, so registration and token
            // checks compare against one string. intern hands back the pooled instance for those
            // contents, so each freshly built copy can be discarded.
            this.attachInterface(this, decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
        }
        
        /**
         * Turns a raw IBinder into this interface. A null argument gives null; a Binder created in
         * this process by a Stub gives back that Stub, so calls become direct Java calls; any
         * other Binder is wrapped in a new Proxy on every call, with nothing cached, so two calls
         * give two distinct Proxy objects around the same handle.
         */
        public static SmartCertAidlService asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            // queryLocalInterface returns the object registered by attachInterface only when the
            // descriptor matches and the Binder lives in this process; for a remote Binder it
            // returns null, which sends control to the Proxy branch.
            IInterface iin = obj.queryLocalInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
            // The instanceof test keeps a local object registered under the same descriptor but
            // not implementing this interface from being cast; such an object is wrapped in a
            // Proxy instead of causing a ClassCastException.
            if ((iin != null) && (iin instanceof SmartCertAidlService))
            {
                return (SmartCertAidlService)iin;
            }
            // Remote case: all later calls on the returned object go through transact on obj.
            return new Stub.Proxy(obj);
        }
        
        /**
         * A Stub is itself the Binder, so it returns this; the Proxy version returns the remote
         * handle it wraps.
         */
        @Override
        public IBinder asBinder()
        {
            return this;
        }
        
        /**
         * Dispatches one incoming transaction. Each case keeps the same sequence: check the
         * interface token, read arguments in exactly the order the matching Proxy method wrote
         * them, call the abstract method, write the no-exception header, then write the result.
         * Returning true tells Binder the code was handled. A RuntimeException from the
         * implementation leaves this method before writeNoException and is left to Binder's own
         * transaction handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's INTERFACE_TRANSACTION code, which
                // IBinder.getInterfaceDescriptor sends. The reply holds only the descriptor
                // string, with no exception header, because that is the layout the framework reads
                // back for this code; no token check happens here.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    return true;
                }
                case TRANSACTION_isServiceValid:
                {
                    // enforceInterface reads the token written by the caller's writeInterfaceToken
                    // and throws SecurityException if it differs from the descriptor rebuilt here.
                    // It also moves the Parcel past that header, so it must run before any
                    // argument is read, or every later read would be shifted.
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // Booleans travel as ints; any nonzero value reads as true, so the 1 or 0 the
                    // Proxy writes maps back exactly, and a foreign caller sending, say, 7 also
                    // gets true.
                    boolean isDebug = (0 != data.readInt());
                    String infoUrl = data.readString();
                    String systemID = data.readString();
                    // timeout is forwarded as a plain int; the Stub neither checks its range nor
                    // applies it to the Binder call itself, which has no timeout of its own.
                    int timeout = data.readInt();
                    // For a remote caller the implementation runs on a Binder pool thread, so
                    // several transactions can reach the subclass at the same time and any state
                    // it shares between calls needs its own locking.
                    SmartCertResult _result = this.isServiceValid(isDebug, infoUrl, systemID, timeout);
                    // writeNoException puts a zero header ahead of the result, which the Proxy's
                    // readException consumes first; writing the result before it would make the
                    // Proxy read the first result value as an exception code.
                    reply.writeNoException();
                    // A Parcelable result is preceded by a presence flag: 1 followed by the
                    // object's own fields, or 0 alone for null. The Proxy reads this flag before
                    // deciding whether to call CREATOR, so both sides must keep the flag even if
                    // null results are not expected.
                    if (_result != null)
                    {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks this write as a return value, which
                        // a Parcelable may use to release resources once written; the Proxy writes
                        // its Parcelable arguments with flags 0 instead.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getResultCode:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // Same nullable SmartCertResult reply layout as isServiceValid; nothing
                    // follows the interface token in the request.
                    SmartCertResult _result = this.getResultCode();
                    reply.writeNoException();
                    if (_result != null)
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                
                case TRANSACTION_getLastExceptions:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // writeString encodes null apart from the empty string, so a null from the
                    // implementation reaches the caller as null, not as "".
                    String _result = this.getLastExceptions();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setOIDPolicy:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    String signCertOIDs = data.readString();
                    String vidCertOIDs = data.readString();
                    // A void call still writes the exception header so the Proxy's readException
                    // has something to read; nothing else follows it in the reply.
                    this.setOIDPolicy(signCertOIDs, vidCertOIDs);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getMaxCertCount:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int _result = this.getMaxCertCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCertCount:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    String policyOID = data.readString();
                    // policyOID may be null; readString returns it as null and the Stub forwards
                    // it without checks, leaving null handling to the implementation.
                    int _result = this.getCertCount(policyOID);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getMaxPinLen:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int _result = this.getMaxPinLen();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getMinPinLen:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int _result = this.getMinPinLen();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getRetryPinCount:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int _result = this.getRetryPinCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isPinLocked:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    boolean _result = this.isPinLocked();
                    reply.writeNoException();
                    // Boolean results are written as 1 or 0; the Proxy treats any nonzero int as
                    // true.
                    reply.writeInt(_result ? 1: 0 );
                    return true;
                }
                case TRANSACTION_getCertificate:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // certType is read before alias because the Proxy's getCertificate writes the
                    // int before the string; swapping the order on one side only would read string
                    // bytes as the int.
                    int certType = data.readInt();
                    String alias = data.readString();
                    byte[] _result = this.getCertificate(certType, alias);
                    reply.writeNoException();
                    // writeByteArray writes a length of -1 for a null array, and the Proxy's
                    // createByteArray turns that back into null, so an empty result and a missing
                    // one stay distinguishable.
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_getDNAttributeValue:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    String attribute = data.readString();
                    String alias = data.readString();
                    String _result = this.getDNAttributeValue(attribute, alias);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getDNAttributeValues:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    String attribute = data.readString();
                    String alias = data.readString();
                    String[] _result = this.getDNAttributeValues(attribute, alias);
                    reply.writeNoException();
                    // A string array goes out as its length followed by each element; the Proxy
                    // rebuilds it with createStringArray, which returns null when this side wrote
                    // null.
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_getIssuerDN:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // registeredDN arrives as a plain int and is not range-checked here;
                    // getSubjectDN below uses the same int-then-string layout.
                    int registeredDN = data.readInt();
                    String alias = data.readString();
                    String _result = this.getIssuerDN(registeredDN, alias);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSubjectDN:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int registeredDN = data.readInt();
                    String alias = data.readString();
                    String _result = this.getSubjectDN(registeredDN, alias);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getExpiredDate:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int certType = data.readInt();
                    String alias = data.readString();
                    // The result is a string, not a date object, so its format is whatever the
                    // implementation returns and the Stub passes it through unchanged.
                    String _result = this.getExpiredDate(certType, alias);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getValidStartDate:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int certType = data.readInt();
                    String alias = data.readString();
                    String _result = this.getValidStartDate(certType, alias);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCertificatePolicy:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int certType = data.readInt();
                    // needTitle is the middle value; the read order int, boolean-as-int, string
                    // mirrors the three writes in the Proxy's getCertificatePolicy.
                    boolean needTitle = (0 != data.readInt());
                    String langType = data.readString();
                    String _result = this.getCertificatePolicy(certType, needTitle, langType);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_login:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // createByteArray allocates a new array from the Parcel contents, so the
                    // implementation receives its own copy of the bytes, never the caller's array.
                    byte[] tokenPasswd = data.createByteArray();
                    SmartCertResult _result = this.login(tokenPasswd);
                    reply.writeNoException();
                    if (_result != null)
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_logout:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // logout takes no arguments and returns nothing; the reply holds only the
                    // exception header.
                    this.logout();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVIDRandom:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int vidCertIndex = data.readInt();
                    String bankCode = data.readString();
                    // vidCertIndex and bankCode are forwarded unchanged and the bytes come back
                    // length-prefixed; the Base64 case below takes the same two arguments but
                    // replies with a String.
                    byte[] _result = this.getVIDRandom(vidCertIndex, bankCode);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_getVIDRandomBase64:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int vidCertIndex = data.readInt();
                    String bankCode = data.readString();
                    String _result = this.getVIDRandomBase64(vidCertIndex, bankCode);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_verifyID:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int vidCertIndex = data.readInt();
                    // The byte array sits between the int and the string, matching the order the
                    // Proxy's verifyID writes them.
                    byte[] pkcs7_RandomVID = data.createByteArray();
                    String bankCode = data.readString();
                    boolean _result = this.verifyID(vidCertIndex, pkcs7_RandomVID, bankCode);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1: 0 );
                    return true;
                }
                case TRANSACTION_getSignedData:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int signCertIndex = data.readInt();
                    SmartCertSignType signType;
                    // Each optional Parcelable argument carries a leading flag; on 1 the object is
                    // rebuilt through its CREATOR, which must consume exactly the fields its
                    // writeToParcel produced so the Parcel is left at the next argument.
                    if (0 != data.readInt())
                    {
                        signType = SmartCertSignType.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        // A 0 flag means the caller passed null, and that null reaches the
                        // implementation as is, with no default substituted.
                        signType = null;
                    }
                    SmartCertSignOption signOption;
                    if (0 != data.readInt())
                    {
                        signOption = SmartCertSignOption.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        signOption = null;
                    }
                    // The payload is read only after both optional objects, so their CREATORs must
                    // read exactly what was written; any mismatch would shift this array and both
                    // strings after it.
                    byte[] data_to_sign = data.createByteArray();
                    String param1 = data.readString();
                    String param2 = data.readString();
                    // Six values in order: int, flagged signType, flagged signOption, byte array,
                    // two strings. param1 and param2 are passed on as read, with no meaning given
                    // to them here.
                    byte[] _result = this.getSignedData(signCertIndex, signType, signOption, data_to_sign, param1, param2);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_getSignedDataBase64:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int signCertIndex = data.readInt();
                    SmartCertSignType signType;
                    if (0 != data.readInt())
                    {
                        signType = SmartCertSignType.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        signType = null;
                    }
                    SmartCertSignOption signOption;
                    if (0 != data.readInt())
                    {
                        signOption = SmartCertSignOption.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        signOption = null;
                    }
                    byte[] data_to_sign = data.createByteArray();
                    String param1 = data.readString();
                    String param2 = data.readString();
                    // Same argument layout as getSignedData; only the transaction code and the
                    // reply, a String from writeString instead of a byte array, differ.
                    String _result = this.getSignedDataBase64(signCertIndex, signType, signOption, data_to_sign, param1, param2);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_writeCertAndPriKey:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // The three arrays are read in the order encCertificate, optionEncKey,
                    // optionIV, then the password string; any array may arrive as null, since the
                    // -1 length marker survives the trip.
                    byte[] encCertificate = data.createByteArray();
                    byte[] optionEncKey = data.createByteArray();
                    byte[] optionIV = data.createByteArray();
                    String password = data.readString();
                    // The result uses the same presence-flag layout as every other SmartCertResult
                    // reply in this switch.
                    SmartCertResult _result = this.writeCertAndPriKey(encCertificate, optionEncKey, optionIV, password);
                    reply.writeNoException();
                    if (_result != null)
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_possibleKeyGen:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // No arguments; the boolean reply follows the 1 or 0 convention.
                    boolean _result = this.possibleKeyGen();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_genKeyPair:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    SmartCertKeyPairAlg pairAlg;
                    // pairAlg uses the same null flag as other Parcelable arguments; with 0 the
                    // implementation receives null.
                    if (0 != data.readInt())
                    {
                        pairAlg = SmartCertKeyPairAlg.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        pairAlg = null;
                    }
                    byte[] _result = this.genKeyPair(pairAlg);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_getPublicKey:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    byte[] encPriCert = data.createByteArray();
                    byte[] _result = this.getPublicKey(encPriCert);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_getSignature:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // getSignature reads byte array, optional signAlg, byte array; the optional
                    // object sits between the two arrays, so its flag must be read before
                    // data_to_sign.
                    byte[] encPriCert = data.createByteArray();
                    SmartCertSignAlg signAlg;
                    if (0 != data.readInt())
                    {
                        signAlg = SmartCertSignAlg.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        signAlg = null;
                    }
                    byte[] data_to_sign = data.createByteArray();
                    byte[] _result = this.getSignature(encPriCert, signAlg, data_to_sign);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_writeCertificate:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    byte[] encPriCert = data.createByteArray();
                    byte[] encCertificate = data.createByteArray();
                    // licenseCode is the last value and comes after both arrays, matching the
                    // Proxy's write order.
                    String licenseCode = data.readString();

                    SmartCertResult _result = this.writeCertificate(encPriCert, encCertificate, licenseCode);
                    reply.writeNoException();
                    if (_result != null)
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_deleteCertAndPriKey:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // conditionType is forwarded unchanged; the Stub does not check it against any
                    // set of values.
                    int conditionType = data.readInt();
                    String password = data.readString();
                    SmartCertResult _result = this.deleteCertAndPriKey(conditionType, password);
                    reply.writeNoException();
                    if (_result != null)
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Only the number 33 identifies this call to a peer; the spelling of the method
                // name matters to source code, not to the wire.
                case TRANSACTION_getRegisterSessionTimout:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int _result = this.getRegisterSessionTimout();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getRegisterURL:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    String _result = this.getRegisterURL();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getUpdateURL:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    String _result = this.getUpdateURL();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getIsServiceValidState:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    SmartCertResult _result = this.getIsServiceValidState();
                    reply.writeNoException();
                    if (_result != null)
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getUpdateState:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // A bare int is written back; whatever values it takes are set by the
                    // implementation, not by the Stub.
                    int _result = this.getUpdateState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_addUnSignedAttribute:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    String oid = data.readString();
                    byte[] data_to_addUnSignedAttribute = data.createByteArray();
                    // addUnSignedAttribute returns nothing, so only the exception header goes
                    // back.
                    this.addUnSignedAttribute(oid, data_to_addUnSignedAttribute);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addUnSignedAttributeWithSignedData:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    byte[] signedData = data.createByteArray();
                    // The signed data goes in and comes out as byte arrays; the next case takes
                    // and returns Strings instead.
                    byte[] _result = this.addUnSignedAttributeWithSignedData(signedData);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_addUnSignedAttributeWithSignedDataBase64:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    String signedData = data.readString();
                    String _result = this.addUnSignedAttributeWithSignedDataBase64(signedData);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSubjectAltName:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int certType = data.readInt();
                    String alias = data.readString();
                    String _result = this.getSubjectAltName(certType, alias);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSerialNumber:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    int certType = data.readInt();
                    // The second argument is named dn here but travels exactly like the alias
                    // string in the neighbouring calls.
                    String dn = data.readString();
                    String _result = this.getSerialNumber(certType, dn);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_findCertIndex:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    String issuerDN = data.readString();
                    String serialNum = data.readString();
                    String storage = data.readString();
                    String policyOID = data.readString();
                    // Four strings are read in the order issuerDN, serialNum, storage, policyOID;
                    // the int result goes back with no presence flag.
                    int _result = this.findCertIndex(issuerDN, serialNum, storage, policyOID);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isInitPin:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    // Same no-argument, boolean-reply shape as isPinLocked and possibleKeyGen.
                    boolean _result = this.isInitPin();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getTokenInfo:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    SmartCertInfoType infoType;
                    if (0 != data.readInt())
                    {
                        infoType = SmartCertInfoType.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        infoType = null;
                    }
                    // infoType is null if the caller passed null; the String reply may itself be
                    // null.
                    String _result = this.getTokenInfo(infoType);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_readCertFromSD:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    String path = data.readString();
                    // SmartCertBag uses the same presence-flag layout as SmartCertResult, and the
                    // Proxy rebuilds it through SmartCertBag.CREATOR.
                    SmartCertBag _result = this.readCertFromSD(path);
                    reply.writeNoException();
                    if (_result != null)
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_deleteSDMemoryCert:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    String filePath = data.readString();
                    // filePath is read as a string and forwarded; the Stub makes no checks on the
                    // path.
                    SmartCertResult _result = this.deleteSDMemoryCert(filePath);
                    reply.writeNoException();
                    if (_result != null)
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setFilter:
                {
                    data.enforceInterface(decode(encodedStrings[5], encodedStrings[16], encodedStrings[5]).intern());
                    SmartCertFilterType type;
                    if (0 != data.readInt())
                    {
                        type = SmartCertFilterType.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        type = null;
                    }
                    String value1 = data.readString();
                    String value2 = data.readString();
                    // setFilter reads an optional filter type and two strings, calls the
                    // implementation and writes only the exception header.
                    this.setFilter(type, value1, value2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above go to Binder.onTransact, which serves framework codes such as
            // dump requests and returns false for anything it does not know, reporting the
            // transaction as unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: each method packs its arguments into a fresh Parcel, performs one
         * synchronous transact on the wrapped Binder and unpacks the reply. Instances come only
         * from Stub.asInterface, when the Binder is not a local Stub.
         */
        private static final class Proxy implements SmartCertAidlService{
            /**
             * The handle every call goes through; set once in the constructor and never
             * reassigned.
             */
            private IBinder remote;

            /**
             * Source table for unscramble; every Proxy method rebuilds the interface token from
             * it, independently of the encodedStrings table the Stub uses.
             */
            private static final byte[] encodedBytes = {4, 45, 97, -42, -14, 0, 61, -56, -16, 11, 2, -14, -8, 12, 0, -20, 1, 7,
                    -13, -7, 73, -73, 0, 8, -6, 61, -71, 4, 10, -19, -4, 15, -4, -15, -4, 63, -65, 12, 52, -39, -28, 10,
                    -19, -4, 47, -36, -15, -4, 49, -42, 3, -10, 23, -20, -15, -6, 11, 4, -4};

            private static int byteSeed = 111;

            /**
             * Stores the Binder as given; asInterface never passes null here because it returns
             * early on a null argument.
             */
            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            /**
             * Returns the wrapped remote Binder, so passing this Proxy's Binder back through
             * asInterface yields another Proxy around the same handle.
             */
            public final IBinder asBinder()
            {
                return remote;
            }

            /**
             * Every Proxy method repeats the pattern shown here: obtain two Parcels, write the
             * token and arguments, transact, rethrow any remote exception, read the result, and
             * recycle both Parcels in finally.
             */
            @Override
            public final SmartCertResult isServiceValid(boolean isDebug, String infoUrl, String systemID, int timeout) throws RemoteException
            {
                // Parcel.obtain takes Parcels from a shared pool; each must be given back with
                // recycle, which the finally block does even when transact or readException
                // throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Starts as null only so the variable is definitely assigned at the return; if
                // anything throws, the return is never reached.
                SmartCertResult _result = null;
                try
                {
                    // The same element of the byte table is passed as all three arguments of
                    // unscramble; every Proxy method reads this same index, so every call sends
                    // the same token.
                    byte b = encodedBytes[5];
                    // writeInterfaceToken must be the first write, because the Stub's
                    // enforceInterface reads it before any argument. The string must equal the
                    // Stub's rebuilt descriptor, or the service side throws SecurityException,
                    // which readException rethrows here.
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // Booleans are encoded as 1 or 0 to match the Stub's nonzero test.
                    _data.writeInt(isDebug ? 1 : 0);
                    _data.writeString(infoUrl);
                    _data.writeString(systemID);
                    _data.writeInt(timeout);
                    // Flags 0 make the call synchronous: the calling thread waits until the
                    // service has run the method and written its reply, which can take as long as
                    // the implementation takes.
                    remote.transact(Stub.TRANSACTION_isServiceValid, _data, _reply, 0);
                    // readException reads the header written by writeNoException or by Binder's
                    // exception path; a nonzero header is turned back into the matching exception
                    // and thrown here, so the result is only read after a clean header.
                    _reply.readException();
                    // The presence flag written by the Stub decides whether a SmartCertResult
                    // follows; 0 yields null without touching CREATOR.
                    if (0 != _reply.readInt())
                    {
                        _result = SmartCertResult.CREATOR.createFromParcel(_reply);
                    }
                    else
                    {
                        _result = null;
                    }
                }
                finally
                {
                    // Both Parcels are recycled only after the result is fully read, so the
                    // returned object no longer depends on them.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * No arguments follow the token; the reply is the nullable SmartCertResult layout used
             * by isServiceValid.
             */
            @Override
            public final SmartCertResult getResultCode() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SmartCertResult _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_getResultCode, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt())
                    {
                        _result = SmartCertResult.CREATOR.createFromParcel(_reply);
                    }
                    else
                    {
                        _result = null;
                    }
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getLastExceptions() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_getLastExceptions, _data, _reply, 0);
                    _reply.readException();
                    // readString returns null when the service wrote null, so callers get null
                    // rather than an empty string in that case.
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final void setOIDPolicy(String signCertOIDs, String vidCertOIDs) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeString(signCertOIDs);
                    _data.writeString(vidCertOIDs);
                    remote.transact(Stub.TRANSACTION_setOIDPolicy, _data, _reply, 0);
                    // There is no result, but readException is still needed so a failure inside
                    // the service is thrown here instead of being lost.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final int getMaxCertCount() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Primitive results start at 0 only to satisfy definite assignment; the value
                // returned is always the one read from the reply.
                int _result = 0;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_getMaxCertCount, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final int getCertCount(String policyOID) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result = 0;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // A null policyOID is written as a null string and reaches the implementation
                    // as null.
                    _data.writeString(policyOID);
                    remote.transact(Stub.TRANSACTION_getCertCount, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final int getMaxPinLen() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result = 0;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_getMaxPinLen, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final int getMinPinLen() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result = 0;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_getMinPinLen, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final int getRetryPinCount() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result = 0;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_getRetryPinCount, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final boolean isPinLocked() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_isPinLocked, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, mirroring how the Stub writes 1 or 0.
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final byte[] getCertificate(int certType, String alias) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // The int goes before the alias string, the order in which the Stub reads
                    // them.
                    _data.writeInt(certType);
                    _data.writeString(alias);
                    remote.transact(Stub.TRANSACTION_getCertificate, _data, _reply, 0);
                    _reply.readException();
                    // createByteArray returns a new array, or null when the service wrote a null
                    // array.
                    _result = _reply.createByteArray();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getDNAttributeValue(String attribute, String alias) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeString(attribute);
                    _data.writeString(alias);
                    remote.transact(Stub.TRANSACTION_getDNAttributeValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String[] getDNAttributeValues(String attribute, String alias) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String[] _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeString(attribute);
                    _data.writeString(alias);
                    remote.transact(Stub.TRANSACTION_getDNAttributeValues, _data, _reply, 0);
                    _reply.readException();
                    // createStringArray rebuilds what writeStringArray wrote, returning null when
                    // the service returned null.
                    _result = _reply.createStringArray();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getIssuerDN(int registeredDN, String alias) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeInt(registeredDN);
                    _data.writeString(alias);
                    remote.transact(Stub.TRANSACTION_getIssuerDN, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getSubjectDN(int registeredDN, String alias) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeInt(registeredDN);
                    _data.writeString(alias);
                    remote.transact(Stub.TRANSACTION_getSubjectDN, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getExpiredDate(int certType, String alias) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeInt(certType);
                    _data.writeString(alias);
                    remote.transact(Stub.TRANSACTION_getExpiredDate, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getValidStartDate(int certType, String alias) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeInt(certType);
                    _data.writeString(alias);
                    remote.transact(Stub.TRANSACTION_getValidStartDate, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getCertificatePolicy(int certType, boolean needTitle, String langType) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeInt(certType);
                    // needTitle is the second value sent, encoded as 1 or 0.
                    _data.writeInt(needTitle ? 1 : 0 );
                    _data.writeString(langType);
                    remote.transact(Stub.TRANSACTION_getCertificatePolicy, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final SmartCertResult login(byte[] tokenPasswd) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SmartCertResult _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // writeByteArray copies the bytes into the Parcel at this point, so later
                    // changes to tokenPasswd by the caller do not alter what was sent.
                    _data.writeByteArray(tokenPasswd);
                    remote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt())
                    {
                        _result = SmartCertResult.CREATOR.createFromParcel(_reply);
                    }
                    else
                    {
                        _result = null;
                    }
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final void logout() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // Only the token is sent and only the exception header is expected back.
                    remote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final byte[] getVIDRandom(int vidCertIndex, String bankCode) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // vidCertIndex is sent as is; no range check happens on this side.
                    _data.writeInt(vidCertIndex);
                    _data.writeString(bankCode);
                    remote.transact(Stub.TRANSACTION_getVIDRandom, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getVIDRandomBase64(int vidCertIndex, String bankCode) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeInt(vidCertIndex);
                    _data.writeString(bankCode);
                    remote.transact(Stub.TRANSACTION_getVIDRandomBase64, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final boolean verifyID(int vidCertIndex, byte[] pkcs7_RandomVID, String bankCode) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeInt(vidCertIndex);
                    // The pkcs7_RandomVID bytes go between the index and bankCode, the order the
                    // Stub's verifyID case reads them.
                    _data.writeByteArray(pkcs7_RandomVID);
                    _data.writeString(bankCode);
                    remote.transact(Stub.TRANSACTION_verifyID, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final byte[] getSignedData(int signCertIndex, SmartCertSignType signType, SmartCertSignOption signOption, byte[] data_to_sign, String param1, String param2) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeInt(signCertIndex);
                    // An optional Parcelable argument is sent as a 1 flag followed by its
                    // writeToParcel output, or as a lone 0 for null; flags 0 on writeToParcel mark
                    // an ordinary argument write.
                    if (signType != null)
                    {
                        _data.writeInt(1);
                        signType.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    if (signOption != null)
                    {
                        _data.writeInt(1);
                        signOption.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    // The payload follows both optional objects, so the Stub's CREATOR calls must
                    // read exactly what writeToParcel wrote here.
                    _data.writeByteArray(data_to_sign);
                    _data.writeString(param1);
                    _data.writeString(param2);
                    remote.transact(Stub.TRANSACTION_getSignedData, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getSignedDataBase64(int signCertIndex, SmartCertSignType signType, SmartCertSignOption signOption, byte[] data_to_sign, String param1, String param2) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeInt(signCertIndex);
                    if (signType != null)
                    {
                        _data.writeInt(1);
                        signType.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    if (signOption != null)
                    {
                        _data.writeInt(1);
                        signOption.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeByteArray(data_to_sign);
                    _data.writeString(param1);
                    _data.writeString(param2);
                    // Arguments are written exactly as in getSignedData; only the transaction code
                    // and the String reply differ.
                    remote.transact(Stub.TRANSACTION_getSignedDataBase64, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final SmartCertResult writeCertAndPriKey(byte[] encCertificate, byte[] optionEncKey, byte[] optionIV, String password) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SmartCertResult _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // Three byte arrays then the password string, in the order the Stub reads
                    // them; a null array is encoded as length -1.
                    _data.writeByteArray(encCertificate);
                    _data.writeByteArray(optionEncKey);
                    _data.writeByteArray(optionIV);
                    _data.writeString(password);
                    remote.transact(Stub.TRANSACTION_writeCertAndPriKey, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt())
                    {
                        _result = SmartCertResult.CREATOR.createFromParcel(_reply);
                    }
                    else
                    {
                        _result = null;
                    }
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final boolean possibleKeyGen() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_possibleKeyGen, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final byte[] genKeyPair(SmartCertKeyPairAlg pairAlg) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // A null pairAlg is sent as the flag 0 alone, and the service receives null.
                    if (pairAlg != null)
                    {
                        _data.writeInt(1);
                        pairAlg.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_genKeyPair, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final byte[] getPublicKey(byte[] encPriCert) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeByteArray(encPriCert);
                    remote.transact(Stub.TRANSACTION_getPublicKey, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final byte[] getSignature(byte[] encPriCert, SmartCertSignAlg signAlg, byte[] data_to_sign) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeByteArray(encPriCert);
                    // signAlg's flag and fields sit between the two byte arrays.
                    if (signAlg != null)
                    {
                        _data.writeInt(1);
                        signAlg.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeByteArray(data_to_sign);
                    remote.transact(Stub.TRANSACTION_getSignature, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final SmartCertResult writeCertificate(byte[] encPriCert, byte[] encCertificate, String licenseCode) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SmartCertResult _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeByteArray(encPriCert);
                    _data.writeByteArray(encCertificate);
                    // licenseCode goes last, after both arrays.
                    _data.writeString(licenseCode);
                    remote.transact(Stub.TRANSACTION_writeCertificate, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt())
                    {
                        _result = SmartCertResult.CREATOR.createFromParcel(_reply);
                    }
                    else
                    {
                        _result = null;
                    }
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final SmartCertResult deleteCertAndPriKey(int conditionType, String password) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SmartCertResult _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // conditionType is written before password, matching the Stub's read order.
                    _data.writeInt(conditionType);
                    _data.writeString(password);
                    remote.transact(Stub.TRANSACTION_deleteCertAndPriKey, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt())
                    {
                        _result = SmartCertResult.CREATOR.createFromParcel(_reply);
                    }
                    else
                    {
                        _result = null;
                    }
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final int getRegisterSessionTimout() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result = 0;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // Only the number 33 identifies this call to the service.
                    remote.transact(Stub.TRANSACTION_getRegisterSessionTimout, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getRegisterURL() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_getRegisterURL, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getUpdateURL() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_getUpdateURL, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final SmartCertResult getIsServiceValidState() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SmartCertResult _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_getIsServiceValidState, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt())
                    {
                        _result = SmartCertResult.CREATOR.createFromParcel(_reply);
                    }
                    else
                    {
                        _result = null;
                    }
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final int getUpdateState() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result = 0;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_getUpdateState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final void addUnSignedAttribute(String oid, byte[] data_to_addUnSignedAttribute) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeString(oid);
                    // The OID string comes before the byte array; nothing but the exception header
                    // is read back.
                    _data.writeByteArray(data_to_addUnSignedAttribute);
                    remote.transact(Stub.TRANSACTION_addUnSignedAttribute, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final byte[] addUnSignedAttributeWithSignedData(byte[] signedData) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeByteArray(signedData);
                    remote.transact(Stub.TRANSACTION_addUnSignedAttributeWithSignedData, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String addUnSignedAttributeWithSignedDataBase64(String signedData) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // The Base64 variant sends and receives Strings instead of byte arrays,
                    // through the same transaction pattern.
                    _data.writeString(signedData);
                    remote.transact(Stub.TRANSACTION_addUnSignedAttributeWithSignedDataBase64, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getSubjectAltName(int certType, String alias) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeInt(certType);
                    _data.writeString(alias);
                    remote.transact(Stub.TRANSACTION_getSubjectAltName, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getSerialNumber(int certType, String dn) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeInt(certType);
                    _data.writeString(dn);
                    remote.transact(Stub.TRANSACTION_getSerialNumber, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final int findCertIndex(String issuerDN, String serialNum, String storage, String policyOID) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result = 0;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeString(issuerDN);
                    _data.writeString(serialNum);
                    _data.writeString(storage);
                    _data.writeString(policyOID);
                    // Four strings go out in the order issuerDN, serialNum, storage, policyOID;
                    // the reply is a bare int.
                    remote.transact(Stub.TRANSACTION_findCertIndex, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final boolean isInitPin() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    remote.transact(Stub.TRANSACTION_isInitPin, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getTokenInfo(SmartCertInfoType infoType) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // infoType follows the usual presence-flag convention for Parcelable
                    // arguments.
                    if (infoType != null)
                    {
                        _data.writeInt(1);
                        infoType.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_getTokenInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final SmartCertBag readCertFromSD(String path) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SmartCertBag _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeString(path);
                    remote.transact(Stub.TRANSACTION_readCertFromSD, _data, _reply, 0);
                    _reply.readException();
                    // A 1 flag means a SmartCertBag follows and is rebuilt by its CREATOR; 0
                    // yields null.
                    if (0 != _reply.readInt())
                    {
                        _result = SmartCertBag.CREATOR.createFromParcel(_reply);
                    }
                    else
                    {
                        _result = null;
                    }
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final SmartCertResult deleteSDMemoryCert(String filePath) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SmartCertResult _result = null;
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    _data.writeString(filePath);
                    remote.transact(Stub.TRANSACTION_deleteSDMemoryCert, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt())
                    {
                        _result = SmartCertResult.CREATOR.createFromParcel(_reply);
                    }
                    else
                    {
                        _result = null;
                    }
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final void setFilter(SmartCertFilterType type, String value1, String value2) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    byte b = encodedBytes[5];
                    _data.writeInterfaceToken(unscramble(b, b, b).intern());
                    // A null filter type is sent as 0; the two strings follow either way.
                    if (type != null)
                    {
                        _data.writeInt(1);
                        type.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    _data.writeString(value1);
                    _data.writeString(value2);
                    remote.transact(Stub.TRANSACTION_setFilter, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // Rebuilds a string from the byte table: each character is the previous one minus the next table entry, minus 2.
            private static String unscramble(int base, int lengthStep, int shift)
            {
                // offset starts one before the first table index read, because it is incremented
                // before each read; with shift 1 it begins at 1 and the first delta comes from
                // index 2.
                int offset = 3 - 2 * shift;
                // The first output byte is not taken from the table: it is 99 minus four times
                // base, for example 95 with base 1.
                int current = 99 - 4 * base;
                // The output holds 2 * lengthStep + 56 bytes, 58 for lengthStep 1; the loop writes
                // exactly that many bytes and reads one table entry fewer.
                int length = 2 * lengthStep;
                length += 56;
                byte[] source = encodedBytes;
                int outIndex = 0;
                byte[] out = new byte[length];
                int previous = 0;
                int delta = 0;
                int ready;
                if (source == null)
                {
                    previous = offset;
                    delta = current;
                    ready = 0;
                }
                else
                {
                    ready = 1;
                }
                // The ready flag alternates two phases: store the current byte and fetch the next
                // delta, then compute the next byte from previous and delta. It starts set, so the
                // first pass stores the starting byte.
                while (true)
                {
                    if (ready != 0)
                    {
                        // current is an int, so the running value may leave the byte range; the
                        // cast keeps only its low 8 bits.
                        out[outIndex++] = (byte) current;
                        offset++;
                        // The count is checked right after each store, so the loop stops once the
                        // buffer is full and never fetches a delta it will not use.
                        if (outIndex == length)
                        {
                            // new String(byte[], int) is the deprecated hibyte constructor: with 0
                            // each char is the byte's unsigned value, so no charset decoding
                            // happens and bytes 128 to 255 become chars U+0080 to U+00FF.
                            return new String(out, 0);
                        }
                        previous = current;
                        delta = source[offset];
                        ready = 0;
                        continue;
                    }
                    current = previous + -delta - 2;
                    ready = 1;
                }
            }
        }
        /**
         * Source table for decode, used by the Stub alone for its descriptor; decode reads it as
         * running differences, not as character codes.
         */
        static final private byte[] encodedStrings = new byte[] {71, 18, 117, -67, 14, 0, -61, 56, 16, -11, -2, 14, 8, -12, 0, 20, -1, -7, 13,
                7, -73, 73, 0, -8, 6, -61, 71, -4, -10, 19, 4, -15, 4, 15, 4, -63, 65, -12, -52, 39, 28, -10, 19, 4,
                -47, 36, 15, 4, -49, 42, -3, 10, -23, 20, 15, 6, -11, -4, 4};


        
        static private int stringSeed = 172;

        // Rebuilds a string from the byte table: each character is the previous one plus the next table entry, minus 2.
        static private String decode(int lengthStep, int offset, int shift) {
            // The first output byte is 99 minus twice shift, not a table value; for shift 1 it is
            // 97.
            int current = 99 - 2 * shift;
            int outIndex = 0;
            // offset is moved 4 places and then incremented before each read, so the first delta
            // comes from index offset + 5; an offset argument of 0 starts at index 5.
            offset += 4;
            // The buffer holds 3 * lengthStep + 56 bytes, 62 for lengthStep 2.
            int length = 3 * lengthStep;
            length += 56;
            byte[] source = encodedStrings;
            byte[] out = new byte[length];
            // From here length holds the last valid index rather than the size, which the
            // post-increment test below relies on.
            length--;
            int previous = 0;
            int delta = 0;
            int ready;
            if (source == null) {
                previous = offset;
                delta = length;
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready != 0) {
                    out[outIndex] = (byte) current;
                    // outIndex++ compares the index just written with the last valid index, so the
                    // method returns right after filling the final slot; for a 62-byte buffer that
                    // is after writing index 61.
                    if (outIndex++ == length) {
                        // The same hibyte constructor as in unscramble maps each byte to one char,
                        // with no charset involved.
                        return new String(out, 0);
                    }
                    previous = current;
                    offset++;
                    // The delta is added here, where unscramble subtracts it; the sum stays in int
                    // until the byte cast keeps its low 8 bits.
                    delta = source[offset];
                    ready = 0;
                    continue;
                }
                current = previous + delta - 2;
                ready = 1;
            }
        }

    
    }
    
    /**
     * Sent under code 1 as boolean-as-int, string, string, int; the service may return null, which
     * travels as the 0 flag.
     */
    public SmartCertResult isServiceValid(boolean isDebug, String infoUrl, String systemID, int timeout) throws RemoteException;
    
    public SmartCertResult getResultCode() throws RemoteException;
    
    public String getLastExceptions() throws RemoteException;
    
    /**
     * No result, yet the caller still waits for the reply, because the Proxy transacts with flags
     * 0 rather than FLAG_ONEWAY.
     */
    public void setOIDPolicy(String signCertOIDs, String vidCertOIDs) throws RemoteException;
    
    public int getMaxCertCount() throws RemoteException;
    
    public int getCertCount(String policyOID) throws RemoteException;
    
    public int getMaxPinLen() throws RemoteException;
    
    public int getMinPinLen() throws RemoteException;
    
    public int getRetryPinCount() throws RemoteException;
    
    public boolean isPinLocked() throws RemoteException;
    
    /**
     * Implementations may return null; the byte array encoding keeps null apart from an empty
     * array.
     */
    public byte[] getCertificate(int certType, String alias) throws RemoteException;
    
    public String getDNAttributeValue(String attribute, String alias) throws RemoteException;
    
    public String[] getDNAttributeValues(String attribute, String alias) throws RemoteException;
    
    public String getIssuerDN(int registeredDN, String alias) throws RemoteException;
    
    public String getSubjectDN(int registeredDN, String alias) throws RemoteException;
    
    public String getExpiredDate(int certType, String alias) throws RemoteException;
    
    public String getValidStartDate(int certType, String alias) throws RemoteException;
    
    public String getCertificatePolicy(int certType, boolean needTitle, String langType) throws RemoteException;
    
    /**
     * Called remotely, the implementation gets a fresh array from createByteArray; a caller
     * holding a local Stub from asInterface passes its own array directly.
     */
    public SmartCertResult login(byte[] tokenPasswd) throws RemoteException;
    
    public void logout() throws RemoteException;
    
    public byte[] getVIDRandom(int vidCertIndex, String bankCode) throws RemoteException;
    
    public String getVIDRandomBase64(int vidCertIndex, String bankCode) throws RemoteException;
    
    public boolean verifyID(int vidCertIndex, byte[] pkcs7_RandomVID, String bankCode) throws RemoteException;
    
    /**
     * Either Parcelable argument may be null; the wire format carries that as a 0 flag rather than
     * rejecting it.
     */
    public byte[] getSignedData(int signCertIndex, SmartCertSignType signType, SmartCertSignOption signOption, byte[] data_to_sign, String param1, String param2) throws RemoteException;
    
    public String getSignedDataBase64(int signCertIndex, SmartCertSignType signType, SmartCertSignOption signOption, byte[] data_to_sign, String param1, String param2) throws RemoteException;
    
    public SmartCertResult writeCertAndPriKey(byte[] encCertificate, byte[] optionEncKey, byte[] optionIV, String password) throws RemoteException;
    
    public boolean possibleKeyGen() throws RemoteException;
    
    public byte[] genKeyPair(SmartCertKeyPairAlg pairAlg) throws RemoteException;
    
    public byte[] getPublicKey(byte[] encPriCert) throws RemoteException;
    
    public byte[] getSignature(byte[] encPriCert, SmartCertSignAlg signAlg, byte[] data_to_sign) throws RemoteException;
    
    public SmartCertResult writeCertificate(byte[] encPriCert, byte[] encCertificate, String licenseCode) throws RemoteException;
    
    public SmartCertResult deleteCertAndPriKey(int conditionType, String password) throws RemoteException;
    
    /**
     * The Stub case and the Proxy method both use this exact spelling.
     */
    public int getRegisterSessionTimout() throws RemoteException;
    
    public String getRegisterURL() throws RemoteException;
    
    public String getUpdateURL() throws RemoteException;
    
    public SmartCertResult getIsServiceValidState() throws RemoteException;
    
    public int getUpdateState() throws RemoteException;
    
    public void addUnSignedAttribute(String oid, byte[] data_to_addUnSignedAttribute) throws RemoteException;
    
    public byte[] addUnSignedAttributeWithSignedData(byte[] signedData) throws RemoteException;
    
    public String addUnSignedAttributeWithSignedDataBase64(String signedData) throws RemoteException;
    
    public String getSubjectAltName(int certType, String alias) throws RemoteException;
    
    public String getSerialNumber(int certType, String dn) throws RemoteException;
        
    /**
     * The int goes back with no presence flag, so any outcome, found or not, can only be expressed
     * through the int value itself.
     */
    public int findCertIndex(String issuerDN, String serialNum, String storage, String policyOID) throws RemoteException;
    
    public boolean isInitPin() throws RemoteException;
    
    public String getTokenInfo(SmartCertInfoType infoType) throws RemoteException;
    
    /**
     * The one method returning a SmartCertBag; it uses the same nullable layout as the
     * SmartCertResult calls.
     */
    public SmartCertBag readCertFromSD(String path) throws RemoteException;
    
    public SmartCertResult deleteSDMemoryCert(String filePath) throws RemoteException;
    
    /**
     * Last method, carried by the highest transaction code, 48.
     */
    public void setFilter(SmartCertFilterType type, String value1, String value2) throws RemoteException;
}
