package com.ZenreVik;

import java.util.Random;

/** Test sounds: 16-bit mono samples. */
final class Signals {
    static short[] tone(int count, double rate, double hertz, double amplitude) {
        short[] s = new short[count];
        for (int i = 0; i < count; i++) s[i] = (short) (amplitude * Math.sin(2 * Math.PI * hertz * i / rate));
        return s;
    }

    static short[] noise(int count, double amplitude) {
        Random random = new Random(7);
        short[] s = new short[count];
        for (int i = 0; i < count; i++) s[i] = (short) (amplitude * random.nextGaussian());
        return s;
    }

    static short[] mix(short[] a, short[] b) {
        short[] s = new short[a.length];
        for (int i = 0; i < a.length; i++) s[i] = (short) (a[i] + b[i]);
        return s;
    }

    /** A voice-like sound: a 140 Hz fundamental with falling harmonics up to 3.5 kHz. */
    static short[] voice(int count, double rate) {
        short[] s = new short[count];
        for (int k = 1; k * 140 <= 3500; k++) s = mix(s, tone(count, rate, 140 * k, 6000.0 / k));
        return s;
    }

    private Signals() {}
}
