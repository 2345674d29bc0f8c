/*
 * Plays sound entries in two ways. Plain requests go through one Android MediaPlayer: the entry's
 * descriptor becomes its data source, it prepares asynchronously, and onPrepared starts it.
 * Float-controlled requests go through a new SuperpoweredPlayer built for each request from a
 * weakly held context. That player receives the entry's path, offset and length and the float
 * value, and a Handler posts a further call 50 ms later. stop and release reset the MediaPlayer
 * and drop any SuperpoweredPlayer, and a MediaPlayer error is reported and then ends in stop.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import com.superpowered.player.SuperpoweredPlayer;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * player backend which utilizes the Superpowered player to provide the support for
 * float-controlled audio playback
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class SuperpoweredBackend extends PlayerBackend implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private MediaPlayer mediaPlayer;
    private SuperpoweredPlayer superpowered;
    /**
     * Held weakly; once the context is collected, prepare creates no MediaPlayer and
     * loadWithVolume does nothing.
     */
    private WeakReference<Context> contextRef;

    /**
     * creates a new instance of SuperpoweredBackend
     */
    SuperpoweredBackend(Context context) {
        super(context);
        contextRef = new WeakReference<>(context);
    }

    /**
     * triggers the Superpowered player 50 ms after it has been configured
     */
    private void startPlaybackDelayed() {
        // A Handler made with no arguments posts to the calling thread's Looper, so this thread
        // must have one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The field is read when the runnable runs, 50 ms later. A stop in between sets it
                // to null, and the call is skipped.
                if (superpowered != null) {
                    superpowered.a();
                }
            }
        }, 50L);
    }

    @Override
    void prepare() {
        // Without a live context mediaPlayer stays null, and stop and release skip it.
        if (contextRef.get() != null){
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
        }
    }

    @Override
    void load(ResourceProvider resource, int soundId) {
        ResourceProvider.DataSource dataSource = null;
        try {
            dataSource = resource.openDescriptor(soundId);
            mediaPlayer.setDataSource(dataSource.fileDescriptor, dataSource.offset, dataSource.length);
        } catch (IOException e) {
            ErrorReporter.report(e, false);
            return;
        } finally {
            // The player keeps its own copy of the descriptor, so the data source is closed here,
            // on the error path too.
            closeSource(dataSource);
        }
        mediaPlayer.prepareAsync();
    }

    @Override
    void loadWithVolume(ResourceProvider resource, int soundId, float volume) {
        // Any player from the previous float request is dropped before a new one is built, so at
        // most one is held.
        if (superpowered != null){
            superpowered.c();
            superpowered = null;
        }
        if (contextRef.get() != null) {
            superpowered = new SuperpoweredPlayer(contextRef.get());
            ResourceProvider.DataSource source;
            try {
                source = resource.openDescriptor(soundId);
            } catch (IOException e) {
                ErrorReporter.report(e, false);
                return;
            }
            // The player receives the package resource path together with the entry's offset and
            // length.
            superpowered.a(source.getPath(), source.offset, source.length);
            // The player reads the path, so the descriptor that opening the source took is closed.
            closeSource(source);
            // The float parameter is passed on unchanged, together with the flag true.
            superpowered.a(true,volume);
            startPlaybackDelayed();
        }
    }

    @Override
    void release() {
        if (superpowered != null){
            superpowered.c();
            superpowered = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    boolean hasFloatControl() {
        return true;
    }

    @Override
    void stop() {
        if (mediaPlayer != null){
            mediaPlayer.reset();
        }
        if (superpowered != null) {
            // After stop the field is null, so the next loadWithVolume builds a fresh player.
            superpowered.b();
            superpowered.c();
            superpowered = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ErrorReporter.report(new Exception(
                "MediaPlayer error: what=" + what + "; extra="+ extra
        ), false);
        stop();
        // Returning false reports the error as unhandled, after stop has cleared both players.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }
}
