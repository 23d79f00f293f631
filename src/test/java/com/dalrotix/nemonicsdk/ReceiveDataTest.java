/*
 * Feeds raw reply bytes straight to NPrinterController.receiveData and checks what lands in
 * resultHolder for each kind of command. The cases are text replies that end at a terminator,
 * single status or cartridge bytes, print-complete frames, one-byte acknowledgements and
 * split-packet acknowledgements. receive sets lastCommandCode and clears resultHolder.received
 * before each call, so every check sees only that call. Its return value is the count of bytes
 * receiveData consumed, which is 0 while a reply is still incomplete.
 */
package com.dalrotix.nemonicsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrotix.nemonicsdk.constants.NCartridgeType;
import com.dalrotix.nemonicsdk.constants.NPrinterStatus;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.settings.Params;
import protocol.CommandEncoder;

/** How NPrinterController frames the printer's replies by the command that waits for one. */
public class ReceiveDataTest extends PrinterTestBase {
    @Before
    public void create() {
        controller = new NPrinterController(context);
    }

    int receive(int code, byte... data) {
        controller.lastCommandCode = code;
        // Cleared so that received shows whether this call, not an earlier one, completed a reply.
        controller.resultHolder.received = false;
        // The buffer is padded with zeros to 1024 bytes while the length passed stays data.length,
        // so the padding must not be read as part of the reply.
        return controller.receiveData(Arrays.copyOf(data, 1024), data.length);
    }

    static byte[] text(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] ack(byte[] header, int total, int index, char result) {
        // Six bytes: the three header bytes, the packet total, the index, then the result
        // character.
        return new byte[]{header[0], header[1], header[2], (byte) total, (byte) index, (byte) result};
    }

    @Test
    public void textRepliesWaitForTheirTerminator() {
        // Four bytes with no newline are not yet a full name, so nothing is consumed or received.
        assertEquals(0, receive(9, text("MEMO")));
        assertFalse(controller.resultHolder.received);
        // The name and its newline are 11 bytes; the trailing '0' is left unconsumed.
        assertEquals(11, receive(9, text("MEMO1234_W\n0")));
        assertEquals("MEMO1234_W", controller.resultHolder.text);
        // Code 22 takes three digits and a carriage return: 4 bytes, read as 85.
        assertEquals(4, receive(22, text("085\r")));
        assertEquals(85, controller.resultHolder.result);
        // A single digit before the terminator gives -504, and a non-digit among three characters
        // gives -506.
        receive(22, text("5\r"));
        assertEquals(-504, controller.resultHolder.result);
        receive(22, text("5%\r"));
        assertEquals(-506, controller.resultHolder.result);
    }

    @Test
    public void statusBytesAndPrintCompletion() {
        // 0x0a sets bit 1 (out of paper) and bit 3 (overheat), and OVERHEAT is expected, so
        // overheat ranks first. 0x06 sets out of paper and paper jam and gives OUT_OF_PAPER.
        receive(7, (byte) 0x0a);
        assertEquals(NPrinterStatus.OVERHEAT.getValue(), controller.resultHolder.result);
        receive(7, (byte) 0x06);
        assertEquals(NPrinterStatus.OUT_OF_PAPER.getValue(), controller.resultHolder.result);
        // Code 8 passes its byte through unchanged, here 0xc1.
        receive(8, (byte) 0xc1);
        assertEquals(0xc1, controller.resultHolder.result);
        // The reply carries the cartridge's origin value and is stored as its SDK value.
        receive(11, (byte) NCartridgeType.LABEL_2.getOriginValue());
        assertEquals(NCartridgeType.LABEL_2.getValue(), controller.resultHolder.result);

        byte[] complete = CommandEncoder.PRINT_COMPLETE;
        // A print-complete frame needs four bytes: with three, nothing is consumed.
        assertEquals(0, receive(5, complete[0], complete[1], (byte) '1'));
        assertEquals(4, receive(5, complete[0], complete[1], (byte) '1', (byte) 0));
        // A '1' in the third byte with status 0 gives -70; StandInPrinter sends '1' there on low
        // power.
        assertEquals(-70, controller.resultHolder.result);
        receive(5, complete[0], complete[1], (byte) '1', (byte) 4);
        // Status byte 4, the paper-jam bit, gives PAPER_JAM.
        assertEquals(NPrinterStatus.PAPER_JAM.getValue(), controller.resultHolder.result);
        // A wrong second header byte gives -504.
        receive(5, complete[0], (byte) 'Q', (byte) '0', (byte) 0);
        assertEquals(-504, controller.resultHolder.result);
    }

    @Test
    public void acknowledgementsAcceptZeroAndRejectOthers() {
        // Code 13 takes one byte: '0' gives 0 and '1' gives -507.
        receive(13, (byte) '0');
        assertEquals(0, controller.resultHolder.result);
        receive(13, (byte) '1');
        assertEquals(-507, controller.resultHolder.result);

        // All six bytes are consumed. The result character '1' is stored as value 1, next to the
        // total and the index.
        assertEquals(6, receive(30, ack(CommandEncoder.IMAGE_SPLIT, 3, 1, '1')));
        Params params = controller.resultHolder.params;
        assertEquals(1, params.value);
        assertEquals(3, params.total);
        assertEquals(1, params.index);
        // A result character that is not a digit gives -506.
        receive(30, ack(CommandEncoder.IMAGE_SPLIT, 3, 1, 'x'));
        assertEquals(-506, controller.resultHolder.params.value);
        // Code 30 accepts only the IMAGE_SPLIT header; a template header gives -504.
        receive(30, ack(CommandEncoder.TEMPLATE_SPLIT, 3, 1, '0'));
        assertEquals(-504, controller.resultHolder.params.value);
        // Code 31 accepts both the black and the plain template split headers.
        receive(31, ack(CommandEncoder.BLACK_TEMPLATE_SPLIT, 1, 0, '0'));
        assertEquals(0, controller.resultHolder.params.value);
        receive(31, ack(CommandEncoder.TEMPLATE_SPLIT, 1, 0, '0'));
        assertEquals(0, controller.resultHolder.params.value);
    }

    @Test
    public void whatArrivesWithNoCommandWaitingIsDropped() {
        // Code 1 expects no reply: all 3 bytes are consumed and dropped, and nothing is received.
        assertEquals(3, receive(1, (byte) '0', (byte) 0, (byte) 1));
        assertFalse(controller.resultHolder.received);
        // Code 7 takes only the first byte, so it consumes 1 and leaves the second.
        assertEquals(1, receive(7, (byte) 0, (byte) 1));
        assertTrue(controller.resultHolder.received);
    }
}
