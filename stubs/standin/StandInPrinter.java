/*
 * Stand-in for a printer device (a classic label / sticky-memo printer, or an MIP201 on BLE), for
 * the SDK's tests and example under Robolectric. It is not the SDK: it plays the printer and its
 * radio through Robolectric's Bluetooth shadows, reads the commands of protocol.CommandEncoder and
 * answers each from its own state, from its own thread.
 */
package standin;

import static protocol.CommandEncoder.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import ble.printer.BleGattConfig;

import com.dalrotix.nemonicsdk.constants.NCartridgeType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays a printer over Robolectric's Bluetooth shadows. The constructor registers the device with
 * the shadow adapter, the LE scanner and, for classic printers, any discovery already running.
 * linkSocket or linkGatt turns each link into an input stream and a Reply, and start runs a
 * Session for that link on its own daemon thread. The Session reads the three-byte commands in
 * order, reassembles split packets in its buffer, and records printed pages, the template and
 * footer counts. It answers queries from the volatile fault, battery and cartridge fields, which
 * the test thread may change while a session runs. Status bits go into replies the same way
 * CommandEncoder.toStatus reads them.
 */
public class StandInPrinter {
    /** How long printing a page takes before the printer reports it complete. */
    static final int PRINT_MILLIS = 300;
    static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** A page that came out, decoded from the raster that arrived. */
    public static final class Page {
        public final int width, height, copies, darkPixels;
        public final boolean cut;

        Page(int width, int height, int copies, int darkPixels, boolean cut) {
            this.width = width;
            this.height = height;
            this.copies = copies;
            this.darkPixels = darkPixels;
            this.cut = cut;
        }

        @Override
        public String toString() {
            return width + "x" + height + " x" + copies + ", " + darkPixels + " dark" + (cut ? ", cut" : "");
        }
    }

    public final String name;
    public final String mac;
    public final boolean mip201;
    public final BluetoothDevice device;

    public volatile NCartridgeType cartridge;
    public volatile boolean coverOpen, outOfPaper, paperJam, overheat;
    public volatile boolean lowPower, charging;
    /** The printer is busy for this many split packets, refusing each with '1'. */
    public volatile int refusePackets;
    public volatile int batteryLevel = 80;

    public final List<Page> pages = new CopyOnWriteArrayList<>();
    public volatile int footers;
    public volatile Page template;
    public volatile boolean templateBlack;

    volatile BluetoothGatt gatt;

    /**
     * Switches the printer on: it advertises for the next BLE scan, answers discovery (classic; at
     * once while discovery runs) and accepts links.
     */
    public StandInPrinter(String name, String mac, boolean mip201, NCartridgeType cartridge) {
        this.name = name;
        this.mac = mac;
        this.mip201 = mip201;
        this.cartridge = cartridge;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac);
        RadioDevice radio = Shadow.extract(device);
        radio.setName(name);
        radio.printer = this;
        if (mip201) {
            radio.setGattConnectionInterceptor(this::linkGatt);
        }
        ((RadioAdapter) Shadow.extract(adapter)).printers.add(this);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, 0));
        if (adapter.isDiscovering()) {
            answerDiscovery();
        }
    }

    /** A classic printer answers the phone's discovery with its device. */
    void answerDiscovery() {
        if (!mip201) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    /** The link drops as if the printer went out of range. */
    public void dropLink() {
        if (mip201) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(mac);
        } else {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    /** Complete local name, then manufacturer data: the MAC, and "01" for an MIP201. */
    byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] type = (mip201 ? "01" : "").getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(nameBytes.length + 1);
        record.write(9);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(6 + type.length + 1);
        record.write(0xff);
        for (String part : mac.split(":")) {
            record.write(Integer.parseInt(part, 16));
        }
        record.write(type, 0, type.length);
        return Arrays.copyOf(record.toByteArray(), record.size() < 31 ? 31 : 62);
    }

    /** A classic link: the SDK's socket to this printer. */
    void linkSocket(BluetoothSocket socket) {
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        OutputStream feeder = shadowSocket.getInputStreamFeeder();
        start(shadowSocket.getOutputStreamSink(), data -> {
            feeder.write(data);
            feeder.flush();
        });
    }

    /** A BLE link: offers the MIP201 service and connects once connectGatt has returned. */
    void linkGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattCallback sdk = shadowGatt.getGattCallback();
        BleGattConfig config = new BleGattConfig();
        BluetoothGattService service = new BluetoothGattService(config.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(config.writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(config.notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);

        BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    inbox.add(new byte[0]);
                }
                sdk.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                sdk.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                sdk.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                inbox.add(c.getValue().clone());
            }
        });
        new Thread(() -> {
            pause(100);
            shadowGatt.notifyConnection(mac);
        }).start();
        start(new InputStream() {
            byte[] chunk = {};
            int next;

            @Override
            public int read() throws IOException {
                try {
                    while (next == chunk.length) {
                        chunk = inbox.take();
                        next = 0;
                        if (chunk.length == 0) {
                            return -1;
                        }
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return chunk[next++] & 0xff;
            }
        }, data -> {
            notify.setValue(data);
            sdk.onCharacteristicChanged(gatt, notify);
        });
    }

    interface Reply {
        void send(byte[] data) throws IOException;
    }

    void start(InputStream in, Reply reply) {
        Thread thread = new Thread(() -> {
            try {
                new Session(new DataInputStream(in), reply).run();
            } catch (IOException ignored) {
                // the link closed
            }
        }, "printer " + name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Status bits: 0 cover open, 1 out of paper, 2 paper jam, 3 overheat. */
    int status() {
        return (coverOpen ? 1 : 0) | (outOfPaper ? 2 : 0) | (paperJam ? 4 : 0) | (overheat ? 8 : 0);
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /** One link's command stream, read command by command. */
    final class Session {
        final DataInputStream in;
        final Reply reply;
        int copies = 1;
        boolean labelPage;
        Page image;
        final ByteArrayOutputStream split = new ByteArrayOutputStream();
        int splitLength;

        Session(DataInputStream in, Reply reply) {
            this.in = in;
            this.reply = reply;
        }

        void run() throws IOException {
            byte[] command = new byte[3];
            while (true) {
                in.readFully(command);
                if (is(command, PRINT_START)) {
                    copies = 1;
                } else if (is(command, IMAGE)) {
                    in.readUnsignedByte();
                    image = readImage(in);
                } else if (is(command, COPIES)) {
                    copies = in.readUnsignedByte();
                } else if (is(command, PRINT_QUALITY)) {
                    in.readUnsignedByte();
                } else if (is(command, TERMINATOR)) {
                    in.readUnsignedByte();
                    labelPage = true;
                } else if (is(command, HEADER)) {
                    endPage(!labelPage);
                } else if (is(command, CUT)) {
                    endPage(false);
                } else if (is(command, FOOTER)) {
                    footers++;
                    if (mip201) {
                        complete();
                    }
                } else if (command[1] == TEMPLATE[1] && (command[2] == TEMPLATE[2] || command[2] == '3')) {
                    template = readImage(in);
                    templateBlack = command[2] == TEMPLATE[2];
                } else if (is(command, IMAGE_SPLIT) || is(command, TEMPLATE_SPLIT) || is(command, BLACK_TEMPLATE_SPLIT)) {
                    packet(command);
                } else if (is(command, CLEAR_TEMPLATE)) {
                    template = null;
                    reply.send(new byte[]{'0'});
                } else if (is(command, PRINT_TEMPLATE)) {
                    if (template != null && status() == 0) {
                        pages.add(template);
                    }
                    complete();
                } else if (is(command, STATUS) || is(command, STATUS_ON) || is(command, STATUS_OFF)) {
                    reply.send(new byte[]{(byte) status()});
                } else if (is(command, POWER_ON) || is(command, POWER_OFF)) {
                    reply.send(new byte[]{(byte) (status() | (lowPower ? 0x40 : 0))});
                } else if (is(command, CARTRIDGE_TYPE)) {
                    reply.send(new byte[]{(byte) cartridge.getOriginValue()});
                } else if (is(command, PRINTER_NAME)) {
                    reply.send((name + "\n").getBytes(StandardCharsets.US_ASCII));
                } else if (is(command, BATTERY_LEVEL)) {
                    reply.send(String.format("%03d\r", batteryLevel).getBytes(StandardCharsets.US_ASCII));
                } else if (is(command, BATTERY_STATUS)) {
                    reply.send(new byte[]{(byte) (charging ? 0x40 : 0)});
                } else if (is(command, BATTERY_DETAIL)) {
                    reply.send(new byte[]{(byte) (lowPower ? 0x04 : 0)});
                }
            }
        }

        /** A page end prints the image that arrived, unless the printer reports an error. */
        void endPage(boolean cut) throws IOException {
            if (image != null && status() == 0) {
                pages.add(new Page(image.width, image.height, copies, image.darkPixels, cut));
            }
            image = null;
            labelPage = false;
            if (mip201 && cut) {
                complete();
            }
        }

        /** A split packet: header, count, index, data; the first one's data starts with the image header. */
        void packet(byte[] header) throws IOException {
            int total = in.readUnsignedByte();
            int index = in.readUnsignedByte();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (index == 0) {
                byte[] imageHeader = read(4);
                splitLength = 4 + word(imageHeader, 0) * word(imageHeader, 2);
                data.write(imageHeader, 0, 4);
                data.write(read(Math.min(PACKET_SIZE, splitLength) - 4));
            } else {
                data.write(read(Math.min(PACKET_SIZE, splitLength - index * PACKET_SIZE)));
            }
            boolean accepted = refusePackets == 0;
            if (!accepted) {
                refusePackets--;
            }
            if (accepted) {
                if (index == 0) {
                    split.reset();
                }
                data.writeTo(split);
            }
            reply.send(new byte[]{header[0], header[1], header[2], (byte) total, (byte) index, (byte) (accepted ? '0' : '1')});
            if (accepted && index == total - 1) {
                Page received = readImage(new DataInputStream(new ByteArrayInputStream(split.toByteArray())));
                if (is(header, IMAGE_SPLIT)) {
                    image = received;
                } else {
                    template = received;
                    templateBlack = is(header, BLACK_TEMPLATE_SPLIT);
                    if (templateBlack) {
                        complete();
                    }
                }
            }
        }

        /** Reports the end of printing: PRINT_COMPLETE, '1' on low power else '0', the status. */
        void complete() throws IOException {
            pause(PRINT_MILLIS);
            reply.send(new byte[]{PRINT_COMPLETE[0], PRINT_COMPLETE[1], (byte) (lowPower ? '1' : '0'), (byte) status()});
        }

        /** Image header (width in bytes and height, little-endian) and raster, one bit a pixel. */
        Page readImage(DataInputStream image) throws IOException {
            byte[] header = new byte[4];
            image.readFully(header);
            byte[] raster = new byte[word(header, 0) * word(header, 2)];
            image.readFully(raster);
            int dark = 0;
            for (byte b : raster) {
                dark += Integer.bitCount(b & 0xff);
            }
            return new Page(word(header, 0) * 8, word(header, 2), 1, dark, false);
        }

        byte[] read(int length) throws IOException {
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        }
    }

    static boolean is(byte[] command, byte[] name) {
        return Arrays.equals(command, name);
    }

    static int word(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
    }
}
