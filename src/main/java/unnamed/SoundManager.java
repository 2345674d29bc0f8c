package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * sound player implementation of the android sound API using the following objects:
 * <ul>
 * <li>in SDK 15 and below the Android Media Player is used</li>
 * <li>in SDK 16 - 22 the Superpowered player is used</li>
 * <li>in SDK 23 and above Android Media Player is used with the PlaybackParams attributes API</li>
 * </ul>
 *
 * requires a call to the <i><code>initialize(Context)</code></i> method before it's got accessed
 */
public class SoundManager {

    private PlayerBackend backend;
    private volatile boolean initialized = false;

    /**
     * creates a new instance of the SoundManager player wrapper
     */
    private SoundManager(){
        this.initialized = false;
    }

    /**
     * obtains the sound player instance
     * @return sound player instance
     */
    public static synchronized SoundManager getInstance(){
        // Access fails until initialize() has run, and again after shutdown().
        if (!InstanceHolder.INSTANCE.initialized){
            throw new IllegalStateException("sound player acces attempt without initialization");
        }
        return InstanceHolder.INSTANCE;
    }

    /**
     * initializes the sound player with the specified parameters
     * @param context context cannot be null
     * @return sound player instance
     */
    public static synchronized SoundManager initialize(Context context){
        // Later calls are ignored while the manager is initialized, so a different context has no
        // effect.
        if (!InstanceHolder.INSTANCE.initialized){
            if (context == null) {
                throw new IllegalStateException("sound player initialization attempt with null context");
            }
            InstanceHolder.INSTANCE.initialized = true;
            InstanceHolder.INSTANCE.createBackend(context);
        }
        return InstanceHolder.INSTANCE;
    }

    /**
     * shuts down the sound player and releases all the object's resources
     */
    public static synchronized void shutdown(){
        // After shutdown, getInstance() throws until initialize() is called again.
        InstanceHolder.INSTANCE.initialized = false;
        InstanceHolder.INSTANCE.releaseBackend();
    }

    /**
     * creates the backend-specific player instance
     * @param context application context
     */
    private void createBackend(Context context){
        // API 15 and below use MediaPlayerBackend, API 16 to 22 use SuperpoweredBackend, and API
        // 23 and above use PlaybackRateBackend.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            backend = new MediaPlayerBackend(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            backend = new SuperpoweredBackend(context);
        } else {
            backend = new PlaybackRateBackend(context);
        }
        backend.prepare();
    }

    /**
     * finalizes the backend-specific player instance
     */
    private void releaseBackend(){
        if (backend != null){
            // Playback is stopped before the backend is released.
            stop();
            backend.release();
            backend = null;
        }
    }

    public void play(ResourceProvider resource, int soundId) {
        // stop() resets the player to idle, which a new data source requires.
        backend.stop();
        backend.load(resource, soundId);
    }

    /**
     * stops the current playback and plays the specified sound with the given float control parameter
     * @param resource resource provider
     * @param soundId sound ID
     * @param volume float control parameter passed to the backend
     */
    public void playWithVolume(ResourceProvider resource, int soundId, float volume) {
        backend.stop();
        backend.loadWithVolume(resource, soundId, volume);
    }

    /**
     * checks if the player backend supports float-controlled playback
     * @return true if playback effects can be applied to the sound data, false otherwise
     */
    public boolean hasFloatControl(){
        return backend.hasFloatControl();
    }

    /**
     * stops the sound playback
     */
    public void stop() {
        backend.stop();
    }

    /**
     * SoundManager player singleton property holder
     */
    static class InstanceHolder {
        /**
         * This holder creates the instance on first access, made thread-safe by class
         * initialization.
         */
        static final SoundManager INSTANCE = new SoundManager();
    }
}
