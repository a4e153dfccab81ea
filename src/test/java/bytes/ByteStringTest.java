/*
 * Checks that a Buffer snapshot spanning two segments answers every ByteString query, including
 * out-of-range ones, like a ByteString over the same bytes.
 */
package bytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ByteStringTest {

    /** 8190 bytes of 'a' then "héllo" in a second write: the 'é' crosses into a second segment. */
    private static byte[] bytes() {
        // 8190 'a' bytes plus the six UTF-8 bytes of "héllo", since é takes two bytes: 8196 in
        // all.
        byte[] result = new byte[8190 + 6];
        Arrays.fill(result, 0, 8190, (byte) 'a');
        System.arraycopy("héllo".getBytes(StandardCharsets.UTF_8), 0, result, 8190, 6);
        return result;
    }

    private static ByteString snapshot() {
        byte[] bytes = bytes();
        Buffer buffer = new Buffer();
        buffer.write(Arrays.copyOfRange(bytes, 0, 8190));
        buffer.write(Arrays.copyOfRange(bytes, 8190, bytes.length));
        return buffer.snapshot();
    }

    @Test
    public void snapshotAcrossSegmentsActsAsPlainByteString() {
        ByteString snapshot = snapshot();
        ByteString plain = new ByteString(bytes());

        assertEquals(plain, snapshot);
        assertEquals(snapshot, plain);
        // Equal values must also hash alike, or they would not work as map keys.
        assertEquals(plain.hashCode(), snapshot.hashCode());
        assertEquals(8196, snapshot.size());
        // Indices 8191 and 8192 hold the two bytes of é, on either side of the segment boundary.
        assertEquals(plain.getByte(8191), snapshot.getByte(8191));
        assertEquals(plain.getByte(8192), snapshot.getByte(8192));
        assertEquals(plain.utf8(), snapshot.utf8());
        assertEquals(plain.hex(), snapshot.hex());
        // Six bytes give twelve hex digits, with é contributing two of the bytes.
        assertEquals("68c3a96c6c6f", snapshot.substring(8190, 8196).hex());
        assertEquals(plain.substring(8189, 8194), snapshot.substring(8189, 8194));
        assertEquals(plain.toString(), snapshot.toString());
        // An array one byte shorter differs by its size alone.
        assertFalse(snapshot.equals(new ByteString(Arrays.copyOf(bytes(), 8195))));
        assertEquals(new ByteString(new byte[0]), new Buffer().snapshot());
    }

    @Test
    public void outOfRangeGetByteThrows() {
        for (ByteString byteString : new ByteString[]{snapshot(), new ByteString(bytes())}) {
            assertThrows(ArrayIndexOutOfBoundsException.class, () -> byteString.getByte(-1));
            // 8196 is one past the last index.
            assertThrows(ArrayIndexOutOfBoundsException.class, () -> byteString.getByte(8196));
            assertThrows(IllegalArgumentException.class, () -> byteString.substring(2, 8197));
        }
    }

    @Test
    public void outOfRangeRangeEqualsAnswersFalse() {
        byte[] other = bytes();
        for (ByteString byteString : new ByteString[]{snapshot(), new ByteString(bytes())}) {
            assertFalse(byteString.rangeEquals(-1, other, 0, 2));
            // 8190 + 7 = 8197 runs past the 8196 bytes on both sides.
            assertFalse(byteString.rangeEquals(8190, other, 8190, 7));
            assertFalse(byteString.rangeEquals(0, other, 8195, 2));
            // The ByteString overload swaps the sides, so here the argument's range, 8191 + 6 =
            // 8197, is the one out of bounds.
            assertFalse(byteString.rangeEquals(8190, new ByteString(other), 8191, 6));
        }
    }
}
