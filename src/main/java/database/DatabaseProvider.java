package database;

import android.content.Context;

public class DatabaseProvider {
    private static DatabaseHelper helper;

    /**
     * Returns the app's one shared DatabaseHelper, made on the first call.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = new DatabaseHelper();
        }
        return helper;
    }
}
