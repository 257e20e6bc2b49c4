/*
 * Runs the native whistle detection through two Java entry points. The service's version takes a
 * 1024-sample block at 8 kHz. The engine's version takes an 8192-sample buffer filled with 4410
 * samples at 44.1 kHz, plus a sensitivity. Each returns 1 for a whistle and 0 otherwise. All input
 * comes from TestKit's tone, noise, mix and voice generators.
 */
package com.ZenreVik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the two native detectors, through the app's own JNI declarations. */
@RunWith(RobolectricTestRunner.class)
public class WhistleDetectorTest {
    /**
     * Both objects are only constructed, never started, because only their native detection
     * methods are called.
     */
    private final WhistleDetectionForegroundService service = new WhistleDetectionForegroundService();
    private final WhistleDetectorEngine engine = new WhistleDetectorEngine();

    /** 4.37: a 1024-sample block at 8 kHz. */
    private int at8k(short[] block) {
        return service.WhistleProcessAndDetect(block, block.length);
    }

    /** 4.31: 4410 samples at 44.1 kHz in the 8192-sample buffer, as AndroidWhistlerService reads them. */
    private int at44k(java.util.function.BiFunction<Integer, Double, short[]> sound, int sensitivity) {
        // 4410 samples are 100 ms at 44.1 kHz. The rest of the buffer stays zero.
        short[] buffer = new short[8192];
        System.arraycopy(sound.apply(4410, 44100.0), 0, buffer, 0, 4410);
        return engine.WhistleProcessAndDetect(buffer, (short) sensitivity);
    }

    @Test
    public void aStrongToneBetween500HzAnd4kHzIsAWhistle() {
        // Three frequencies inside the band at amplitude 8000 must be detected at 8 kHz, and at
        // 44.1 kHz with sensitivity 3.
        for (double hertz : new double[] {600, 2000, 3800}) {
            assertEquals(1, at8k(TestKit.tone(1024, 8000, hertz, 8000)));
            assertEquals(1, at44k((n, rate) -> TestKit.tone(n, rate, hertz, 8000), 3));
        }
    }

    @Test
    public void silenceQuietToneNoiseVoiceAndHumAreNot() {
        assertEquals(0, at8k(new short[1024]));
        assertEquals(0, at8k(TestKit.tone(1024, 8000, 2000, 300)));
        assertEquals(0, at8k(TestKit.noise(1024, 6000)));
        assertEquals(0, at8k(TestKit.voice(1024, 8000)));
        // A strong tone still fails when it lies outside the band: 300 Hz here, and 100 Hz and
        // 6000 Hz at 44.1 kHz.
        assertEquals(0, at8k(TestKit.tone(1024, 8000, 300, 8000)));
        assertEquals(0, at44k((n, rate) -> new short[n], 5));
        assertEquals(0, at44k(TestKit::noise, 5));
        assertEquals(0, at44k(TestKit::voice, 5));
        assertEquals(0, at44k((n, rate) -> TestKit.tone(n, rate, 100, 8000), 5));
        assertEquals(0, at44k((n, rate) -> TestKit.tone(n, rate, 6000, 8000), 5));
    }

    @Test
    public void aHigherSensitivityAcceptsAWeakerOrLessPureWhistle() {
        // The same 700-amplitude tone is rejected at sensitivity 1 and accepted at 5, as is a tone
        // mixed with noise.
        assertEquals(0, at44k((n, rate) -> TestKit.tone(n, rate, 2000, 700), 1));
        assertEquals(1, at44k((n, rate) -> TestKit.tone(n, rate, 2000, 700), 5));
        assertEquals(0, at44k((n, rate) -> TestKit.mix(TestKit.tone(n, rate, 2000, 3000), TestKit.noise(n, 2000)), 1));
        assertEquals(1, at44k((n, rate) -> TestKit.mix(TestKit.tone(n, rate, 2000, 3000), TestKit.noise(n, 2000)), 5));
    }
}
