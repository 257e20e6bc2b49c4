package com.ZenreVik;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test sounds: 16-bit mono samples for the microphone, and the record of what MediaPlayer was given to play. */
final class Signals {
    static final List<DataSource> played = new CopyOnWriteArrayList<>();

    /** Every sound is 500 ms long; each one that a MediaPlayer opens is added to played. */
    static void recordPlayback() {
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    static DataSource raw(int id) {
        return DataSource.toDataSource("android.resource://com.ZenreVik/" + id);
    }

    /** Waits up to 5 s for a background thread's work. */
    static boolean within5s(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        return done.getAsBoolean();
    }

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
