/*
 * Bonds one given Bluetooth device and reports the outcome through a CompletableSupplier of the
 * bonded device. The start hook registers a receiver, starts discovery and calls the hidden
 * createBond through reflection. The receiver then auto-confirms pairing for that address,
 * completes the supplier on BOND_BONDED and signals an error on BOND_NONE. If the timeout comes
 * first, the adapter's bond records are checked instead. The stop hook removes the receiver and
 * cancels discovery.
 */
package com.meizu.mlink.companion.bonder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.meizu.mlink.sdk.concurrent.CompletableSupplier;
import com.meizu.mlink.sdk.concurrent.MExecutors;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import timber.log.Timber;

public class OnceBluetoothBonder {

    /** broadcast 命中过滤器 */
    private static final IntentFilter BONDING_FILTER = new IntentFilter();

    static {
        BONDING_FILTER.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        BONDING_FILTER.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // 501 is above ForeverBluetoothBonder's 500, so this receiver gets the ordered pairing
        // request first and can abort it before that one acts.
        BONDING_FILTER.setPriority(501);
    }

    private static final String TAG = "OnceBonder";

    public Context appContext;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    // goAsync keeps the broadcast alive for the worker thread; finish has to
                    // follow the handler, or the broadcast is never released.
                    final PendingResult pendingResult = goAsync();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleBondingAction(context, intent);
                            pendingResult.finish();
                        }
                    }).start();
                }
                break;
                case BluetoothDevice.ACTION_PAIRING_REQUEST: {
                    // Kept inline so that abortBroadcast runs while the ordered broadcast is still
                    // inside onReceive.
                    handlePairingAction(context, intent);
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Taken from the device at construction. It filters every broadcast and drives the lookup on
     * timeout.
     */
    private String givenAddress;

    public CompletableSupplier<BluetoothDevice> bondingSupplier;

    public OnceBluetoothBonder(Context context, BluetoothDevice device) {
        this.appContext = context.getApplicationContext();
        this.givenAddress = device.getAddress();
        // timeout(40_000) caps the wait. whenStart does the setup, supplyIfTimeout gives a
        // fallback result, and whenStop tears down the receiver and discovery.
        this.bondingSupplier = new CompletableSupplier<BluetoothDevice>()
                .timeout(40_000)
                .whenStart(()->{
                    // The receiver is registered before createBond so that the first bond-state
                    // broadcasts for this device are caught.
                    registerMe();
                    final boolean createBondRe = createBond(device, 1);
                    Timber.tag(TAG).d("OnceBluetoothBonder createBond returned %s", createBondRe);
                })
                .supplyIfTimeout(()->{
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null) {
                        BluetoothDevice remote = bluetoothAdapter.getRemoteDevice(this.givenAddress);
                        if (remote != null && remote.getBondState() == BluetoothDevice.BOND_BONDED) {
                            return remote;
                        }

                        Set<BluetoothDevice> bondDevices = bluetoothAdapter.getBondedDevices();
                        if (bondDevices != null) {
                            return bondDevices.stream()
                                    .filter((d)-> d.getAddress().equals(this.givenAddress))
                                    .findFirst()
                                    .orElse(null);
                        }
                    }
                    return null;
                })
                .whenStop((d)->unregisterMe());
    }

    // createBond(int transport) is a hidden API, so it is called via reflection
    private boolean createBond(BluetoothDevice device, int transport) {
        // Returns createBond's boolean result, or false if the lookup or the call throws; in that
        // case the supplier is also put into its error state.
        Timber.tag(TAG).d("bonding device %s", device.getAddress());

        boolean result = false;
        try {
            // getMethod throws NoSuchMethodException rather than returning null, so a missing
            // method ends up in the catch block.
            Method createBond = device.getClass().getMethod("createBond", int.class);
            if (createBond != null) {
                result = (Boolean) createBond.invoke(device, transport);
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "could not invoke createBond method");
            this.bondingSupplier.error();
        }
        return result;
    }

    public void handleBondingAction(Context context, Intent intent) {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if(device == null) {
            return;
        }
        if (!isValidAddress(device.getAddress())) {
            Timber.tag(TAG).d("OnceBluetoothBonder handleBondingAction ignore device %s", device.getAddress());
            return;
        }
        final int description =
                intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        final int previousBondState =
                intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
        switch (description) {
            case BluetoothDevice.BOND_BONDING: {
                Timber.tag(TAG).d("Bonder: starting bonding with %s", device.getAddress());
                break;
            }
            case BluetoothDevice.BOND_BONDED: {
                Timber.tag(TAG).d("Bonder: bonded with %s", device.getAddress());
                // Completing with the device from the broadcast ends the wait successfully.
                this.bondingSupplier.complete(device);
                break;
            }
            case BluetoothDevice.BOND_NONE: {
                if (previousBondState == BluetoothDevice.BOND_BONDING) {
                    Timber.tag(TAG).e("Bonder: bonding failed for %s", device.getAddress());
                } else {
                    Timber.tag(TAG).e("Bonder: bond lost for %s", device.getAddress());
                }
                // A failed attempt and a lost bond both end the supplier in error, since neither
                // leaves the device bonded.
                this.bondingSupplier.error();
                break;
            }
        }
    }

    public void handlePairingAction(Context context, Intent intent) {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        if (!isValidAddress(device.getAddress())) {
            return;
        }

        final int pairingVariant =
                intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
        Timber.tag(TAG).d("pairing request received pairing variant: ( %s )", pairingVariant);
        // Confirmation needs BLUETOOTH_PRIVILEGED. Without it the request is left to
        // lower-priority receivers.
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.BLUETOOTH_PRIVILEGED)
                == PackageManager.PERMISSION_GRANTED) {
            Timber.tag(TAG).d("set Confirm and abortBroadcast");
            device.setPairingConfirmation(true);
            broadcastReceiver.abortBroadcast();
        }
    }

    /**
     * An empty given address matches every device. Otherwise the comparison ignores case, so
     * upper- and lower-case forms of one address both pass.
     */
    public boolean isValidAddress(String address) {
        return TextUtils.isEmpty(this.givenAddress) || this.givenAddress.equalsIgnoreCase(address);
    }

    /**
     * Besides registering the receiver, starts discovery on the default adapter; unregisterMe
     * undoes both.
     */
    public void registerMe() {
        appContext.registerReceiver(broadcastReceiver, BONDING_FILTER);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Each call submits the same supplier to MExecutors.IO, so the future completes with whatever
     * that supplier returns.
     */
    public CompletableFuture<BluetoothDevice> toFuture() {
        return CompletableFuture.supplyAsync(this.bondingSupplier, MExecutors.IO);
    }

    public CompletableSupplier<BluetoothDevice> toSupplier() {
        return this.bondingSupplier;
    }

    public void unregisterMe() {
        appContext.unregisterReceiver(broadcastReceiver);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

}
