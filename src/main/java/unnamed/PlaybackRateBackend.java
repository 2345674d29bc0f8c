/*
 * Plays sounds through one Android MediaPlayer and can change the playback speed. load sets the
 * entry's descriptor as the data source and prepares it asynchronously, and onPrepared starts
 * playback. loadWithVolume stores its float as a speed and sets a flag, and onPrepared applies
 * that speed once before it starts. stop and onError reset the player and clear the flag, so a
 * pending speed never carries over to a later plain load.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * player backend which utilizes the Android MediaPlayer class to provide
 * the support for float-controlled playback (<i>playback speed</i> control attribute
 * available in SDK 23 and above)
 */
@TargetApi(Build.VERSION_CODES.M)
final class PlaybackRateBackend extends PlayerBackend implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Created by prepare and set to null by release; stop and onPrepared do nothing while it is
     * null.
     */
    private MediaPlayer mediaPlayer;
    @SuppressWarnings("FieldCanBeLocal")
    private float rate;
    /**
     * Set by loadWithVolume, and cleared by prepare, stop or the onPrepared that uses it.
     */
    private boolean rateOnPrepare;

    /**
     * creates a new instance of PlaybackRateBackend
     */
    PlaybackRateBackend(Context context) {
        super(context);
    }

    @Override
    void prepare() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        rateOnPrepare = false;
    }

    @Override
    void load(ResourceProvider resources, int soundId) {
        ResourceProvider.DataSource dataSource = null;
        try {
            dataSource = resources.openDescriptor(soundId);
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
    void loadWithVolume( ResourceProvider resources, int soundId, float volume) {
        // The rate and flag are stored before load because onPrepared reads them only after
        // prepareAsync finishes. The float becomes a speed, not a volume: 1.5 plays at one and a
        // half times the normal speed.
        rateOnPrepare = true;
        rate = volume;
        load( resources, soundId);
    }

    @Override
    void release() {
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
            rateOnPrepare = false;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ErrorReporter.report(new Exception(
            "MediaPlayer error: what=" + what + "; extra="+ extra
        ), false);
        stop();
        // Returning false reports the error as unhandled; stop has already reset the player.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mediaPlayer != null) {
            if (rateOnPrepare) {
                // The speed is set on the prepared player's current params before start, so
                // playback begins at the requested rate.
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(rate));
                rateOnPrepare = false;
            }
            mediaPlayer.start();
        }
    }
}
