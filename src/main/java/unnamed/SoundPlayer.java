package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * asynchronous sound pool based player
 */
public final class SoundPlayer {

    /**
     * Sound Player event listener
     */
    public interface SoundListener {

        /**
         * returns Context retrieved from the listener
         * @return Context
         */
        Context getContext();

        /**
         * this method is called when an exception occurs during the sound playing attempt
         * @param exc exception occurred
         */
        void onException(Exception exc);

        /**
         * this method is called when the currently playing sound is finished
         * @param soundId ID of the sound which finished playing
         */
        void onPlayingSoundFinished(int soundId);
    }

    /**
     * The field is volatile because the pool is used from background tasks and is set to null by
     * release().
     */
    private volatile SoundPool soundPool = null;
    private PlayTask playTask = null;

    /**
     * creates a new instance of SoundPlayer
     */
    public SoundPlayer() {
        createSoundPool();
    }

    /**
     * creates a SoundPool object for the sound player
     */
    private void createSoundPool() {
        // Any existing pool is released before it is replaced.
        if (soundPool != null){
            release();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            createLegacyPool();
        } else {
            createModernPool();
        }
    }

    /**
     * creates legacy implementation of the SoundPool object for the SoundPlayer
     */
    private void createLegacyPool() {
        // Before API 21 the constructor form is used: one stream on the music stream type, with
        // source quality 0.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * creates Android SDK 21 and above implementation of the SoundPool object
     * containing audio attributes
     */
    @TargetApi(21)
    private void createModernPool(){
        SoundPool.Builder poolBuilder = new SoundPool.Builder();
        // Only one stream is allowed, so only one sound plays at a time.
        poolBuilder.setMaxStreams(1);
        AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
        audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
        audioAttributesBuilder.setUsage(AudioAttributes.USAGE_GAME);
        poolBuilder.setAudioAttributes(audioAttributesBuilder.build());
        soundPool = poolBuilder.build();
    }

    /**
     * releases the inner sound pool
     */
    public void release() {
        if (soundPool != null){
            // Releasing and clearing the field is done under the pool's lock.
            synchronized (soundPool){
                soundPool.release();
                soundPool = null;
            }
        }
    }

    /**
     * processes data playback from the specified data source
     * @param listener playback listener
     * @param resource resource provider
     * @param soundId sound ID
     */
    public void play(SoundListener listener, ResourceProvider resource, int soundId){
        if (playTask != null){
            try{
                // cancel() ends the retry loop of a running task. Exceptions are swallowed so that
                // a new play always proceeds.
                playTask.cancel();
                playTask.cancel(true);
            } catch(Exception e){
            }
        }
        playTask = new PlayTask(listener, resource);
        AudioManager audioManager = (AudioManager) listener.getContext().getSystemService(Context.AUDIO_SERVICE);
        playTask.execute(new PlayRequest[]{new PlayRequest(soundId, 1.0f, audioManager)});
    }

    /**
     * this class performs the resource playback in background thread and notifies
     * the associated listener.
     */
    final class PlayTask extends BackgroundTask {

        /**
         * A weak reference keeps the task from holding the listener alive. Callbacks are skipped
         * once the listener has been collected.
         */
        private final WeakReference<SoundListener> listenerRef;
        private final ResourceProvider source;
        private volatile boolean running;

        /**
         * creates a new instance of PlayTask
         * @param listener playback event listener
         * @param source resource provider data source
         */
        public PlayTask(SoundListener listener, ResourceProvider source) {
            this.listenerRef = new WeakReference<>(listener);
            this.source = source;
            running = true;
        }

        /**
         * the background sound loader and player task loads and plays the sound
         * defined by the specified request and returns the ID of played entry
         *
         * @param requests play requests
         * @return ID of the entry played
         */
        public Integer playSound(PlayRequest... requests){
            if (requests == null){
                return null;
            }
            PlayRequest request = requests[0];
            // The pool is read once, so a release() during the task leaves it a released pool
            // rather than null.
            final SoundPool pool = soundPool;
            final int sid;
            final long duration;
            ResourceProvider.DataSource data;
            try {
                // The checked exception is rethrown unchecked so that it leaves playSound.
                data = source.openDescriptor(request.soundId);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // SoundPool.load returns the sample ID immediately and loads the sample
            // asynchronously, so play may return 0 until loading completes. The descriptor is
            // closed also when load throws.
            try {
                sid = pool.load(data.fileDescriptor, data.offset, data.length, 1);
                // SoundPool tells no end of a stream, so the sound's length tells when it ends.
                duration = soundLength(data);
            } finally {
                try {
                    data.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Progress is 50 after the sample is queued and 100 after the sound has played.
            publishProgress(new Integer[]{50});
            boolean played = false;
            int time = 0;
            // There is an initial 500 ms wait. Polling then runs every 30 ms for up to 2000 ms,
            // which is at most 67 attempts.
            try {
                Thread.sleep(500L);
            } catch(InterruptedException e){}
            // retries until the sound pool has finished loading the sample and starts a stream
            while (!played && (time < 2000) && running){
                // priority 1 and loop 0 make the sample play once.
                int streamId = pool.play(sid, request.getSpeed(), request.getSpeed(), 1, 0, request.volume);
                try {
                    Thread.sleep(30L);
                } catch(InterruptedException e){}
                time += 30;
                if (streamId != 0){
                    played = true;
                }
            }
            // A started sound plays to its end before the sample is unloaded and the listener
            // told; a cancel ends the wait.
            for (long waited = 0; played && running && waited < duration; waited += 30) {
                try {
                    Thread.sleep(30L);
                } catch(InterruptedException e){}
            }
            publishProgress(new Integer[]{100});
            pool.unload(sid);
            return request.soundId;
        }

        /**
         * reads the length of the sound that the data source holds
         * @param data data source
         * @return length in milliseconds, or 0 when the data tells none
         */
        private long soundLength(ResourceProvider.DataSource data) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(data.fileDescriptor, data.offset, data.length);
                String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return (length == null) ? 0 : Long.parseLong(length);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return 0;
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void cancel(){
            running = false;
        }

        @Override
        public void handleError(Exception e) {
            super.handleError(e);
            if (listenerRef.get() != null){
                listenerRef.get().onException(e);
            }
        }

        public void onFinished(Integer result) {
            super.onResult(result);
            if (listenerRef.get() != null) {
                listenerRef.get().onPlayingSoundFinished(result);
            }
        }

        @Override
        public void onResult(Object result) {
            onFinished((Integer) result);
        }

        public void reportProgress(Integer... values) {
            super.dispatchProgress(values);
        }

        @Override
        public void dispatchProgress(Object[] values) {
            reportProgress((Integer[]) values);
        }

        /**
         * launches background processing for the playSound(PlayRequest...) method
         * @param requests PlayRequest instances defining the resources to be loaded and played
         * @return ID of the sound resource played
         */
        @Override
        public Object doInBackground(Object[] requests) {
            return playSound((PlayRequest[]) requests);
        }
    }


    /**
     * request for queued sound playback
     */
    final class PlayRequest{
        final int soundId;
        final float volume;
        private final AudioManager audioManager;

        PlayRequest(int soundId, float volume, AudioManager audioManager){
            this.soundId = soundId;
            this.volume = volume;
            this.audioManager = audioManager;
        }

        public float getSpeed(){
            return 0.99f;
        }
    }
}
