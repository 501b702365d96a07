/*
 * Plays the game's sound effects and its two music tracks, each gated by the sound setting that
 * SettingsDAO reports at the moment of the call. One shared instance is built lazily by
 * getInstance. The music players live in fields, so play and stop calls for a track act on the
 * same player. A play call starts a new player only when none is playing. A stop call halts and
 * releases the player, and the next play call replaces it.
 */
package com.jalnenia.trivias.DAO.Reader.Audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.jalnenia.trivias.DAO.Reader.Settings.SettingsDAO;
import com.jalnenia.trivias.R;

/**
 * Keeps one looping player each for menu and gameplay music. Short effects get a new player on
 * every call, released when it has played.
 */
public class SoundDAO {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static SoundDAO sInstance = null;

    /**
     * Null until the first successful play call. After stopBackgroundMenuMusic it still points to
     * the released player until the next play call replaces it.
     */
    private MediaPlayer backgroundMenuMusic;
    private MediaPlayer gameplayMusic;

    // An effect's player is released once it has played, so players do not pile up.
    private final MediaPlayer.OnCompletionListener releaseWhenPlayed = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    /**
     * The Context is not used while building the instance; the play methods take their own Context
     * instead.
     */
    public static SoundDAO getInstance(Context ctx) {

        if (sInstance == null) {
            sInstance = new SoundDAO();
            sInstance.init();
        }

        return sInstance;
    }

    private void init() {
    }

    /**
     * The setting is read on every call, so switching sound off affects the next effect without
     * any reset here. All nine effect methods follow this same pattern and differ only in the raw
     * resource they load.
     */
    public void playWildcardButtonSound(Context ctx) {
        if (SettingsDAO.getInstance(ctx).isSoundEnabled(ctx)) {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.uso_comodin);
            // MediaPlayer.create returns null when the player cannot be built; the effect is then
            // silently skipped.
            if (mp != null) {
                mp.setOnCompletionListener(releaseWhenPlayed);
                mp.start();
            }
        }
    }

    public void playOKAnswerButtonSound(Context ctx) {
        if (SettingsDAO.getInstance(ctx).isSoundEnabled(ctx)) {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.respuestaok);
            if (mp != null) {
                mp.setOnCompletionListener(releaseWhenPlayed);
                mp.start();
            }
        }
    }

    public void playKOAnswerButtonSound(Context ctx) {
        if (SettingsDAO.getInstance(ctx).isSoundEnabled(ctx)) {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.respuestako);
            if (mp != null) {
                mp.setOnCompletionListener(releaseWhenPlayed);
                mp.start();
            }
        }
    }

    public void playGameReadySound(Context ctx) {
        if (SettingsDAO.getInstance(ctx).isSoundEnabled(ctx)) {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.cuenta_atras);
            if (mp != null) {
                mp.setOnCompletionListener(releaseWhenPlayed);
                mp.start();
            }
        }
    }

    public void playMenuButtonSound(Context ctx) {
        if (SettingsDAO.getInstance(ctx).isSoundEnabled(ctx)) {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.boton_menu);
            if (mp != null) {
                mp.setOnCompletionListener(releaseWhenPlayed);
                mp.start();
            }
        }
    }

    public void playPurchaseGoodsSound(Context ctx) {
        if (SettingsDAO.getInstance(ctx).isSoundEnabled(ctx)) {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.compra_comodines);
            if (mp != null) {
                mp.setOnCompletionListener(releaseWhenPlayed);
                mp.start();
            }
        }
    }

    public void playVictorySound(Context ctx) {
        if (SettingsDAO.getInstance(ctx).isSoundEnabled(ctx)) {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.victoria);
            if (mp != null) {
                mp.setOnCompletionListener(releaseWhenPlayed);
                mp.start();
            }
        }
    }

    public void playDefeatSound(Context ctx) {
        if (SettingsDAO.getInstance(ctx).isSoundEnabled(ctx)) {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.derrota);
            if (mp != null) {
                mp.setOnCompletionListener(releaseWhenPlayed);
                mp.start();
            }
        }
    }

    public void playGameModeSelectionSound(Context ctx) {
        if (SettingsDAO.getInstance(ctx).isSoundEnabled(ctx)) {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.seleccion_modo_juego);
            if (mp != null) {
                mp.setOnCompletionListener(releaseWhenPlayed);
                mp.start();
            }
        }
    }

    public void playAnswerSound(Context ctx) {
        if (SettingsDAO.getInstance(ctx).isSoundEnabled(ctx)) {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.tap1);
            if (mp != null) {
                mp.setOnCompletionListener(releaseWhenPlayed);
                mp.start();
            }
        }
    }

    public void playBackgroundMenuMusic(Context ctx) {
        try {
            if (SettingsDAO.getInstance(ctx).isSoundEnabled(ctx)) {
                //Evitamos relanzar el sonido si ya está reproduciéndose
                if (backgroundMenuMusic == null || !backgroundMenuMusic.isPlaying()) {
                    backgroundMenuMusic = MediaPlayer.create(ctx, R.raw.musica_astrivial);
                    if (backgroundMenuMusic != null) {
                        backgroundMenuMusic.start();
                        // Looping is set on the new player right after it starts, so the track
                        // repeats until a stop call.
                        backgroundMenuMusic.setLooping(true);
                    }
                }
            }
        } catch (IllegalStateException ise) {
            backgroundMenuMusic = MediaPlayer.create(ctx, R.raw.musica_astrivial);
            if (backgroundMenuMusic != null) {
                backgroundMenuMusic.start();
                backgroundMenuMusic.setLooping(true);
            }
        }
    }

    public void stopBackgroundMenuMusic() {
        try {
            if (backgroundMenuMusic != null) {
                // Only a player that is playing gets stopped and released; a paused one is left
                // untouched.
                if (backgroundMenuMusic.isPlaying()) {
                    backgroundMenuMusic.stop();
                    // The field is not set to null here, so the next play call runs into the
                    // released player and goes through the exception path above.
                    backgroundMenuMusic.release();
                }
            }
        } catch (IllegalStateException ise) {
            //Algo está queriendo parar una música no iniciada.
        }
    }

    /**
     * Works like playBackgroundMenuMusic, but uses the gameplay field and track. The two fields
     * are independent, so both tracks can play at once unless the caller stops one.
     */
    public void playGameplayMusic(Context ctx) {
        try {
            if (SettingsDAO.getInstance(ctx).isSoundEnabled(ctx)) {
                //Evitamos relanzar el sonido si ya está reproduciéndose
                if (gameplayMusic == null || !gameplayMusic.isPlaying()) {
                    gameplayMusic = MediaPlayer.create(ctx, R.raw.musica_partida_astrivial);
                    if (gameplayMusic != null) {
                        gameplayMusic.start();
                        gameplayMusic.setLooping(true);
                    }
                }
            }
        } catch (IllegalStateException ise) {
            gameplayMusic = MediaPlayer.create(ctx, R.raw.musica_partida_astrivial);
            if (gameplayMusic != null) {
                gameplayMusic.start();
                gameplayMusic.setLooping(true);
            }
        }
    }

    /**
     * Like stopBackgroundMenuMusic, this releases the player only while it is playing and keeps
     * the released player in the field.
     */
    public void stopGameplayMusic() {
        try {
            if (gameplayMusic != null) {
                if (gameplayMusic.isPlaying()) {
                    gameplayMusic.stop();
                    gameplayMusic.release();
                }
            }
        } catch (IllegalStateException ise) {
            //Algo está queriendo parar una música no iniciada.
        }
    }
}
