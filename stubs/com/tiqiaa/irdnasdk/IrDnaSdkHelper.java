/*
 * Stand-in for the IR-code library (com.tiqiaa.*), used by biz/ir/IrdnaManager and
 * ir/ircode/MzInfraredSender. Expands an Infrared's coded frame into the
 * pattern ConsumerIrManager.transmit takes: alternating on/off durations in microseconds, starting
 * with on (IrRemoteManager.getIrBytes packs the same pattern for the gateway).
 *
 * Frame coding, by the first byte:
 *   0x01  pulse distance: a 9000/4500 leader, then each bit of the following bytes, least
 *         significant first, as 560 on plus 560 off (0) or 1690 off (1), then a 560 stop pulse;
 *   0x00  raw: the following bytes are the durations as 16-bit little-endian microseconds.
 * A closing off time pads the pattern to an even length. Other codings, and empty data, give null.
 */
package com.tiqiaa.irdnasdk;

public final class IrDnaSdkHelper {
    public static final int CODING_RAW = 0;
    public static final int CODING_PULSE_DISTANCE = 1;

    private static final int LEADER_ON = 9000;
    private static final int LEADER_OFF = 4500;
    private static final int BIT_ON = 560;
    private static final int ZERO_OFF = 560;
    private static final int ONE_OFF = 1690;
    private static final int FRAME_GAP = 20000;

    private IrDnaSdkHelper() {
    }

    /** freq is the carrier in Hz; the durations do not depend on it. */
    public static int[] getIrCode(int freq, byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        int[] pattern;
        int n = 0;
        switch (data[0]) {
            case CODING_PULSE_DISTANCE: {
                int bits = (data.length - 1) * 8;
                pattern = new int[2 + bits * 2 + 2];
                pattern[n++] = LEADER_ON;
                pattern[n++] = LEADER_OFF;
                for (int i = 1; i < data.length; i++) {
                    for (int b = 0; b < 8; b++) {
                        pattern[n++] = BIT_ON;
                        pattern[n++] = ((data[i] >> b) & 1) == 1 ? ONE_OFF : ZERO_OFF;
                    }
                }
                pattern[n++] = BIT_ON;
                break;
            }
            case CODING_RAW: {
                int count = (data.length - 1) / 2;
                if (count == 0) {
                    return null;
                }
                pattern = new int[count + (count % 2)];
                for (int i = 0; i < count; i++) {
                    pattern[n++] = (data[1 + 2 * i] & 0xff) | (data[2 + 2 * i] & 0xff) << 8;
                }
                break;
            }
            default:
                return null;
        }
        if (n < pattern.length) {
            pattern[n] = FRAME_GAP;
        }
        return pattern;
    }
}
