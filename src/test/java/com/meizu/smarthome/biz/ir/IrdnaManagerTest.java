package com.meizu.smarthome.biz.ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.meizu.smarthome.AppStarter;
import com.tiqiaa.irdnasdk.IrDnaSdkHelper;
import com.tiqiaa.remote.IrCodeLibrary;
import com.tiqiaa.remote.entity.AirPower;
import com.tiqiaa.remote.entity.AirRemoteState;
import com.tiqiaa.remote.entity.AirTemp;
import com.tiqiaa.remote.entity.Brand;
import com.tiqiaa.remote.entity.Infrared;
import com.tiqiaa.remote.entity.Key;
import com.tiqiaa.remote.entity.Remote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The phone-emitter remote as the IR screens drive it: a brand chosen, its remotes searched, one
 * downloaded and kept, then a key sent through IrdnaManager and MzInfraredSender to the emitter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IrdnaManagerTest.RecordingIrEmitter.class)
public class IrdnaManagerTest {
    private static final int TYPE_TV = 1;
    private static final int KEY_POWER = 800;
    private static final int KEY_VOLUME_UP = 809;
    private static final int KEY_TEMP_UP = 811;
    private static final String AIR_REMOTE_ID = "2001";

    /** The phone's IR emitter (Robolectric has none): records what is transmitted. */
    @Implements(ConsumerIrManager.class)
    public static class RecordingIrEmitter {
        static final List<Integer> FREQUENCIES = Collections.synchronizedList(new ArrayList<>());
        static final List<int[]> PATTERNS = Collections.synchronizedList(new ArrayList<>());

        /** There is no consumer_ir system service to bind to. */
        @Implementation
        protected void __constructor__(android.content.Context context) {
        }

        @Implementation
        protected boolean hasIrEmitter() {
            return true;
        }

        @Implementation
        protected void transmit(int carrierFrequency, int[] pattern) {
            FREQUENCIES.add(carrierFrequency);
            PATTERNS.add(pattern.clone());
        }
    }

    @Before
    public void setUp() {
        AppStarter.forgetEarlierRuns();
        RecordingIrEmitter.FREQUENCIES.clear();
        RecordingIrEmitter.PATTERNS.clear();
    }

    @After
    public void tearDown() throws Exception {
        AppStarter.endProcess();
    }

    @Test
    public void aDownloadedTvRemoteSendsItsKeysCodeToTheEmitter() {
        AtomicReference<List<Brand>> brands = new AtomicReference<>();
        IrdnaManager.fetchBrandList(TYPE_TV, (code, list) -> brands.set(list));
        await(brands);
        assertFalse("TV brands", brands.get().isEmpty());
        Brand brand = brands.get().get(0);

        AtomicReference<List<Remote>> found = new AtomicReference<>();
        IrdnaManager.searchRemote(TYPE_TV, null, brand.getId(), (code, list) -> found.set(list));
        await(found);
        assertFalse("remotes of the brand", found.get().isEmpty());
        for (Remote r : found.get()) {
            assertEquals(brand.getId(), r.getBrand_id());
            assertEquals(TYPE_TV, r.getType());
        }
        String remoteId = found.get().get(0).getId();

        AtomicReference<Remote> downloaded = new AtomicReference<>();
        IrdnaManager.downloadRemote(remoteId, (code, remote) -> downloaded.set(remote));
        await(downloaded);

        // Kept on the phone: loading it again needs no download, and it is listed.
        AtomicReference<Integer> neededDownload = new AtomicReference<>();
        AtomicReference<Remote> loaded = new AtomicReference<>();
        IrdnaManager.loadIrRemoteById(remoteId, neededDownload::set, loaded::set);
        await(loaded);
        assertNull("found locally", neededDownload.get());
        assertEquals(remoteId, loaded.get().getId());
        AtomicReference<List<Remote>> saved = new AtomicReference<>();
        IrdnaManager.loadAllIrRemote(saved::set);
        await(saved);
        assertTrue(ids(saved.get()).contains(remoteId));

        Remote remote = loaded.get();
        Key power = key(remote, KEY_POWER);
        IrdnaManager.emitKeyCommand(remote, power);
        awaitTransmissions(1);
        Infrared frame = power.getInfrareds().get(0);
        assertEquals(38000, (int) RecordingIrEmitter.FREQUENCIES.get(0));
        assertArrayEquals(IrDnaSdkHelper.getIrCode(frame.getFreq(), frame.getData()), RecordingIrEmitter.PATTERNS.get(0));

        Key volumeUp = key(remote, KEY_VOLUME_UP);
        IrdnaManager.emitKeyCommand(remote, volumeUp);
        awaitTransmissions(2);
        Infrared volumeFrame = volumeUp.getInfrareds().get(0);
        assertArrayEquals(IrDnaSdkHelper.getIrCode(volumeFrame.getFreq(), volumeFrame.getData()),
                RecordingIrEmitter.PATTERNS.get(1));
        assertFalse("each key its own code",
                java.util.Arrays.equals(RecordingIrEmitter.PATTERNS.get(0), RecordingIrEmitter.PATTERNS.get(1)));
    }

    @Test
    public void anAirConditionerRemoteSendsTheStateTheSliderAskedFor() {
        // The control screen loads the remote by id: not kept yet, so it is downloaded.
        AtomicReference<Integer> neededDownload = new AtomicReference<>();
        AtomicReference<Remote> loaded = new AtomicReference<>();
        IrdnaManager.loadIrRemoteById(AIR_REMOTE_ID, neededDownload::set, loaded::set);
        await(loaded);
        assertEquals(Integer.valueOf(1), neededDownload.get());
        Remote remote = loaded.get();
        assertEquals(AIR_REMOTE_ID, remote.getId());

        IrdnaManager.emitKeyCommand(remote, key(remote, KEY_POWER));
        awaitTransmissions(1);
        // The slider moved up to 28: key temp+ goes with the step before the target.
        IrdnaManager.emitKeyCommand(remote, key(remote, KEY_TEMP_UP), AirTemp.T27, null);
        awaitTransmissions(2);

        AtomicReference<AirRemoteState> state = new AtomicReference<>();
        IrdnaManager.getAirRemoteState(remote, state::set);
        await(state);
        assertEquals(AirPower.POWER_ON, state.get().getPower());
        assertEquals(AirTemp.T28, state.get().getTemp());
        // The emitter got the frame of that state, and the state was kept for the screen.
        Infrared frame = IrCodeLibrary.get().getAirInfrared(AIR_REMOTE_ID, state.get());
        assertArrayEquals(IrDnaSdkHelper.getIrCode(frame.getFreq(), frame.getData()), RecordingIrEmitter.PATTERNS.get(1));
        String cached = ApplicationProvider.getApplicationContext()
                .getSharedPreferences("air_remote_sates_cache", Context.MODE_PRIVATE).getString(AIR_REMOTE_ID, null);
        assertNotNull("state cached", cached);
    }

    private static Key key(Remote remote, int type) {
        for (Key k : remote.getKeys()) {
            if (k.getType() == type) {
                return k;
            }
        }
        throw new AssertionError("no key " + type + " on " + remote.getId());
    }

    private static List<String> ids(List<Remote> remotes) {
        List<String> out = new ArrayList<>();
        for (Remote r : remotes) {
            out.add(r.getId());
        }
        return out;
    }

    private static void awaitTransmissions(int count) {
        for (int i = 0; i < 2000 && RecordingIrEmitter.PATTERNS.size() < count; i++) {
            sleep();
        }
        assertEquals("transmissions", count, RecordingIrEmitter.PATTERNS.size());
    }

    /** Answers come on the main thread (some on a worker): lets it run until one has arrived. */
    private static void await(AtomicReference<?> answer) {
        for (int i = 0; i < 2000 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertNotNull("answered", answer.get());
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
