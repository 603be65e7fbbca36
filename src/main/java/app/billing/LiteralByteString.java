/*
 * Wraps a caller-supplied byte array as a ByteString, keeping the reference instead of a copy, so
 * later writes to the array show through. Size, iteration, hashing and writing cover the whole
 * array. substring views a prefix of the same array, and equality compares contents against the
 * other string kinds.
 */
package app.billing;

import internal.ByteArrayIterator;
import internal.WriteException;

import java.util.Arrays;
import java.util.Iterator;

public final class LiteralByteString extends ByteString {
  public final byte[] bytes;

  public LiteralByteString(byte[] bytes) {
    byte[] emptyBytes = EmptyHolder.EMPTY_BYTES;
    // This null check throws before the field is assigned.
    bytes.getClass();
    this.bytes = bytes;
  }

  @Override
  public final int partialHash(int h, int length) {
    byte[] emptyBytes = EmptyHolder.EMPTY_BYTES;
    for (int i = 0; i < length; i++) {
      // Each signed byte is folded in with multiplier 31; for example, h=1 with bytes {2,3} and
      // length 2 gives (1*31+2)*31+3 = 1026.
      h = h * 31 + bytes[i];
    }
    return h;
  }

  @Override
  public final void writeTo(CodedOutputStream output) throws WriteException {
    byte[] bytes = this.bytes;
    output.writeRawBytes(bytes, bytes.length);
  }

  @Override
  public final void copyTo(byte[] target, int targetIndex) {
    System.arraycopy(bytes, 0, target, 0, targetIndex);
  }

  @Override
  public final boolean equalsBytes(ByteString other) {
    if (other instanceof LiteralByteString) {
      // Two literal strings are equal only when the arrays match in both length and contents.
      return Arrays.equals(bytes, ((LiteralByteString) other).bytes);
    }
    if (other instanceof SubByteString) {
      int size = bytes.length;
      SubByteString subByteString = (SubByteString) other;
      if (size > subByteString.size) {
        int length = bytes.length;
        StringBuilder sb = new StringBuilder(40);
        sb.append("Length too large: ");
        sb.append(length);
        sb.append(bytes.length);
        throw new IllegalArgumentException(sb.toString());
      }
      if (size > subByteString.size) {
        throw new IllegalArgumentException(
            ProtoUtils.format("Ran off end of other: 0, ", size, ", ", subByteString.size));
      }
      if (other instanceof LiteralByteString) {
        return ByteString.rangeEquals(bytes, ((LiteralByteString) other).bytes, size);
      }
      return ByteString.rangeEquals(bytes, subByteString.bytes, size);
    }
    // For any other kind, the call is reversed so that string's own comparison runs against this
    // one.
    return other.equalsBytes(this);
  }

  @Override
  public final ByteString substring(int endIndex) {
    byte[] bytes = this.bytes;
    int length = ByteString.checkedEnd(0, endIndex, bytes.length);
    // A zero-length prefix returns the shared EMPTY instance instead of allocating a new view.
    if (length == 0) {
      return ByteString.EMPTY;
    }
    return new SubByteString(bytes, length);
  }

  @Override
  public final Iterator iterator() {
    byte[] bytes = this.bytes;
    return new ByteArrayIterator(bytes, bytes.length);
  }

  @Override
  public final int size() {
    return bytes.length;
  }
}
