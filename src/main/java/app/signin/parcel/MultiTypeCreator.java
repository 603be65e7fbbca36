/*
 * Reads parcel-encoded records for a group of sign-in and connection types, with one creator
 * object serving them all through the integer type fixed at construction, and writes one of those
 * types, ConnectionParams. createFromParcel switches on that type: each of cases 0 through 17
 * walks a record field by field, taking the field id from the low 16 bits of each header int,
 * keeps defaults for absent fields and then calls the matching constructor, while any other type
 * reads one string and passes it to Transport.a. newArray uses the same type numbers, and
 * writeToParcel emits the field ids that case 17 reads back.
 */
package app.signin.parcel;

import app.parcel.ClientConfig;

import android.accounts.Account;
import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fido.common.Transport;

import java.util.ArrayList;

import connection.SessionInfo;
import connection.TokenPart;
import safeparcel.ParcelWriter;
import service.AccountInfo;
import service.ChannelInfo;
import service.ConnectionParams;
import service.CredentialRequest;
import service.Flags;
import service.ItemList;
import service.ResultHolder;
import service.ScopeRequest;
import service.TimingInfo;
import signin.BundleResponse;
import transport.TransportException;

/**
 * A single Parcelable.Creator whose behaviour depends only on the type number, so one instance is
 * built per supported type. A type number must pick the same class in createFromParcel and in
 * newArray; adding a type means adding a case to both switches.
 */
public final class MultiTypeCreator implements Parcelable.Creator {
    /**
     * Selects the branch in both switches: 0 to 17 map to specific classes, and every other value
     * falls through to the Transport branch in both methods.
     */
    public final int type;
    public MultiTypeCreator(int type) { this.type = type; }

    /**
     * Encodes ConnectionParams as fields 1 to 8 and 10 to 15, nested between one beginHeader and
     * finishHeader pair. The ids and value kinds match what case 17 of createFromParcel expects,
     * so a change to either side must be made on the other as well.
     */
    public static void writeToParcel(ConnectionParams connectionParams, Parcel parcel, int flags) {
        // The value returned here marks where the enclosing record begins and is passed unchanged
        // to finishHeader at the end, so every field written in between sits inside that record.
        int start = ParcelWriter.beginHeader(parcel, 20293);
        // Ints are written as an explicit header followed by parcel.writeInt; ids 1, 2 and 3 carry
        // version, flags and mode, which case 17 reads back into version, flagsValue and mode.
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(connectionParams.version);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(connectionParams.flags);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(connectionParams.mode);
        // Field 4 is written as a string from the bundle member, and case 17 reads id 4 back as a
        // String into firstText, the fourth constructor argument.
        ParcelWriter.writeString(parcel, connectionParams.bundle, 4);
        IBinder binder = connectionParams.binder;
        // The binder field is written only when a binder exists, so a null binder leaves id 5
        // absent and the reader keeps its null default. When present it gets its own begin and
        // finish pair around writeStrongBinder.
        if (binder != null) {
            int binderStart = ParcelWriter.beginHeader(parcel, 5);
            parcel.writeStrongBinder(binder);
            ParcelWriter.finishHeader(parcel, binderStart);
        }
        // Ids 6, 10 and 11 hold typed arrays; case 17 reads id 6 as a Scope array and ids 10 and
        // 11 as TokenPart arrays, with flags passed through to the element writers.
        ParcelWriter.writeTypedArray(parcel, 6, connectionParams.options, flags);
        // Field 7 is written from the text member as a bundle and is read back by case 17 into
        // extras.
        ParcelWriter.writeBundle(parcel, 7, connectionParams.text);
        // Field 8 is written from items as a single parcelable and is read back by case 17 as an
        // Account.
        ParcelWriter.writeParcelable(parcel, 8, connectionParams.items, flags);
        // No id 9 is written between 8 and 10, and case 17 has no branch for 9 either, so a 9
        // arriving from another writer would go to the fallback call.
        ParcelWriter.writeTypedArray(parcel, 10, connectionParams.extra, flags);
        ParcelWriter.writeTypedArray(parcel, 11, connectionParams.secondary, flags);
        ParcelWriter.writeHeader(parcel, 12, 4);
        // Booleans are written as the int 1 for true and 0 for false under ids 12 and 14, with the
        // int priority between them under id 13.
        parcel.writeInt(connectionParams.enabled ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 13, 4);
        parcel.writeInt(connectionParams.priority);
        boolean verified = connectionParams.verified;
        ParcelWriter.writeHeader(parcel, 14, 4);
        parcel.writeInt(verified ? 1 : 0);
        // Id 15 carries the callbacks string; case 17 reads it into lastText, the final
        // constructor argument.
        ParcelWriter.writeString(parcel, connectionParams.callbacks, 15);
        // Closes the record opened at the start; it must come after every field so the record span
        // covers all of them.
        ParcelWriter.finishHeader(parcel, start);
    }

    /**
     * Every numbered case follows one shape: the call before the loop yields end, the loop reads
     * headers while dataPosition is below end, a call with the same end follows the loop, and only
     * then is the object constructed. Fields may arrive in any order, and an id can overwrite an
     * earlier value if repeated.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Shared by several cases: number is used by types 5, 7, 9, 11 and 14, flag by types 0, 8
        // and 16. Only one case runs per call, so each starts from 0 and false.
        int number = 0;
        boolean flag = false;
        switch (this.type) {
            case 0: {
                int end = androidx.activity.result.c_2.u(parcel);
                while (parcel.dataPosition() < end) {
                    // The header int is kept whole for the read calls while the char cast keeps
                    // only its low 16 bits as the field id; for example a header of 0x00040003
                    // yields field id 3.
                    int header = parcel.readInt();
                    // Type 0 has a single boolean field, id 1; without it the result wraps false.
                    if (((char) header) != 1) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        flag = androidx.activity.result.c_2.o(parcel, header);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new BooleanResult(flag);
            }
            // Type 1 reads an AccountIdentity under id 1, a string under id 2 and an int under id
            // 3, passing them to TokenRequest in id order; absent fields stay null or 0.
            case 1: {
                AccountIdentity accountIdentity = null;
                int end = androidx.activity.result.c_2.u(parcel);
                String text = null;
                int code = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        accountIdentity = (AccountIdentity) androidx.activity.result.c_2.d(parcel, header, AccountIdentity.CREATOR);
                    } else if (fieldId == 2) {
                        text = androidx.activity.result.c_2.e(parcel, header);
                    } else if (fieldId != 3) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        code = androidx.activity.result.c_2.p(parcel, header);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new TokenRequest(accountIdentity, text, code);
            }
            // Type 2 holds only a PendingIntent under id 1, so an empty record produces a
            // PendingIntentHolder around null.
            case 2: {
                int end = androidx.activity.result.c_2.u(parcel);
                PendingIntent pendingIntent = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if (((char) header) != 1) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        pendingIntent = (PendingIntent) androidx.activity.result.c_2.d(parcel, header, PendingIntent.CREATOR);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new PendingIntentHolder(pendingIntent);
            }
            // Type 3 reads seven strings, a Uri and a ClientConfig; every field defaults to null,
            // so any subset of ids 1 to 9 can be absent.
            case 3: {
                int end = androidx.activity.result.c_2.u(parcel);
                String firstText = null;
                Uri uri = null;
                String secondText = null;
                String thirdText = null;
                String fourthText = null;
                String fifthText = null;
                String sixthText = null;
                String seventhText = null;
                ClientConfig clientConfig = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            firstText = androidx.activity.result.c_2.e(parcel, header);
                            break;
                        case 2:
                            secondText = androidx.activity.result.c_2.e(parcel, header);
                            break;
                        case 3:
                            thirdText = androidx.activity.result.c_2.e(parcel, header);
                            break;
                        case 4:
                            fourthText = androidx.activity.result.c_2.e(parcel, header);
                            break;
                        case 5:
                            uri = (Uri) androidx.activity.result.c_2.d(parcel, header, Uri.CREATOR);
                            break;
                        case 6:
                            fifthText = androidx.activity.result.c_2.e(parcel, header);
                            break;
                        case 7:
                            sixthText = androidx.activity.result.c_2.e(parcel, header);
                            break;
                        // The constructor arguments below follow field ids 1 through 9 in order,
                        // with uri as id 5.
                        case 8:
                            seventhText = androidx.activity.result.c_2.e(parcel, header);
                            break;
                        case 9:
                            clientConfig = (ClientConfig) androidx.activity.result.c_2.d(parcel, header, ClientConfig.CREATOR);
                            break;
                        default:
                            androidx.activity.result.c_2.t(parcel, header);
                            break;
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new SignInCredential(firstText, secondText, thirdText, fourthText, uri, fifthText, sixthText, seventhText, clientConfig);
            }
            // Type 4 reads two strings, ids 1 and 2, into an AccountIdentity; this is also the
            // class type 1 reads under its id 1 through AccountIdentity.CREATOR.
            case 4: {
                String firstText = null;
                String secondText = null;
                int end = androidx.activity.result.c_2.u(parcel);
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        firstText = androidx.activity.result.c_2.e(parcel, header);
                    } else if (fieldId != 2) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        secondText = androidx.activity.result.c_2.e(parcel, header);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new AccountIdentity(firstText, secondText);
            }
            // Type 5 reads two ints under ids 1 and 2 and a Bundle under id 3, passed to
            // BundleResponse in that order.
            case 5: {
                int end = androidx.activity.result.c_2.u(parcel);
                Bundle bundle = null;
                int secondNumber = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId == 2) {
                        secondNumber = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId != 3) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        bundle = androidx.activity.result.c_2.b(parcel, header);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new BundleResponse(number, secondNumber, bundle);
            }
            // Type 6 reads only ids 2 and 5, a string and GoogleSignInOptions; ids 1, 3 and 4 are
            // not handled and go to the fallback call like any unknown id.
            case 6: {
                int end = androidx.activity.result.c_2.u(parcel);
                String text = null;
                GoogleSignInOptions googleSignInOptions = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        text = androidx.activity.result.c_2.e(parcel, header);
                    } else if (fieldId != 5) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        googleSignInOptions = (GoogleSignInOptions) androidx.activity.result.c_2.d(parcel, header, GoogleSignInOptions.CREATOR);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new SignInConfiguration(text, googleSignInOptions);
            }
            // Type 7 reads ids 1 to 5 into SessionInfo in id order; the same class is read again
            // as a nested field by type 12.
            case 7: {
                int end = androidx.activity.result.c_2.u(parcel);
                String text = null;
                PendingIntent pendingIntent = null;
                // Boxed so that a missing id 5 reaches the constructor as null rather than 0,
                // unlike the int fields beside it.
                Integer code = null;
                int secondNumber = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            number = androidx.activity.result.c_2.p(parcel, header);
                            break;
                        case 2:
                            secondNumber = androidx.activity.result.c_2.p(parcel, header);
                            break;
                        case 3:
                            pendingIntent = (PendingIntent) androidx.activity.result.c_2.d(parcel, header, PendingIntent.CREATOR);
                            break;
                        case 4:
                            text = androidx.activity.result.c_2.e(parcel, header);
                            break;
                        case 5:
                            code = androidx.activity.result.c_2.q(parcel, header);
                            break;
                        default:
                            androidx.activity.result.c_2.t(parcel, header);
                            break;
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new SessionInfo(number, secondNumber, pendingIntent, text, code);
            }
            // Type 8 builds a TokenPart, the element class of the arrays read by types 15 and 17.
            // The constructor takes id 3 first, then ids 1, 2 and 4.
            case 8: {
                String text = null;
                int count = 0;
                int end = androidx.activity.result.c_2.u(parcel);
                // Defaults to -1 rather than 0, so a record without id 3 yields a TokenPart whose
                // value is -1.
                long value = -1;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        text = androidx.activity.result.c_2.e(parcel, header);
                    } else if (fieldId == 2) {
                        count = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId == 3) {
                        value = androidx.activity.result.c_2.r(parcel, header);
                    } else if (fieldId != 4) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        flag = androidx.activity.result.c_2.o(parcel, header);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new TokenPart(value, text, count, flag);
            }
            // Type 9 reads an int under id 1 and a list of TimingInfo elements under id 2, which
            // are records of type 10.
            case 9: {
                ArrayList entries = null;
                int end = androidx.activity.result.c_2.u(parcel);
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId != 2) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        entries = androidx.activity.result.c_2.h(parcel, header, TimingInfo.CREATOR);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new ItemList(number, entries);
            }
            // Type 10 reads nine fields into TimingInfo, with constructor arguments in field id
            // order 1 through 9.
            case 10: {
                int end = androidx.activity.result.c_2.u(parcel);
                int firstNumber = 0;
                int secondNumber = 0;
                int thirdNumber = 0;
                int fourthNumber = 0;
                // Unlike the other ints here, id 9 defaults to -1 when absent, so a record
                // carrying only ids 1 to 8 gives lastNumber -1.
                int lastNumber = -1;
                String firstText = null;
                String secondText = null;
                long firstLong = 0;
                long secondLong = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            firstNumber = androidx.activity.result.c_2.p(parcel, header);
                            break;
                        case 2:
                            secondNumber = androidx.activity.result.c_2.p(parcel, header);
                            break;
                        case 3:
                            thirdNumber = androidx.activity.result.c_2.p(parcel, header);
                            break;
                        case 4:
                            firstLong = androidx.activity.result.c_2.r(parcel, header);
                            break;
                        case 5:
                            secondLong = androidx.activity.result.c_2.r(parcel, header);
                            break;
                        case 6:
                            firstText = androidx.activity.result.c_2.e(parcel, header);
                            break;
                        case 7:
                            secondText = androidx.activity.result.c_2.e(parcel, header);
                            break;
                        case 8:
                            fourthNumber = androidx.activity.result.c_2.p(parcel, header);
                            break;
                        case 9:
                            lastNumber = androidx.activity.result.c_2.p(parcel, header);
                            break;
                        default:
                            androidx.activity.result.c_2.t(parcel, header);
                            break;
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new TimingInfo(firstNumber, secondNumber, thirdNumber, firstLong, secondLong, firstText, secondText, fourthNumber, lastNumber);
            }
            // Type 11 reads ids 1 to 4, an int, an Account, an int and a GoogleSignInAccount, into
            // AccountInfo in id order.
            case 11: {
                int end = androidx.activity.result.c_2.u(parcel);
                Account account = null;
                int secondNumber = 0;
                GoogleSignInAccount googleSignInAccount = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId == 2) {
                        account = (Account) androidx.activity.result.c_2.d(parcel, header, Account.CREATOR);
                    } else if (fieldId == 3) {
                        secondNumber = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId != 4) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        googleSignInAccount = (GoogleSignInAccount) androidx.activity.result.c_2.d(parcel, header, GoogleSignInAccount.CREATOR);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new AccountInfo(number, account, secondNumber, googleSignInAccount);
            }
            // Type 12 reads a binder, a nested SessionInfo and two booleans into ChannelInfo;
            // arguments follow ids 1 to 5.
            case 12: {
                int end = androidx.activity.result.c_2.u(parcel);
                boolean secondFlag = false;
                boolean firstFlag = false;
                SessionInfo sessionInfo = null;
                IBinder binder = null;
                int firstNumber = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        firstNumber = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId == 2) {
                        // The binder is read by hand: a size of 0 leaves it null, matching a
                        // writer that puts an empty field for a missing binder.
                        int size = androidx.activity.result.c_2.s(parcel, header);
                        int position = parcel.dataPosition();
                        if (size == 0) {
                            binder = null;
                        } else {
                            binder = parcel.readStrongBinder();
                            // Resets the position to the start of the field plus its size, so the
                            // loop resumes at the next header however many bytes readStrongBinder
                            // consumed.
                            parcel.setDataPosition(position + size);
                        }
                    } else if (fieldId == 3) {
                        sessionInfo = (SessionInfo) androidx.activity.result.c_2.d(parcel, header, SessionInfo.CREATOR);
                    } else if (fieldId == 4) {
                        firstFlag = androidx.activity.result.c_2.o(parcel, header);
                    } else if (fieldId != 5) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        secondFlag = androidx.activity.result.c_2.o(parcel, header);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new ChannelInfo(firstNumber, binder, sessionInfo, firstFlag, secondFlag);
            }
            // Type 13 reads three ints and a Scope array into ScopeRequest in id order 1 to 4; a
            // missing id 4 leaves the array null.
            case 13: {
                int end = androidx.activity.result.c_2.u(parcel);
                int firstNumber = 0;
                int secondNumber = 0;
                int thirdNumber = 0;
                Scope[] scopes = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        firstNumber = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId == 2) {
                        secondNumber = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId == 3) {
                        thirdNumber = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId != 4) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        scopes = (Scope[]) androidx.activity.result.c_2.g(parcel, header, Scope.CREATOR);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new ScopeRequest(firstNumber, secondNumber, thirdNumber, scopes);
            }
            // Type 14 builds Flags, the class nested under id 1 of type 16; its constructor
            // arguments follow ids 1 to 5.
            case 14: {
                int end = androidx.activity.result.c_2.u(parcel);
                int firstNumber = 0;
                int secondNumber = 0;
                boolean firstFlag = false;
                boolean secondFlag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        firstNumber = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId == 2) {
                        firstFlag = androidx.activity.result.c_2.o(parcel, header);
                    } else if (fieldId == 3) {
                        secondFlag = androidx.activity.result.c_2.o(parcel, header);
                    } else if (fieldId == 4) {
                        secondNumber = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId != 5) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        number = androidx.activity.result.c_2.p(parcel, header);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new Flags(firstNumber, firstFlag, secondFlag, secondNumber, number);
            }
            // Type 15 reads a Bundle, a TokenPart array, an int and a CredentialRequest, then
            // fills a new ResultHolder by assigning its fields instead of calling a constructor.
            case 15: {
                int end = androidx.activity.result.c_2.u(parcel);
                Bundle bundle = null;
                CredentialRequest credentialRequest = null;
                TokenPart[] tokenParts = null;
                int id = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        bundle = androidx.activity.result.c_2.b(parcel, header);
                    } else if (fieldId == 2) {
                        tokenParts = (TokenPart[]) androidx.activity.result.c_2.g(parcel, header, TokenPart.CREATOR);
                    } else if (fieldId == 3) {
                        id = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId != 4) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        credentialRequest = (CredentialRequest) androidx.activity.result.c_2.d(parcel, header, CredentialRequest.CREATOR);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                ResultHolder sessionParams = new ResultHolder();
                sessionParams.bundle = bundle;
                // The TokenPart array from id 2 is stored in the member named scopes, and the
                // CredentialRequest from id 4 is stored in header two lines below.
                sessionParams.scopes = tokenParts;
                sessionParams.id = id;
                sessionParams.header = credentialRequest;
                return sessionParams;
            }
            // Type 16 reads a nested Flags record, two booleans, two int arrays and an int into
            // CredentialRequest; arguments follow ids 1 to 6.
            case 16: {
                int end = androidx.activity.result.c_2.u(parcel);
                Flags flags = null;
                int[] firstArray = null;
                int[] secondArray = null;
                int value = 0;
                boolean secondFlag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            flags = (Flags) androidx.activity.result.c_2.d(parcel, header, Flags.CREATOR);
                            break;
                        case 2:
                            flag = androidx.activity.result.c_2.o(parcel, header);
                            break;
                        case 3:
                            secondFlag = androidx.activity.result.c_2.o(parcel, header);
                            break;
                        case 4: {
                            // Same size-then-skip scheme as the binder fields: size 0 gives a null
                            // array, otherwise createIntArray reads it and the position jumps to
                            // the end of the field.
                            int size = androidx.activity.result.c_2.s(parcel, header);
                            int position = parcel.dataPosition();
                            if (size != 0) {
                                firstArray = parcel.createIntArray();
                                parcel.setDataPosition(position + size);
                                break;
                            } else {
                                firstArray = null;
                                break;
                            }
                        }
                        case 5:
                            value = androidx.activity.result.c_2.p(parcel, header);
                            break;
                        case 6: {
                            int size = androidx.activity.result.c_2.s(parcel, header);
                            int position = parcel.dataPosition();
                            if (size != 0) {
                                // Id 6 repeats the id 4 handling for the second array; each branch
                                // breaks on its own, so neither falls into the next case.
                                secondArray = parcel.createIntArray();
                                parcel.setDataPosition(position + size);
                                break;
                            } else {
                                secondArray = null;
                                break;
                            }
                        }
                        default:
                            androidx.activity.result.c_2.t(parcel, header);
                            break;
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                return new CredentialRequest(flags, flag, secondFlag, firstArray, value, secondArray);
            }
            // Type 17 is the reading side of writeToParcel: ids 1 to 8 and 10 to 15 map to the
            // fourteen constructor arguments.
            case 17: {
                // Array fields start from the static arrays on ConnectionParams rather than null,
                // so a record without ids 6, 10 or 11 yields those shared arrays.
                Scope[] scopes = ConnectionParams.scopes;
                // Extras starts as a fresh empty Bundle and is replaced only when id 7 is present.
                Bundle extras = new Bundle();
                TokenPart[] tokenParts = ConnectionParams.tokenParts;
                // Both TokenPart fields share one default, so with ids 10 and 11 both absent the
                // two arguments are the same array.
                TokenPart[] secondaryTokenParts = tokenParts;
                int end = androidx.activity.result.c_2.u(parcel);
                Account account = null;
                String firstText = null;
                String lastText = null;
                IBinder binder = null;
                int version = 0;
                int flagsValue = 0;
                int mode = 0;
                int priority = 0;
                boolean enabled = false;
                boolean verified = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        version = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId == 2) {
                        flagsValue = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId == 3) {
                        mode = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId == 4) {
                        firstText = androidx.activity.result.c_2.e(parcel, header);
                    } else if (fieldId == 5) {
                        // When writeToParcel had a null binder it emitted no id 5, so this branch
                        // sees only non-empty binder fields from that writer; size 0 is still
                        // handled as null.
                        int size = androidx.activity.result.c_2.s(parcel, header);
                        int position = parcel.dataPosition();
                        if (size == 0) {
                            binder = null;
                        } else {
                            binder = parcel.readStrongBinder();
                            parcel.setDataPosition(position + size);
                        }
                    } else if (fieldId == 6) {
                        scopes = (Scope[]) androidx.activity.result.c_2.g(parcel, header, Scope.CREATOR);
                    } else if (fieldId == 7) {
                        extras = androidx.activity.result.c_2.b(parcel, header);
                    } else if (fieldId == 8) {
                        account = (Account) androidx.activity.result.c_2.d(parcel, header, Account.CREATOR);
                    } else if (fieldId == 10) {
                        tokenParts = (TokenPart[]) androidx.activity.result.c_2.g(parcel, header, TokenPart.CREATOR);
                    } else if (fieldId == 11) {
                        secondaryTokenParts = (TokenPart[]) androidx.activity.result.c_2.g(parcel, header, TokenPart.CREATOR);
                    } else if (fieldId == 12) {
                        enabled = androidx.activity.result.c_2.o(parcel, header);
                    } else if (fieldId == 13) {
                        priority = androidx.activity.result.c_2.p(parcel, header);
                    } else if (fieldId == 14) {
                        verified = androidx.activity.result.c_2.o(parcel, header);
                    } else if (fieldId != 15) {
                        androidx.activity.result.c_2.t(parcel, header);
                    } else {
                        lastText = androidx.activity.result.c_2.e(parcel, header);
                    }
                }
                androidx.activity.result.c_2.k(parcel, end);
                // Every reads-with-default local is passed here in the writer's id order, with
                // account from id 8 sitting between extras and the two TokenPart arrays.
                return new ConnectionParams(version, flagsValue, mode, firstText, binder, scopes, extras, account, tokenParts, secondaryTokenParts, enabled, priority, verified, lastText);
            }
            // Any type outside 0 to 17 reads a single string, with no field headers, and hands it
            // to Transport.a.
            default:
                try {
                    // keeps the catch clause legal when Transport.a declares no checked exception
                    if (false) {
                        throw (TransportException) null;
                    }
                    return Transport.a(parcel.readString());
                } catch (TransportException e) {
                    throw new RuntimeException(e);
                }
        }
    }

    /**
     * Returns an empty typed array of length i for the class that createFromParcel builds for the
     * same type.
     */
    @Override
    public final Object[] newArray(int i) {
        switch (this.type) {
            case 0:
                return new BooleanResult[i];
            case 1:
                return new TokenRequest[i];
            case 2:
                return new PendingIntentHolder[i];
            case 3:
                return new SignInCredential[i];
            case 4:
                return new AccountIdentity[i];
            case 5:
                return new BundleResponse[i];
            case 6:
                return new SignInConfiguration[i];
            case 7:
                return new SessionInfo[i];
            case 8:
                return new TokenPart[i];
            case 9:
                return new ItemList[i];
            case 10:
                return new TimingInfo[i];
            case 11:
                return new AccountInfo[i];
            case 12:
                return new ChannelInfo[i];
            case 13:
                return new ScopeRequest[i];
            case 14:
                return new Flags[i];
            case 15:
                return new ResultHolder[i];
            case 16:
                return new CredentialRequest[i];
            case 17:
                return new ConnectionParams[i];
            // The default matches the Transport branch of createFromParcel, so both methods treat
            // every unlisted type the same way.
            default:
                return new Transport[i];
        }
    }
}
