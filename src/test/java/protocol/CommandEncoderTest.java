/*
 * Splits the largest image, a 4-byte header plus 72 × 2000 raster bytes, and checks the packet
 * count and the last packet's header, total, index and length.
 */
package protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandEncoderTest {

    @Test
    public void theLargestImageSplitsIntoCountedPacketsUnder256() {
        byte[][] packets = CommandEncoder.splitData(CommandEncoder.IMAGE_SPLIT, new byte[4 + 72 * 2000]);
        assertEquals(71, packets.length);
        byte[] last = packets[70];
        assertEquals(CommandEncoder.IMAGE_SPLIT[2], last[2]);
        assertEquals(71, last[3]);
        assertEquals(70, last[4]);
        // Each packet has 5 header bytes and carries what is left after 70 full packets.
        assertEquals(5 + 4 + 72 * 2000 - 70 * CommandEncoder.PACKET_SIZE, last.length);
    }
}
