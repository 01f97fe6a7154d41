// Stands in for the Bluetooth LE side of a device near the phone: its address and name, the GATT
// server the app connects to (its services, the writes it receives, the notifications it sends),
// and its reach. It hooks Robolectric's ShadowBluetoothDevice (each connectGatt the app makes is
// intercepted) and ShadowBluetoothGatt (services to discover, notification permission, and the
// callback the shadow calls, which this class takes over to hand every event to the app on the
// radio thread). A device that goes out of reach drops its links as a supervision timeout does.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;

public abstract class GattDevice implements Air.NearbyDevice {
    /** Delay of each GATT event on its way to the app. */
    static final long HOP_MS = 20;
    /** The status of a link lost to distance (GATT_CONN_TIMEOUT). */
    static final int CONN_TIMEOUT = 0x08;
    /** The status of a connection attempt nobody answered (GATT_ERROR). */
    static final int GATT_ERROR = 0x85;

    public final String mac;
    protected final BluetoothDevice device;
    private volatile boolean mInReach = true;
    private final List<Link> mLinks = new CopyOnWriteArrayList<>();
    private List<BluetoothGattService> mServices = new ArrayList<>();

    protected GattDevice(String mac, String name) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** A characteristic the app writes to and that notifies, with its client configuration descriptor. */
    protected static BluetoothGattCharacteristic writeNotify(BluetoothGattService service, UUID uuid, UUID ccc) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(ccc, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    protected static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** The services a connection discovers from now on (open links see them on their next discovery). */
    protected void offer(BluetoothGattService... services) {
        List<BluetoothGattService> old = mServices;
        mServices = List.of(services);
        for (Link link : mLinks) {
            ShadowBluetoothGatt shadow = shadowOf(link.gatt);
            old.forEach(shadow::removeDiscoverableService);
            link.offer(mServices);
        }
    }

    /** A write the app made to one of this device's characteristics. */
    protected abstract void onWrite(Link link, BluetoothGattCharacteristic characteristic, byte[] value);

    @Override
    public boolean inReach() {
        return mInReach;
    }

    /** Goes out of the phone's reach: adverts stop and open links drop as a supervision timeout does. */
    public void goOutOfReach() {
        mInReach = false;
        for (Link link : mLinks) {
            link.drop();
        }
    }

    public void comeBack() {
        mInReach = true;
    }

    /** Restarts (as after a firmware update): this link drops at once, the other open links a moment later. */
    protected void restart(Link first) {
        first.drop();
        Air.radio().postDelayed(() -> {
            for (Link link : mLinks) {
                link.drop();
            }
        }, 1000);
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        link.offer(mServices);
        mLinks.add(link);
        Air.radio().postDelayed(() -> {
            if (mInReach) {
                shadow.notifyConnection(mac);
            } else {
                link.toApp(app -> app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
            }
        }, 5 * HOP_MS);
    }

    /** One GATT connection from the app: events from the shadow go on to the app's callback. */
    public final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        private final BluetoothGattCallback mApp;
        private volatile boolean mDropped;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            mApp = app;
        }

        void offer(List<BluetoothGattService> services) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            for (BluetoothGattService service : services) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        shadow.allowCharacteristicNotification(c);
                    }
                }
            }
        }

        interface Event {
            void to(BluetoothGattCallback app);
        }

        void toApp(Event event) {
            Air.radio().postDelayed(() -> {
                if (!mDropped && mApp != null) {
                    event.to(mApp);
                }
            }, HOP_MS);
        }

        /** Sends a notification of the characteristic with this value to the app. */
        public void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] copy = value.clone();
            toApp(app -> {
                characteristic.setValue(copy);
                app.onCharacteristicChanged(gatt, characteristic, copy);
            });
        }

        void drop() {
            toApp(app -> app.onConnectionStateChange(gatt, CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED));
            Air.radio().postDelayed(() -> mDropped = true, 2 * HOP_MS);
            mLinks.remove(this);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mLinks.remove(this);
            }
            toApp(app -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            toApp(app -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            toApp(app -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            toApp(app -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            if (mInReach) {
                toApp(app -> app.onCharacteristicWrite(g, characteristic, status));
                Air.radio().postDelayed(() -> {
                    if (!mDropped) {
                        onWrite(this, characteristic, value);
                    }
                }, HOP_MS);
            }
        }
    }
}
