package com.ZenreVik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test sounds (16-bit mono samples for the microphone), the record of what MediaPlayer was given to
 * play, and a preference click as a user makes it.
 */
final class TestKit {
    static final List<DataSource> played = new CopyOnWriteArrayList<>();
    static final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    /** Every sound is 500 ms long; each one that a MediaPlayer opens is added to played. */
    static void recordPlayback() {
        played.clear();
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    /** Taps the row of the preference with this key in a preference list. */
    static void clickPreference(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    static DataSource raw(int id) {
        return DataSource.toDataSource("android.resource://com.ZenreVik/" + id);
    }

    /** Feeds the microphone (AudioRecord) with what the supplier holds at each read. */
    static void microphone(java.util.function.Supplier<short[]> sound) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                System.arraycopy(sound.get(), 0, data, offset, size);
                return size;
            }
        });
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

    private TestKit() {}
}
