/*
 * Connects to a printer over classic Bluetooth or BLE, builds byte commands for images, templates
 * and queries, sends them, and waits for the replies. Before a send, callers set lastCommandCode.
 * Incoming bytes reach receiveData, the ConnectionListener callback, which uses that code to size
 * and parse a reply into resultHolder. Meanwhile the sending thread polls resultHolder.received in
 * waitForEvent until the flag is set or a timeout passes. Each send path holds the static lock and
 * sets lastCommandCode back to 1 when done, and bytes that arrive while it is 1 are passed through
 * unparsed. Results are 0 for success, a value for queries, or a negative error code.
 */
package com.dalrotix.nemonicsdk;

import app.printing.BitmapConverter;
import app.printing.CommandBuilder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import ble.printer.BleController;
import ble.printer.BtcController;
import ble.printer.ConnectionListener;
import ble.printer.PrintDelays;
import ble.printer.PrinterConnection;

import com.dalrotix.nemonicsdk.constants.NBatteryStatus;
import com.dalrotix.nemonicsdk.constants.NCartridgeType;
import com.dalrotix.nemonicsdk.constants.NConnectState;
import com.dalrotix.nemonicsdk.constants.NPrintQuality;
import com.dalrotix.nemonicsdk.constants.NPrinterStatus;
import com.dalrotix.nemonicsdk.constants.NPrinterType;
import com.dalrotix.nemonicsdk.constants.NResultString;

import protocol.CommandCodeMapper;
import protocol.CommandEncoder;
import protocol.ResultHolder;

import logging.Logger;

import app.settings.CutMode;
import app.settings.Params;
import app.settings.TransportType;

import timer.TimeoutTimer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * This class controller printer control
 * it supports printer connect and controlling
 **/
public class NPrinterController implements ConnectionListener {
    /**
     * Lock for sending commands and reading their results
     */
    public static final Object lock = new Object();

    /**
     * Device connect controller
     */
    public PrinterConnection connection = null;
    /**
     * Printer instance
     */
    public NPrinter printer = new NPrinter();
    /**
     * Printer connect callback
     */
    public final INPrinterControllerCallback callback;
    /**
     * This variable for processing printer result. 1 when no command waits for a response.
     */
    public int lastCommandCode = 1;
    /**
     * This variable for encoding command data which will send to printer
     */
    public final CommandEncoder printerCommands = new CommandEncoder();
    /**
     * Holds the latest reply and acts as the mailbox between receiveData and the waiting send
     * methods: text, result, params and the received flag. Each send-and-wait method clears it
     * under lock before sending, then copies the value out and clears received again. A reply
     * parsed for one command therefore is not read as the answer to the next one.
     */
    public final ResultHolder resultHolder = new ResultHolder();
    /**
     * application context
     */
    public final Context context;
    /**
     * printing cancelled
     */
    public boolean cancelled = false;
    /**
     * delay time for ble send data process
     */
    public int bleSendRetryDelayOffset = 0;

    /**
     * BLE connect delay offset
     *
     * @return delay
     */
    public long getBleConnectDelayOffset() {
        // The value lives in a static field of PrintDelays, so it is shared by every controller
        // instance in the process rather than kept per controller.
        return PrintDelays.delayOffset;
    }

    /**
     * Set BLE extra connect delay
     *
     * @param extraDelay delay time
     */
    public void setBleConnectDelayOffset(long extraDelay) {
        // Writes the static PrintDelays field, so the change is seen by every controller in the
        // process, not only this one.
        PrintDelays.delayOffset = extraDelay;
    }

    /**
     * This function returns delay offset value for BLE communication. ( ms )
     *
     * @return delay value ( ms )
     */
    public int getBleSendRetryDelayOffset() {
        return bleSendRetryDelayOffset;
    }

    /**
     * This function sets delay offset value for BLE communication. ( ms )
     *
     * @param extraDelay delay value ( ms )
     */
    public void setBleSendRetryDelayOffset(int extraDelay) {
        // Stored so that connect can copy it into each new BleController it creates. The
        // connection that is open now, of either transport, gets the new value right away below.
        bleSendRetryDelayOffset = extraDelay;

        // With no connection made yet, only the field changes, and it takes effect at the next BLE
        // connect.
        if (connection != null) {
            connection.setExtraDelay(extraDelay);
        }
    }

    /**
     * Creates a controller without callbacks.
     */
    public NPrinterController(Context context) {
        this.context = context;
        // With no callback, print progress, print completion and disconnect notifications are all
        // skipped, because each call site checks for null first.
        this.callback = null;
    }

    /**
     * Initialization method for constructor
     *
     * @param parent an instance of {@link INPrinterControllerCallback} for receiving callbacks.
     */
    public NPrinterController(Context context, INPrinterControllerCallback parent) {
        this.context = context;
        callback = parent;
    }

    /**
     * Blocks for about 100 ms on a helper thread.
     */
    public static void sleepBriefly() {
        // The caller blocks in join until the helper thread's 100 ms sleep ends, so the net effect
        // is a pause of about 100 ms. waitForEvent uses this as its poll interval, so a reply can
        // be noticed up to roughly 100 ms after receiveData stores it.
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
        });

        thread.start();
        try {
            // If the calling thread is interrupted while joining, join returns early with a
            // printed stack trace, and the pause is cut short without an error being returned.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connect a printer using the information of the passed printer.
     *
     * @param printer The {@link NPrinter} instance with information of printer to connect.
     * @return returns 0 if successful, error code if failed.
     */
    public int connect(NPrinter printer) {
        // NEMONIC, NEMONIC_LABEL and NEMONIC_MINI connect over classic Bluetooth (BTC) and MIP201
        // over BLE. Other types return -310 without connecting.
        NPrinterType selectPrinterType = printer.getType();
        // For example, a NEMONIC_MINI goes to connect(TransportType.BTC, printer), where it is the
        // only BTC model built without forceOldDeviceOption. A MIP201 goes over BLE and also needs
        // Android 8.0 or later.
        switch (selectPrinterType) {
            case NEMONIC:
            case NEMONIC_LABEL:
            case NEMONIC_MINI:
                return connect(TransportType.BTC, printer);
            case NEMONIC_MIP201:
                return connect(TransportType.BLE, printer);
            default:
                return -310;
        }
    }

    /**
     * Disconnect a printer.
     */
    public void disconnect() {
        // Only a link in the CONNECTED state is closed. The connection object itself is kept, so
        // getConnectState keeps reporting that object's state afterwards.
        if (connection != null) {
            if (connection.getState() == NConnectState.CONNECTED) {
                connection.disconnect();
            }
        }

        // The printer is reset even when nothing was connected, so type and battery checks made
        // afterwards see an empty NPrinter.
        printer = new NPrinter();
    }

    /**
     * Get the current connection status and return it.
     *
     * @return returns the {@link NConnectState} value.
     */
    public int getConnectState() {
        // This default applies to a controller that has never connected, because connection stays
        // null until connect runs.
        NConnectState connectState = NConnectState.DISCONNECTED;
        if (connection != null) {
            connectState = connection.getState();
        }

        return connectState.getValue();
    }

    /**
     * Cancel printing and a connection attempt in progress.
     */
    public void cancel() {
        // print reads the flag only after each page has been sent and reported, so the page in
        // progress still finishes. print also clears the flag at its own start, so a cancel only
        // affects a job that is already running.
        cancelled = true;
        if (connection != null) {
            connection.cancelConnecting();
        }
    }

    /**
     * This function sets using printing time out setting. When set printing timeout by using this function, please use value calculated by calculation method from
     * {@link NPrinter#getWaitTimeForPrint(int, int)}.
     *
     * @param timeoutEnabled set timeout
     * @param timeout        timeout value ( ms )
     */
    public void setPrintTimeout(boolean timeoutEnabled, int timeout) {
        // When enabled, print and setTemplate compute each wait from the image height through
        // getWaitTimeForPrint and ignore timeout. When disabled, timeout is used as the fixed wait
        // for every page. The defaults are enabled with a printTimeout of 0.
        this.timeoutEnabled = timeoutEnabled;
        printTimeout = timeout;
    }

    /**
     * Check preset values and request output to the printer.
     */
    public int print(NPrintInfo printInfo) {
        // Images are validated before the link is checked, so an unusable image list returns -501
        // without touching the connection.
        if (!printInfo.isPrintableImages()) {
            Logger.error("NPrinterController", "print end 1 result = INVALID_PARAMETER");
            return -501;
        }
        int result = checkConnected();
        if (result != 0) {
            Logger.error("NPrinterController", "print end 2 result = %d", result);
            return result;
        }
        // Throttling uses the first image's height scaled to width 576, and it runs before the
        // cancel flag is cleared for this job.
        PrintDelays.throttle(context, printer.getType(), printInfo.getFirstImageHeightWithWidth576());
        // Reset here so that a cancel left over from an earlier job does not stop this one.
        cancelled = false;

        List<Bitmap> printImages = printInfo.getPrintImages();
        NPrinterType printerType = printer.getType();
        // MIP201 checks its state with a single power request, whose reply carries both error bits
        // and a low-power bit. The classic models use a status request plus separate battery
        // queries.
        if (printerType == NPrinterType.NEMONIC_MIP201) {
            // ble
            boolean checkPrinterStatus = printInfo.isCheckPrinterStatus();
            boolean checkPower = printInfo.isCheckPower();
            if (checkPrinterStatus || checkPower) {
                // One reply serves both the printer-status check and the power check. A negative
                // value is the request's own error code, and it is returned after the power
                // request is switched off.
                int powerStatus = sendPowerRequest(true);
                if (powerStatus < 0) {
                    Logger.error("NPrinterController", "print end 3 result = %d", powerStatus);
                    sendPowerRequest(false);
                    return powerStatus;
                }
                // low four bits report printer errors
                if (checkPrinterStatus && (powerStatus & 0x0f) != 0) {
                    // Bits are tested in a fixed priority with overheat first. For example,
                    // powerStatus 0x03 has both the cover-open and out-of-paper bits set and
                    // reports COVER_OPENED. With both checks enabled, 0x41 also reports
                    // COVER_OPENED, because the error check runs before the low-power check.
                    int statusValue;
                    if ((powerStatus & 8) != 0) {
                        statusValue = NPrinterStatus.OVERHEAT.getValue();
                    } else if ((powerStatus & 1) != 0) {
                        statusValue = NPrinterStatus.COVER_OPENED.getValue();
                    } else if ((powerStatus & 2) != 0) {
                        statusValue = NPrinterStatus.OUT_OF_PAPER.getValue();
                    } else if ((powerStatus & 4) != 0) {
                        statusValue = NPrinterStatus.PAPER_JAM.getValue();
                    } else {
                        statusValue = NPrinterStatus.OK.getValue();
                    }
                    Logger.error("NPrinterController", "print end 4 result = %d", statusValue);
                    sendPowerRequest(false);
                    return statusValue;
                }
                // bit 6 reports low power
                if (checkPower && (powerStatus & 0x40) != 0) {
                    // The low-power error is -70, the same code the classic branch returns for a
                    // low battery, so callers see one value for both printer families.
                    Logger.error("NPrinterController", "print end 5 result = %d", -70);
                    sendPowerRequest(false);
                    return -70;
                }
                result = 0;
            }
        } else {
            // btc
            if (printInfo.isCheckPrinterStatus()) {
                // A nonzero reply from switching the status request on is returned as the job's
                // result, after the request is switched off again.
                result = sendStatusRequest(true);
                if (result != 0) {
                    Logger.error("NPrinterController", "print end 6 result = %d", result);
                    sendStatusRequest(false);
                    return result;
                }
            }
            // Only printers that report battery support are checked. Other printers go straight on
            // to the cartridge checks even when isCheckPower is set.
            if (printInfo.isCheckPower() && printer.isSupportedBattery()) {
                result = getBatteryStatus();
                if (result < 0) {
                    sendStatusRequest(false);
                    Logger.error("NPrinterController", "print end 7 result = %d", result);
                    return result;
                } else if (result == NBatteryStatus.LOW_CHARGING.getValue() || result == NBatteryStatus.LOW_NO_CHARGING.getValue()) {
                    sendStatusRequest(false);
                    Logger.error("NPrinterController", "print end 8 result = %d", -70);
                    return -70;
                }
            }
        }
        // getCartridgeType also stores the type it read on printer. A negative code, including -81
        // when no cartridge is present, ends the job.
        if (printInfo.isCheckCartridgeType()) {
            int cartridgeType = getCartridgeType();
            if (cartridgeType < 0) {
                sendStatusRequest(false);
                Logger.error("NPrinterController", "print end 9 result = %d", cartridgeType);
                return cartridgeType;
            }
        }
        // This check runs whether or not isCheckCartridgeType was set. A failing check returns -81
        // after the status request is switched off.
        if (!printer.hasValidCartridge()) {
            sendStatusRequest(false);
            Logger.error("NPrinterController", "print end unavailable cartridge");
            return -81;
        }

        CommandBuilder printCommands = new CommandBuilder();
        boolean isLabelType = printer.isLabel();
        int copies = printInfo.getCopies();
        NPrintQuality quality = printInfo.getPrintQuality();
        // Only two cut modes ever reach the page loop: STICKY_ALL_CUT_LABEL_LAST_CUT when the last
        // page should be cut, and ALL_CUT otherwise.
        CutMode cutMode = printInfo.isLastPageCutEnable() ? CutMode.STICKY_ALL_CUT_LABEL_LAST_CUT : CutMode.ALL_CUT;
        // Stays true until the loop reaches the last page in a mode that does not need a closing
        // footer. After the loop it decides whether a cancelled label job still gets one.
        boolean cancelledBeforePrintComplete = true;

        // Each image is built and sent as its own page. The loop stops after the first page with a
        // nonzero result or after a cancel, and it reports progress for every page it handles.
        for (int i = 0, imagesSize = printImages.size(); i < imagesSize; i++) {
            Bitmap output = printImages.get(i);
            int printPageDelay = output.getHeight();
            // With timeouts enabled, the wait is recomputed for each page from that page's height
            // and the copy count. Otherwise printTimeout is used unchanged for every page.
            int waitTime = printTimeout;
            if (timeoutEnabled) {
                waitTime = printer.getWaitTimeForPrint(printPageDelay, copies);
            }

            // create command
            printCommands.buffer.reset();

            switch (printerType) {
                case NEMONIC:
                case NEMONIC_LABEL:
                case NEMONIC_MINI: {
                    // Classic models get one message per page, sent in a single write: print
                    // start, then the image with its header and raster, then the copy count, then
                    // the terminator, header and footer pieces.
                    byte[] startBytes = CommandEncoder.newCommand(CommandEncoder.PRINT_START).toByteArray();
                    printCommands.buffer.write(startBytes, 0, startBytes.length);

                    int imageWidth = output.getWidth();
                    int imageHeight = output.getHeight();
                    ByteArrayOutputStream imageCommand = CommandEncoder.newCommand(CommandEncoder.IMAGE);
                    // Rows are packed at one bit per pixel and rounded up to whole bytes. A width
                    // of 576 pixels gives (576+7)/8 = 72 bytes, and a width of 570 also gives 72.
                    int widthBytes = (imageWidth + 7) / 8;
                    byte[] imageHeader = new byte[5];
                    // The header is a 0 byte followed by the width in bytes and the height in
                    // pixels, each as a little-endian 16-bit value. For a height of 900 (0x0384),
                    // bytes 3 and 4 are 0x84 and 0x03.
                    imageHeader[0] = 0;
                    imageHeader[1] = (byte) (widthBytes & 0xff);
                    imageHeader[2] = (byte) (widthBytes >> 8 & 0xff);
                    imageHeader[3] = (byte) (imageHeight & 0xff);
                    imageHeader[4] = (byte) (imageHeight >> 8 & 0xff);
                    imageCommand.write(imageHeader, 0, 5);
                    byte[] raster = BitmapConverter.toRasterBytes(output);
                    imageCommand.write(raster, 0, raster.length);
                    byte[] imageBytes = imageCommand.toByteArray();
                    printCommands.buffer.write(imageBytes, 0, imageBytes.length);

                    ByteArrayOutputStream copiesCommand = CommandEncoder.newCommand(CommandEncoder.COPIES);
                    // The copy count is clamped to the range 1..255 so that it fits in one byte.
                    // For example, 0 sends 1 and 300 sends 255.
                    byte copiesValue = (byte) (Math.min(255, Math.max(1, copies)) & 0xff);
                    copiesCommand.write(new byte[]{copiesValue}, 0, 1);
                    byte[] copiesBytes = copiesCommand.toByteArray();
                    printCommands.buffer.write(copiesBytes, 0, copiesBytes.length);

                    // In last-cut mode on a label printer, every page gets a terminator before the
                    // header, and only the final page also gets the footer.
                    if (isLabelType && cutMode == CutMode.STICKY_ALL_CUT_LABEL_LAST_CUT) {
                        printCommands.appendTerminator();
                    }
                    printCommands.appendHeader();
                    if (i == imagesSize - 1 && isLabelType && cutMode == CutMode.STICKY_ALL_CUT_LABEL_LAST_CUT) {
                        printCommands.appendFooter();
                    }
                    // sendCommand sets lastCommandCode back to 1 right after sending, so no reply
                    // is read for classic pages. The code sleeps for the computed wait instead.
                    lastCommandCode = 4;
                    result = sendCommand(printCommands.buffer.toByteArray());
                    if (result == 0) {
                        // The sleep gives the printer time to finish the page before the next one
                        // is sent. A failed send skips the sleep and ends the loop.
                        sleep(waitTime);
                    }
                    break;
                }

                case NEMONIC_MIP201: {
                    // MIP201 pages go out in three stages. First a short setup message (start,
                    // quality, copies) is sent, then the image in acknowledged packets, then a
                    // separate cut message built from the cut mode.
                    byte[] startBytes = CommandEncoder.newCommand(CommandEncoder.PRINT_START).toByteArray();
                    printCommands.buffer.write(startBytes, 0, startBytes.length);
                    if (printer.getType() == NPrinterType.NEMONIC_MIP201) {
                        ByteArrayOutputStream qualityCommand = CommandEncoder.newCommand(CommandEncoder.PRINT_QUALITY);
                        qualityCommand.write(new byte[]{(byte) (quality.getValue() & 0xff)}, 0, 1);
                        byte[] qualityBytes = qualityCommand.toByteArray();
                        printCommands.buffer.write(qualityBytes, 0, qualityBytes.length);
                    }
                    ByteArrayOutputStream copiesCommand = CommandEncoder.newCommand(CommandEncoder.COPIES);
                    byte copiesValue = (byte) (Math.min(255, Math.max(1, copies)) & 0xff);
                    copiesCommand.write(new byte[]{copiesValue}, 0, 1);
                    byte[] copiesBytes = copiesCommand.toByteArray();
                    printCommands.buffer.write(copiesBytes, 0, copiesBytes.length);
                    result = sendCommand(printCommands.buffer.toByteArray());
                    if (result == 0) {
                        int imageWidth = output.getWidth();
                        int imageHeight = output.getHeight();
                        byte[][] packets;
                        if (imageWidth != 0 && imageHeight != 0) {
                            int widthBytes = (imageWidth + 7) / 8;
                            byte[] raster = BitmapConverter.toRasterBytes(output);
                            ByteArrayOutputStream imageData = new ByteArrayOutputStream();
                            // Same header as the classic models but without the leading 0 byte.
                            byte[] imageHeader = new byte[4];
                            imageHeader[0] = (byte) (widthBytes & 0xff);
                            imageHeader[1] = (byte) (widthBytes >> 8 & 0xff);
                            imageHeader[2] = (byte) (imageHeight & 0xff);
                            imageHeader[3] = (byte) (imageHeight >> 8 & 0xff);
                            imageData.write(imageHeader, 0, 4);
                            imageData.write(raster, 0, raster.length);
                            // splitData divides the header and raster into packets led by
                            // IMAGE_SPLIT. Each packet is sent and must be acknowledged before the
                            // next one goes out.
                            packets = CommandEncoder.splitData(CommandEncoder.IMAGE_SPLIT, imageData.toByteArray());
                        } else {
                            packets = null;
                        }

                        // Each packet waits for its own acknowledgement and may be resent once. An
                        // acknowledgement value of 1 is reported as -402, and any nonzero value
                        // stops the remaining packets and skips the cut message.
                        for (int j = 0; j < packets.length; j++) {
                            lastCommandCode = 30;
                            result = sendCommandForSplitData(packets[j]).value;
                            if (result != 0) {
                                if (result == 1) {
                                    result = -402;
                                }
                                break;
                            }
                        }
                    }
                    if (result == 0) {
                        // When true, the page leads into another one, so the code sleeps instead
                        // of waiting for a completion reply.
                        boolean requestNextPage = false;
                        printCommands.buffer.reset();
                        // cases follow the declaration order of CutMode
                        switch (cutMode.ordinal()) {
                            case 0:
                                // Label pages in this mode end with a terminator and a header.
                                // Every page but the last sets requestNextPage, and the last page
                                // gets the footer instead.
                                if (isLabelType) {
                                    printCommands.appendTerminator();
                                    printCommands.appendHeader();
                                    if (i == imagesSize - 1) {
                                        printCommands.appendFooter();
                                    } else {
                                        requestNextPage = true;
                                    }
                                } else {
                                    printCommands.appendHeader();
                                }
                                break;

                            case 1:
                                printCommands.appendHeader();
                                break;

                            case 2:
                                if (isLabelType) {
                                    printCommands.appendTerminator();
                                    printCommands.appendHeader();
                                    if (i == imagesSize - 1) {
                                        printCommands.appendFooter();
                                    } else {
                                        requestNextPage = true;
                                    }
                                } else {
                                    // For non-label paper, pages before the last are cut with CUT
                                    // and lead into the next page, while the last page gets only
                                    // the header.
                                    if (i < imagesSize - 1) {
                                        byte[] cutBytes = CommandEncoder.newCommand(CommandEncoder.CUT).toByteArray();
                                        printCommands.buffer.write(cutBytes, 0, cutBytes.length);
                                        requestNextPage = true;
                                    } else {
                                        printCommands.appendHeader();
                                    }
                                }
                                break;

                            case 3:
                                // In this case every page, including the last, leads into a next
                                // page, so none of them waits for a completion reply.
                                requestNextPage = true;
                                if (isLabelType) {
                                    printCommands.appendTerminator();
                                    printCommands.appendHeader();
                                } else {
                                    byte[] cutBytes = CommandEncoder.newCommand(CommandEncoder.CUT).toByteArray();
                                    printCommands.buffer.write(cutBytes, 0, cutBytes.length);
                                }
                                break;
                            default:
                                break;
                        }
                        lastCommandCode = 4;
                        result = sendCommand(printCommands.buffer.toByteArray());
                        if (result == 0) {
                            // Only a page that ends a sequence waits for the printer's completion
                            // reply, read under code 5 with the page's wait as its timeout. Pages
                            // that lead into another only sleep for that wait.
                            if (!requestNextPage) {
                                lastCommandCode = 5;
                                result = readResultInt(waitTime);
                            } else {
                                sleep(waitTime);
                            }
                        }
                    }
                    break;
                }

                default:
                    break;
            }

            // The flag stays true only if the loop ends before the last page is reached. For
            // example, a cancel after page 2 of 5 in last-cut label mode leaves it true, and a
            // footer is sent below.
            if (i == imagesSize - 1) {
                switch (cutMode) {
                    case STICKY_ALL_CUT_LABEL_LAST_CUT:
                        cancelledBeforePrintComplete = !isLabelType;
                        break;
                    case NO_CUT:
                    case LAST_CUT:
                        cancelledBeforePrintComplete = false;
                        break;
                }
            }

            // Progress reports the zero-based page index, the page count and that page's own
            // result. It runs before the cancel check, so the page during which cancel was
            // requested is still reported.
            if (callback != null) {
                callback.printProgress(i, imagesSize, result);
            }
            // A cancel replaces even a successful page result with -65 and stops before the next
            // page.
            if (cancelled) {
                result = -65;
                break;
            }
            if (result != 0) {
                break;
            }
        }

        // A label job in last-cut mode that was cancelled before its last page never received a
        // footer, so one is sent here. The result of that send is ignored.
        if (result == -65 &&
                cutMode == CutMode.STICKY_ALL_CUT_LABEL_LAST_CUT &&
                isLabelType &&
                cancelledBeforePrintComplete) {
            printCommands.buffer.reset();
            printCommands.appendFooter();
            sendCommand(printCommands.buffer.toByteArray());
        }

        // For classic models, a fully successful job returns the reply to switching the status
        // request off. In every other case the request is still switched off, but the earlier
        // result is kept.
        if (printerType != NPrinterType.NEMONIC_MIP201 && result == 0) {
            result = sendStatusRequest(false);
        } else {
            sendStatusRequest(false);
        }

        if (callback != null) {
            // printComplete runs once for every print that got past the early checks, and it gets
            // the same value that print returns.
            callback.printComplete(result);
        }

        return result;
    }

    /**
     * Register the channel and print part assigned when the template is registered in the printer.
     *
     * @param output        Image to register
     * @param useBlackImage Set whether to use the black image instead of the default image.
     * @param dithering     Set whether to set halftone processing for images.
     * @return returns 0 if successful, error code if failed.
     */
    public int setTemplate(Bitmap output, boolean useBlackImage, boolean dithering) {
        // Accepts images whose height, scaled to width 576, is at most 900 for the classic models or 2000
        // for MIP201. For example, 1152 x 1800 scales to 900 and is accepted on classic models. Null,
        // zero-size or other printer types give -501.
        NPrinterType printerType = printer.getType();

        boolean isImageSupported = false;
        if (output != null) {
            int width = output.getWidth();
            int height = output.getHeight();
            if (width != 0 && height != 0) {
                // The integer scaling truncates. For example, 1000 x 1563 gives 1563*576/1000 =
                // 900, which is accepted on classic models.
                if (width != 576) {
                    height = height * 576 / width;
                }
                switch (printerType) {
                    case NEMONIC:
                    case NEMONIC_LABEL:
                    case NEMONIC_MINI:
                        isImageSupported = height <= 900;
                        break;
                    case NEMONIC_MIP201:
                        isImageSupported = height <= 2000;
                        break;
                    default:
                        break;
                }
            }
        }

        if (!isImageSupported) {
            Logger.error("NPrinterController", "setTemplate end 1 result = INVALID_PARAMETER");
            return -501;
        }
        int result = checkConnected();
        if (result != 0) {
            Logger.error("NPrinterController", "setTemplate end 2 result = %d", result);
            return result;
        }
        cancelled = false;
        // The throttle height is computed in double and then truncated. For example, a 1000 x 500
        // image gives 288.
        int delayBounds = (int) (output.getHeight() * 576.0 / output.getWidth());
        PrintDelays.throttle(context, printer.getType(), delayBounds);

        // With the black image, MIP201 needs a ready power reading, and classic models need a
        // status reply plus a battery check. Without it, only the status request is switched on.
        if (useBlackImage) {
            if (printerType == NPrinterType.NEMONIC_MIP201) {
                int powerStatus = sendPowerRequest(true);
                // low four bits report printer errors, bit 6 low power; a negative value is the
                // request's own error code
                boolean hasError = (powerStatus & 0x0f) != 0;
                // Low power is tested before the error bits here, unlike in print. For example,
                // 0x48 has both the overheat and low-power bits set and returns -70 rather than
                // OVERHEAT.
                boolean isReady = powerStatus >= 0 && !hasError && (powerStatus & 0x40) == 0;
                if (!isReady) {
                    if (powerStatus < 0) {
                        result = powerStatus;
                    } else if ((powerStatus & 0x40) != 0) {
                        result = -70;
                    } else if ((powerStatus & 8) != 0) {
                        result = NPrinterStatus.OVERHEAT.getValue();
                    } else if ((powerStatus & 1) != 0) {
                        result = NPrinterStatus.COVER_OPENED.getValue();
                    } else if ((powerStatus & 2) != 0) {
                        result = NPrinterStatus.OUT_OF_PAPER.getValue();
                    } else if ((powerStatus & 4) != 0) {
                        result = NPrinterStatus.PAPER_JAM.getValue();
                    } else {
                        result = NPrinterStatus.OK.getValue();
                    }
                    sendPowerRequest(false);
                    Logger.error("NPrinterController", "setTemplate end 3 result = %d", result);
                    return result;
                }
            } else {
                result = sendStatusRequest(true);
                if (result != 0) {
                    sendStatusRequest(false);
                    Logger.error("NPrinterController", "setTemplate end 4 result = %d", result);
                    return result;
                }
                if (printer.isSupportedBattery()) {
                    result = getBatteryStatus();
                    if (result < 0) {
                        sendStatusRequest(false);
                        Logger.error("NPrinterController", "setTemplate end 5 result = %d", result);
                        return result;
                    } else if (result == NBatteryStatus.LOW_CHARGING.getValue() || result == NBatteryStatus.LOW_NO_CHARGING.getValue()) {
                        sendStatusRequest(false);
                        Logger.error("NPrinterController", "setTemplate end 6 result = %d", -70);
                        return -70;
                    }
                }
            }
            result = 0;
        } else {
            result = sendStatusRequest(true);
            if (result != 0) {
                sendStatusRequest(false);
                Logger.error("NPrinterController", "setTemplate end 7 result = %d", result);
                return result;
            }
        }

        // resize
        Bitmap resized = output.copy(output.getConfig(), false);
        if (resized.getWidth() != 576) {
            // The height is scaled with the same integer arithmetic as the size check, so the
            // limit accepted above still holds for the resized image.
            resized = Bitmap.createScaledBitmap(output, 576, output.getHeight() * 576 / resized.getWidth(), true);
        }

        // dithering
        if (dithering) {
            // The undithered bitmap is recycled whatever dither returns. A null result ends with
            // -501 after the status request is switched off.
            Bitmap converted = BitmapConverter.dither(resized);
            if (!resized.isRecycled()) {
                resized.recycle();
            }
            if (converted == null) {
                sendStatusRequest(false);
                Logger.error("NPrinterController", "setTemplate end 9 result = INVALID_PARAMETER");
                return -501;
            }
            resized = converted;
        }

        // The wait is sized for a single copy of the resized height, because a template is stored
        // rather than printed in copies.
        int waitTime = printTimeout;
        if (timeoutEnabled) {
            waitTime = printer.getWaitTimeForPrint(resized.getHeight(), 1);
        }

        switch (printerType) {
            case NEMONIC:
            case NEMONIC_LABEL:
            case NEMONIC_MINI: {
                int imageWidth = resized.getWidth();
                int imageHeight = resized.getHeight();
                byte[] templateCommand;
                // Unlike a classic print page, the classic template header has no leading 0 byte.
                // The width in bytes and the height are little-endian 16-bit values.
                if (imageWidth > 0 && imageHeight > 0) {
                    byte[] raster = BitmapConverter.toRasterBytes(resized);
                    ByteArrayOutputStream templateData = CommandEncoder.newCommand(CommandEncoder.TEMPLATE);
                    int widthBytes = (imageWidth + 7) / 8;
                    byte[] imageHeader = new byte[4];
                    imageHeader[0] = (byte) (widthBytes & 0xff);
                    imageHeader[1] = (byte) (widthBytes >> 8 & 0xff);
                    imageHeader[2] = (byte) (imageHeight & 0xff);
                    imageHeader[3] = (byte) (imageHeight >> 8 & 0xff);
                    templateData.write(imageHeader, 0, 4);
                    templateData.write(raster, 0, raster.length);
                    templateCommand = templateData.toByteArray();
                    // the third command byte differs when the black image is not used
                    if (!useBlackImage) {
                        templateCommand[2] = 51;
                    }
                } else {
                    templateCommand = null;
                }
                if (templateCommand == null) {
                    result = -501;
                } else {
                    // The template is sent as one message and followed by the computed wait,
                    // whatever the send returned.
                    lastCommandCode = 12;
                    result = sendCommand(templateCommand);
                    sleep(waitTime);
                }
                break;
            }

            case NEMONIC_MIP201: {
                int imageWidth = resized.getWidth();
                int imageHeight = resized.getHeight();
                byte[][] templateCommands;
                if (imageWidth != 0 && imageHeight != 0) {
                    byte[] raster = BitmapConverter.toRasterBytes(resized);
                    ByteArrayOutputStream templateData = new ByteArrayOutputStream();
                    int widthBytes = (imageWidth + 7) / 8;
                    byte[] imageHeader = new byte[4];
                    imageHeader[0] = (byte) (widthBytes & 0xff);
                    imageHeader[1] = (byte) (widthBytes >> 8 & 0xff);
                    imageHeader[2] = (byte) (imageHeight & 0xff);
                    imageHeader[3] = (byte) (imageHeight >> 8 & 0xff);
                    templateData.write(imageHeader, 0, 4);
                    templateData.write(raster, 0, raster.length);
                    // Black and normal templates differ only in the split header placed on each
                    // packet. receiveData accepts either header in the acknowledgement.
                    templateCommands = CommandEncoder.splitData(
                            useBlackImage ? CommandEncoder.BLACK_TEMPLATE_SPLIT : CommandEncoder.TEMPLATE_SPLIT,
                            templateData.toByteArray());
                } else {
                    templateCommands = null;
                }
                // Each packet is acknowledged before the next is sent. An acknowledgement of 1
                // becomes -402, and any failure stops the remaining packets.
                for (int i = 0; i < templateCommands.length; i++) {
                    lastCommandCode = 31;
                    int sentResult = sendCommandForSplitData(templateCommands[i]).value;
                    if (sentResult != 0) {
                        if (sentResult == 1) {
                            sentResult = -402;
                        }
                        result = sentResult;
                        break;
                    }
                }
                if (result == 0) {
                    // Only the black template waits for a completion reply under code 5. The
                    // normal template just sleeps for the computed wait.
                    if (useBlackImage) {
                        lastCommandCode = 5;
                        result = readResultInt(waitTime);
                    } else {
                        sleep(waitTime);
                    }
                }
                break;
            }

            default:
                break;
        }

        // This releases the working bitmap, which is always the copy, the scaled version or the
        // dithered version, never output itself.
        if (!resized.isRecycled()) {
            // release bitmap
            resized.recycle();
        }
        // Same ending as print: on classic models, success takes the reply to switching the status
        // request off as the result.
        if (printerType != NPrinterType.NEMONIC_MIP201 && result == 0) {
            result = sendStatusRequest(false);
        } else {
            sendStatusRequest(false);
        }

        return result;
    }

    /**
     * This function release registered template on channel.
     *
     * @return returns 0 if successful, error code if failed.
     */
    public int clearTemplate() {
        // The code is set before the command is built. sendCommandForResultInt waits up to 4000 ms
        // for the reply and then sets the code back to 1.
        lastCommandCode = 13;
        byte[] clearTemplateCommand = CommandEncoder.newCommand(CommandEncoder.CLEAR_TEMPLATE).toByteArray();

        return sendCommandForResultInt(clearTemplateCommand, 4000);
    }

    /**
     * Outputs the printer template specified by the channel.
     *
     * @return returns a result whether printer printing operation is completed.
     */
    public int printTemplate() {
        // The stored template's height is not known here, so the wait uses the largest height
        // setTemplate allows for the type: 900 for classic models, 2000 for MIP201. Other types wait
        // for height 0, and the board printer returns -301.
        int delayBounds = 0;
        // The board printer is refused before anything is sent, and every type without a height
        // bound waits as if the height were 0.
        NPrinterType printerType = printer.getType();
        switch (printerType) {
            case NEMONIC:
            case NEMONIC_LABEL:
            case NEMONIC_MINI:
                delayBounds = 900;
                break;
            case NEMONIC_MIP201:
                delayBounds = 2000;
                break;
            case NEMONIC_BOARD_PRINTER:
                return -301;
            default:
                break;
        }
        lastCommandCode = 5;
        byte[] printTemplateCommand = CommandEncoder.newCommand(CommandEncoder.PRINT_TEMPLATE).toByteArray();
        // For example, a classic model waits getWaitTimeForPrint(900, 1), the wait for the tallest
        // template it could hold.
        int waitTime = printer.getWaitTimeForPrint(delayBounds, 1);

        return sendCommandForResultInt(printTemplateCommand, waitTime);
    }

    /**
     * Shows the printer 's status code.
     *
     * @return returns a {@link NPrinterStatus}.
     */
    public int getPrinterStatus() {
        // This uses the same code 7 as sendStatusRequest, so the reply is parsed the same way as a
        // status reply.
        lastCommandCode = 7;
        byte[] statusCommand = CommandEncoder.newCommand(CommandEncoder.STATUS).toByteArray();

        return sendCommandForResultInt(statusCommand, 4000);
    }

    /**
     * Get the cartridge type installed in the printer.
     *
     * @return Returns a {@link NCartridgeType}.
     */
    public int getCartridgeType() {
        lastCommandCode = 11;
        byte[] cartridgeCommand = CommandEncoder.newCommand(CommandEncoder.CARTRIDGE_TYPE).toByteArray();
        int result = sendCommandForResultInt(cartridgeCommand, 4000);
        if (result < 0) {
            // A negative reply equal to the value of NONE means no cartridge and is reported as
            // -81. Any other negative reply passes through unchanged.
            result = result == NCartridgeType.NONE.getValue() ? -81 : result;
            Logger.error("NPrinterController", "getCartridgeType end 1 result = %d", result);

            return result;
        }
        // Mini printers report the label cartridge codes, which are renamed to the M types; for
        // example, LABEL_2 becomes M2. Any other type is kept as read.
        if (printer.isMini()) {
            NCartridgeType cartridgeType = NCartridgeType.valueOf(result);
            switch (cartridgeType) {
                case LABEL_1:
                    result = NCartridgeType.M1.getValue();
                    break;
                case LABEL_2:
                    result = NCartridgeType.M2.getValue();
                    break;
                case LABEL_3:
                    result = NCartridgeType.M3.getValue();
                    break;
                case LABEL_4:
                    result = NCartridgeType.M4.getValue();
                    break;
                default:
                    break;
            }
        }
        // The type is stored on printer only after a successful read and after the mini renaming.
        printer.setCartridgeType(NCartridgeType.valueOf(result));

        return result;
    }

    /**
     * Get the printer 's model name.
     *
     * @return returns a {@link NResultString} with result 0 if successful, error code if failed.
     */
    public NResultString getPrinterName() {
        NResultString returnResultString;

        // The code is set before checkConnected and put back to 1 on each early exit, so no reply
        // is parsed for a call that fails before sending.
        lastCommandCode = 9;
        byte[] nameCommandOut = CommandEncoder.newCommand(CommandEncoder.PRINTER_NAME).toByteArray();

        int result = checkConnected();

        if (result != 0) {
            lastCommandCode = 1;
            Logger.error("NPrinterController", "getCommandResultString end result = %d", result);
            returnResultString = new NResultString(result, "");
        } else if (nameCommandOut == null) {
            lastCommandCode = 1;
            Logger.error("NPrinterController", "getCommandResultString end result = NOT_VALID_PARAMETER");
            returnResultString = new NResultString(-501, "");
        } else {
            String value = "";
            // This follows the same send-and-wait pattern as sendCommandForResultInt but reads the
            // text reply. A missing or empty text counts as -506.
            synchronized (lock) {
                resultHolder.result = -1;
                resultHolder.text = "";
                resultHolder.params = null;
                resultHolder.received = false;

                // Up to two attempts are made. After a failed first attempt, result is cleared and
                // the command is resent after 10 ms, so the second attempt's outcome is final.
                for (int i = 0; i < 2; i++) {
                    result = connection.send(nameCommandOut);

                    if (result >= 0) {
                        result = (result == nameCommandOut.length) ? 0 : -402;
                    }

                    if (result == 0) {
                        TimeoutTimer timer = waitForEvent(4000);
                        if (resultHolder.received) {
                            value = resultHolder.text;
                            resultHolder.text = "";
                            resultHolder.received = false;

                            value = value != null ? value : "";

                            if (value.isEmpty()) {
                                result = -506;
                            }
                        } else {
                            if (timer.timedOut) {
                                result = -64;
                                Logger.error("NPrinterController", "getCommandResultString timeout");
                            } else {
                                result = -500;
                                Logger.error("NPrinterController", "getCommandResultString unknown");
                            }
                        }
                    }

                    if (i == 0) {
                        if (result == 0) {
                            break;
                        }
                        Log.i("NPrinterController", "getCommandResultString retry");
                        result = 0;
                        sleep(10);
                    }
                }
                lastCommandCode = 1;
            }
            if (result != 0) {
                Logger.error("NPrinterController", "getCommandResultString end sdkResult = %d result = %s", result, value);
            }
            returnResultString = new NResultString(result, value);
        }

        // Only a successful, non-empty name is stored on printer.
        if (returnResultString.getResult() == 0) {
            printer.setName(returnResultString.getValue());
        }

        return returnResultString;
    }

    /**
     * BTC battery level api, get the battery level of the printer connected to the BTC.
     *
     * @return returns the battery level if successful, error code if failed.
     */
    public int getBatteryLevel() {
        int result;
        // These checks come first, so an unconnected printer gets -301 and a printer without
        // battery support gets -502 without any bytes being sent.
        if (getConnectState() != NConnectState.CONNECTED.getValue()) {
            Logger.error("NPrinterController", "getBatteryLevel end 1 result = NOT_CONNECTED");
            result = -301;
        } else if (!printer.isSupportedBattery()) {
            Logger.error("NPrinterController", "getBatteryLevel end 2 result = NOT_MATCHED_PRINTER_TYPE");
            result = -502;
        } else {
            lastCommandCode = 22;
            byte[] batteryLevelCommand = CommandEncoder.newCommand(CommandEncoder.BATTERY_LEVEL).toByteArray();
            result = sendCommandForResultInt(batteryLevelCommand, 4000);
        }

        return result;
    }

    /**
     * BTC battery staus api, this api calls two queries to BTC,
     * first get the battery status of the printer connected to the BTC
     * second get the battery detail of the printer connected to the BTC.
     *
     * @return returns a {@link NBatteryStatus} value if successful, error code if failed.
     */
    public int getBatteryStatus() {
        NBatteryStatus batteryStatus;

        if (getConnectState() != NConnectState.CONNECTED.getValue()) {
            Logger.error("NPrinterController", "getBatteryStatus end 1 result = NOT_CONNECTED");
            return -301;
        } else if (!printer.isSupportedBattery()) {
            Logger.error("NPrinterController", "getBatteryStatus end 2 result = NOT_MATCHED_PRINTER_TYPE");
            return -502;
        } else {
            int result;

            lastCommandCode = 23;
            byte[] batteryStatusCommand = CommandEncoder.newCommand(CommandEncoder.BATTERY_STATUS).toByteArray();
            result = sendCommandForResultInt(batteryStatusCommand, 4000);
            if (result < 0) {
                Logger.error("NPrinterController", "getBatteryStatus end 3 result = %d", result);
                return result;
            }

            // status1 comes from the first query. A negative value from either query ends the
            // method early with that error code.
            int status1 = result;
            lastCommandCode = 24;
            byte[] detailBatteryStatusCommand = CommandEncoder.newCommand(CommandEncoder.BATTERY_DETAIL).toByteArray();
            result = sendCommandForResultInt(detailBatteryStatusCommand, 4000);
            if (result < 0) {
                Logger.error("NPrinterController", "getBatteryStatus end 4 result = %d", result);
                return result;
            }
            int status2 = result;

            // The two readings combine as follows: 0,0 gives NO_CHARGING, 0,1 gives
            // LOW_NO_CHARGING and 1,0 gives CHARGING. Any other pair, including values above 1,
            // gives LOW_CHARGING.
            if (status1 == 0 && status2 == 0) {
                batteryStatus = NBatteryStatus.NO_CHARGING;
            } else if (status1 == 0 && status2 == 1) {
                batteryStatus = NBatteryStatus.LOW_NO_CHARGING;
            } else if (status1 == 1 && status2 == 0) {
                batteryStatus = NBatteryStatus.CHARGING;
            } else {
                batteryStatus = NBatteryStatus.LOW_CHARGING;
            }
        }

        return batteryStatus.getValue();
    }

    @Override
    public void disconnected() {
        // The printer is cleared before the app is told, so a callback that queries the controller
        // already sees an empty NPrinter.
        printer = new NPrinter();

        if (callback != null) {
            callback.disconnected();
        }
    }

    @Override
    public int receiveData(byte[] readData, int readSize) {
        // With no command waiting, every byte read is reported as handled, and nothing is parsed
        // or stored.
        if (lastCommandCode == 1) {
            return readSize;
        }

        // expected response length, selected by the index of the waiting command
        int inputSize;
        // Reply length depends on the waiting command's index. Some replies end at a delimiter
        // byte found by sizeUntil (10, 59 or 13), some are fixed at 1, 4 or 6 bytes, and any other
        // index takes the whole buffer.
        switch (CommandCodeMapper.indexOf(lastCommandCode)) {
            case 2:
            case 8:
            case 16:
            case 17:
            case 18:
            case 19:
            case 25:
            case 27:
            case 28:
                inputSize = CommandEncoder.sizeUntil(readData, readSize, (byte) 10);
                break;
            case 4:
            case 13:
                inputSize = 4;
                break;
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 14:
            case 20:
            case 22:
            case 23:
            case 24:
            case 26:
                inputSize = 1;
                break;
            case 15:
                inputSize = CommandEncoder.sizeUntil(readData, readSize, (byte) 59);
                break;
            case 21:
                inputSize = CommandEncoder.sizeUntil(readData, readSize, (byte) 13);
                break;
            case 29:
            case 30:
            case 31:
                inputSize = 6;
                break;
            default:
                inputSize = readData.length;
                break;
        }

        // If the expected reply is longer than what has arrived, 0 is returned and nothing is
        // parsed. For example, a 6-byte acknowledgement with only 4 bytes read gives 0.
        int parsedSize = inputSize > readSize ? 0 : inputSize;

        if (parsedSize > 0) {
            // Only the reply's own bytes are copied, and the return value tells the caller how
            // many of the read bytes were used.
            byte[] data = Arrays.copyOfRange(readData, 0, inputSize);

            String text;
            int code;
            Params params;

            switch (CommandCodeMapper.indexOf(lastCommandCode)) {
                case 2:
                case 8:
                case 28:
                    // A text reply must have more than one byte and end in byte 10. Otherwise text
                    // is null, but received is still set, so the waiter sees a reply rather than a
                    // timeout.
                    text = (data.length > 1 && data[data.length - 1] == 10) ? CommandEncoder.toText(data) : null;
                    resultHolder.text = text;
                    resultHolder.received = true;
                    return parsedSize;

                case 4: {
                    byte[] header = CommandEncoder.PRINT_COMPLETE;
                    // A completion reply is accepted only if it is 4 bytes long, matches the first
                    // two PRINT_COMPLETE bytes and has 48 or 49 in byte 2. A 49 with an OK status
                    // becomes -70, and any other shape gives -504.
                    if (data.length == 4 && data[0] == header[0] && data[1] == header[1] && (data[2] == 48 || data[2] == 49)) {
                        code = CommandEncoder.toStatus(data[3]);
                        if (data[2] == 49 && code == NPrinterStatus.OK.getValue()) {
                            code = -70;
                        }
                    } else {
                        code = -504;
                    }
                    break;
                }

                case 6:
                    code = data.length > 0 ? CommandEncoder.toStatus(data[0]) : -504;
                    break;

                case 7:
                    // The byte is read as unsigned, so 0xC8 gives 200 rather than -56.
                    code = data.length > 0 ? data[0] & 0xff : -504;
                    break;

                case 10:
                    code = data.length > 0 ? NCartridgeType.valueOf(data[0]).getValue() : -504;
                    break;

                case 11:
                case 12:
                case 14:
                case 20:
                case 26:
                    if (data.length > 0) {
                        // A first byte of 48 means success (0), and any other byte gives -507.
                        code = data[0] == 48 ? 0 : -507;
                    } else {
                        code = -504;
                    }
                    break;

                case 13:
                    // Only this exact four-byte sequence counts as success, and anything else
                    // gives -507.
                    if (data.length == 4 && data[0] == 27 && data[1] == 80 && data[2] == 48 && data[3] == 18) {
                        code = 0;
                    } else {
                        code = -507;
                    }
                    break;

                case 15:
                    // The text must end in byte 59, and every colon is removed from it before it
                    // is stored.
                    text = (data.length > 1 && data[data.length - 1] == 59) ? CommandEncoder.toText(data).replace(":", "") : null;
                    resultHolder.text = text;
                    resultHolder.received = true;
                    return parsedSize;

                case 16:
                case 17:
                case 18:
                case 19:
                case 25:
                    // A numeric reply needs more than three bytes ending in byte 10. Its text is
                    // parsed as an integer, and -506 is used when parsing fails.
                    if (data.length > 3 && data[data.length - 1] == 10) {
                        try {
                            code = Integer.parseInt(CommandEncoder.toText(data));
                        } catch (NumberFormatException e) {
                            code = -506;
                        }
                    } else {
                        code = -504;
                    }
                    break;

                case 21:
                    if (data.length > 2 && data[data.length - 1] == 13) {
                        try {
                            code = Integer.parseInt(CommandEncoder.toText(data));
                        } catch (NumberFormatException e) {
                            code = -506;
                        }
                    } else {
                        code = -504;
                    }
                    break;

                case 22:
                    // Extracts bit 6 of the first byte as 0 or 1.
                    code = data.length > 0 ? data[0] >> 6 & 1 : -504;
                    break;

                case 23:
                    // Extracts bit 2 of the first byte as 0 or 1.
                    code = data.length > 0 ? data[0] >> 2 & 1 : -504;
                    break;

                case 24:
                    // The signed byte value is returned as it is, without masking.
                    code = data.length > 0 ? data[0] : -504;
                    break;

                case 27:
                    // Each occurrence of "ver" is removed and surrounding whitespace trimmed
                    // before the text is stored.
                    text = (data.length > 1 && data[data.length - 1] == 10) ? CommandEncoder.toText(data).replace("ver", "").trim() : null;
                    resultHolder.text = text;
                    resultHolder.received = true;
                    return parsedSize;

                case 29: {
                    byte[] header = CommandEncoder.IMAGE_SPLIT;
                    // Packet acknowledgement: three header bytes, the packet total and index,
                    // then a result byte. The result byte maps 48 to 0, 49 to 1 and anything else
                    // to -506.
                    if (data.length >= 6 && data[0] == header[0] && data[1] == header[1] && data[2] == header[2]) {
                        // total and index echo the packet counters, so the send methods can log
                        // them when a packet fails.
                        params = new Params();
                        params.total = data[3];
                        params.index = data[4];
                        params.value = data[5] == 48 ? 0 : data[5] == 49 ? 1 : -506;
                    } else {
                        params = new Params(-504);
                    }
                    resultHolder.params = params;
                    resultHolder.received = true;
                    return parsedSize;
                }

                case 30: {
                    byte[] blackHeader = CommandEncoder.BLACK_TEMPLATE_SPLIT;
                    byte[] header = CommandEncoder.TEMPLATE_SPLIT;
                    // An acknowledgement led by either template split header is accepted here.
                    if (data.length >= 6
                            && (data[0] == blackHeader[0] && data[1] == blackHeader[1] && data[2] == blackHeader[2]
                            || data[0] == header[0] && data[1] == header[1] && data[2] == header[2])) {
                        params = new Params();
                        params.total = data[3];
                        params.index = data[4];
                        params.value = data[5] == 48 ? 0 : data[5] == 49 ? 1 : -506;
                    } else {
                        params = new Params(-504);
                    }
                    resultHolder.params = params;
                    resultHolder.received = true;
                    return parsedSize;
                }

                case 31: {
                    byte[] header = CommandEncoder.SPLIT_RESPONSE;
                    if (data.length >= 6 && data[0] == header[0] && data[1] == header[1] && data[2] == header[2]) {
                        params = new Params();
                        params.total = data[3];
                        params.index = data[4];
                        params.value = data[5] == 48 ? 0 : data[5] == 49 ? 1 : -506;
                    } else {
                        params = new Params(-504);
                    }
                    resultHolder.params = params;
                    resultHolder.received = true;
                    return parsedSize;
                }

                default:
                    return parsedSize;
            }

            // Integer replies are stored through setResult. Text and packet replies return earlier
            // and set their own fields.
            resultHolder.setResult(code);
        }

        return parsedSize;
    }

    /**
     * This function opens the connection with printer.
     *
     * @param transport Printer communication type.
     * @param printerInfo Connect printer information.
     * @return returns 0 if successful, error code if failed.
     */
    public final int connect(TransportType transport, NPrinter printerInfo) {
        // Returns -300 when no printer has been selected.
        if (printerInfo.isEmpty()) {
            Logger.error("NPrinterController", "connect end printer is not selected");

            return -300;
        }
        NPrinterType selectedPrinterType = printerInfo.getType();

        switch (selectedPrinterType) {
            case NEMONIC:
            case NEMONIC_LABEL:
            case NEMONIC_MINI:
                break;

            case NEMONIC_MIP201:
                // MIP201 needs Android 8.0 (API 26) or later. On older versions -508 is returned
                // before any link is attempted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return -508;
                }
                break;

            case NEMONIC_BOARD_PRINTER:
                return -508;

            default:
                break;
        }

        // Any previous connection is closed first, whatever its state, and is then replaced below.
        if (connection != null) {
            connection.disconnect();
        }
        switch (transport) {
            case BLE:
                BleController bleController = new BleController(context, this);
                connection = bleController;
                // The send-retry offset set earlier through setBleSendRetryDelayOffset is copied
                // into each new BLE connection.
                bleController.extraDelay = bleSendRetryDelayOffset;
                break;
            case BTC:
                // The mini is the only model connected over BTC without forceOldDeviceOption.
                final boolean forceOldDeviceOption = !printerInfo.isMini();
                connection = new BtcController(context, this, forceOldDeviceOption);
                break;
        }

        int result = -500;
        // Up to two connect attempts are made. After a failure the code waits 300 ms, or 1000 ms
        // for -307 and -309. That wait also follows a second failure, and the last attempt's
        // result is returned.
        for (int i = 0; i < 2; i++) {
            result = this.connection.connect(printerInfo);
            if (result == 0) {
                // printer is replaced only on success, so a failed connect keeps the previous
                // printer object.
                this.printer = printerInfo;

                if (selectedPrinterType == NPrinterType.NEMONIC_MIP201) {
                    // Records the MIP201 connect time in the shared PrintDelays state.
                    PrintDelays.lastTime = System.currentTimeMillis();
                }
                break;
            } else {
                int waitTime = 300;
                if (result == -307 || result == -309) {
                    waitTime = 1000;
                }
                try {
                    Thread.sleep(waitTime);
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Switches the status request on or off and returns the reply, parsed under code 7, within
     * 4000 ms. print and setTemplate switch it on before their payload and off when they finish.
     */
    public final int sendStatusRequest(boolean on) {
        lastCommandCode = 7;
        byte[] command;
        if (on) {
            command = CommandEncoder.newCommand(CommandEncoder.STATUS_ON).toByteArray();
        } else {
            command = CommandEncoder.newCommand(CommandEncoder.STATUS_OFF).toByteArray();
        }

        return sendCommandForResultInt(command, 4000);
    }

    /**
     * Works like sendStatusRequest but uses the power commands and code 8. The reply carries error
     * bits in the low four bits and the low-power bit 0x40.
     */
    public final int sendPowerRequest(boolean on) {
        lastCommandCode = 8;
        byte[] command;
        if (on) {
            command = CommandEncoder.newCommand(CommandEncoder.POWER_ON).toByteArray();
        } else {
            command = CommandEncoder.newCommand(CommandEncoder.POWER_OFF).toByteArray();
        }

        return sendCommandForResultInt(command, 4000);
    }

    /**
     * With the defaults, each wait is computed from the image height, and printTimeout is used
     * only after setPrintTimeout(false, ...).
     */
    public boolean timeoutEnabled = true;
    public int printTimeout = 0;

    /**
     * Returns -301 unless a connection exists and is CONNECTED. Every command path calls it first,
     * so the connection is also reset before each send.
     */
    public final int checkConnected() {
        int result = 0;
        if (connection == null || connection.getState() != NConnectState.CONNECTED) {
            result = -301;
        }
        if (connection != null) {
            // reset runs whenever a connection object exists, even when the state check has just
            // failed.
            connection.reset();
        }

        return result;
    }

    /**
     * Waits in steps of about 100 ms until receiveData sets received or the timeout passes. The
     * timer is returned so callers can tell a timeout from another exit.
     */
    public final TimeoutTimer waitForEvent(int timeout) {
        TimeoutTimer timerEvent = new TimeoutTimer();

        timerEvent.startTimeout(timeout);

        while (!resultHolder.received && !timerEvent.timedOut) {
            NPrinterController.sleepBriefly();
        }
        timerEvent.cancelled = true;
        Log.i("TimerEvent", "cancel");

        return timerEvent;
    }

    /**
     * Sends without waiting for a reply: it checks the link, writes the bytes under lock and
     * returns the send result.
     */
    public final int sendCommand(byte[] command) {
        int result = checkConnected();
        if (result != 0) {
            lastCommandCode = 1;
            Logger.error("NPrinterController", "sendCommand end result = %d", result);
            return result;
        }

        if (command == null) {
            lastCommandCode = 1;
            Logger.error("NPrinterController", "sendCommand end result = NOT_VALID_PARAMETER");
            return -501;
        }

        synchronized (lock) {
            result = connection.send(command);
            if (result >= 0) {
                // A partial write counts as a failure, so send returning fewer bytes than
                // command.length gives -402. Negative send codes pass through unchanged.
                result = (result == command.length) ? 0 : -402;
            }
        }

        // Reset after every send, so any reply to this command is not parsed.
        lastCommandCode = 1;

        if (result != 0) {
            Logger.error("NPrinterController", "sendCommand end result = %d", result);
        }

        return result;
    }

    /**
     * This function is used when you hope to receive the result only as an int value.
     *
     * @param timeout time out for command
     * @return returns the received value if successful, error code if failed.
     */
    public final int readResultInt(int timeout) {
        // Only waits, and sends nothing. The caller must already have sent the command and set
        // lastCommandCode to the reply it expects.
        int result = checkConnected();
        if (result != 0) {
            lastCommandCode = 1;
            Logger.error("NPrinterController", "getCommandResultInt end result = %d", result);
            return result;
        }

        synchronized (lock) {
            // The holder is cleared before waiting, so only a reply stored from here on is
            // returned.
            resultHolder.result = -1;
            resultHolder.text = "";
            resultHolder.params = null;
            resultHolder.received = false;

            TimeoutTimer timer = waitForEvent(timeout);
            if (resultHolder.received) {
                result = resultHolder.result;
                resultHolder.result = -1;
                resultHolder.received = false;
            } else {
                if (timer.timedOut) {
                    result = -64;
                    Logger.error("NPrinterController", "getCommandResultInt timeout");
                } else {
                    result = -500;
                    Logger.error("NPrinterController", "getCommandResultInt unknown");
                }
            }
            lastCommandCode = 1;
        }

        return result;
    }

    /**
     * This function sends the command to printer and finally reads the int result.
     *
     * @param command command to send.
     * @param timeout time out for command
     * @return returns the received value if successful, error code if failed.
     */
    public final int sendCommandForResultInt(byte[] command, int timeout) {
        // Returns -301, -501, -402 for short writes, -64 on timeout, -500 for another exit, or the
        // parsed reply value.
        int result = checkConnected();
        if (result != 0) {
            lastCommandCode = 1;
            Logger.error("NPrinterController", "getCommandResultInt end result = %d", result);
            return result;
        }

        if (command == null) {
            lastCommandCode = 1;
            Logger.error("NPrinterController", "getCommandResultInt end result = NOT_VALID_PARAMETER");
            return -501;
        }

        int finalResult = -500;
        synchronized (lock) {
            resultHolder.result = -1;
            resultHolder.text = "";
            resultHolder.params = null;
            resultHolder.received = false;

            // Two attempts are made. After a failed first attempt, result is cleared and the
            // command resent after 10 ms, so only the second outcome counts. A received reply
            // keeps result at 0, and finalResult carries the value.
            for (int i = 0; i < 2; i++) {
                result = connection.send(command);

                if (result >= 0) {
                    result = (result == command.length) ? 0 : -402;
                }

                if (result == 0) {
                    TimeoutTimer timer = waitForEvent(timeout);
                    if (resultHolder.received) {
                        finalResult = resultHolder.result;
                        resultHolder.result = -1;
                        resultHolder.received = false;
                    } else {
                        if (timer.timedOut) {
                            result = -64;
                            Logger.error("NPrinterController", "getCommandResultInt timeout");
                        } else {
                            result = -500;
                            Logger.error("NPrinterController", "getCommandResultInt unknown");
                        }
                    }
                }

                if (i == 0) {
                    if (result == 0) {
                        break;
                    }
                    Log.i("NPrinterController", "getCommandResultInt retry");
                    result = 0;
                    sleep(10);
                }
            }
            lastCommandCode = 1;
        }
        // result is 0 only when a reply arrived, so the reply value replaces it. That value can
        // itself be negative, for example -504 for a malformed reply.
        if (result == 0) {
            result = finalResult;
        }

        if (result < 0) {
            Logger.error("NPrinterController", "getCommandResultInt end result = %d", result);
        }

        return result;
    }

    /**
     * This function sends one part of split data to printer and finally reads the result.
     *
     * @param command command to send
     * @return returns Params holding the result value and the packet counters.
     */
    public final Params sendCommandForSplitData(byte[] command) {
        // Packets get a longer 8500 ms wait than the 4000 ms used for ordinary queries.
        final int timeout = 8500;

        int result = checkConnected();
        if (result != 0) {
            lastCommandCode = 1;
            Logger.error("NPrinterController", "getCommandResultSplitData end result = %d", result);
            return new Params(result);
        }

        if (command == null) {
            lastCommandCode = 1;
            Logger.error("NPrinterController", "getCommandResultSplitData end result = NOT_VALID_PARAMETER");
            return new Params(-501);
        }

        Params returnData = new Params();
        synchronized (lock) {
            resultHolder.result = -1;
            resultHolder.text = "";
            resultHolder.params = null;
            resultHolder.received = false;

            for (int i = 0; i < 2; i++) {
                result = connection.send(command);

                if (result >= 0) {
                    result = (result == command.length) ? 0 : -402;
                }
                // value records the send result, so the retry check below works whether or not a
                // reply arrived.
                returnData.value = result;

                if (result == 0) {
                    TimeoutTimer timerEvent = waitForEvent(timeout);
                    if (resultHolder.received) {
                        // The parsed acknowledgement replaces returnData and carries total, index
                        // and value. If received was set without params, the result is -500.
                        returnData = resultHolder.params;
                        resultHolder.params = null;
                        resultHolder.received = false;

                        if (returnData == null) {
                            returnData = new Params(-500);
                        }
                    } else {
                        if (timerEvent.timedOut) {
                            returnData.value = -64;
                            Logger.error("NPrinterController", "getCommandResultSplitData timeout");
                        } else {
                            returnData.value = -500;
                            Logger.error("NPrinterController", "getCommandResultSplitData unknown");
                        }
                    }
                }

                if (i == 0) {
                    // Only a value of 0 skips the retry, so an acknowledgement of 1 or -504 also
                    // causes one resend.
                    if (returnData.value == 0) {
                        break;
                    }
                    Log.i("NPrinterController", "getCommandResultSplitData retry");
                    sleep(10);
                }
            }
            lastCommandCode = 1;
        }

        if (returnData.value != 0) {
            Logger.error("NPrinterController", "getCommandResultSplitData end result = %d total = %d index = %d", returnData.value, returnData.total, returnData.index);
        }

        return returnData;
    }

    /**
     * An interruption ends the sleep early and is swallowed without notice.
     */
    public static void sleep(int sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
        }
    }
}
