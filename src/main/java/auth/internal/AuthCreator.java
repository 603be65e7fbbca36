/*
 * Parcelable creator shared by three sign-in types, where the kind fixed at construction picks
 * both what createFromParcel builds and what array newArray returns: 0 for GoogleSignInAccount, 1
 * for GoogleSignInOptions, any other value for SignInAccount. Each branch takes an end position
 * from c_2.u, loops over field headers while the parcel position is below it, dispatches on the
 * field id to a c_2 reader, then calls c_2.k with that end position and passes the collected
 * values to the target constructor.
 */
package auth.internal;

import android.accounts.Account;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.activity.result.c_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

import options.OptionsItem;

public final class AuthCreator implements Parcelable.Creator {
    /**
     * Fixed per instance, so one AuthCreator always yields one type; kinds such as 2, 7 or -1 all
     * produce SignInAccount.
     */
    public final int kind;

    public AuthCreator(int kind) {
        this.kind = kind;
    }

    /**
     * Fields may arrive in any order because each header is matched by id; if an id repeats, the
     * later value overwrites the earlier one.
     */
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                int accountEnd = c_2.u(parcel);
                // Any field missing from the parcel keeps its starting value, null for references
                // and 0 for accountField1 and the long accountField8, and reaches the constructor
                // that way.
                String accountField2 = null;
                String accountField3 = null;
                String accountField4 = null;
                String accountField5 = null;
                Uri accountUri = null;
                String accountField7 = null;
                ArrayList accountScopes = null;
                String accountField9 = null;
                String accountField11 = null;
                String accountField12 = null;
                long accountField8 = 0;
                int accountField1 = 0;
                // The next readInt is taken as a header at the current position, so each reader
                // has to leave the position right after its field's payload.
                while (parcel.dataPosition() < accountEnd) {
                    int readInt = parcel.readInt();
                    // The field id is the low 16 bits of the header, taken by the char cast; a
                    // header of 0x00040007 gives id 7.
                    switch ((char) readInt) {
                        case 1:
                            accountField1 = c_2.p(parcel, readInt);
                            break;
                        case 2:
                            accountField2 = c_2.e(parcel, readInt);
                            break;
                        case 3:
                            accountField3 = c_2.e(parcel, readInt);
                            break;
                        case 4:
                            accountField4 = c_2.e(parcel, readInt);
                            break;
                        case 5:
                            accountField5 = c_2.e(parcel, readInt);
                            break;
                        case 6:
                            // Field 6 is a nested Uri read through Uri.CREATOR, and field 10 below
                            // is a typed list read through Scope.CREATOR.
                            accountUri = (Uri) c_2.d(parcel, readInt, Uri.CREATOR);
                            break;
                        case 7:
                            accountField7 = c_2.e(parcel, readInt);
                            break;
                        case 8:
                            accountField8 = c_2.r(parcel, readInt);
                            break;
                        case 9:
                            accountField9 = c_2.e(parcel, readInt);
                            break;
                        case 10:
                            accountScopes = c_2.h(parcel, readInt, Scope.CREATOR);
                            break;
                        case 11:
                            accountField11 = c_2.e(parcel, readInt);
                            break;
                        case 12:
                            accountField12 = c_2.e(parcel, readInt);
                            break;
                        // Ids without a case, such as 13, go to c_2.t rather than throwing here,
                        // and the loop goes on with the next header.
                        default:
                            c_2.t(parcel, readInt);
                            break;
                    }
                }
                c_2.k(parcel, accountEnd);
                // Argument order follows ids 1 to 12, with accountScopes from field 10 placed
                // between fields 9 and 11.
                return new GoogleSignInAccount(accountField1, accountField2, accountField3, accountField4, accountField5, accountUri, accountField7, accountField8, accountField9, accountScopes, accountField11, accountField12);
            // Here field 1 is an int, 2 a Scope list, 3 an Account, 4 to 6 booleans, 7, 8 and 10
            // strings and 9 a list of OptionsItem.
            case 1:
                int optionsEnd = c_2.u(parcel);
                int optionsField1 = 0;
                ArrayList optionsScopes = null;
                Account account = null;
                boolean optionsField4 = false;
                boolean optionsField5 = false;
                boolean optionsField6 = false;
                String optionsField7 = null;
                String optionsField8 = null;
                ArrayList optionsItems = null;
                String optionsField10 = null;
                while (parcel.dataPosition() < optionsEnd) {
                    int optionsReadInt = parcel.readInt();
                    switch ((char) optionsReadInt) {
                        case 1:
                            optionsField1 = c_2.p(parcel, optionsReadInt);
                            break;
                        case 2:
                            optionsScopes = c_2.h(parcel, optionsReadInt, Scope.CREATOR);
                            break;
                        case 3:
                            account = (Account) c_2.d(parcel, optionsReadInt, Account.CREATOR);
                            break;
                        case 4:
                            optionsField4 = c_2.o(parcel, optionsReadInt);
                            break;
                        case 5:
                            optionsField5 = c_2.o(parcel, optionsReadInt);
                            break;
                        case 6:
                            optionsField6 = c_2.o(parcel, optionsReadInt);
                            break;
                        case 7:
                            optionsField7 = c_2.e(parcel, optionsReadInt);
                            break;
                        case 8:
                            optionsField8 = c_2.e(parcel, optionsReadInt);
                            break;
                        case 9:
                            optionsItems = c_2.h(parcel, optionsReadInt, OptionsItem.CREATOR);
                            break;
                        case 10:
                            optionsField10 = c_2.e(parcel, optionsReadInt);
                            break;
                        default:
                            c_2.t(parcel, optionsReadInt);
                            break;
                    }
                }
                c_2.k(parcel, optionsEnd);
                // The OptionsItem list passes through GoogleSignInOptions.c before reaching the
                // constructor, while every other field goes in as read, in id order.
                return new GoogleSignInOptions(optionsField1, optionsScopes, account, optionsField4, optionsField5, optionsField6, optionsField7, optionsField8, GoogleSignInOptions.c(optionsItems), optionsField10);
            // Every kind other than 0 and 1 lands here and builds a SignInAccount from three ids
            // only: 4 and 8 as strings and 7 as a nested GoogleSignInAccount read through its own
            // CREATOR.
            default:
                int signInEnd = c_2.u(parcel);
                GoogleSignInAccount googleSignInAccount = null;
                // Both strings start as the empty string rather than null, so a parcel lacking id
                // 4 or 8 still gives SignInAccount non-null strings; the account stays null if id
                // 7 is absent.
                String signInField4 = "";
                String signInField8 = signInField4;
                while (parcel.dataPosition() < signInEnd) {
                    int signInReadInt = parcel.readInt();
                    char fieldId = (char) signInReadInt;
                    // The nested ifs dispatch on ids 4, 7 and 8: id 4 takes the outer else, id 7
                    // the middle else, id 8 the inner else, and any other id, such as 5, goes to
                    // c_2.t.
                    if (fieldId != 4) {
                        if (fieldId != 7) {
                            if (fieldId != 8) {
                                c_2.t(parcel, signInReadInt);
                            } else {
                                signInField8 = c_2.e(parcel, signInReadInt);
                            }
                        } else {
                            googleSignInAccount = (GoogleSignInAccount) c_2.d(parcel, signInReadInt, GoogleSignInAccount.CREATOR);
                        }
                    } else {
                        signInField4 = c_2.e(parcel, signInReadInt);
                    }
                }
                c_2.k(parcel, signInEnd);
                return new SignInAccount(signInField4, googleSignInAccount, signInField8);
        }
    }

    /**
     * The array type tracks kind the same way createFromParcel does, so a kind-0 creator returns
     * GoogleSignInAccount[size].
     */
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new GoogleSignInAccount[size];
            case 1:
                return new GoogleSignInOptions[size];
            default:
                return new SignInAccount[size];
        }
    }
}
