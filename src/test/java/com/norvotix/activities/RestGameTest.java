/*
 * Robolectric tests of the rest game, started the way the launcher starts it, through the Game
 * driver. Each test builds a new Game, advances the main looper frame by frame, and reads the
 * screen's views, tags, drawables and counters. The tests tell objects in objectsContainer apart
 * by their tag: 0 is an obstacle, 5 a word gift, 2, 3 and 4 hints, and -1 an object already
 * handled. Time targets are written as a value minus game.clock(), so they land at a fixed time
 * after the first frame however long the earlier steps took.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvotix.chinese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class RestGameTest {
    /** The words of language 16 shorter than 8 characters in the shipped Words_16. */
    private static final List<String> SHORT_WORDS_16 = Arrays.asList("你好", "谢谢", "猫", "狗", "水",
            "火", "山", "月亮", "太阳", "朋友", "老师", "学生", "苹果", "茶", "书", "花");
    /**
     * The five bee drawables that the wing animation shows; the tests pass only when every one of
     * them is seen within the watched window.
     */
    private static final List<Integer> WING_FRAMES = Arrays.asList(R.drawable.bee_0, R.drawable.bee_1,
            R.drawable.bee_2, R.drawable.bee_3, R.drawable.bee_4);
    /**
     * The drawables an obstacle may carry; a hit or a passed obstacle must show one of them.
     */
    private static final List<Integer> OBSTACLES = Arrays.asList(
            R.drawable.obstacle_rock, R.drawable.obstacle_spike, R.drawable.obstacle_cactus);

    @Test
    public void openingShowsTheSceneAndDropsObjectsEvery500Ms() throws Exception {
        Game game = new Game();
        assertEquals("3", game.text(R.id.heart_count));
        // Translations of the two background layers and the ground, taken before any frame runs,
        // so that each layer can be shown to have moved.
        float[] start = {game.view(R.id.bg_1_image1).getTranslationX(),
                game.view(R.id.bg_2_image1).getTranslationX(), game.view(R.id.solImage1).getTranslationX()};
        Set<Integer> wings = new HashSet<>();
        List<Long> drops = new ArrayList<>();
        Set<View> seen = new HashSet<>();

        // The condition always returns false, so this only samples the screen each frame for the
        // whole 1600 ms: it records the wing frames shown and the uptime at which each object is
        // first seen.
        game.runUntil(1600, () -> {
            wings.add(game.drawableOf(R.id.bee_img));
            for (View object : game.objects()) {
                if (seen.add(object)) drops.add(SystemClock.uptimeMillis());
            }
            return false;
        });

        Animation sun = game.view(R.id.soare_img).getAnimation();
        assertTrue(sun instanceof RotateAnimation);
        assertEquals(Animation.INFINITE, sun.getRepeatCount());
        assertNotEquals(start[0], game.view(R.id.bg_1_image1).getTranslationX());
        assertNotEquals(start[1], game.view(R.id.bg_2_image1).getTranslationX());
        assertNotEquals(start[2], game.view(R.id.solImage1).getTranslationX());
        assertTrue(wings.containsAll(WING_FRAMES));
        assertTrue(drops.size() >= 2);
        for (long drop : drops) {
            long sinceFirst = drop - drops.get(0);
            // Every drop must sit within one frame of a multiple of 500 ms after the first one.
            // For example, 1015 ms rounds to 2 × 500, so the error is 15 and passes; 1260 rounds
            // to 3 × 500, so the error is -240 and fails.
            assertEquals(0, sinceFirst - Math.round(sinceFirst / 500.0) * 500, Game.FRAME);
        }
    }

    @Test
    public void pressLiftsTheBeeTwiceItsHeightAndBringsItBack() throws Exception {
        Game game = new Game();
        View bee = game.view(R.id.bee_img);
        game.run(100);

        game.press();
        // Right after a press, the bee image shows the heart drawable.
        assertEquals(R.drawable.heart, game.drawableOf(R.id.bee_img));
        game.run(200);
        // The second press comes 200 ms into the first jump, while the bee is still in the air.
        game.press();
        game.run(200);
        // At 400 ms after the first press, the bee must be two of its heights above its rest
        // place, within 2 px.
        assertEquals(-2 * bee.getHeight(), bee.getTranslationY(), 2);
        game.run(420);

        // Back down at 800 ms: the press during the jump started no second one.
        assertEquals(0, bee.getTranslationY(), 0);
    }

    @Test
    public void obstacleThatMeetsTheBeeExplodesThereAndCostsAHeart() throws Exception {
        Game game = new Game();
        ViewGroup explosions = game.view(R.id.explodeContainer);
        // The obstacle is taken while it is untouched (tag 0), so that its entry translation can
        // be compared with its place at the hit.
        assertTrue(game.runUntil(3000, () -> game.incoming(0) != null));
        ImageView obstacle = (ImageView) game.incoming(0);
        float entry = obstacle.getTranslationX();

        assertTrue(game.runUntil(3000, () -> explosions.getChildCount() > 0));

        assertTrue(OBSTACLES.contains(Game.resId(obstacle.getDrawable())));
        assertTrue(obstacle.getTranslationX() < entry);
        // After the hit, the obstacle is marked as handled (tag -1) and stays on screen.
        assertEquals(-1, obstacle.getTag());
        assertEquals("2", game.text(R.id.heart_count));
        ImageView explosion = (ImageView) explosions.getChildAt(0);
        assertEquals(R.drawable.explosion, Game.resId(explosion.getDrawable()));
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) explosion.getLayoutParams();
        // The explosion's centre comes from its layout margin plus half its width, and must fall
        // within the obstacle's horizontal span.
        float centre = at.leftMargin + at.width / 2f;
        assertTrue(centre >= obstacle.getX() && centre <= obstacle.getX() + obstacle.getWidth());
    }

    @Test
    public void jumpOverAnObstacleKeepsTheHearts() throws Exception {
        Game game = new Game();
        View bee = game.view(R.id.bee_img);
        assertTrue(game.runUntil(3000, () -> game.incoming(0) != null));
        View obstacle = game.incoming(0);

        // play presses ahead of each untouched obstacle; the run ends once the obstacle's right
        // edge has gone past the bee's left edge.
        assertTrue(game.play(3000, () -> obstacle.getX() + obstacle.getWidth() < bee.getX()));

        // An obstacle that is jumped over keeps tag 0 and causes no explosion.
        assertEquals(0, obstacle.getTag());
        assertEquals("3", game.text(R.id.heart_count));
        assertEquals(0, ((ViewGroup) game.view(R.id.explodeContainer)).getChildCount());
    }

    @Test
    public void hitWithNoHeartLeftEndsTheGameForGood() throws Exception {
        Game game = new Game();
        View bee = game.view(R.id.bee_img);

        // The condition itself calls scrolling(), which advances 200 ms, so each check runs 200 ms
        // plus one frame and the real budget is far longer than 40 s. With no presses, obstacles
        // keep hitting until the hearts run out and the background stops.
        assertTrue(game.runUntil(40000, () -> !game.scrolling()));

        assertEquals("0", game.text(R.id.heart_count));
        // A game lost on hearts leaves the bee showing the heart drawable.
        assertEquals(R.drawable.heart, game.drawableOf(R.id.bee_img));
        List<View> objects = game.objects();
        float[] places = new float[objects.size()];
        for (int i = 0; i < places.length; i++) places[i] = objects.get(i).getTranslationX();
        // A pause and resume after the end must not restart anything: no scrolling, no jump on
        // press, and the same objects frozen at the same places.
        game.controller.pause();
        game.controller.resume();
        game.press();
        game.run(2000);
        assertFalse(game.scrolling());
        assertEquals(0, bee.getTranslationY(), 0);
        assertEquals(objects, game.objects());
        for (int i = 0; i < places.length; i++) assertEquals(places[i], objects.get(i).getTranslationX(), 0);
    }

    @Test
    public void caughtWordFliesToTheSunAndFades() throws Exception {
        Game game = new Game();
        View sun = game.view(R.id.soare_img);
        // Runs with presses, so that obstacles do not end the game, until an uncaught word gift
        // (tag 5) is on screen.
        assertTrue(game.play(10000, () -> game.incoming(5) != null));
        View gift = game.incoming(5);
        String word = word(gift);
        assertTrue(word, SHORT_WORDS_16.contains(word));
        // Snapshot of every view in the content root, so that the flying word added later can be
        // found as the one new child.
        List<View> before = game.shownSince(new ArrayList<>());

        assertTrue(game.play(3000, () -> gift.getParent() == null));

        // A caught gift is removed from its parent and marked -1.
        assertEquals(-1, gift.getTag());
        TextView flying = (TextView) game.shownSince(before).get(0);
        assertEquals(word, flying.getText().toString());
        // The flying word must get closer to the sun within 600 ms, and it must be removed 1300 ms
        // after the catch.
        float far = Math.abs(flying.getY() - sun.getY());
        game.run(600);
        assertTrue(Math.abs(flying.getY() - sun.getY()) < far);
        game.run(700);
        assertNull(flying.getParent());
    }

    @Test
    public void everyEighthCaughtWordQueuesAHint() throws Exception {
        Game game = new Game();
        Set<View> words = new HashSet<>();
        Set<Integer> obstacles = new HashSet<>();
        int[] caught = {0};

        // Counts caught words until the eighth, and fails at once if a hint appears earlier. It
        // also collects the drawables of the obstacles seen on the way.
        assertTrue(game.play(60000, () -> {
            assertNull("a hint before the eighth word", game.incoming(2, 3, 4));
            for (View object : game.objects()) {
                if (Integer.valueOf(5).equals(object.getTag())) words.add(object);
                if (Integer.valueOf(0).equals(object.getTag())) {
                    obstacles.add(Game.resId(((ImageView) object).getDrawable()));
                }
            }
            // Iterates over a copy because gifts are removed from the set inside the loop. A gift
            // that has left its parent is caught when its tag is -1; a gift that leaves without
            // that tag is just dropped from the set.
            for (View gift : new ArrayList<>(words)) {
                if (gift.getParent() != null) continue;
                words.remove(gift);
                if (Integer.valueOf(-1).equals(gift.getTag())) {
                    caught[0]++;
                    String text = word(gift);
                    assertTrue(text, SHORT_WORDS_16.contains(text));
                }
            }
            return caught[0] == 8;
        }));

        // The next tick drops it, or the one after the gap of a speed-up.
        assertTrue(game.play(2100, () -> game.incoming(2, 3, 4) != null));
        assertTrue(OBSTACLES.containsAll(obstacles));
        // Obstacles must come from the known drawables and must not all be the same one.
        assertTrue(obstacles.size() > 1);
    }

    @Test
    public void caughtHintFliesToItsCounterWhichThenGoesUp() throws Exception {
        Game game = new Game();
        assertTrue(game.play(60000, () -> game.incoming(2, 3, 4) != null));
        View hint = game.incoming(2, 3, 4);
        int type = (int) hint.getTag();
        // Maps the hint tag to the counter it should raise: 2 goes to easy_hint_count, 3 to
        // smart_hint_count, and 4 to heart_count.
        int counter = type == 2 ? R.id.easy_hint_count : type == 3 ? R.id.smart_hint_count : R.id.heart_count;
        int before = Integer.parseInt(game.text(counter));
        List<View> shown = game.shownSince(new ArrayList<>());

        // A caught hint is hidden rather than removed, so the wait is on INVISIBLE.
        assertTrue(game.play(3000, () -> hint.getVisibility() == View.INVISIBLE));

        View icon = null;
        // The flying icon is the last new ImageView in the content root. Its background, not its
        // source drawable, must match the hint type.
        for (View view : game.shownSince(shown)) {
            if (view instanceof ImageView) icon = view;
        }
        assertEquals(type == 2 ? R.drawable.easy_hint : type == 3 ? R.drawable.smart_hint : R.drawable.heart,
                Game.resId(icon.getBackground()));
        // The counter must not change while the icon is still flying; it goes up by one only once
        // the icon has been removed.
        assertEquals(before, Integer.parseInt(game.text(counter)));
        game.play(1600, () -> false);
        assertNull(icon.getParent());
        assertEquals(before + 1, Integer.parseInt(game.text(counter)));
    }

    @Test
    public void everyTenSecondsOfTicksAGapThenEverythingSpeedsUpInPlace() throws Exception {
        Game game = new Game();
        View layer = game.view(R.id.bg_2_image1);
        game.play(8600, () -> false);
        // The first object seen after 8.6 s gives the objects' pace per frame before the speed-up.
        assertTrue(game.play(800, () -> !game.objects().isEmpty()));
        float paceBefore = pace(game, game.objects().get(0));
        float stepBefore = step(game, layer);
        game.play(9700 - game.clock(), () -> false);
        List<View> beforeGap = game.objects();
        // last[0] holds the layer's previous translation and last[1] the largest move of the layer
        // in one frame seen so far.
        float[] last = {layer.getTranslationX(), 0};

        // The speed-up comes 10.5 s after the game's start, in a gap with no new objects.
        game.play(11300 - game.clock(), () -> {
            last[1] = Math.max(last[1], Math.abs(last[0] - layer.getTranslationX()));
            last[0] = layer.getTranslationX();
            // During the gap, no object may appear that was not on screen at 9.7 s.
            assertTrue(beforeGap.containsAll(game.objects()));
            return false;
        });

        // From 9.7 s to 11.3 s, the layer must never move 1 px or more in a single frame.
        assertTrue(last[1] < 1);
        // After the gap, the layer's step per frame must grow by a ratio within 0.02 of
        // 20000/18000. The first new object's pace must grow by a ratio within 0.03 of 584/526.
        assertEquals(20000f / 18000f, step(game, layer) / stepBefore, 0.02);
        assertTrue(game.play(1000, () -> !beforeGap.containsAll(game.objects())));
        List<View> afterGap = game.objects();
        afterGap.removeAll(beforeGap);
        assertEquals(584f / 526f, pace(game, afterGap.get(0)) / paceBefore, 0.03);
    }

    @Test
    public void speedUpsThatWouldTakeTheGroundBelowZeroEndTheGame() throws Exception {
        Game game = new Game();
        View bee = game.view(R.id.bee_img);
        Set<View> seen = new HashSet<>();
        // Obstacles are marked as handled when they appear, so that only the speed-ups can end it.
        long[] lastDrop = {0};
        game.runUntil(117000, () -> {
            for (View object : game.objects()) {
                // Marking each obstacle -1 as soon as it appears makes the game treat it as
                // handled, so no hit can cost a heart. lastDrop holds the uptime at which the
                // latest new object was first seen.
                if (Integer.valueOf(0).equals(object.getTag())) object.setTag(-1);
                if (seen.add(object)) lastDrop[0] = SystemClock.uptimeMillis();
            }
            return false;
        });

        // The eleventh speed-up, 115.5 s after the start, ends it; the tick before it still dropped.
        assertEquals(115000, lastDrop[0], 1200);
        // After this end, a press does not lift the bee, no new objects appear, and the bee does
        // not show the heart drawable, unlike the end on hearts.
        game.press();
        game.run(3000);
        assertTrue(seen.containsAll(game.objects()));
        assertEquals(0, bee.getTranslationY(), 0);
        assertNotEquals(R.drawable.heart, game.drawableOf(R.id.bee_img));
    }

    @Test
    public void leavingPausesTheGameAndComingBackResumesIt() throws Exception {
        Game game = new Game();
        View layer = game.view(R.id.bg_1_image1);
        // Early, while the wing animator is in the first of the two cycles that Robolectric runs.
        game.run(150);

        // While paused for 2 s, the layer, the wing frame and the set of objects must all stay as
        // they were.
        game.controller.pause();
        float frozen = layer.getTranslationX();
        int wing = game.drawableOf(R.id.bee_img);
        List<View> objects = game.objects();
        game.run(2000);
        assertEquals(frozen, layer.getTranslationX(), 0);
        assertEquals(wing, game.drawableOf(R.id.bee_img));
        assertEquals(objects, game.objects());

        game.controller.resume();
        // Two frames are enough for the resumed scroll to show.
        game.run(2 * Game.FRAME);
        // A new scroll animator starts the layer from its beginning.
        assertTrue(layer.getTranslationX() > frozen);
        Set<Integer> wings = new HashSet<>();
        // Within 400 ms of resuming, every wing frame must show again, and new objects must come
        // within a second.
        game.runUntil(400, () -> {
            wings.add(game.drawableOf(R.id.bee_img));
            return false;
        });
        assertTrue(wings.containsAll(WING_FRAMES));
        assertTrue(game.scrolling());
        assertTrue(game.play(1000, () -> !objects.containsAll(game.objects())));
    }

    @Test
    public void leavingAndComingBackBetweenTwoTicksKeepsOneTickChain() throws Exception {
        Game game = new Game();
        Set<View> seen = new HashSet<>();
        List<Long> gaps = new ArrayList<>();
        long[] lastDrop = {0};
        // Records the time between each new object and the one before it. lastDrop of 0 means
        // there is no earlier drop to measure from.
        BooleanSupplier record = () -> {
            for (View object : game.objects()) {
                if (!seen.add(object)) continue;
                if (lastDrop[0] > 0) gaps.add(SystemClock.uptimeMillis() - lastDrop[0]);
                lastDrop[0] = SystemClock.uptimeMillis();
            }
            return false;
        };

        // Between two ticks, then in the gap before the speed-up at 10.5 s; coming back ticks at once.
        for (long away : new long[] {1250, 10100}) {
            game.play(away - game.clock(), record);
            game.controller.pause().resume();
            lastDrop[0] = 0;
        }
        game.play(13000 - game.clock(), record);

        assertTrue(gaps.size() >= 8);
        // No two drops may come closer than 500 ms minus one frame. A second tick chain started on
        // resume would show up as a shorter gap.
        for (long gap : gaps) assertTrue(gaps.toString(), gap >= 500 - Game.FRAME);
    }

    @Test
    public void objectWhoseRunEndsWhileAwayIsGoneOnComingBack() throws Exception {
        Game game = new Game();
        assertTrue(game.runUntil(3000, () -> !game.objects().isEmpty()));
        View object = game.objects().get(0);

        game.controller.pause();
        // The object's run ends during the 5 s pause, so on resume it must be removed within 3 s.
        game.run(5000);
        game.controller.resume();

        assertTrue(game.runUntil(3000, () -> object.getParent() == null));
    }

    @Test
    public void backClosesTheScreenAndEndsTheTicks() throws Exception {
        Game game = new Game();
        game.run(1000);

        assertTrue(game.view(R.id.back_btn).performClick());

        assertTrue(game.screen.isFinishing());
        // After the activity is destroyed, the objects on screen must stay the same for 2 s.
        game.controller.pause().stop().destroy();
        List<View> objects = game.objects();
        game.run(2000);
        assertEquals(objects, game.objects());
    }

    @Test
    public void configurationChangeReappliesTheAppLanguage() throws Exception {
        // The device locale is kept and restored in finally, because applying the app language
        // changes Locale's default for the whole test process.
        Locale device = Locale.getDefault();
        Game game = new Game();
        Configuration turned = new Configuration(game.screen.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        try {
            game.controller.configurationChange(turned);
            // With no saved preference, the app language falls back to the device's.
            assertEquals(device.getLanguage(), language(game));

            PreferenceManager.getDefaultSharedPreferences(game.screen).edit()
                    .putString(Utils.PREF_APP_LANGUAGE, "ro").commit();
            turned.orientation = Configuration.ORIENTATION_PORTRAIT;
            game.controller.configurationChange(turned);

            // The same activity instance must handle each change, so the activity is not
            // recreated. The saved "ro" must win even over a new locale in the configuration
            // itself.
            assertSame(game.screen, game.controller.get());
            assertEquals("ro", language(game));

            turned.setLocale(Locale.FRANCE);
            game.controller.configurationChange(turned);

            assertSame(game.screen, game.controller.get());
            assertEquals("ro", language(game));
            List<View> objects = game.objects();
            // After these changes, the game must still drop objects and scroll.
            assertTrue(game.play(1000, () -> !objects.containsAll(game.objects())));
            assertTrue(game.scrolling());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void secondOpeningInOneProcessLoadsTheWordsAgain() throws Exception {
        // A first game is fully destroyed before the second one starts in the same process. The
        // second must still show word gifts from the list.
        new Game().controller.pause().stop().destroy();
        Game game = new Game();

        assertTrue(game.play(10000, () -> game.incoming(5) != null));

        String word = word(game.incoming(5));
        assertTrue(word, SHORT_WORDS_16.contains(word));
    }

    /** The word that a word gift carries. */
    private static String word(View gift) {
        // Reads the word from the gift's gift_txt child.
        return ((TextView) gift.findViewById(R.id.gift_txt)).getText().toString();
    }

    private static String language(Game game) {
        // The first locale of the activity's resource configuration is the one the screen shows.
        return game.screen.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /** How far the view moves in the next frame. */
    private static float step(Game game, View view) {
        // Positive when the view moves left, since the objects and layers move towards smaller
        // translations.
        float before = view.getTranslationX();
        game.run(Game.FRAME);
        return before - view.getTranslationX();
    }

    /** An object's step in a frame after its first: objects move at the ground's pace. */
    private static float pace(Game game, View object) {
        game.run(Game.FRAME);
        return step(game, object);
    }
}
