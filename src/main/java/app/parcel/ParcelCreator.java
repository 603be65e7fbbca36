/*
 * Rebuilds many value types from an Android Parcel, with one creator instance per type chosen by
 * an integer kind fixed at construction. createFromParcel switches on that kind. Kinds 0, 13, 15,
 * 17, 19 and 21 read one string and pass it to a codec's fromString, turning that codec's checked
 * error into a RuntimeException. Every other kind loops over int headers until the parcel position
 * reaches a bound from c_2.u, and the low 16 bits of each header pick the field. Composite kinds
 * read nested objects through other types' CREATOR fields, so one kind's parse depends on those
 * types. newArray uses the same kind-to-type mapping, and any kind outside 0 to 28 is handled as
 * BlobData by both methods.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import androidx.activity.result.c_2;

import app.bytes.ByteSequence;

import com.google.android.gms.fido.common.Transport;

import java.util.ArrayList;

/**
 * Implements the raw Parcelable.Creator, so createFromParcel returns Object and newArray returns
 * Object[]; callers must cast to the type that this instance's kind selects.
 */
public final class ParcelCreator implements Parcelable.Creator {
    // Selects which parcelable type this creator reads and allocates.
    public final int kind;

    /**
     * No range check is made, so any int is accepted; a value outside 0 to 28 reaches the default
     * branch of both switches and produces BlobData.
     */
    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    /**
     * Structured branches share one pattern: get a bound from c_2.u, read fields until
     * dataPosition reaches it, pass the bound to c_2.k, then build the result. A field that never
     * appears keeps its starting value of null, false or 0.
     */
    @Override
    public final Object createFromParcel(Parcel data) {
        // Every case returns or throws, so no case falls through into the next.
        switch (this.kind) {
            case 0: {
                // readString can return null, and that null goes unchanged to
                // TextCodec.fromString; kind 15 is the only codec branch that replaces null first.
                String codecDataString = data.readString();
                try {
                    return TextCodec.fromString(codecDataString);
                } catch (CodecException e) {
                    // createFromParcel declares no checked exceptions, so CodecException is
                    // wrapped in an unchecked RuntimeException that carries the original as its
                    // cause.
                    throw new RuntimeException(e);
                }
            }
            case 1: {
                // The loop below reads fields while the parcel position is below this value; it is
                // also passed to c_2.k after the loop.
                int end = c_2.u(data);
                boolean flag = false;
                // Fields can come in any order. If the same id appears twice, the later value
                // overwrites the earlier, because each match simply assigns again.
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    // The field id is the header's low 16 bits: (char) 0x00080001 is 1, so that
                    // header is field 1 whatever its upper bits hold.
                    if (((char) header) != 1) {
                        // Any id other than 1 is passed to c_2.t with the whole header, and the
                        // loop then goes on to the next header instead of stopping.
                        c_2.t(data, header);
                    } else {
                        flag = c_2.o(data, header);
                    }
                }
                c_2.k(data, end);
                // If field 1 never appears, the FlagData is built with false.
                return new FlagData(flag);
            }
            case 2: {
                // Stays 0 when field 1 is missing, so a missing value and an explicit 0 give the
                // same LongData.
                long value = 0;
                int end = c_2.u(data);
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    if (((char) header) != 1) {
                        c_2.t(data, header);
                    } else {
                        value = c_2.r(data, header);
                    }
                }
                c_2.k(data, end);
                return new LongData(value);
            }
            // Same single-boolean loop as kinds 1, 4, 20 and 26; only the constructed type
            // differs.
            case 3: {
                int end = c_2.u(data);
                boolean flag = false;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    if (((char) header) != 1) {
                        c_2.t(data, header);
                    } else {
                        flag = c_2.o(data, header);
                    }
                }
                c_2.k(data, end);
                return new FlagPayload(flag);
            }
            // Identical to kind 3 apart from the result type ToggleData.
            case 4: {
                int end = c_2.u(data);
                boolean flag = false;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    if (((char) header) != 1) {
                        c_2.t(data, header);
                    } else {
                        flag = c_2.o(data, header);
                    }
                }
                c_2.k(data, end);
                return new ToggleData(flag);
            }
            case 5: {
                // Stays null unless field 1 supplies a string through c_2.e.
                String text = null;
                int end = c_2.u(data);
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    if (((char) header) != 1) {
                        c_2.t(data, header);
                    } else {
                        text = c_2.e(data, header);
                    }
                }
                c_2.k(data, end);
                return new TextData(text);
            }
            // Field ids 1 to 3 are byte arrays and 4 is an int. The chain tests != 4 before its
            // final else, so only id 4 reaches that else; for example, a header whose low bits are
            // 4 sets number.
            case 6: {
                int end = c_2.u(data);
                int number = 0;
                byte[] firstBytes = null;
                byte[] secondBytes = null;
                byte[] thirdBytes = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        firstBytes = c_2.c(data, header);
                    } else if (fieldId == 2) {
                        secondBytes = c_2.c(data, header);
                    } else if (fieldId == 3) {
                        thirdBytes = c_2.c(data, header);
                    } else if (fieldId != 4) {
                        c_2.t(data, header);
                    } else {
                        number = c_2.p(data, header);
                    }
                }
                c_2.k(data, end);
                // Each non-null array goes through ByteSequence.copyOf with its own full length,
                // and an absent array field gives null. Arguments follow field ids 1, 2, 3, then
                // the int from field 4.
                return new KeyData(firstBytes == null ? null : ByteSequence.copyOf(firstBytes, firstBytes.length), secondBytes == null ? null : ByteSequence.copyOf(secondBytes, secondBytes.length), thirdBytes != null ? ByteSequence.copyOf(thirdBytes, thirdBytes.length) : null, number);
            }
            case 7: {
                int end = c_2.u(data);
                // Stays null if field 1 is absent or if its last occurrence has size zero.
                byte[][] arrays = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    if (((char) header) != 1) {
                        c_2.t(data, header);
                    } else {
                        // c_2.s takes the header and gives the size that decides between the empty
                        // and populated paths below.
                        int size = c_2.s(data, header);
                        // The position is saved after c_2.s and before the count is read, so the
                        // reposition below is measured from this point.
                        int dataPosition = data.dataPosition();
                        if (size != 0) {
                            // The count is a raw int at the start of the field, and it sets the
                            // outer array length before any entries are read.
                            int count = data.readInt();
                            arrays = new byte[count][];
                            for (int i = 0; i < count; i++) {
                                // Parcel.createByteArray returns null when the stored length is
                                // negative, so individual entries in the array can be null.
                                arrays[i] = data.createByteArray();
                            }
                            // The position jumps to the saved start plus size, whatever
                            // createByteArray consumed. For example, a start of 100 with a size of
                            // 24 puts the next header read at 124.
                            data.setDataPosition(dataPosition + size);
                        } else {
                            // An empty field clears any earlier value.
                            arrays = null;
                        }
                    }
                }
                c_2.k(data, end);
                return new ByteArrays(arrays);
            }
            // Thirteen fields use ids 2 to 14. Id 1 and anything above 14 go to the default
            // branch, so a header with low bits 1 never sets any value here.
            case 8: {
                int end = c_2.u(data);
                TripleText tripleText = null;
                BinaryData binaryData = null;
                byte[] bytes = null;
                ArrayList typedValues = null;
                Double number = null;
                ArrayList lists = null;
                LocationData locationData = null;
                Integer integer = null;
                PairData pairData = null;
                String firstString = null;
                FullData fullData = null;
                String secondString = null;
                ResultReceiver resultReceiver = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    // The case labels are int constants compared against the 16-bit char id, so
                    // case 14 matches a header whose low bits are 0x000E.
                    switch ((char) header) {
                        case 2:
                            tripleText = (TripleText) c_2.d(data, header, TripleText.CREATOR);
                            break;
                        case 3:
                            binaryData = (BinaryData) c_2.d(data, header, BinaryData.CREATOR);
                            break;
                        case 4:
                            bytes = c_2.c(data, header);
                            break;
                        case 5:
                            // Builds an ArrayList whose elements come from TypedValue.CREATOR.
                            typedValues = c_2.h(data, header, TypedValue.CREATOR);
                            break;
                        case 6: {
                            // A size of zero makes number null rather than 0.0, so the result can
                            // tell an absent double from a stored zero.
                            int size = c_2.s(data, header);
                            if (size == 0) {
                                number = null;
                                break;
                            } else {
                                // c_2.w runs with the parcel, the size and 8 before the raw
                                // readDouble.
                                c_2.w(data, size, 8);
                                // Boxed with Double.valueOf because CompositeData takes a nullable
                                // Double.
                                number = Double.valueOf(data.readDouble());
                                break;
                            }
                        }
                        case 7:
                            lists = c_2.h(data, header, ListData.CREATOR);
                            break;
                        case 8:
                            locationData = (LocationData) c_2.d(data, header, LocationData.CREATOR);
                            break;
                        case 9:
                            // c_2.q gives an Integer, so this value stays null when field 9 is
                            // missing, unlike primitive int fields that default to 0.
                            integer = c_2.q(data, header);
                            break;
                        case 10:
                            pairData = (PairData) c_2.d(data, header, PairData.CREATOR);
                            break;
                        case 11:
                            firstString = c_2.e(data, header);
                            break;
                        case 12:
                            fullData = (FullData) c_2.d(data, header, FullData.CREATOR);
                            break;
                        case 13:
                            secondString = c_2.e(data, header);
                            break;
                        case 14:
                            // Uses the platform ResultReceiver.CREATOR, so the nested value is a
                            // real ResultReceiver and not one of the data types built here.
                            resultReceiver = (ResultReceiver) c_2.d(data, header, ResultReceiver.CREATOR);
                            break;
                        default:
                            c_2.t(data, header);
                            break;
                    }
                }
                c_2.k(data, end);
                // Constructor arguments follow field ids 2 through 14 in order.
                return new CompositeData(tripleText, binaryData, bytes, typedValues, number, lists, locationData, integer, pairData, firstString, fullData, secondString, resultReceiver);
            }
            // Ids 1 to 9 are recognised, but only eight values reach ClientConfig, because id 9
            // never gets a variable.
            case 9: {
                int end = c_2.u(data);
                String firstString = null;
                String secondString = null;
                byte[] bytes = null;
                PhoneData phoneData = null;
                BlobData blobData = null;
                EmailData emailData = null;
                BundleData bundleData = null;
                String thirdString = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    switch ((char) header) {
                        case 1:
                            // Ids 1, 2 and 8 are strings. The third string comes after the nested
                            // objects in both field order and constructor order.
                            firstString = c_2.e(data, header);
                            break;
                        case 2:
                            secondString = c_2.e(data, header);
                            break;
                        case 3:
                            bytes = c_2.c(data, header);
                            break;
                        case 4:
                            phoneData = (PhoneData) c_2.d(data, header, PhoneData.CREATOR);
                            break;
                        case 5:
                            blobData = (BlobData) c_2.d(data, header, BlobData.CREATOR);
                            break;
                        case 6:
                            emailData = (EmailData) c_2.d(data, header, EmailData.CREATOR);
                            break;
                        case 7:
                            bundleData = (BundleData) c_2.d(data, header, BundleData.CREATOR);
                            break;
                        case 8:
                            thirdString = c_2.e(data, header);
                            break;
                        case 9:
                            // Read and discarded.
                            c_2.e(data, header);
                            break;
                        default:
                            c_2.t(data, header);
                            break;
                    }
                }
                c_2.k(data, end);
                // The eight values are passed in field-id order 1 to 8.
                return new ClientConfig(firstString, secondString, bytes, phoneData, blobData, emailData, bundleData, thirdString);
            }
            // Ids 2 to 4 are read and id 1 has no branch; the list in field 4 is built through
            // Transport.CREATOR.
            case 10: {
                int end = c_2.u(data);
                String text = null;
                byte[] bytes = null;
                ArrayList transports = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        text = c_2.e(data, header);
                    } else if (fieldId == 3) {
                        bytes = c_2.c(data, header);
                    } else if (fieldId != 4) {
                        c_2.t(data, header);
                    } else {
                        transports = c_2.h(data, header, Transport.CREATOR);
                    }
                }
                c_2.k(data, end);
                // Bytes are passed as the raw array from c_2.c, without the ByteSequence wrapping
                // that kinds 6, 27 and 28 use.
                return new ListData(text, bytes, transports);
            }
            // A string in field 2 and a nullable Integer in field 3; both stay null when their
            // field is absent.
            case 11: {
                int end = c_2.u(data);
                String text = null;
                Integer integer = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        text = c_2.e(data, header);
                    } else if (fieldId != 3) {
                        c_2.t(data, header);
                    } else {
                        integer = c_2.q(data, header);
                    }
                }
                c_2.k(data, end);
                return new TypedValue(text, integer);
            }
            // Three strings in ids 2, 3 and 4, passed to TripleText in that order.
            case 12: {
                int end = c_2.u(data);
                String firstString = null;
                String secondString = null;
                String thirdString = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        firstString = c_2.e(data, header);
                    } else if (fieldId == 3) {
                        secondString = c_2.e(data, header);
                    } else if (fieldId != 4) {
                        c_2.t(data, header);
                    } else {
                        thirdString = c_2.e(data, header);
                    }
                }
                c_2.k(data, end);
                return new TripleText(firstString, secondString, thirdString);
            }
            case 13: {
                // As in kind 0, a null string goes unchanged to the codec, here
                // EnumCodec.fromString.
                String codecDataString = data.readString();
                try {
                    return EnumCodec.fromString(codecDataString);
                } catch (EnumError e) {
                    throw new RuntimeException(e);
                }
            }
            // Field 2 is a byte array and 3 to 5 are strings. The raw array goes to BinaryData
            // without ByteSequence.copyOf.
            case 14: {
                int end = c_2.u(data);
                byte[] bytes = null;
                String firstString = null;
                String secondString = null;
                String thirdString = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        bytes = c_2.c(data, header);
                    } else if (fieldId == 3) {
                        firstString = c_2.e(data, header);
                    } else if (fieldId == 4) {
                        secondString = c_2.e(data, header);
                    } else if (fieldId != 5) {
                        c_2.t(data, header);
                    } else {
                        thirdString = c_2.e(data, header);
                    }
                }
                c_2.k(data, end);
                return new BinaryData(bytes, firstString, secondString, thirdString);
            }
            case 15: {
                String codecDataString = data.readString();
                try {
                    // A null string becomes "" before parsing, so ModeCodec.fromString never
                    // receives null from this path.
                    return ModeCodec.fromString(codecDataString == null ? "" : codecDataString);
                } catch (ModeError e) {
                    throw new RuntimeException(e);
                }
            }
            // One string field, id 1; the name stays null when it is absent.
            case 16: {
                int end = c_2.u(data);
                String name = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    if (((char) header) != 1) {
                        c_2.t(data, header);
                    } else {
                        name = c_2.e(data, header);
                    }
                }
                c_2.k(data, end);
                return new NameData(name);
            }
            case 17: {
                // StatusError is wrapped the same way as the other codec errors.
                String codecDataString = data.readString();
                try {
                    return StatusCodec.fromString(codecDataString);
                } catch (StatusError e) {
                    throw new RuntimeException(e);
                }
            }
            // Two strings in ids 2 and 3; id 1 falls through to c_2.t.
            case 18: {
                int end = c_2.u(data);
                String firstString = null;
                String secondString = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        firstString = c_2.e(data, header);
                    } else if (fieldId != 3) {
                        c_2.t(data, header);
                    } else {
                        secondString = c_2.e(data, header);
                    }
                }
                c_2.k(data, end);
                return new PairData(firstString, secondString);
            }
            case 19: {
                // Same single-string codec pattern, here with TypeCodec and TypeError.
                String codecDataString = data.readString();
                try {
                    return TypeCodec.fromString(codecDataString);
                } catch (TypeError e) {
                    throw new RuntimeException(e);
                }
            }
            // Same boolean loop as kind 1; ActiveData is also read as field 4 inside FullData.
            case 20: {
                int end = c_2.u(data);
                boolean flag = false;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    if (((char) header) != 1) {
                        c_2.t(data, header);
                    } else {
                        flag = c_2.o(data, header);
                    }
                }
                c_2.k(data, end);
                return new ActiveData(flag);
            }
            case 21: {
                // KindError is checked, so it is wrapped like the other codec failures.
                String codecDataString = data.readString();
                try {
                    return KindCodec.fromString(codecDataString);
                } catch (KindError e) {
                    throw new RuntimeException(e);
                }
            }
            // The only field, id 1, is a list built through ShortData.CREATOR, the type that kind
            // 23 of this creator constructs.
            case 22: {
                int end = c_2.u(data);
                ArrayList items = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    if (((char) header) != 1) {
                        c_2.t(data, header);
                    } else {
                        items = c_2.h(data, header, ShortData.CREATOR);
                    }
                }
                c_2.k(data, end);
                return new ItemList(items);
            }
            // Field 1 is an int and fields 2 and 3 are shorts stored as ints.
            case 23: {
                int end = c_2.u(data);
                int number = 0;
                short firstShort = 0;
                short secondShort = 0;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        number = c_2.p(data, header);
                    } else if (fieldId == 2) {
                        // c_2.v runs with the header and 4 before the raw readInt that follows.
                        c_2.v(data, header, 4);
                        // The cast keeps only the low 16 bits: a stored 70000 becomes 4464, and
                        // 40000 becomes -25536.
                        firstShort = (short) data.readInt();
                    } else if (fieldId != 3) {
                        c_2.t(data, header);
                    } else {
                        c_2.v(data, header, 4);
                        // Narrowed the same way as firstShort; both stay 0 when their field is
                        // missing.
                        secondShort = (short) data.readInt();
                    }
                }
                c_2.k(data, end);
                return new ShortData(number, firstShort, secondShort);
            }
            // Ids 1 to 4 are nested objects and 5 is a string. The string comes last in both field
            // order and constructor order.
            case 24: {
                int end = c_2.u(data);
                String text = null;
                ItemList itemList = null;
                SignatureData signatureData = null;
                EnabledData enabledData = null;
                SignedFlag signedFlag = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        // Reads ItemList through its CREATOR, so the nested parse follows kind
                        // 22's field layout.
                        itemList = (ItemList) c_2.d(data, header, ItemList.CREATOR);
                    } else if (fieldId == 2) {
                        signatureData = (SignatureData) c_2.d(data, header, SignatureData.CREATOR);
                    } else if (fieldId == 3) {
                        enabledData = (EnabledData) c_2.d(data, header, EnabledData.CREATOR);
                    } else if (fieldId == 4) {
                        signedFlag = (SignedFlag) c_2.d(data, header, SignedFlag.CREATOR);
                    } else if (fieldId != 5) {
                        c_2.t(data, header);
                    } else {
                        text = c_2.e(data, header);
                    }
                }
                c_2.k(data, end);
                // Arguments run in field order 1 to 5, with the string from field 5 last.
                return new BundleData(itemList, signatureData, enabledData, signedFlag, text);
            }
            // Twelve nested objects in ids 2 to 13. Id 1 has no case, and each value stays null
            // when its id is absent.
            case 25: {
                int end = c_2.u(data);
                ScoreData scoreData = null;
                MarkerData markerData = null;
                ActiveData activeData = null;
                FlagData flagData = null;
                LongData longData = null;
                FlagPayload flagPayload = null;
                RangeData rangeData = null;
                TextData textData = null;
                ToggleData toggleData = null;
                ByteArrays byteArrays = null;
                NameData nameData = null;
                KeyData keyData = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    switch ((char) header) {
                        case 2:
                            scoreData = (ScoreData) c_2.d(data, header, ScoreData.CREATOR);
                            break;
                        case 3:
                            markerData = (MarkerData) c_2.d(data, header, MarkerData.CREATOR);
                            break;
                        case 4:
                            activeData = (ActiveData) c_2.d(data, header, ActiveData.CREATOR);
                            break;
                        case 5:
                            flagData = (FlagData) c_2.d(data, header, FlagData.CREATOR);
                            break;
                        case 6:
                            longData = (LongData) c_2.d(data, header, LongData.CREATOR);
                            break;
                        case 7:
                            flagPayload = (FlagPayload) c_2.d(data, header, FlagPayload.CREATOR);
                            break;
                        case 8:
                            rangeData = (RangeData) c_2.d(data, header, RangeData.CREATOR);
                            break;
                        case 9:
                            textData = (TextData) c_2.d(data, header, TextData.CREATOR);
                            break;
                        case 10:
                            toggleData = (ToggleData) c_2.d(data, header, ToggleData.CREATOR);
                            break;
                        case 11:
                            byteArrays = (ByteArrays) c_2.d(data, header, ByteArrays.CREATOR);
                            break;
                        case 12:
                            nameData = (NameData) c_2.d(data, header, NameData.CREATOR);
                            break;
                        case 13:
                            // KeyData is the nested form of kind 6, including its ByteSequence
                            // wrapping.
                            keyData = (KeyData) c_2.d(data, header, KeyData.CREATOR);
                            break;
                        default:
                            c_2.t(data, header);
                            break;
                    }
                }
                c_2.k(data, end);
                // Arguments follow field ids 2 through 13 in order.
                return new FullData(scoreData, markerData, activeData, flagData, longData, flagPayload, rangeData, textData, toggleData, byteArrays, nameData, keyData);
            }
            // Same single-boolean loop, producing EnabledData, which is also read as field 3 of
            // BundleData.
            case 26: {
                int end = c_2.u(data);
                boolean flag = false;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    if (((char) header) != 1) {
                        c_2.t(data, header);
                    } else {
                        flag = c_2.o(data, header);
                    }
                }
                c_2.k(data, end);
                return new EnabledData(flag);
            }
            // Two byte-array fields, each wrapped with ByteSequence.copyOf when non-null,
            // mirroring kind 6's handling.
            case 27: {
                int end = c_2.u(data);
                byte[] firstBytes = null;
                byte[] secondBytes = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        firstBytes = c_2.c(data, header);
                    } else if (fieldId != 2) {
                        c_2.t(data, header);
                    } else {
                        secondBytes = c_2.c(data, header);
                    }
                }
                c_2.k(data, end);
                return new SignatureData(firstBytes == null ? null : ByteSequence.copyOf(firstBytes, firstBytes.length), secondBytes != null ? ByteSequence.copyOf(secondBytes, secondBytes.length) : null);
            }
            // Field 1 is a boolean and field 2 a byte array. The array is wrapped as soon as it is
            // read, so a later repeat of field 2 replaces the wrapped value.
            case 28: {
                int end = c_2.u(data);
                boolean flag = false;
                ByteSequence sequence = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        flag = c_2.o(data, header);
                    } else if (fieldId != 2) {
                        c_2.t(data, header);
                    } else {
                        byte[] bytes = c_2.c(data, header);
                        sequence = bytes != null ? ByteSequence.copyOf(bytes, bytes.length) : null;
                    }
                }
                c_2.k(data, end);
                return new SignedFlag(flag, sequence);
            }
            // Reached by kind 29 and by any other value not listed, including negatives. Ids 2 to
            // 6 are byte arrays passed raw to BlobData.
            default: {
                int end = c_2.u(data);
                byte[] firstBytes = null;
                byte[] secondBytes = null;
                byte[] thirdBytes = null;
                byte[] fourthBytes = null;
                byte[] fifthBytes = null;
                while (data.dataPosition() < end) {
                    int header = data.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 2) {
                        firstBytes = c_2.c(data, header);
                    } else if (fieldId == 3) {
                        secondBytes = c_2.c(data, header);
                    } else if (fieldId == 4) {
                        thirdBytes = c_2.c(data, header);
                    } else if (fieldId == 5) {
                        fourthBytes = c_2.c(data, header);
                    } else if (fieldId != 6) {
                        c_2.t(data, header);
                    } else {
                        fifthBytes = c_2.c(data, header);
                    }
                }
                c_2.k(data, end);
                return new BlobData(firstBytes, secondBytes, thirdBytes, fourthBytes, fifthBytes);
            }
        }
    }

    /**
     * The array type must match the type createFromParcel builds for the same kind, or storing
     * read objects in the array would fail.
     */
    @Override
    public final Object[] newArray(int size) {
        // This mapping mirrors the read switch case by case; for example, kind 22 reads ItemList
        // and allocates ItemList[].
        switch (this.kind) {
            case 0:
                return new TextCodec[size];
            case 1:
                return new FlagData[size];
            case 2:
                return new LongData[size];
            case 3:
                return new FlagPayload[size];
            case 4:
                return new ToggleData[size];
            case 5:
                return new TextData[size];
            case 6:
                return new KeyData[size];
            case 7:
                return new ByteArrays[size];
            case 8:
                return new CompositeData[size];
            case 9:
                return new ClientConfig[size];
            case 10:
                return new ListData[size];
            case 11:
                return new TypedValue[size];
            case 12:
                return new TripleText[size];
            case 13:
                return new EnumCodec[size];
            case 14:
                return new BinaryData[size];
            case 15:
                return new ModeCodec[size];
            case 16:
                return new NameData[size];
            case 17:
                return new StatusCodec[size];
            case 18:
                return new PairData[size];
            case 19:
                return new TypeCodec[size];
            case 20:
                return new ActiveData[size];
            case 21:
                return new KindCodec[size];
            case 22:
                return new ItemList[size];
            case 23:
                return new ShortData[size];
            case 24:
                return new BundleData[size];
            case 25:
                return new FullData[size];
            case 26:
                return new EnabledData[size];
            case 27:
                return new SignatureData[size];
            case 28:
                return new SignedFlag[size];
            // Matches the default read branch, so an out-of-range kind yields BlobData arrays as
            // well as BlobData objects.
            default:
                return new BlobData[size];
        }
    }
}
