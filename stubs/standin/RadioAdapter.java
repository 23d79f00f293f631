/*
 * Stand-in for the radio side of classic discovery, for the SDK's tests and example under
 * Robolectric: a BluetoothAdapter shadow whose discovery is answered by each classic stand-in
 * printer that is switched on, with an ACTION_FOUND broadcast of its device.
 */
package standin;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BluetoothAdapter.class)
public class RadioAdapter extends ShadowBluetoothAdapter {
    final List<StandInPrinter> printers = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        if (started) {
            printers.forEach(StandInPrinter::answerDiscovery);
        }
        return started;
    }
}
