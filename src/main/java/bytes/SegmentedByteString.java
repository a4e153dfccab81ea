/*
 * An immutable byte string that reads a buffer's bytes in place: the constructor records each
 * segment's array and builds a directory of running byte totals and start positions. Every byte
 * lookup and comparison first maps an index to a segment with a binary search over those totals,
 * then turns it into an index in that segment's array. Comparisons walk segment by segment, one
 * slice at a time. Text and hex output, substrings and toString first copy all bytes into a plain
 * ByteString and delegate to it.
 */
package bytes;

import java.util.Arrays;

/**
 * An immutable byte string backed by the segments of a buffer. For each segment the directory
 * holds the cumulative byte count, followed by the segment's start position in its array.
 */
final class SegmentedByteString extends ByteString {

    /**
     * One array per segment, in buffer order; the same array may also back segments still in the
     * buffer.
     */
    final transient byte[][] segments;
    /**
     * Holds two halves of segments.length entries: first the running byte total at the end of each
     * segment, then each segment's start position in its array.
     */
    final transient int[] directory;

    SegmentedByteString(Buffer buffer, int byteCount) {
        // No flat array is passed up; bytes are reached only through segments and directory.
        super(null);
        Util.checkOffsetAndCount(buffer.size, 0, byteCount);

        // Walk through the buffer to count how many segments we'll need.
        int offset = 0;
        int segmentCount = 0;
        // First pass only counts segments, so both arrays can be sized before they are filled.
        for (Segment s = buffer.head; offset < byteCount; s = s.next) {
            // An empty segment in the buffer is treated as a broken invariant.
            if (s.limit == s.pos) {
                throw new AssertionError("s.limit == s.pos");
            }
            offset += (s.limit - s.pos);
            segmentCount++;
        }

        // Walk through the buffer again to assign segments and build the directory.
        this.segments = new byte[segmentCount][];
        this.directory = new int[segmentCount * 2];
        offset = 0;
        segmentCount = 0;
        // Second pass starts again from head, so it visits the same segments as the count.
        for (Segment s = buffer.head; offset < byteCount; s = s.next) {
            segments[segmentCount] = s.data;
            offset += (s.limit - s.pos);
            // Only count up to byteCount bytes.
            if (offset > byteCount) offset = byteCount;
            directory[segmentCount] = offset;
            // The start position goes in the second half, at segments.length + index.
            directory[segments.length + segmentCount] = s.pos;
            // Marks the buffer's segment as sharing its array with this string.
            s.shared = true;
            segmentCount++;
        }
    }

    /**
     * Returns the index of the segment that contains the byte at {@code pos}.
     */
    private int segmentIndex(int pos) {
        // Searches only the first half, for pos + 1, because each total is the exclusive end of
        // its segment. With totals [3, 8], pos 2 finds 3 at index 0; pos 3 misses 4 and the
        // insertion point 1 comes back through ~i.
        int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
        return i >= 0 ? i : ~i;
    }

    private ByteString toByteString() {
        return new ByteString(toByteArray());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof ByteString) {
            ByteString that = (ByteString) o;
            if (that.size() == size() && rangeEquals(0, that, 0, size())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Reuses a cached hash; zero counts as not yet computed, so a hash that really is zero is
        // recomputed on each call.
        int result = hash;
        if (result != 0) return result;

        result = 1;
        int offset = 0;
        for (int s = 0, segmentsLength = segments.length; s < segmentsLength; s++) {
            byte[] segment = segments[s];
            int pos = directory[segmentsLength + s];
            int limit = directory[s];
            // limit - offset is this segment's byte count within the string, so the loop stops at
            // the capped end.
            for (int i = pos, segmentLimit = (limit - offset) + pos; i < segmentLimit; i++) {
                result = 31 * result + segment[i];
            }
            offset = limit;
        }
        return hash = result;
    }

    @Override
    public byte getByte(int pos) {
        Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
        int segment = segmentIndex(pos);
        // Bytes held by earlier segments, subtracted to get an offset inside this one. With totals
        // [3, 8] and start positions [10, 0], pos 5 is in segment 1 at array index 5 - 3 + 0 = 2.
        int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
        int segmentPos = directory[segments.length + segment];
        return segments[segment][pos - segmentOffset + segmentPos];
    }

    @Override
    public String utf8() {
        return toByteString().utf8();
    }

    @Override
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // Out-of-range requests on either side return false instead of throwing.
        if (offset < 0 || offset > size() - byteCount
                || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }

        int s = segmentIndex(offset);
        // Each pass compares at most the rest of one segment, then moves both offsets on by that
        // amount. With totals [3, 8], offset 2 and byteCount 4, it compares 1 byte in segment 0,
        // then 3 in segment 1.
        for (int minSize; byteCount > 0; s++, offset += minSize, otherOffset += minSize, byteCount -= minSize) {
            int segmentOffset = s == 0 ? 0 : directory[s - 1];
            // The bytes left in segment s from offset, capped by byteCount.
            minSize = Math.min(byteCount, directory[s] - offset);

            // Compare the bytes in 'segment' to 'other'.
            int segmentPos = directory[segments.length + s] + offset - segmentOffset;
            if (!Util.arrayRangeEquals(segments[s], segmentPos, other, otherOffset, minSize)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ByteString substring(int beginIndex, int endIndex) {
        return toByteString().substring(beginIndex, endIndex);
    }

    @Override
    public String hex() {
        return toByteString().hex();
    }

    /**
     * Only this side's range is checked here; each slice is handed to the other string's
     * byte-array overload, which checks its own range.
     */
    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        if (offset < 0 || offset > size() - byteCount) {
            return false;
        }

        int s = segmentIndex(offset);
        for (int minSize; byteCount > 0; s++, offset += minSize, otherOffset += minSize, byteCount -= minSize) {
            int segmentOffset = s == 0 ? 0 : directory[s - 1];
            minSize = Math.min(byteCount, directory[s] - offset);

            // Compare the bytes in 'segment' to 'other'.
            int segmentPos = directory[segments.length + s] + offset - segmentOffset;
            if (!other.rangeEquals(otherOffset, segments[s], segmentPos, minSize)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size() {
        // The last running total is the full length.
        return directory[segments.length - 1];
    }

    public byte[] toByteArray() {
        byte[] result = new byte[directory[segments.length - 1]];
        int offset = 0;
        for (int s = 0, segmentsLength = segments.length; s < segmentsLength; s++) {
            int segmentPos = directory[segmentsLength + s];
            int segmentLimit = directory[s];
            // segmentLimit - offset is the number of bytes this segment adds, so the slices land
            // back to back in result.
            System.arraycopy(segments[s], segmentPos, result, offset, segmentLimit - offset);
            offset = segmentLimit;
        }
        return result;
    }

    @Override
    public String toString() {
        return toByteString().toString();
    }
}
