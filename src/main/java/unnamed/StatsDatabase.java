/*
 * Wraps the stats SQLite database as a lazily opened singleton. The first getInstance call must
 * pass a context, which opens StatsData.db through DatabaseHelper; later calls may pass null.
 * acquire and release keep a use count: acquire reopens the database when it is closed, and
 * release closes it when the count reaches zero. Reads return per-word stats, per-category game
 * scores and favorite words. Writes upsert word stats, game scores and favorites inside
 * transactions. Query arguments are spliced into the SQL text by bindArgs before rawQuery or
 * execSQL runs it.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StatsDatabase {
    /**
     * Set in getInstance before open runs, so the singleton is opened at most once.
     */
    private volatile boolean opened;
    /**
     * Number of acquire calls not yet matched by release; acquire and release themselves are
     * synchronized.
     */
    private volatile int openCount;
    private DatabaseHelper database;

    private StatsDatabase() {
        opened = false;
    }

    /**
     * The arguments are substituted into the text, so rawQuery receives no separate selection
     * arguments.
     */
    private Cursor rawQuery(String query, String[] args) throws SQLException{
        query = bindArgs(query, args);

        try {
            return database.getDatabase().rawQuery(query, null);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Expects the columns WordID, Stat and ParentID in that order and returns stats keyed by word
     * ID; a later duplicate ID replaces an earlier one. A null cursor gives null, an empty one
     * gives an empty array, and the cursor is left open for the caller.
     */
    private static SparseArray<WordStat> readStats(Cursor cur) {
        SparseArray<WordStat> stats = null;
        if (cur == null)
            return null;
        if (cur.getCount() == 0)
            return new SparseArray<>();
        stats = new SparseArray<>(cur.getCount());
        cur.moveToFirst();
        do {
            int wordID = cur.getInt(0);
            int stat = cur.getInt(1);
            int parentID = cur.getInt(2);
            // The word ID fills the stat's game ID and the parent ID fills its category ID. Each
            // row matches what is stored, so it is marked synced.
            WordStat s = new WordStat(wordID, parentID, stat);
            s.setSynced(true);
            stats.put(wordID, s);
        } while (cur.moveToNext());
        return stats;
    }

    /**
     * Synchronized so that concurrent first calls open only once. A null context before the first
     * open throws IllegalStateException.
     */
    public static synchronized StatsDatabase getInstance(Context ctx) {
        if (!InstanceHolder.instance.opened) {
            if (ctx != null) {
                InstanceHolder.instance.opened = true;
                InstanceHolder.instance.open(ctx);
            } else {
                throw new IllegalStateException("Database initialization attempt with null context");
            }
        }
        return InstanceHolder.instance;
    }

    /**
     * Looks up the GameStats row for the stat's game and category. It then builds an UPDATE of
     * that row's score or, when no row exists, an INSERT. The write runs in its own transaction,
     * nested inside the one saveStats holds. The stat is marked synced only if execSQL returns,
     * and the executed SQL is returned.
     */
    private String saveStat(WordStat stat) throws SQLException {
        String query = "SELECT GameStatID FROM GameStats WHERE GameID = ? AND SCatID = ? ";
        Cursor cur = rawQuery(query, new String[] {
                Integer.toString(stat.getGameId()), Integer.toString(stat.getCategoryId()) });
        if (cur == null || !cur.moveToFirst()) { // nothing pulled
            query = "INSERT INTO    GameStats(GameID, SCatID, Score) VALUES (?, ?, ?) ";
            query = bindArgs(query, new String[] {
                    Integer.toString(stat.getGameId()),
                    Integer.toString(stat.getCategoryId()),
                    Integer.toString(stat.getStats())});
        } else {
            int id = cur.getInt(0);
            query = "UPDATE GameStats SET Score = ? WHERE GameStatID = ? ";
            query = bindArgs(query, new String[] {
                    Integer.toString(stat.getStats()),
                    Integer.toString(id)});
        }
        if (cur != null)
            cur.close();
        database.getDatabase().beginTransaction();
        try {
            database.getDatabase().execSQL(query);
            stat.setSynced(true);
            database.getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally {
            database.getDatabase().endTransaction();
        }
        return query;
    }

    /**
     * Replaces each '?' in order with the next argument; for example, "A = ? AND B = ?" with {"3",
     * "5"} becomes "A = 3 AND B = 5". Extra arguments are ignored once no '?' is left, unmatched
     * '?' stay, and null args returns the query unchanged.
     */
    private static String bindArgs(String query, String[] args) {
        StringBuilder sb = new StringBuilder(query);
        for (int i = 0; args != null && i < args.length; ++i) {
            int placeholder_idx = sb.indexOf("?");
            if (placeholder_idx < 0) {
                break;
            }
            sb.replace(placeholder_idx, placeholder_idx + 1, args[i]);
        }
        return sb.toString();
    }

    private void open(Context ctx) throws SQLException {
        // Keeps the application context so the long-lived singleton does not hold the caller's
        // context.
        ctx = ctx.getApplicationContext();
        openCount = 0;
        try {
            database = new DatabaseHelper(ctx, DatabaseHelper.DbType.DB_STATS, "StatsData.db", 3);
            database.open();
        } catch (SQLException e) {
            throw e;
        }
    }

    static class InstanceHolder {
        /**
         * Created when InstanceHolder is first loaded, which happens on the first getInstance
         * call.
         */
        static final StatsDatabase instance = new StatsDatabase();
    }

    public SparseArray<WordStat> getStatsForParent(int parentID) {
        String query = "SELECT WordID, Stat, ParentID FROM WordStats WHERE ParentID = ?";
        Cursor cur = rawQuery(query, new String[] { Integer.toString(parentID) });
        try {
            return readStats(cur);
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    /**
     * Inserts the word with its difficulty when it is marked favorite, and deletes its row
     * otherwise. An SQLException is swallowed before setTransactionSuccessful, so endTransaction
     * rolls the change back.
     */
    public void saveFavorite(WordEntry word) {
        String query = "";
        if (word.isFavorite()) {
            query = "INSERT INTO    FavoriteStats(WordID, Difficulty) VALUES(?, ?)";
            query = bindArgs(query, new String[] {
                    Integer.toString(word.wordId),
                    Integer.toString(word.difficulty)
            });
        } else {
            query = "DELETE FROM FavoriteStats WHERE WordID = ?";
            query = bindArgs(query, new String[] {
                    Integer.toString(word.wordId)
            });
        }
        database.getDatabase().beginTransaction();
        try {
            database.getDatabase().execSQL(query);
            database.getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            return;
        } finally {
            database.getDatabase().endTransaction();
        }
    }

    public void markFavorites(List<WordEntry> pairlist) {
        if (pairlist == null || pairlist.isEmpty())
            return;
        // Builds a comma list, so IDs 3, 7 and 9 become WordID IN(3,7,9) after bindArgs.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairlist.size(); ++i) {
            sb.append(pairlist.get(i).wordId);
            if (i != pairlist.size() - 1)
                sb.append(',');
        }
        String query = "SELECT WordID FROM FavoriteStats WHERE WordID IN(?)";
        Cursor cur = rawQuery(query, new String[] {sb.toString()});
        Set<Integer> favorite_ids = new HashSet<>();
        try {
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                do {
                    favorite_ids.add(cur.getInt(0));
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        // words are left untouched when no favorites were found
        if (favorite_ids.isEmpty())
            return;
        // Words whose ID is absent from the result are cleared here, not only the found ones set.
        for (WordEntry word : pairlist) {
            word.setFavorite(favorite_ids.contains(word.wordId));
        }
    }

    /**
     * Writes every dirty, non-zero stat whose IDs are non-negative, all in one transaction. Stats
     * whose game ID lies in the game range go to GameStats through saveStat, and only when
     * save_noncustom_stats is true. All other stats go to WordStats through a compiled INSERT OR
     * REPLACE. On an SQLException the transaction ends without success, so none of the batch is
     * committed, and the exception is rethrown.
     */
    public void saveStats(List<WordStat> stats, boolean save_noncustom_stats) throws SQLException {
        String query = "INSERT OR REPLACE INTO    WordStats(WordID, ParentID, Stat) VALUES (?, ?, ?) ";
        SQLiteStatement statement = database.getDatabase().compileStatement(query);
        database.getDatabase().beginTransaction();
        try {
            for (int i = 0; i < stats.size(); ++i) {
                if (stats.get(i).isDirty() && stats.get(i).getStats() != 0) {
                    WordStat stat = stats.get(i);
                    if (stat.getGameId() >= 0 && stat.getCategoryId() >= 0) {
                        if (WordEntry.IdRange.isGameId(stat.getGameId())) {
                            if (save_noncustom_stats) {
                                saveStat(stat);
                            }
                        } else {
                            // Bindings are cleared because one statement is reused for every stat
                            // in the loop.
                            statement.clearBindings();
                            statement.bindString(1, Integer.toString(stat.getGameId()));
                            statement.bindString(2, Integer.toString(stat.getCategoryId()));
                            statement.bindString(3, Integer.toString(stat.getStats()));
                            statement.execute();
                            stat.setSynced(true);
                        }
                    }
                }
            }
            database.getDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally {
            statement.close();
            database.getDatabase().endTransaction();
        }
    }

    /**
     * Counts one more user, and opens again the database that the last release closed. Returns
     * whether the helper currently has an open database.
     */
    public synchronized boolean acquire() throws SQLException {
        // The count rises before opening, so it stays raised even if database.open throws.
        openCount += 1;
        if (database.getDatabase() == null || !database.getDatabase().isOpen()) {
            database.open();
        }
        return database.getDatabase() != null;
    }

    /**
     * Returns the IDs of favorites at or below difflimit, or an empty list when none match.
     */
    public List<Integer> getFavoriteIds(int difflimit) {
        List<Integer> ids = new ArrayList<>();
        String query = "SELECT WordID FROM FavoriteStats WHERE Difficulty <= ?";
        Cursor cur = rawQuery(query, new String[] { Integer.toString(difflimit) } );
        try {
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                do {
                    ids.add(cur.getInt(0));
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return ids;
    }

    /**
     * Closes at zero and clamps the count, so an extra release cannot push it negative. The next
     * acquire opens the database again.
     */
    public synchronized void release() {
        openCount -= 1;
        if (openCount <= 0) {
            database.close();
            openCount = 0;
        }
    }

    public SparseArray<WordStat> getAllStats() {
        String query = "SELECT WordID, Stat, ParentID FROM WordStats ";
        Cursor cur = rawQuery(query, new String[]{});
        try {
            return readStats(cur);
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    public List<CategoryStats> getGameStats() {
        List<CategoryStats> categories = new ArrayList<>();
        CategoryStats cur_stat = null;
        // Ordering by SCatID keeps each category's rows together, so a new CategoryStats starts
        // whenever the ID changes. For example, rows (1,10,5), (1,11,3) and (2,10,7) yield
        // category 1 with two scores and category 2 with one.
        String query = "SELECT SCatID, GameID, Score FROM GameStats ORDER BY SCatID ASC ";
        Cursor cur = rawQuery(query, null);
        try {
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                // Starting at -1 makes the first row open a category, unless its SCatID is itself
                // -1; such rows then meet a null cur_stat and are skipped.
                int scat_id = -1;
                do {
                    int s_cat_id = cur.getInt(0);
                    int game_id = cur.getInt(1);
                    int score = cur.getInt(2);
                    if (s_cat_id != scat_id) {
                        cur_stat = new CategoryStats(s_cat_id);
                        categories.add(cur_stat);
                        scat_id = s_cat_id;
                    }
                    if (cur_stat != null) {
                        cur_stat.putScore(game_id, score);
                    }
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return categories;
    }

    /**
     * Returns 0 when the query yields no row.
     */
    public int countFavorites() {
        int count = 0;
        String query = "SELECT count(WordID) FROM FavoriteStats ";
        Cursor cur = rawQuery(query, new String[]{});
        try {
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                count = cur.getInt(0);
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return count;
    }
}
