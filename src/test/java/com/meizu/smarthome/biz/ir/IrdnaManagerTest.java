package com.meizu.smarthome.biz.ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.meizu.smarthome.AppStarter;
import com.tiqiaa.irdnasdk.IrDnaSdkHelper;
import com.tiqiaa.remote.IrCodeLibrary;
import com.tiqiaa.remote.entity.AirPower;
import com.tiqiaa.remote.entity.AirRemoteState;
import com.tiqiaa.remote.entity.AirTemp;
import com.tiqiaa.remote.entity.Infrared;
import com.tiqiaa.remote.entity.Key;
import com.tiqiaa.remote.entity.Remote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import phone.IrEmitter;

/**
 * An air-conditioner remote as its control screen drives IrdnaManager: loaded by id (downloaded, as
 * it is not kept yet), the slider's temperature step sent, the state the emitter got kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IrEmitter.class)
public class IrdnaManagerTest {
    private static final int KEY_POWER = 800;
    private static final int KEY_TEMP_UP = 811;
    private static final String AIR_REMOTE_ID = "2001";

    @Before
    public void setUp() {
        AppStarter.forgetEarlierRuns();
        IrEmitter.clear();
    }

    @After
    public void tearDown() throws Exception {
        AppStarter.endProcess();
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
        assertArrayEquals(IrDnaSdkHelper.getIrCode(frame.getFreq(), frame.getData()), IrEmitter.sent().get(1).pattern);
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

    private static void awaitTransmissions(int count) {
        for (int i = 0; i < 2000 && IrEmitter.sent().size() < count; i++) {
            sleep();
        }
        assertEquals("transmissions", count, IrEmitter.sent().size());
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
