package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * player backend bound to the Android MediaPlayer class
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
final class MediaPlayerBackend extends PlayerBackend implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private MediaPlayer mediaPlayer;

    /**
     * creates a new instance of the backend bound to MediaPlayer
     */
    MediaPlayerBackend(Context context) {
        super(context);
    }

    @Override
    void prepare() {
        // prepare() must run before load(), because load() uses the player without a null check.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    void load(ResourceProvider resource, int soundId) {
        ResourceProvider.DataSource dataSource = null;
        try {
            dataSource = resource.openDescriptor(soundId);
            // setDataSource requires an idle player. SoundManager calls stop(), which resets the
            // player, before every load.
            mediaPlayer.setDataSource(dataSource.fileDescriptor, dataSource.offset, dataSource.length);
        } catch (IOException e) {
            ErrorReporter.report(e, false);
            return;
        } finally {
            // The player keeps its own copy of the descriptor, so the data source is closed here,
            // on the error path too.
            closeSource(dataSource);
        }
        // Preparation is asynchronous, and playback starts in onPrepared.
        mediaPlayer.prepareAsync();
    }

    @Override
    void loadWithVolume(ResourceProvider resource, int soundId, float volume) {
        // player does not support the float-controlled playback
        // play as if the parameter hasn't been specified
        load(resource, soundId);
    }

    @Override
    void release() {
        if (mediaPlayer != null) {
            // The player is reset before release so that any playback stops first.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    boolean hasFloatControl() {
        return false;
    }

    @Override
    void stop() {
        if (mediaPlayer != null){
            mediaPlayer.reset();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ErrorReporter.report(new Exception(
            "MediaPlayer error: what=" + what + "; extra="+ extra
        ), false);
        stop();
        // Returning false marks the error as unhandled by this listener.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The null check covers release() running before asynchronous preparation completes.
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }
}
