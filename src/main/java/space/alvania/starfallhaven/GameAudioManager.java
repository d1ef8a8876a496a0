/*
 * Plays game sound in two channels: five short cues preloaded into a SoundPool, and a looping
 * ambience track through a MediaPlayer that resume creates only when first needed. The mute flag
 * is read from SharedPreferences once at construction. toggleMuted writes the flag back and pauses
 * or resumes the ambience. While muted, play and resume return at once, and release frees the
 * player and the pool.
 */
package space.alvania.starfallhaven;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.EnumMap;

/** Ambient music, UI taps and short event stings with persisted mute state. */
public final class GameAudioManager {
    /**
     * Each cue maps to the SoundPool id loaded for it in the constructor.
     */
    public enum Cue { TAP, GATHER, BUILD, RAID, RESONANCE }

    private static final String PREFS = "starfall_settings";
    private static final String MUTED = "muted";

    private final Context context;
    private final SharedPreferences prefs;
    private final SoundPool pool;
    private final EnumMap<Cue, Integer> sounds = new EnumMap<Cue, Integer>(Cue.class);
    private MediaPlayer ambience;
    private boolean muted;

    public GameAudioManager(Context context) {
        // Keeps the application context so this long-lived object holds no reference to an
        // Activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        muted = prefs.getBoolean(MUTED, false);
        pool = new SoundPool.Builder()
                .setMaxStreams(5)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // load returns an id at once while decoding runs in the background, so a cue played
        // straight away may be silent.
        sounds.put(Cue.TAP, pool.load(this.context, R.raw.ui_tap, 1));
        sounds.put(Cue.GATHER, pool.load(this.context, R.raw.gather_crystal, 1));
        sounds.put(Cue.BUILD, pool.load(this.context, R.raw.build_knock, 1));
        sounds.put(Cue.RAID, pool.load(this.context, R.raw.raid_warning, 1));
        sounds.put(Cue.RESONANCE, pool.load(this.context, R.raw.resonance_chime, 1));
    }

    public boolean isMuted() { return muted; }

    public void toggleMuted() {
        muted = !muted;
        // apply writes the preference asynchronously, so toggling never blocks the caller on disk.
        prefs.edit().putBoolean(MUTED, muted).apply();
        if (muted) pause(); else resume();
    }

    public void play(Cue cue) {
        if (muted) return;
        Integer id = sounds.get(cue);
        // Full volume on both channels, priority 1, no loop, normal rate.
        if (id != null) pool.play(id, 1f, 1f, 1, 0, 1f);
    }

    /**
     * MediaPlayer.create returns null on failure, in which case the ambience stays silent and the
     * next resume tries again.
     */
    public void resume() {
        if (muted) return;
        if (ambience == null) {
            ambience = MediaPlayer.create(context, R.raw.night_ambience);
            if (ambience != null) {
                ambience.setLooping(true);
                ambience.setVolume(0.34f, 0.34f);
            }
        }
        if (ambience != null && !ambience.isPlaying()) ambience.start();
    }

    public void pause() {
        if (ambience != null && ambience.isPlaying()) ambience.pause();
    }

    /**
     * Nulling ambience lets a later resume create a new player.
     */
    public void release() {
        if (ambience != null) {
            ambience.release();
            ambience = null;
        }
        pool.release();
    }
}
