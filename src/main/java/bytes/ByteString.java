package bytes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An immutable sequence of bytes held in one array. The array is taken as it is, not copied.
 */
public class ByteString {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    final byte[] data;

    /** Zero means not yet computed. */
    transient int hash;

    public ByteString(byte[] data) {
        this.data = data;
    }

    public int size() {
        return data.length;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException unless 0 <= pos < size().
     */
    public byte getByte(int pos) {
        return data[pos];
    }

    public String utf8() {
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Two lower-case hexadecimal digits a byte. */
    public String hex() {
        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            result[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0xf];
            result[2 * i + 1] = HEX_DIGITS[data[i] & 0xf];
        }
        return new String(result);
    }

    /**
     * The bytes from beginIndex to endIndex, exclusive. Throws IllegalArgumentException unless
     * 0 <= beginIndex <= endIndex <= size().
     */
    public ByteString substring(int beginIndex, int endIndex) {
        if (beginIndex < 0 || endIndex > data.length || beginIndex > endIndex) {
            throw new IllegalArgumentException("beginIndex=" + beginIndex + " endIndex=" + endIndex + " size=" + data.length);
        }
        return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
    }

    /**
     * True if byteCount bytes of this from offset equal those of other from otherOffset; false
     * when either range leaves its bytes.
     */
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        return offset >= 0 && offset <= data.length - byteCount
                && otherOffset >= 0 && otherOffset <= other.length - byteCount
                && Util.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
    }

    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        return other.rangeEquals(otherOffset, data, offset, byteCount);
    }

    public byte[] toByteArray() {
        return data.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ByteString)) return false;
        ByteString that = (ByteString) o;
        return that.size() == data.length && that.rangeEquals(0, data, 0, data.length);
    }

    /** 31 * h + b over the bytes, from 1, as SegmentedByteString computes it. */
    @Override
    public int hashCode() {
        int result = hash;
        return result != 0 ? result : (hash = Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return "[hex=" + hex() + "]";
    }
}
