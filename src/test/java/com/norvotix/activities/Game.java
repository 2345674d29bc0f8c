package com.norvotix.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvotix.chinese.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The rest game as the app starts it: the manifest's launcher activity, driven frame by frame on
 * Robolectric's clock, with a player's presses.
 */
final class Game {
    /** Robolectric's default choreographer frame delay. */
    static final long FRAME = 15;

    final ActivityController<? extends Activity> controller;
    final Activity screen;
    private final long start;

    /** Starts the activity that the manifest names as the launcher, the way the home screen does. */
    @SuppressWarnings("unchecked")
    Game() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norvotix.chinese");
        ShadowChoreographer.setPaused(true);
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher, intent).setup();
        screen = controller.get();
        // The game starts after the first layout, on the first frame.
        runUntil(1000, () -> view(R.id.objectsContainer).getWidth() > 0);
        start = SystemClock.uptimeMillis();
    }

    /** Milliseconds since the game started. */
    long clock() {
        return SystemClock.uptimeMillis() - start;
    }

    <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void run(long ms) {
        for (long t = 0; t < ms; t += FRAME) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME));
        }
    }

    /** Runs frame by frame until the condition holds; false when it did not within ms. */
    boolean runUntil(long ms, BooleanSupplier condition) {
        for (long t = 0; t < ms; t += FRAME) {
            if (condition.getAsBoolean()) return true;
            run(FRAME);
        }
        return condition.getAsBoolean();
    }

    /**
     * Runs like runUntil, and presses as a player does: when an obstacle is at most 200 ms from
     * the bee's front, so that the bee is high while it passes.
     */
    boolean play(long ms, BooleanSupplier condition) {
        Map<View, Float> last = new HashMap<>();
        return runUntil(ms, () -> {
            for (View obstacle : objects()) {
                if (!Integer.valueOf(0).equals(obstacle.getTag())) continue;
                Float before = last.put(obstacle, obstacle.getTranslationX());
                float perFrame = before == null ? 0 : before - obstacle.getTranslationX();
                View bee = view(R.id.bee_img);
                float ahead = obstacle.getTranslationX() - bee.getX() - bee.getWidth();
                if (perFrame > 0 && ahead >= 0 && ahead / perFrame * FRAME <= 200) press();
            }
            return condition.getAsBoolean();
        });
    }

    /** The objects that run towards the bee, in objectsContainer beside the bee. */
    List<View> objects() {
        ViewGroup container = view(R.id.objectsContainer);
        List<View> objects = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getId() != R.id.bee_img) objects.add(container.getChildAt(i));
        }
        return objects;
    }

    /** The first object on screen that has one of these tags (it is not handled yet), or null. */
    View incoming(Integer... tags) {
        for (View object : objects()) {
            if (Arrays.asList(tags).contains(object.getTag())) return object;
        }
        return null;
    }

    /** The views that the screen's content holds now and did not hold before. */
    List<View> shownSince(List<View> before) {
        ViewGroup root = view(android.R.id.content);
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (!before.contains(root.getChildAt(i))) shown.add(root.getChildAt(i));
        }
        return shown;
    }

    /** A finger's press on the play area. */
    void press() {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
        view(R.id.jumpScreen).dispatchTouchEvent(down);
        down.recycle();
    }

    /** True when the far background layer moves within the next 200 ms. */
    boolean scrolling() {
        float before = view(R.id.bg_1_image1).getTranslationX();
        run(200);
        return before != view(R.id.bg_1_image1).getTranslationX();
    }

    int drawableOf(int id) {
        return resId(((ImageView) view(id)).getDrawable());
    }

    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
