package unnamed;

import android.content.Context;

import java.io.IOException;

/**
 * abstract sound playback backend used by the <b><code>SoundManager</code></b> class
 */
abstract class PlayerBackend {

    /**
     * the application Context. The player functions as an application level object.
     */
    protected Context appContext;

    /**
     * creates a new backend bound to the application context
     * @param context context
     */
    PlayerBackend(Context context) {
        // Only the application context is kept, so the backend never holds an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * prepares the backend for playing
     */
    abstract void prepare();

    /**
     * loads a play request to the backend
     * @param resource resource provider
     * @param soundId sound resource ID
     */
    abstract void load(ResourceProvider resource, int soundId);

    /**
     * loads a play request to the backend specifying the float control parameter
     * @param resource resource provider
     * @param soundId sound resource ID
     * @param volume float control parameter
     */
    abstract void loadWithVolume(ResourceProvider resource, int soundId, float volume);

    /**
     * releases the backend wrapper engine
     */
    abstract void release();

    /**
     * checks if the player can be controlled by a float parameter
     * @return false if only static data playback is possible, true for float-control
     */
    abstract boolean hasFloatControl();

    /**
     * stops the engine data playback and resets the player state
     */
    abstract void stop();

    /**
     * closes a data source that a load opened, once the player no longer needs its descriptor
     * @param source data source, or null when opening it failed
     */
    static void closeSource(ResourceProvider.DataSource source) {
        if (source != null) {
            try {
                source.close();
            } catch (IOException e) {
                ErrorReporter.report(e, false);
            }
        }
    }
}
