/*
 * Chooses one word pair for a round, favoring pairs that have been used least. load starts a
 * background task that reads the language and game type from the app settings and fetches
 * candidate pairs for that language with target "zh". It hands the candidates to a
 * WeightedHistory, which picks one and bumps that word's use count. The history is a sorted list
 * of longs, each packing a rank (use count) in the upper 32 bits and a word ID in the lower 32. A
 * sparse index maps word ID to list position and is rebuilt after every reordering.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PairLoader {

    public interface PairLoadListener {
        Context getContext();
        void onPairChosen(WordEntry word, int pair_id);
        void onError(Exception e);
    }
    static class PairLoadTask extends BackgroundTask<WeightedHistory, Integer, Pair<WordEntry, Integer>> {

        /**
         * Held weakly so a pending task does not keep the listener alive; results and errors are
         * dropped once it is collected.
         */
        private final WeakReference<PairLoadListener> listener;

        public PairLoadTask(PairLoadListener listener) {
            this.listener = new WeakReference<>(listener);
        }

        @Override
        public Pair<WordEntry, Integer> doInBackground(WeightedHistory... history) {
            String user_langcode = AppState.getInstance().getSettings().getLangcode();
            int gameType = AppState.getInstance().getSettings().getGameType();
            if (user_langcode == null || user_langcode.isEmpty()) {
                throw new RuntimeException("Invalid user langcode");
            }
            Pair<WordEntry, Integer> word_pair = null;
            WordsDatabase db = WordsDatabase.getInstance(listener.get().getContext());
            db.acquire();
            List<Pair<WordEntry, Integer>> pairlist = db.getPairs(
                    user_langcode,
                    "zh",
                    gameType);

            publishProgress(50);
            // A null or empty pair list yields a null result, which onPostExecute ignores; the
            // database is released on both branches.
            if (pairlist != null && pairlist.size() != 0) {
                // pickWeighted also records the chosen word, so this mutates the caller's history
                // on the background thread.
                word_pair = history[0].pickWeighted(pairlist);
                db.release();
                publishProgress(100);
            } else {
                db.release();
            }
            return word_pair;
        }

        @Override
        public void onPostExecute(Pair<WordEntry, Integer> result) {
            super.onPostExecute(result);
            if (listener.get() == null || result == null)
                return;
            listener.get().onPairChosen(result.first, result.second);
        }

        @Override
        public void onException(Exception e) {
            super.onException(e);
            if (listener.get() == null)
                return;
            listener.get().onError(e);
        }
    }

    public static class WeightedHistory {
        final List<Long> entries = new ArrayList<>(); // Highest bits are rank, lowest bits are word ID
        /**
         * Maps a word ID to its position in entries; it is stale after any insert or sort until
         * rebuildIndex runs.
         */
        final SparseIntArray indexByKey;

        public WeightedHistory(String data) {
            parse(data);
            // Sorting orders entries by rank first and word ID second, because rank sits in the
            // high bits; the index must be rebuilt afterwards.
            Collections.sort(entries);
            indexByKey = new SparseIntArray(entries.size());
            rebuildIndex();
        }

        private static int keyOf(long entry) {
            return (int) (entry & 0x00000000FFFFFFFFL);
        }

        /**
         * For example, key 7 with rank 2 gives 2 << 32 | 7 = 8589934599, from which keyOf returns
         * 7 and rankOf returns 2.
         */
        private static long pack(int key, int rank) {
            return (long)rank << 32 | key;
        }

        private void recordUse(int game_id) {
            int index = indexByKey.get(game_id, -1);
            // An unseen word enters with rank 1. The list is re-sorted and re-indexed below in
            // either branch, so the insertion point does not decide the final order.
            if (index < 0) {
                long new_entry = pack(game_id, 1);
                boolean added = false;
                for (int i = 0; i < entries.size(); i++) {
                    if (new_entry < entries.get(i)) {
                        entries.add(i, new_entry);
                        added = true;
                        break;
                    }
                }
                if (!added)
                    entries.add(0, new_entry);
            } else {
                int old_rank = rankOf(entries.get(index));
                // A seen word keeps its ID and gains one rank, which makes it less likely to be
                // picked next time.
                entries.set(index, pack(game_id, old_rank + 1));
            }
            Collections.sort(entries);
            rebuildIndex();
        }

        private void parse(String data) {
            entries.clear();
            if (data == null || data.isEmpty())
                return;
            // "8589934599;4294967298" is read as two longs: the first piece ends at the ';', and
            // the loop stops after the piece with no following separator. A non-numeric piece
            // throws NumberFormatException.
            int idx = 0;
            while(idx >= 0) {
                int sep_space = data.indexOf(';', idx + 1);
                String entry = data.substring(idx, sep_space > 0 ? sep_space : data.length());
                if (entry.length() > 0) {
                    entries.add(Long.parseLong(entry));
                }
                idx = sep_space + 1;
                if (sep_space < 0)
                    return;
            }
        }

        private static int rankOf(long entry) {
            return (int)(entry >> 32 & 0x00000000FFFFFFFFL);
        }

        private String serialize() {
            String result;
            if (entries.size() == 0) {
                result = "";
            } else {
                StringBuilder sb = new StringBuilder();
                for (Long record : entries) {
                    sb.append(record.toString()).append(';');
                }
                // Drops the trailing ';' so the output has the form that parse reads back.
                sb.deleteCharAt(sb.length() - 1);
                result = sb.toString();
            }
            return result;
        }

        private void rebuildIndex() {
            indexByKey.clear();
            for (int i = 0; i < entries.size(); ++i) {
                indexByKey.put(keyOf(entries.get(i)), i);
            }
        }

        /**
         * Returns null for no choices. Otherwise only the lowest-ranked choices are eligible.
         * max_rank is the smallest rank among the choices, or 0 as soon as one choice is absent
         * from the history; with an empty history every choice has rank 0. For example, ranks A=3,
         * B=1 and C=1 leave B and C eligible, while an unseen D would leave only D. One eligible
         * choice is drawn at random and its use is recorded.
         */
        public Pair<WordEntry, Integer> pickWeighted(List<Pair<WordEntry, Integer>> choices) {
            if (choices == null || choices.size() == 0)
                return null;
            Pair<WordEntry, Integer> result;
            List<Integer> filtered = new ArrayList<>(choices.size());
            int max_rank = 0;
            if (entries.size() > 0) {
                max_rank = Integer.MAX_VALUE;
                for (int i = 0; i < choices.size(); ++i) {
                    int location = indexByKey.get(choices.get(i).first.wordId, -1);
                    if (location < 0) {  // Brand new word
                        max_rank = 0;
                        break;
                    } else {
                        int rank = rankOf(entries.get(location));
                        if (rank < max_rank)
                            max_rank = rank;
                    }
                }
            }
            for (int i = 0; i < choices.size(); ++i) {
                int location = indexByKey.get(choices.get(i).first.wordId, -1);
                int rank = location < 0 ? 0 : rankOf(entries.get(location));
                if (rank <= max_rank) {
                    filtered.add(i);
                }
            }
            // Seeded from the clock, so two picks in the same millisecond draw the same sequence.
            Random rng = new Random(System.currentTimeMillis());
            int index = filtered.size() > 0
                    ? filtered.get(rng.nextInt(filtered.size()))
                    : rng.nextInt(choices.size());
            result = choices.get(index);
            recordUse(result.first.wordId);

            return result;
        }

        /**
         * Produces the string that the String constructor parses, so a history can be stored and
         * rebuilt.
         */
        public String toStorageString() {
            return serialize();
        }

        @Override
        public String toString() {
            // Debug form listing [wordId,rank] in sorted order, for example {[9,1],[7,2]}; an
            // empty history gives {}.
            StringBuilder sb = new StringBuilder("{");
            for (long entry : entries) {
                sb.append('[')
                        .append(keyOf(entry)).append(',')
                        .append(rankOf(entry)).append("],");
            }
            if (sb.length() > 1) {
                sb.replace(sb.length() - 1, sb.length(), "}");
            } else { // might be empty
                sb.append("}");
            }
            return sb.toString();
        }
    }

    public static void load(PairLoadListener requester, WeightedHistory history) {
        new PairLoadTask(requester).execute(history);
    }

}
