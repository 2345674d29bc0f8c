package database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * One connection on which the app's shipped databases are attached under their own names.
 */
public class DatabaseHelper {
    private final SQLiteDatabase database;
    private final Set<String> attached = new HashSet<>();

    DatabaseHelper() {
        database = SQLiteDatabase.create(null);
    }

    /**
     * Copies the asset name.db into the app's databases folder the first time, then attaches it
     * under the schema name name. A name that is attached already is left as it is.
     */
    public synchronized void attachDatabase(Context context, String name) {
        if (attached.contains(name)) return;

        File file = context.getDatabasePath(name + ".db");
        if (!file.exists()) {
            copyAsset(context, name + ".db", file);
        }
        database.execSQL("ATTACH DATABASE ? AS ?", new Object[]{file.getPath(), name});
        attached.add(name);
    }

    public Cursor rawQuery(String query) {
        return database.rawQuery(query, null);
    }

    private static void copyAsset(Context context, String asset, File file) {
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new SQLException("Cannot copy the database " + asset, e);
        }
    }
}
