package protocol;

import com.dalrotix.nemonicsdk.constants.NPrinterStatus;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The printer's command set. Every command starts with ESC and two bytes that name it, so the
 * printer tells commands apart in one byte stream; its arguments follow.
 */
public final class CommandEncoder {
    static final byte ESC = 27;

    /**
     * Data bytes in one split packet. A 576 x 2000 image, 144,004 bytes with its header, takes 71
     * packets, under the 256 that the packet count byte allows.
     */
    public static final int PACKET_SIZE = 2048;

    // print job: start, image (header and raster), copies, quality (MIP201)
    public static final byte[] PRINT_START = {ESC, 'J', 'S'};
    public static final byte[] IMAGE = {ESC, 'J', 'I'};
    public static final byte[] COPIES = {ESC, 'J', 'C'};
    public static final byte[] PRINT_QUALITY = {ESC, 'J', 'Q'};
    // page end: HEADER cuts, CUT feeds on without a cut; TERMINATOR '0' makes the next page end a
    // label's, and FOOTER ends a label run with its cut
    public static final byte[] HEADER = {ESC, 'J', 'E'};
    public static final byte[] CUT = {ESC, 'J', 'N'};
    public static final byte[] TERMINATOR = {ESC, 'J', 'L'};
    public static final byte[] FOOTER = {ESC, 'J', 'F'};

    // template: the third byte is '2' for the black template, '3' for the normal one
    public static final byte[] TEMPLATE = {ESC, 'T', '2'};
    public static final byte[] CLEAR_TEMPLATE = {ESC, 'T', 'C'};
    public static final byte[] PRINT_TEMPLATE = {ESC, 'T', 'P'};

    // queries
    public static final byte[] STATUS = {ESC, 'S', 'Q'};
    public static final byte[] STATUS_ON = {ESC, 'S', '1'};
    public static final byte[] STATUS_OFF = {ESC, 'S', '0'};
    public static final byte[] POWER_ON = {ESC, 'W', '1'};
    public static final byte[] POWER_OFF = {ESC, 'W', '0'};
    public static final byte[] CARTRIDGE_TYPE = {ESC, 'Q', 'C'};
    public static final byte[] PRINTER_NAME = {ESC, 'Q', 'N'};
    public static final byte[] BATTERY_LEVEL = {ESC, 'B', 'L'};
    public static final byte[] BATTERY_STATUS = {ESC, 'B', 'S'};
    public static final byte[] BATTERY_DETAIL = {ESC, 'B', 'D'};

    // split packets: header, packet count, packet index, data; acknowledged with header, count,
    // index and '0', or '1' when refused
    public static final byte[] IMAGE_SPLIT = {ESC, 'D', 'I'};
    public static final byte[] TEMPLATE_SPLIT = {ESC, 'D', '3'};
    public static final byte[] BLACK_TEMPLATE_SPLIT = {ESC, 'D', '2'};
    public static final byte[] SPLIT_RESPONSE = {ESC, 'D', 'R'};

    // reply when printing ends: these two bytes, '0' or '1' (low power), then a status byte
    public static final byte[] PRINT_COMPLETE = {ESC, 'P'};

    /**
     * A stream holding the command, to which its arguments can be written.
     */
    public static ByteArrayOutputStream newCommand(byte[] command) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(command, 0, command.length);
        return stream;
    }

    /**
     * Splits data into packets of PACKET_SIZE data bytes, each led by the header, the packet
     * count and its index.
     */
    public static byte[][] splitData(byte[] header, byte[] data) {
        int total = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
        byte[][] packets = new byte[total][];
        for (int i = 0; i < total; i++) {
            int start = i * PACKET_SIZE;
            int length = Math.min(PACKET_SIZE, data.length - start);
            ByteArrayOutputStream packet = newCommand(header);
            packet.write(total);
            packet.write(i);
            packet.write(data, start, length);
            packets[i] = packet.toByteArray();
        }
        return packets;
    }

    /**
     * The length of the reply up to and including the terminator, or size + 1 while the
     * terminator has not arrived yet.
     */
    public static int sizeUntil(byte[] data, int size, byte terminator) {
        for (int i = 0; i < size; i++) {
            if (data[i] == terminator) {
                return i + 1;
            }
        }
        return size + 1;
    }

    /**
     * A text reply without its terminator.
     */
    public static String toText(byte[] data) {
        return new String(data, 0, data.length - 1, StandardCharsets.US_ASCII);
    }

    /**
     * The {@link NPrinterStatus} value of a status byte: bit 3 overheat, bit 0 cover open, bit 1
     * out of paper, bit 2 paper jam, the first set bit in that order winning.
     */
    public static int toStatus(byte status) {
        NPrinterStatus printerStatus;
        if ((status & 8) != 0) {
            printerStatus = NPrinterStatus.OVERHEAT;
        } else if ((status & 1) != 0) {
            printerStatus = NPrinterStatus.COVER_OPENED;
        } else if ((status & 2) != 0) {
            printerStatus = NPrinterStatus.OUT_OF_PAPER;
        } else if ((status & 4) != 0) {
            printerStatus = NPrinterStatus.PAPER_JAM;
        } else {
            printerStatus = NPrinterStatus.OK;
        }
        return printerStatus.getValue();
    }
}
