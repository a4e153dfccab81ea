/*
 * Static byte-range helpers: a bounds check on a size, offset and count, and a comparison of two
 * array ranges one byte at a time.
 */
package bytes;

final class Util {

    private Util() {
    }

    /**
     * Throws ArrayIndexOutOfBoundsException unless the count bytes from offset lie in [0, size).
     */
    static void checkOffsetAndCount(long size, long offset, long count) {
        // Compares offset with size - count in longs, so a large count cannot overflow; size 10,
        // offset 8, count 3 gives 8 > 7 and throws.
        if (offset < 0 || count < 0 || offset > size - count) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " count=" + count);
        }
    }

    static boolean arrayRangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int count) {
        for (int i = 0; i < count; i++) {
            if (a[aOffset + i] != b[bOffset + i]) return false;
        }
        return true;
    }
}
