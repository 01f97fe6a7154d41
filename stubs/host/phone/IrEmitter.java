// Stands in for the phone's infrared emitter (the consumer_ir system service behind
// android.hardware.ConsumerIrManager), which Robolectric's host does not have. A Robolectric shadow
// on the host's side, compiled with the tests: a phone started with it (@Config(shadows =
// IrEmitter.class)) reports an emitter and the carrier frequencies it sends on, and keeps each
// pattern it is asked to transmit, as the hardware would send it, for the host to read back.
package phone;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.hardware.ConsumerIrManager.CarrierFrequencyRange;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(ConsumerIrManager.class)
public class IrEmitter {

    /** One transmission: the carrier frequency in Hz and the on/off pattern in microseconds. */
    public static final class Transmission {
        public final int frequency;
        public final int[] pattern;

        Transmission(int frequency, int[] pattern) {
            this.frequency = frequency;
            this.pattern = pattern;
        }
    }

    private static final int MIN_FREQUENCY = 30000;
    private static final int MAX_FREQUENCY = 60000;
    private static final List<Transmission> sSent = new ArrayList<>();
    private static volatile boolean sFitted = true;

    @RealObject
    private ConsumerIrManager mManager;

    /** Whether the phone has the emitter (true unless the host takes it out). */
    public static void setFitted(boolean fitted) {
        sFitted = fitted;
    }

    /** What was transmitted since the last clear, oldest first. */
    public static List<Transmission> sent() {
        synchronized (sSent) {
            return new ArrayList<>(sSent);
        }
    }

    public static void clear() {
        synchronized (sSent) {
            sSent.clear();
        }
    }

    /** The system service needs no binder here: the emitter is this class. */
    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected boolean hasIrEmitter() {
        return sFitted;
    }

    @Implementation
    protected CarrierFrequencyRange[] getCarrierFrequencies() {
        return sFitted ? new CarrierFrequencyRange[]{mManager.new CarrierFrequencyRange(MIN_FREQUENCY, MAX_FREQUENCY)} : null;
    }

    /** A phone without the emitter sends nothing. */
    @Implementation
    protected void transmit(int carrierFrequency, int[] pattern) {
        if (!sFitted) {
            return;
        }
        synchronized (sSent) {
            sSent.add(new Transmission(carrierFrequency, pattern.clone()));
        }
    }
}
