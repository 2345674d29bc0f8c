/*
 * Runs one-time startup on a background task: it acquires and releases the words database, reports
 * 50 percent, creates the stats database singleton with the callback's context, then reports 100
 * percent. A static flag drops calls to initialize while a run is in progress, and both completion
 * paths clear it so initialization can run again. Completion goes through onError, where null
 * means success.
 */
package unnamed;

import android.content.Context;

public class Initializer {

    public interface InitCallback {

        Context getContext();

        void onProgress(int percent);

        void onError(Exception error);
    }

    static class InitTask extends BackgroundTask<Void, Integer, Boolean> {

        private final InitCallback callback;

        public InitTask(InitCallback callback) {
            this.callback = callback;
        }

        @Override
        public Boolean doInBackground(Void... p) {
            WordsDatabase.getInstance(callback.getContext()).acquire();
            WordsDatabase.getInstance(null).release();
            publishProgress(50);
            StatsDatabase.getInstance(callback.getContext());
            publishProgress(100);
            return true;
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            callback.onError(success ? null : new RuntimeException("Initialization failed"));

            // Cleared on both outcomes; if it stayed set, every later initialize call would be
            // ignored.
            initializing = false;
        }

        @Override
        public void onException(Exception e) {
            super.onException(e);
            if (callback != null) {
                callback.onError(e);
            } else {
                e.printStackTrace();
            }

            initializing = false;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            callback.onProgress(values[0]);
        }
    }

    private static boolean initializing = false;
    public static void initialize(InitCallback callback) {
        if (!initializing) {
            initializing = true;
            new InitTask(callback).execute();
        }
    }

}
