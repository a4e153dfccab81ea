package bytes;

import javax.annotation.Nullable;

/**
 * A range of bytes from {@link #pos pos} to {@link #limit limit} in a {@link #data data} array.
 * Segments are linked into circular lists.
 */
final class Segment {

    /** The byte array. */
    final byte[] data;

    /** The next byte in {@link #data} to read. */
    int pos;

    /** The first byte in {@link #data} to write. */
    int limit;

    /** True if other segments or byte strings use the same byte array. */
    boolean shared;

    /** True if this segment owns the byte array. */
    boolean owner;

    /** Next segment in a linked or circularly-linked list. */
    Segment next;

    /** Previous segment in a circularly-linked list. */
    Segment prev;

    /**
     * New segments get a fresh 8192-byte array that no other segment refers to, so this segment
     * owns it and it starts unshared.
     */
    Segment() {
        data = new byte[8192];
        owner = true;
        shared = false;
    }

    /**
     * Removes this segment of a circularly-linked list and returns its successor. Returns null if
     * the list is now empty.
     */
    @Nullable
    public final Segment pop() {
        // A segment whose next is itself is the only one in the list, so popping it leaves the
        // list empty and null is returned.
        Segment result = next != this ? next : null;
        prev.next = next;
        next.prev = prev;
        // Clearing both links detaches the popped segment so it no longer points back into the
        // list.
        next = null;
        prev = null;
        return result;
    }

    /**
     * Appends {@code segment} after this segment in the circularly-linked list. Returns the pushed
     * segment.
     */
    public final Segment push(Segment segment) {
        // The new segment takes the old next before this.next is overwritten; the same old next
        // then gets its prev pointed at the new segment.
        segment.prev = this;
        segment.next = next;
        next.prev = segment;
        next = segment;
        return segment;
    }

    /**
     * Returns a new segment that shares the underlying byte array with this, and marks this
     * segment as shared.
     */
    final Segment sharedCopy() {
        // The copy is flagged shared and never owner, so this segment stays the array's only
        // owner.
        shared = true;
        return new Segment(data, pos, limit, true, false);
    }

    Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = shared;
        this.owner = owner;
    }
}
