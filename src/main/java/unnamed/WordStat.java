/*
 * Tracks per-word progress as one int that packs a state for each game type into a 4-bit field at
 * bit offset ordinal × 4, plus a dirty flag for changes not yet stored. setState never changes a
 * correct field and stores any update to a legacy field as correct. mergeFrom applies another
 * stat's results through setState. WordStatTasks loads and saves through StatsDatabase on
 * background tasks and reports through LoadCallback and SaveCallback. These tasks pass a null
 * context, so the database singleton must already be open.
 */
package unnamed;

import android.database.SQLException;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WordStat {
	/**
	 * Each field stores a constant's ordinal, so reordering these constants changes the meaning of
	 * stored stats.
	 */
	public enum WordState {WSL_NONE, WSL_CORRECT, WSL_WRONG, WSL_LEGACY};

	private final int gameId;
	private final int categoryId;
	private int stats;
	private boolean dirty;
	
	public boolean isAllCorrect() {
		// low bit of every 4-bit state field except the first must be set
		return (stats & 0x11111110) == 0x11111110;
	}

	public WordStat(int gameID, int categoryID) {
		gameId = gameID;
		categoryId = categoryID;
		stats = 0;
		dirty = false;
	}
	
	/**
	 * Non-zero stats start dirty so that they get saved; zero stats start clean.
	 */
	public WordStat(int gameID, int categoryID, int stats) {
		gameId = gameID;
		categoryId = categoryID;
		this.stats = stats;
		dirty = (stats != 0);
	}
	
	public WordStat(WordStat other) {
		gameId = other.gameId;
		categoryId = other.categoryId;
		stats = other.stats;
		dirty = other.dirty;
	}
	
	/**
	 * Leaves dirty false, so stats read from JSON are not saved until they change.
	 */
	public WordStat(JSONArray row) throws JSONException {
		gameId = row.getInt(0);
		categoryId = row.getInt(1);
		stats = row.getInt(2);
	}

	public int getCategoryStat(int gameID) {
		return CategoryStats.getGameStat(stats, gameID);
	}
	
	/**
	 * A field value past the last WordState ordinal reads as WSL_NONE.
	 */
	public WordState getState(AssetKeys.GameType type) {
		int case_idx = type.ordinal();
		int result = BitUtils.getBits(stats, case_idx * 4, 15);
		WordState state = WordState.WSL_NONE;
		if (result < WordState.values().length) {
			state = WordState.values()[result];
		}
		return state;
	}
	
	public JSONArray toJsonArray() {
		JSONArray row = new JSONArray();
		row.put(gameId);
		row.put(categoryId);
		row.put(stats);
		return row;
	}
	
	public void setCategoryStat(int gameType, int value) {
		stats = CategoryStats.withGameStat(stats, gameType, value);
		dirty = true;
	}
	
	/**
	 * Once a field holds WSL_CORRECT it never changes. From WSL_LEGACY any new status is stored as
	 * WSL_CORRECT, so setting WSL_WRONG on a legacy field stores WSL_CORRECT. Every write also
	 * marks the stat dirty.
	 */
	public void setState(final AssetKeys.GameType type, WordState status) {
		WordState old_status = getState(type);
		if (old_status != WordState.WSL_CORRECT) {
			if (old_status == WordState.WSL_LEGACY) {
				status = WordState.WSL_CORRECT;
			}
			int case_idx = type.ordinal();
			stats = BitUtils.setBits(stats, case_idx * 4, 15, status.ordinal());
			dirty = true;
		}
	}
	
	public void setSynced(boolean synced) {
		dirty = !synced;
	}

	/**
	 * Walks every game type except GAMETYPE_INVALID and touches only types whose own state is
	 * neither correct nor legacy. For those, the other stat's correct wins, then wrong, while none
	 * leaves the type as is; for example, NONE here and WRONG there becomes WRONG. Returns true
	 * when any type was written, even if its value was already the same.
	 */
	public boolean mergeFrom(WordStat other_stat) {
		boolean modified = false;
		for (AssetKeys.GameType t : AssetKeys.GameType.values()) {
			if (t != AssetKeys.GameType.GAMETYPE_INVALID) {
				WordState my_status = getState(t);
				if (my_status != WordState.WSL_CORRECT && my_status != WordState.WSL_LEGACY) {
					WordState other_status = other_stat.getState(t);
					if (other_status == WordState.WSL_CORRECT || my_status == WordState.WSL_LEGACY) {
						setState(t, WordState.WSL_CORRECT);
						modified = true;
					} else if (other_status == WordState.WSL_WRONG) {
						setState(t, WordState.WSL_WRONG);
						modified = true;
					}
				}
			}
		}
		return modified;
	}
	
	/**
	 * Unlike the copy constructor, this recomputes dirty from the stats value instead of copying
	 * it.
	 */
	public WordStat copy() {
		return new WordStat(gameId, categoryId, stats);
	}

	public int getGameId() {
		return gameId;
	}
	
	public int getCategoryId() {
		return categoryId;
	}
	
	public int getStats() {
		return stats;
	}
	
	public boolean isDirty() {
		return dirty;
	}

	public static class WordStatTasks {

		public static void loadStats(LoadCallback listener, int category_id) {
			new LoadStatsTask(listener).execute(category_id);
		}

        /**
         * Skips null entries; a null array gives a null list.
         */
        private static List<WordStat> toList(SparseArray<WordStat> stats) {
            List<WordStat> list = null;
            if (stats != null) {
                list = new ArrayList<>(stats.size());
                for (int i = 0; i < stats.size(); ++i) {
                    if (stats.valueAt(i) != null)
                        list.add(stats.valueAt(i));
                }
            }
            return list;
        }

        public static void saveStats(SaveCallback listener, SparseArray<WordStat> stats, boolean save_noncustom_stats) {
            new SaveStatsTask(listener, save_noncustom_stats).execute(toList(stats));
		}

		public static void saveStats(SaveCallback listener, List<WordStat> stats, boolean save_noncustom_stats) {
			new SaveStatsTask(listener, save_noncustom_stats).execute(stats);
		}

		static final class LoadStatsTask extends BackgroundTask<Integer, Integer, SparseArray<WordStat>> {

			private final LoadCallback callback;
			// The requested category, reported to the callback once its stats are loaded.
			private volatile int categoryId;

			public LoadStatsTask(LoadCallback callback) {
				this.callback = callback;
			}

			@Override
			public SparseArray<WordStat> doInBackground(Integer... params) {
				SparseArray<WordStat> result;
				categoryId = params[0].intValue();
				// Passes null, so the stats database must already be open; otherwise getInstance
				// throws IllegalStateException.
				StatsDatabase db = StatsDatabase.getInstance(null);
				publishProgress(10);
				db.acquire();
				// Category 0 means load every stored stat instead of one parent's. The database is
				// released also when loading throws.
				try {
					if (params[0].intValue() == 0) {
						result = db.getAllStats();
					} else {
						result = db.getStatsForParent(params[0].intValue());
					}
				} finally {
					db.release();
				}
				publishProgress(100);
				return result;
			}

			@Override
			public void onPostExecute(SparseArray<WordStat> result) {
				super.onPostExecute(result);
				callback.onLoaded(result);
			}

			@Override
			public void onException(Exception e) {
				super.onException(e);
				if (callback != null) {
					callback.onException(e);
				} else {
					e.printStackTrace();
				}
			}

			@Override
			public void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
				// Progress 100 follows the load, so the callback then hears the requested category.
				if (progress[0].intValue() == 100) {
					callback.onCategoryLoaded(categoryId);
				}
			}
		}

		static final class SaveStatsTask extends BackgroundTask<List<WordStat>, Integer, Boolean> {

			private final SaveCallback callback;
			private final boolean save_noncustom_stats;

			public SaveStatsTask(SaveCallback callback, boolean save_noncustom_stats) {
				this.callback = callback;
				this.save_noncustom_stats = save_noncustom_stats;
			}

			@Override
			@SafeVarargs
			public final Boolean doInBackground(List<WordStat>... params) {
				// Only an SQLException becomes a false result; any other exception propagates to
				// onException. release runs even when acquire throws.
				StatsDatabase db = StatsDatabase.getInstance(null);
				publishProgress(10);
				try {
					db.acquire();
					db.saveStats(params[0], save_noncustom_stats);
				} catch (SQLException e) {
					return false;
				} finally {
					// A failed save releases the database too.
					db.release();
				}
				// 100 is published only after a successful save.
				publishProgress(100);
				return true;
			}

			@Override
			public void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				callback.onSaved(result);
			}

			@Override
			public void onException(Exception e) {
				super.onException(e);
				if (callback != null) {
					callback.onException(e);
				} else {
					e.printStackTrace();
				}
			}

			@Override
			public void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				callback.onProgress(values[0].intValue());
			}

		}

	}

	/**
	 * onCategoryLoaded receives the category ID passed to loadStats, where 0 means all stats.
	 */
	public interface LoadCallback {
		void onLoaded(SparseArray<WordStat> result);
		void onCategoryLoaded(int cat_id);
		void onException(Exception e);
	}

	public interface SaveCallback {
		void onSaved(Boolean result);
		void onProgress(int value);
		void onException(Exception e);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		sb.append(gameId);
		sb.append(',');
		sb.append(categoryId);
		sb.append(',');
		sb.append(stats);
		sb.append(',');
		sb.append(dirty);
		sb.append(']');
		return sb.toString();
	}

}
