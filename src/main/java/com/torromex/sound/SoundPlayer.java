/*
 * Keeps one process-wide player, created by init, that owns a looping MediaPlayer for background
 * audio and a SoundPool for short effects keyed by raw resource id. Three on/off settings live in
 * a private SharedPreferences file and default to on. The sound setting mutes or unmutes the
 * background track and gates every effect, the music setting gates only the effect_x7 resource,
 * and vibration is only stored. Callers must call init before getPlayer returns a player, and
 * loadSounds before playSound can play a resource.
 */
package com.torromex.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.torromex.rupee.R;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class SoundPlayer {

    private static final String LOG_TAG = "SoundPlayer";

    /**
     * Set once by init and never replaced; it stays null until then.
     */
    private static SoundPlayer player;

    private MediaPlayer mediaPlayer;
    private Context context;

    private SoundPool soundPool;
    /**
     * Maps each loaded raw resource id to the sound id that SoundPool.load returned;
     * playSoundWithVolume refuses any resource missing from this map.
     */
    private final ConcurrentHashMap<Integer, Integer> loadingResource = new ConcurrentHashMap<>();

    private static final int MAX_STREAM = 10;
    private static final String PREFS_KEY_SOUND_ENABLED = "snd_enabled";
    private static final String PREFS_KEY_MUSIC_ENABLED = "msc_enabled";
    private static final String PREFS_KEY_VIBRATION_ENABLED = "vbr_enabled";
    private static final String PREFERNCES_NAME = "com.torromex.sound.prefs";

    private SoundPlayer(Context context) {
        this.context = context;

        // API 21 and later use the builder with up to MAX_STREAM simultaneous streams; older
        // devices use the legacy constructor on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(MAX_STREAM);
            soundPool = builder.build();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool(MAX_STREAM, AudioManager.STREAM_MUSIC, 0);
        } else {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(MAX_STREAM);

            AudioAttributes.Builder attributes = new AudioAttributes.Builder();
            attributes.setUsage(AudioAttributes.USAGE_GAME);
            builder.setAudioAttributes(attributes.build());

            soundPool = builder.build();
        }

        checkSound();
    }

    private void checkSound() {
        if (isSoundEnabled()) {
            resumeAllSound();
        } else {
            pauseAllSound();
        }
    }

    public static void init(Context context) {
        // Only the first call's context is kept; later calls return without effect.
        if (player != null) {
            return;
        }
        player = new SoundPlayer(context);
    }

    public static SoundPlayer getPlayer() {
        return player;
    }

    public void setBackgroundResource(int resource) {
        // The first call creates the player from the resource; later calls reuse that instance by
        // resetting it and loading the new resource from its raw file descriptor.
        if (mediaPlayer == null) {

            mediaPlayer = MediaPlayer.create(context, resource);
            // MediaPlayer.create returns null when it cannot prepare the resource, so an empty
            // player is substituted and later calls find a non-null mediaPlayer and take the reset
            // path.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            mediaPlayer.setVolume(1, 1);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                // On API 21 and 22 a completion listener reloads the same resource, so the track
                // starts over when playback ends, in addition to looping.
                mediaPlayer.setOnCompletionListener(player -> setBackgroundResource(resource));
            }
            // Applied after start because the setVolume(1, 1) above would otherwise override a
            // muted state stored in preferences.
            checkSound();
        } else {
            AssetFileDescriptor fd = context.getResources().openRawResourceFd(resource);
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                mediaPlayer.prepare();

                mediaPlayer.setVolume(1, 1);
                mediaPlayer.setLooping(true);
                mediaPlayer.start();

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                    mediaPlayer.setOnCompletionListener(player -> setBackgroundResource(resource));
                }

            } catch (IOException e) {
                Log.e(LOG_TAG, "Load background fail", e);
            } finally {
                try {
                    fd.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Close background descriptor fail", e);
                }
            }
            checkSound();
        }
    }

    public void pauseAllSound() {
        if (mediaPlayer == null) {
            return;
        }
        // Mutes instead of pausing, so the track keeps advancing while silent; resumeAllSound
        // restores full volume, not a value set by setBackgroundSoundVolume.
        mediaPlayer.setVolume(0, 0);
    }

    public void pauseMusic() {
        // Unloads the music track from the pool, so it cannot play again until loadSounds is
        // called with it.
        unloadSounds(R.raw.effect_x7);
    }

    public void pauseBackgroundSound() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.pause();
    }

    public void resumeAllSound() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setVolume(1, 1);
    }

    public void resumeBackgroundSound() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.start();
    }

    public void loadSounds(int... resourceIds) {
        for (int resourceId : resourceIds) {
            // Resources already loaded are skipped, so repeat calls never load a resource twice.
            if (loadingResource.containsKey(resourceId)) {
                continue;
            }
            int idStream = soundPool.load(context, resourceId, 1);
            loadingResource.put(resourceId, idStream);
        }
    }

    public void unloadSounds(int... resourceIds) {
        for (int resourceId : resourceIds) {
            // Resources that were never loaded are ignored.
            if (loadingResource.containsKey(resourceId)) {
                int idStream = loadingResource.get(resourceId);
                loadingResource.remove(resourceId);
                soundPool.unload(idStream);
            }
        }
    }

    public void playSound(int resourceId) {
        playSoundWithVolume(resourceId, 1f);
    }

    public void playSoundWithVolume(int resourceId, float volume) {
        if (this.context == null) {
            Log.e(LOG_TAG, "First, call the SoundPlayer.init(Context context)");
            return;
        }

        if (!loadingResource.containsKey(resourceId)) {
            Log.e(LOG_TAG, "First, download resource with loadSounds(). Resource: " + resourceId);
            return;
        }

        playSoundWithId(resourceId, loadingResource.get(resourceId), volume);
    }

    // The music track is gated by the music setting, every other sound by the sound setting
    private void playSoundWithId(int resourceId, int id, float volume) {
        if (resourceId == R.raw.effect_x7) {
            if (!isMusicEnabled()) {
                return;
            }
        } else {
            if (!isSoundEnabled()) {
                return;
            }
        }

        // Plays the sound id from loadSounds on a pooled thread with equal left and right volume,
        // priority 0, no loop and normal rate.
        PlayTask.runInBackground(() -> soundPool.play(id, volume, volume, 0, 0, 1));
    }

    public void setBackgroundSoundVolume(float volume) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setVolume(volume, volume);
    }

    public void switchSound() {
        // Reads the stored flag (on when never set), writes its inverse, then mutes the background
        // track if sound was on and unmutes it if it was off. Example: on first use the flag reads
        // true, false is stored and the track is muted.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERNCES_NAME, Context.MODE_PRIVATE);
        boolean soundEnabled = sharedPreferences.getBoolean(PREFS_KEY_SOUND_ENABLED, true);

        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean(PREFS_KEY_SOUND_ENABLED, !soundEnabled).apply();

        if (soundEnabled) {
            pauseAllSound();
        } else {
            resumeAllSound();
        }
    }

    public void switchMusic() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERNCES_NAME, Context.MODE_PRIVATE);
        boolean musicEnabled = sharedPreferences.getBoolean(PREFS_KEY_MUSIC_ENABLED, true);

        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean(PREFS_KEY_MUSIC_ENABLED, !musicEnabled).apply();

        // Turning music off unloads the track; turning it back on only stores the flag, so the
        // track must be loaded again before it can play.
        if (musicEnabled) {
            pauseMusic();
        }
    }

    /**
     * Only flips the stored flag; nothing here acts on it.
     */
    public void switchVibration() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERNCES_NAME, Context.MODE_PRIVATE);
        boolean vibrationEnabled = sharedPreferences.getBoolean(PREFS_KEY_VIBRATION_ENABLED, true);

        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean(PREFS_KEY_VIBRATION_ENABLED, !vibrationEnabled).apply();
    }

    public boolean isSoundEnabled() {
        // A missing key counts as enabled, matching the default that switchSound reads.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERNCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PREFS_KEY_SOUND_ENABLED, true);
    }

    public boolean isMusicEnabled() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERNCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PREFS_KEY_MUSIC_ENABLED, true);
    }

    public boolean isVibrationEnabled() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERNCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PREFS_KEY_VIBRATION_ENABLED, true);
    }
}
