/*
 * Encodes values into a flat byte array in protobuf wire format: varints, ZigZag values,
 * little-endian fixed-width integers, and length-prefixed strings and messages. Each write
 * advances position, and a write that runs past the array end is turned into a WriteException. The
 * other constructor reuses the same fields to hold a typeface state, weight, font flags and a weak
 * TextView reference, which applyTypeface uses. In that mode buffer is not a byte array, so the
 * write methods must not be called. The size helpers are static and need no instance.
 */
package app.billing;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import dispatch.FlushTask;
import errors.WriteException;
import text.TypefaceState;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

public final class CodedOutputStream {
    // Holds either the output byte array or the typeface state, depending on the constructor.
    public final Object buffer;
    /**
     * In byte mode this is the end of the writable range, reported in WriteException. In typeface
     * mode it is the requested weight, where -1 means none.
     */
    public final int limit;
    /**
     * In byte mode this is the next index to write. In typeface mode it holds font flags, and bit
     * 2 marks italic.
     */
    public int position;
    /**
     * Holds the weak TextView reference in typeface mode and is unused in byte mode.
     */
    public Object target;

    public CodedOutputStream(TypefaceState typefaceState, int weight, int fontFlags, WeakReference textViewRef) {
        this.buffer = typefaceState;
        this.limit = weight;
        this.position = fontFlags;
        this.target = textViewRef;
    }

    public CodedOutputStream(byte[] bytes, int length) {
        byte[] emptyBytes = EmptyHolder.EMPTY_BYTES;
        // Rejects a negative length or one longer than the array. For example, a 10-byte array
        // with length 12 throws. The offset is fixed at 0, so limit ends up equal to length.
        if ((length | 0) < 0 || bytes.length - 0 < length) {
            String message = "Array range is invalid. Buffer.length=" + bytes.length + ", offset=" + 0 + ", length=" + length;
            throw new IllegalArgumentException(message);
        }
        this.buffer = bytes;
        this.position = 0;
        this.limit = 0 + length;
    }

    /**
     * Derives the varint byte count from the bit width. For 300 there are 23 leading zeros, so
     * (352 - 207) >>> 6 = 2. Zero gives 1, and any negative value gives 5.
     */
    public static int computeUInt32Size(int value) {
        return (352 - (Integer.numberOfLeadingZeros(value) * 9)) >>> 6;
    }

    public static int computeListSize(int fieldNumber, ByteString byteString) {
        // The field number shifted left by 3 is the tag, whose varint size goes with the byte
        // string's size into ProtoUtils.tableSizeFor, which gives the result.
        int tagSize = computeUInt32Size(fieldNumber << 3);
        int size = byteString.size();
        return ProtoUtils.tableSizeFor(size, size, tagSize);
    }

    public static int computeUInt64Size(long value) {
        // Works the same way for 64 bits: zero gives 1 byte, and a value with bit 63 set has no
        // leading zeros, so 640 >>> 6 gives 10.
        return (640 - (Long.numberOfLeadingZeros(value) * 9)) >>> 6;
    }

    public static int encodeZigZag32(int value) {
        // Maps signed values to unsigned ones so that small magnitudes stay short as varints: 0
        // becomes 0, -1 becomes 1, 1 becomes 2 and -2 becomes 3.
        return (value >> 31) ^ (value << 1);
    }

    public static long encodeZigZag64(long value) {
        return (value >> 63) ^ (value << 1);
    }

    public final void applyTypeface(Typeface typeface) {
        // On API 28 and above with a weight set, the typeface is rebuilt with that weight, and
        // italic comes from flag bit 2. Older versions keep the typeface as given.
        if (Build.VERSION.SDK_INT >= 28) {
            int weight = this.limit;
            if (weight != -1) {
                boolean italic = false;
                if ((this.position & 2) != 0) {
                    italic = true;
                }
                typeface = Typeface.create(typeface, weight, italic);
            }
        }
        TypefaceState typefaceState = (TypefaceState) this.buffer;
        // The typeface is stored and applied only while the state is enabled. If the TextView has
        // already been collected, only the state is updated.
        if (typefaceState.enabled) {
            typefaceState.typeface = typeface;
            TextView textView = (TextView) ((WeakReference) this.target).get();
            if (textView != null) {
                textView.setTypeface(typeface, typefaceState.style);
            }
        }
    }

    public final void scheduleFlush() {
        // Defers work to the main thread by posting a FlushTask that holds this stream.
        new Handler(Looper.getMainLooper()).post(new FlushTask(6, this));
    }

    public final void writeFixed32Field(int fieldNumber, int value) throws WriteException {
        // The tag is the field number shifted left by 3 with wire type 5 (fixed 32-bit). For
        // example, field 2 gives 0x15.
        writeUInt32NoTag((fieldNumber << 3) | 5);
        writeFixed32NoTag(value);
    }

    public final void writeFixed32NoTag(int value) throws WriteException {
        int pos = this.position;
        try {
            byte[] bytes = (byte[]) this.buffer;
            // Bytes go in low byte first, so 0x01020304 is written as 04 03 02 01. Position moves
            // only after all four stores succeed.
            bytes[pos] = (byte) value;
            bytes[pos + 1] = (byte) (value >> 8);
            bytes[pos + 2] = (byte) (value >> 16);
            bytes[pos + 3] = (byte) (value >> 24);
            this.position = pos + 4;
        } catch (IndexOutOfBoundsException e) {
            throw new WriteException(pos, this.limit, 4, e);
        }
    }

    public final void writeFixed64Field(int fieldNumber, long value) throws WriteException {
        // Wire type 1 marks a fixed 64-bit value, written as eight little-endian bytes.
        writeUInt32NoTag((fieldNumber << 3) | 1);
        writeFixed64NoTag(value);
    }

    public final void writeFixed64NoTag(long value) throws WriteException {
        int pos = this.position;
        try {
            byte[] bytes = (byte[]) this.buffer;
            bytes[pos] = (byte) ((int) value);
            bytes[pos + 1] = (byte) ((int) (value >> 8));
            bytes[pos + 2] = (byte) ((int) (value >> 16));
            bytes[pos + 3] = (byte) ((int) (value >> 24));
            bytes[pos + 4] = (byte) ((int) (value >> 32));
            bytes[pos + 5] = (byte) ((int) (value >> 40));
            bytes[pos + 6] = (byte) ((int) (value >> 48));
            bytes[pos + 7] = (byte) ((int) (value >> 56));
            this.position = pos + 8;
        } catch (IndexOutOfBoundsException e) {
            throw new WriteException(pos, this.limit, 8, e);
        }
    }

    public final void writeInt32NoTag(int value) throws WriteException {
        if (value >= 0) {
            // Values of zero or more use the ordinary varint encoding, which takes one to five
            // bytes.
            writeUInt32NoTag(value);
            return;
        }
        // Negative values are sign-extended and always take ten bytes.
        long extended = value;
        int pos = this.position;
        try {
            byte[] bytes = (byte[]) this.buffer;
            // The first five bytes carry the low 35 bits of the sign-extended value, each with its
            // continuation bit set. Bits 35 to 63 of a negative int are all ones, so four 0xFF
            // bytes and a final 0x01 follow. For example, -1 becomes nine 0xFF bytes and then 01.
            bytes[pos++] = (byte) ((int) (extended | 128));
            bytes[pos++] = (byte) ((int) ((extended >>> 7) | 128));
            bytes[pos++] = (byte) ((int) ((extended >>> 14) | 128));
            bytes[pos++] = (byte) ((int) ((extended >>> 21) | 128));
            bytes[pos++] = (byte) ((int) ((extended >>> 28) | 128));
            bytes[pos++] = -1;
            bytes[pos++] = -1;
            bytes[pos++] = -1;
            bytes[pos++] = -1;
            bytes[pos++] = 1;
            this.position = pos;
        } catch (IndexOutOfBoundsException e) {
            throw new WriteException(pos, this.limit, 10, e);
        }
    }

    public final void writeMessageField(int fieldNumber, ByteString byteString) throws WriteException {
        // Wire type 2 is length-delimited: the tag, then the byte count as a varint, then the
        // bytes, which the byte string writes into this stream.
        writeUInt32NoTag((fieldNumber << 3) | 2);
        writeUInt32NoTag(byteString.size());
        byteString.writeTo(this);
    }

    public final void writeRawByte(byte b) throws WriteException {
        int pos = this.position;
        try {
            byte[] bytes = (byte[]) this.buffer;
            int next = pos + 1;
            try {
                bytes[pos] = b;
                // Position advances only after the store succeeds.
                this.position = next;
            } catch (IndexOutOfBoundsException e) {
                throw new WriteException(next, this.limit, 1, e);
            }
        } catch (IndexOutOfBoundsException e2) {
            throw new WriteException(pos, this.limit, 1, e2);
        }
    }

    public final void writeRawBytes(byte[] bytes, int length) throws WriteException {
        try {
            // System.arraycopy throws IndexOutOfBoundsException if the copy would overrun the
            // buffer. Position then stays where it was.
            System.arraycopy(bytes, 0, (byte[]) this.buffer, this.position, length);
            this.position += length;
        } catch (IndexOutOfBoundsException e) {
            throw new WriteException(this.position, this.limit, length, e);
        }
    }

    public final void writeStringNoTag(String str) throws WriteException {
        byte[] bytes = (byte[]) this.buffer;
        // In this branch the string is encoded into a separate array first, so the exact byte
        // count is known before the length prefix is written.
        if (Utf8.UNSAFE_AVAILABLE) {
            byte[] encoded = str.getBytes(StandardCharsets.UTF_8);
            writeUInt32NoTag(encoded.length);
            writeRawBytes(encoded, encoded.length);
            return;
        }
        int start = this.position;
        try {
            // The prefix space is reserved from the char count, which may differ from the byte
            // count once the string is encoded.
            int lengthSize = computeUInt32Size(str.length());
            int dataStart = start + lengthSize;
            this.position = dataStart;
            int length = bytes.length - dataStart;
            // The value is used as the index just past the last encoded byte. Taking away start
            // and the reserved prefix leaves the number of encoded bytes.
            int encodedLength = Utf8.PROCESSOR.encodeUtf8(str, bytes, dataStart, length) - start - lengthSize;
            int encodedLengthSize = computeUInt32Size(encodedLength);
            // The length prefix needs a different size than guessed, so the encoded bytes move.
            if (encodedLengthSize != lengthSize) {
                // For example, 100 two-byte characters reserve a 1-byte prefix, but 200 bytes need
                // 2, so the data shifts forward by one byte.
                System.arraycopy(bytes, dataStart, bytes, start + encodedLengthSize, encodedLength);
            }
            // Rewinds so the real length overwrites the reserved slot, then jumps past the encoded
            // data.
            this.position = start;
            writeUInt32NoTag(encodedLength);
            this.position = start + encodedLengthSize + encodedLength;
        } catch (IndexOutOfBoundsException e) {
            throw new WriteException("CodedOutputStream was writing to a flat byte array and ran out of space.", e);
        }
    }

    public final void writeUInt32NoTag(int value) throws WriteException {
        int pos = this.position;
        byte[] bytes = (byte[]) this.buffer;
        try {
            // Each byte carries seven bits, low group first, with the high bit set while more bits
            // follow. Masking with -128 tests whether anything remains above those seven bits. For
            // example, 300 is written as AC 02.
            if ((value & -128) == 0) {
                bytes[pos++] = (byte) value;
                this.position = pos;
                return;
            }
            bytes[pos++] = (byte) (value | 128);
            if (((value >>> 7) & -128) == 0) {
                bytes[pos++] = (byte) (value >>> 7);
                this.position = pos;
                return;
            }
            bytes[pos++] = (byte) ((value >>> 7) | 128);
            if (((value >>> 14) & -128) == 0) {
                bytes[pos++] = (byte) (value >>> 14);
                this.position = pos;
                return;
            }
            bytes[pos++] = (byte) ((value >>> 14) | 128);
            if (((value >>> 21) & -128) == 0) {
                bytes[pos++] = (byte) (value >>> 21);
                this.position = pos;
                return;
            }
            bytes[pos++] = (byte) ((value >>> 21) | 128);
            bytes[pos++] = (byte) (value >>> 28);
            this.position = pos;
        } catch (IndexOutOfBoundsException e) {
            throw new WriteException(pos, this.limit, 1, e);
        }
    }

    public final void writeUInt64NoTag(long value) throws WriteException {
        int pos = this.position;
        byte[] bytes = (byte[]) this.buffer;
        try {
            // Uses the same seven-bit grouping as the 32-bit form but goes up to ten bytes, and
            // the tenth byte holds only bit 63.
            if ((-128 & value) == 0) {
                bytes[pos] = (byte) ((int) value);
                this.position = pos + 1;
                return;
            }
            bytes[pos] = (byte) (((int) value) | 128);
            if ((-128 & (value >>> 7)) == 0) {
                bytes[pos + 1] = (byte) ((int) (value >>> 7));
                this.position = pos + 2;
                return;
            }
            bytes[pos + 1] = (byte) (((int) (value >>> 7)) | 128);
            if ((-128 & (value >>> 14)) == 0) {
                bytes[pos + 2] = (byte) ((int) (value >>> 14));
                this.position = pos + 3;
                return;
            }
            bytes[pos + 2] = (byte) (((int) (value >>> 14)) | 128);
            if ((-128 & (value >>> 21)) == 0) {
                bytes[pos + 3] = (byte) ((int) (value >>> 21));
                this.position = pos + 4;
                return;
            }
            bytes[pos + 3] = (byte) (((int) (value >>> 21)) | 128);
            if ((-128 & (value >>> 28)) == 0) {
                bytes[pos + 4] = (byte) ((int) (value >>> 28));
                this.position = pos + 5;
                return;
            }
            bytes[pos + 4] = (byte) (((int) (value >>> 28)) | 128);
            if ((-128 & (value >>> 35)) == 0) {
                bytes[pos + 5] = (byte) ((int) (value >>> 35));
                this.position = pos + 6;
                return;
            }
            bytes[pos + 5] = (byte) (((int) (value >>> 35)) | 128);
            if ((-128 & (value >>> 42)) == 0) {
                bytes[pos + 6] = (byte) ((int) (value >>> 42));
                this.position = pos + 7;
                return;
            }
            bytes[pos + 6] = (byte) (((int) (value >>> 42)) | 128);
            if ((-128 & (value >>> 49)) == 0) {
                bytes[pos + 7] = (byte) ((int) (value >>> 49));
                this.position = pos + 8;
                return;
            }
            bytes[pos + 7] = (byte) (((int) (value >>> 49)) | 128);
            if ((-128 & (value >>> 56)) == 0) {
                bytes[pos + 8] = (byte) ((int) (value >>> 56));
                this.position = pos + 9;
                return;
            }
            bytes[pos + 8] = (byte) (((int) (value >>> 56)) | 128);
            bytes[pos + 9] = (byte) ((int) (value >>> 63));
            this.position = pos + 10;
        } catch (IndexOutOfBoundsException e) {
            throw new WriteException(pos, this.limit, 1, e);
        }
    }
}
