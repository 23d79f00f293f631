/*
 * Accumulates encoded printer commands in the public buffer, one command per call, in the order
 * the append methods are called.
 */
package app.printing;

import protocol.CommandEncoder;
import java.io.ByteArrayOutputStream;

public final class CommandBuilder {

    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final CommandEncoder encoder = new CommandEncoder();

    public final void appendHeader() {
        byte[] data = CommandEncoder.newCommand(CommandEncoder.HEADER).toByteArray();
        buffer.write(data, 0, data.length);
    }

    public final void appendFooter() {
        byte[] data = CommandEncoder.newCommand(CommandEncoder.FOOTER).toByteArray();
        buffer.write(data, 0, data.length);
    }

    public final CommandBuilder appendTerminator() {
        final ByteArrayOutputStream data = CommandEncoder.newCommand(CommandEncoder.TERMINATOR);
        // The terminator command is followed by one extra byte before the whole sequence is copied
        // into buffer. This is the only method here that returns the builder for chaining.
        byte[] toWrite = new byte[] {0x30}; // '0'
        data.write(toWrite, 0, toWrite.length);
        byte[] finalData = data.toByteArray();
        buffer.write(finalData, 0, finalData.length);
        return this;
    }

}
