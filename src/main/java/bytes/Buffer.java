package bytes;

/**
 * A growing sequence of bytes in a circular list of segments.
 */
public final class Buffer {

    /** The first segment, or null while the buffer is empty. */
    Segment head;

    int size;

    /**
     * Appends source, filling the last segment and pushing a new one each time it is full.
     */
    public void write(byte[] source) {
        for (int offset = 0; offset < source.length; ) {
            if (head == null) {
                head = new Segment();
                head.next = head;
                head.prev = head;
            }
            Segment tail = head.prev;
            if (tail.limit == tail.data.length) {
                tail = tail.push(new Segment());
            }
            int count = Math.min(source.length - offset, tail.data.length - tail.limit);
            System.arraycopy(source, offset, tail.data, tail.limit, count);
            tail.limit += count;
            offset += count;
            size += count;
        }
    }

    /**
     * An immutable copy of the whole buffer that shares its segments' arrays.
     */
    public ByteString snapshot() {
        return size == 0 ? new ByteString(new byte[0]) : new SegmentedByteString(this, size);
    }
}
