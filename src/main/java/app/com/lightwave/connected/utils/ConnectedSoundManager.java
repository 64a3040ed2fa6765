/*
 * Plays short command sounds from raw resources, using a new MediaPlayer for each call, and tracks
 * which sounds are playing. play may swap the engine-start sound for an alternate one according to
 * a stored preference, sets the volume from preferences, and adds the player with its sound to
 * activePlayers. Completion or stop removes the pair and releases the player. currentSound holds
 * the most recently started sound and lastSound the most recently finished one.
 */
package app.com.lightwave.connected.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Pair;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;

import java.util.ArrayList;

public class ConnectedSoundManager {
    private static ConnectedSoundManager instance;

    /**
     * Players started and not yet finished or stopped, each paired with its sound. The same sound
     * can appear more than once if it is played again before it ends.
     */
    private ArrayList<Pair<MediaPlayer, CommandSound>> activePlayers;
    private CommandSound lastSound;
    private CommandSound currentSound;

    public enum CommandSound {
        BUTTON_PRESSED(R.raw.button_pressed),
        START_ENGINE_ACCEPTED(R.raw.start_confirmation),
        START_ENGINE_SUCCESS(R.raw.runtime_confirmation),
        START_ENGINE_SUCCESS_REAL(R.raw.runtime_confirmation2),
        STOP_ENGINE(R.raw.stop_confirmation),
        LOCK_DOORS(R.raw.lock_confirmation),
        UNLOCK_DOORS(R.raw.unlock_confirmation),
        TRUNK_OPEN(R.raw.trunk_open_confirmation),
        ALARM_SIREN(R.raw.alarm_siren),
        ALARM_PRESTIGE(R.raw.alarm_prestige);

        public int resId;

        CommandSound(int id) {
            resId = id;
        }
    }

    private ConnectedSoundManager() {
        activePlayers = new ArrayList<>();
    }

    public CommandSound getCurrentlyPlayingSound() {
        return currentSound;
    }

    public CommandSound getLastPlayedSound() {
        return lastSound;
    }

    public static ConnectedSoundManager getInstance() {
        if (instance == null) {
            instance = new ConnectedSoundManager();
        }

        return instance;
    }

    /**
     * Returns without playing when the audio service is missing or an audio session ID cannot be
     * generated.
     */
    public void play(CommandSound sound) {
        SharedPreferences prefs = SmartControlApplication.getContext().getSharedPreferences(
                SmartControlApplication.getContext().getString(R.string.prefs_name),
                Context.MODE_PRIVATE);

        // The "realEngineSound" preference, false by default, swaps only START_ENGINE_SUCCESS, and
        // the swapped sound is the one tracked afterwards.
        if (sound == CommandSound.START_ENGINE_SUCCESS) {
            boolean useRealSound = prefs.getBoolean("realEngineSound", false);
            if (useRealSound) {
                sound = CommandSound.START_ENGINE_SUCCESS_REAL;
            }
        }

        AudioManager audioManager = (AudioManager) SmartControlApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null || audioManager.generateAudioSessionId() == AudioManager.ERROR) return;

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .build();

        MediaPlayer mediaPlayer = MediaPlayer.create(
                SmartControlApplication.getContext(),
                sound.resId,
                audioAttributes,
                audioManager.generateAudioSessionId());

        // The "volumeControl" preference, 0.5 by default, is applied to both the left and right
        // channels.
        final float masterVolume = prefs.getFloat("volumeControl", 0.5f);
        mediaPlayer.setVolume(masterVolume, masterVolume);

        final Pair<MediaPlayer, CommandSound> pair = new Pair<>(mediaPlayer, sound);
        // On completion the player releases itself, its sound becomes lastSound, currentSound is
        // cleared unless a later sound is playing, and the pair leaves the list.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                lastSound = pair.second;
                if (currentSound == pair.second) {
                    currentSound = null;
                }
                activePlayers.remove(pair);
            }
        });
        mediaPlayer.start();

        // Set after start, so currentSound names this call's sound even while an earlier one is
        // still playing.
        currentSound = sound;
        activePlayers.add(pair);
    }

    /**
     * Stops and releases only the first player found for the sound. The break right after remove
     * keeps the for-each loop from going on over the changed list.
     */
    public void stop(CommandSound sound) {
        for (Pair<MediaPlayer, CommandSound> pair : activePlayers) {
            if (pair.second == sound) {
                pair.first.stop();
                pair.first.release();
                activePlayers.remove(pair);
                if (currentSound == sound) {
                    currentSound = null;
                }
                break;
            }
        }
    }
}
