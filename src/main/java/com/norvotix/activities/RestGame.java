/*
 * Runs a one-screen side-scrolling game: a tap makes the bee jump over objects that slide in from
 * the right, while layered backgrounds and a sun strip scroll behind it. Setup waits for the first
 * layout in onCreate, which measures the views and calls startGame. From then on, a Handler tick
 * chain spawns one object, or nothing, about every 500 ms, and each object's own ValueAnimator
 * moves it and checks contact with the bee on every frame. An object's view tag carries its kind
 * (0 obstacle, 1 to 4 counter items, 5 word, -1 already handled), and gameState, read by the
 * ticks, the frame listeners and the lifecycle callbacks, decides whether anything moves. After
 * each 10 s of scheduled tick delay the durations shrink so the game speeds up, and a hit with no
 * hearts left stops it for good because resumeAnimators only leaves GAME_PAUSED.
 */
package com.norvotix.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvotix.chinese.R;
import com.norvotix.widgets.textview.TextViewCustom;

import utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import polygon.Point;
import polygon.Polygon;

import database.DatabaseHelper;
import database.DatabaseProvider;

public class RestGame extends Activity {


    /**
     * Width of objectsContainer plus the bee's width, set once after layout; objects travel this
     * distance, so they enter at the container's right edge and leave a full bee width past its
     * left edge.
     */
    private int containerWidth = 0;

    /**
     * HUD counters; each rises by one when an item of that kind finishes its flight in
     * flyToHintCounter.
     */
    private int crownHintCount = 0;
    private int easyHintCount = 0;
    private int smartHintCount = 0;
    /**
     * Lives: a hit lowers it while above zero, a hit at zero ends the game, and a heart item
     * raises it in flyToHintCounter.
     */
    private int heartCount = 3;

    /**
     * Top of the window's visible frame, subtracted from screen y positions when views are placed
     * in the content root.
     */
    private int statusBarHeight = 0;

    /**
     * Starts as GAME_STOP, so an onResume before the first layout does nothing; startGame sets
     * GAME_ACTIVE.
     */
    private int gameState = GAME_STOP;

    /**
     * Only GAME_ACTIVE lets ticks, object frames and jumps run; pausing moves ACTIVE to PAUSED and
     * resuming moves it back, while STOP has no way out.
     */
    private static final int GAME_ACTIVE = 2;
    private static final int GAME_STOP = 3;
    private static final int GAME_PAUSED = 1;

    /**
     * Fixed base for the bee's speed-up step: each speed-up takes 10% of it, 25 ms, off the wing
     * cycle.
     */
    private long beeBaseDuration = 250;
    /**
     * Current cycle lengths in ms. rescaleAnimatorDurations lowers them and the start methods read
     * them, so an animator rebuilt on resume picks up the latest speed.
     */
    private long bgDuration1 = 40000;
    private long bgDuration2 = 20000;
    private long solDuration = 3000;
    private long beeDuration = 250;

    /**
     * Pixel sizes: iconSize and explosionSize are replaced by drawable intrinsic heights after
     * layout, and bigIconSize is the starting size of a flying heart.
     */
    private int iconSize = 80;
    private int bigIconSize = 120;
    private int explosionSize = 400;

    /**
     * Bee position and size inside objectsContainer; beeY follows the jump so that contact checks
     * see the bee in the air.
     */
    private float beeX = 0;
    private float beeY = 0;
    private int beeWidth = 0;
    private int beeHeight = 0;

    /**
     * Sum of the delays passed to scheduleTick since the last speed-up; reaching 10000 triggers
     * the next one.
     */
    private long elapsedTime = 0;

    /**
     * Handler that posts the tick chain; cancelTick drops it and scheduleTick creates a new one
     * when it is null.
     */
    private Handler handler = null;
    /**
     * The newest tick; a running tick whose instance is no longer stored here exits, which keeps a
     * single chain alive.
     */
    private Runnable tickRunnable = null;

    /**
     * Counter items owed: each makes a later tick spawn a random kind from 2 to 4 instead of an
     * obstacle or a word.
     */
    private int pendingHints = 0;
    /**
     * When above zero, the next tick spawns kind 1 and clears it.
     */
    private int pendingCrownHints = 0;

    /**
     * Kind spawned by the previous tick, used to turn a second obstacle in a row into an empty
     * tick (kind 6).
     */
    private int lastEventType = 0;

    /**
     * Words caught since the last award; eight of them earn one owed counter item.
     */
    private int giftsCaught = 0;

    /**
     * Set after a word spawns so that the next random pick is an obstacle.
     */
    private boolean skipNextEvent = false;

    private float bgOffset1 = 0;
    private float bgOffset2 = 0;
    private float solOffset = 0;
    private float spriteY;
    /**
     * Jump phase: 0 on the ground, 1 rising, 2 falling; a jump can start only from 0.
     */
    private int beeState = 0;
    /**
     * While false, the wing animator keeps running but stops swapping bee frames, so the jump
     * image stays in place.
     */
    private boolean showWingFrames = true;

    private RelativeLayout backLayout;
    private ImageView soareImage;
    private ImageView bgImage1;
    private ImageView bgImage2;
    private ImageView bgImage3;
    private ImageView bgImage4;
    private ImageView solImage1;
    private ImageView solImage2;
    private ImageView easyHintImage;
    private ImageView smartHintImage;
    private ImageView crownHintImage;
    private ImageView heartImage;
    private ImageView beeImage;
    private FrameLayout objectsContainer;
    private RelativeLayout explodeContainer;
    private LinearLayout jumpScreen;

    /**
     * Bee outline points relative to the bee's top-left corner, sampled once after layout and
     * offset by beeX and beeY at each hit test.
     */
    private ArrayList<int[]> targetPoints;
    /**
     * Each start method replaces its field with a new animator; pause and rescale act on whichever
     * one is current.
     */
    private ValueAnimator bgAnimator1;
    private ValueAnimator bgAnimator2;
    private ValueAnimator solAnimator;
    private ValueAnimator beeAnimator;
    /**
     * These are the runs of the objects on screen, paused and resumed with the game.
     */
    private ArrayList<ValueAnimator> objectAnimators = new ArrayList<>();

    /**
     * Drawables for kind-0 objects, reshuffled on each tick; createGiftImage takes the first
     * entry.
     */
    private ArrayList<Integer> giftResIds;

    /**
     * Up to 100 short words from loadWords, or null when the query returns no rows.
     */
    private ArrayList<String> words;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rest_game);

        backLayout = findViewById(R.id.back_btn);
        soareImage = findViewById(R.id.soare_img);
        jumpScreen = findViewById(R.id.jumpScreen);
        explodeContainer = findViewById(R.id.explodeContainer);

        FrameLayout earthContainer = findViewById(R.id.earthContainer);
        solImage1 = findViewById(R.id.solImage1);
        solImage2 = findViewById(R.id.solImage2);

        FrameLayout backgroundContainer1 = findViewById(R.id.backgroundContainer1);
        bgImage1 = findViewById(R.id.bg_1_image1);
        bgImage2 = findViewById(R.id.bg_1_image2);

        FrameLayout backgroundContainer2 = findViewById(R.id.backgroundContainer2);
        bgImage3 = findViewById(R.id.bg_2_image1);
        bgImage4 = findViewById(R.id.bg_2_image2);

        objectsContainer = findViewById(R.id.objectsContainer);
        beeImage = findViewById(R.id.bee_img);

        crownHintImage = findViewById(R.id.crown_hint_image);
        easyHintImage = findViewById(R.id.easy_hint_image);
        smartHintImage = findViewById(R.id.smart_hint_image);
        heartImage = findViewById(R.id.heart_image);

        words = loadWords();
        // Wrapped in an ArrayList because Collections.shuffle reorders it in place on each tick,
        // which the fixed-size Arrays.asList list alone would also allow but not extend.
        giftResIds = new ArrayList<>(Arrays.asList(R.drawable.obstacle_rock, R.drawable.obstacle_spike, R.drawable.obstacle_cactus));

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Spins soareImage around its center, one turn every 4 s, without end.
        RotateAnimation rotate = new RotateAnimation(
                0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(4000);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        soareImage.startAnimation(rotate);

        // Sizes and positions are zero until layout, so everything that needs them, including
        // startGame itself, waits for the first global layout.
        ViewTreeObserver vto = objectsContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so that later layout passes don't sample again and start a second
                // game.
                objectsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                targetPoints = collectCoarseOutline(beeImage);

                beeX = beeImage.getX();
                beeY = beeImage.getY();
                spriteY = beeY;
                beeWidth = beeImage.getMeasuredWidth();
                beeHeight = beeImage.getMeasuredHeight();

                ViewGroup root = findViewById(android.R.id.content);
                statusBarHeight = measureStatusBarHeight(root);

                // The easy_hint drawable's height becomes the start size of flying hint icons, and
                // the explosion drawable's height sizes the explosion square.
                Drawable easyHint = getResources().getDrawable(R.drawable.easy_hint);
                iconSize = easyHint.getIntrinsicHeight();

                Drawable explosion = getResources().getDrawable(R.drawable.explosion);
                explosionSize = explosion.getIntrinsicHeight();

                TextViewCustom hCount = findViewById(R.id.heart_count);
                hCount.setText(String.valueOf(heartCount));

                containerWidth = objectsContainer.getMeasuredWidth() + beeWidth;

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) soareImage.getLayoutParams();
                // The integer division truncates before scaling: with containerWidth 1080 the
                // margin is 1080/100 = 10, times 30 = 300 px rather than 324.
                lp.setMargins(containerWidth/100*30, 0, 0, 0);
                soareImage.setLayoutParams(lp);

                // Called only here, after the measurements above, because the scroll animators
                // read bgImage1's width and startGame derives solDuration from containerWidth.
                startGame();

            }
        });

        // Returning false leaves the touch unconsumed; only the down action asks for a jump, and
        // animateBee ignores it unless the bee is on the ground and the game is active.
        jumpScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    animateBee();
                }
                return false;
            }
        });

    }

    // Right after a word gift an obstacle follows; otherwise a word gift or an obstacle with equal odds.
    private int pickEventType() {
        if (skipNextEvent) {
            skipNextEvent = false;
            return 0;
        }

        // nextInt(2) yields 0 or 1, so 0 gives a word (5) and 1 gives an obstacle (0).
        if (new Random().nextInt(2) != 1) return 5;

        return 0;
    }

    /**
     * Builds the next tick and posts it after delay. The exception is a call that completes 10 s
     * of accumulated delay: the tick built then is never posted, and a speed-up runs after twice
     * the delay and starts a new chain. Starting from 0, twenty calls with 500 reach 10000, so
     * about every twentieth tick hands over to a speed-up.
     */
    private void scheduleTick(long delay) {
        if (handler == null) {
            handler = new Handler();
        }

        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // A tick that a newer chain replaced exits too, so a pause and resume between two
                // ticks, or a speed-up after them, leaves one chain.
                if (gameState != GAME_ACTIVE || tickRunnable != this) return;

                // Shuffled so that createGiftImage, which takes the first entry, shows a random
                // obstacle drawable.
                Collections.shuffle(giftResIds);

                // Every eighth caught word becomes one owed counter item; the count then resets,
                // so the ninth word starts a new round.
                if (giftsCaught >= 8) {
                    pendingHints++;
                    giftsCaught = 0;
                }

                int eventType;

                // Priority order: a crown item first, then an owed counter item (nextInt(3)+2
                // gives 2, 3 or 4, meaning easy, smart or heart), then the random pick.
                if (pendingCrownHints > 0) {
                    eventType = 1;
                    pendingCrownHints = 0;
                } else {
                    if (pendingHints > 0) {
                        eventType = new Random().nextInt(3) + 2;
                        pendingHints--;
                    } else {
                        eventType = pickEventType();
                    }
                }

                // Two obstacles never come back to back; the second becomes kind 6, which spawns
                // nothing and leaves a 500 ms gap. Because lastEventType starts at 0, a first pick
                // of 0 also becomes an empty tick.
                if (lastEventType == 0 && eventType == 0) eventType = 6;

                // Cleared on every tick so that a flag set by a word is not carried past a tick
                // that took the crown or counter-item path instead of pickEventType.
                skipNextEvent = false;

                if (eventType == 0) {
                    ImageView gift = createGiftImage();
                    if (gift != null) {
                        dropGift(gift);
                    }
                } else if (eventType == 5) {
                    RelativeLayout gift = createWordGift();
                    if (gift != null) {
                        // Set only when a word view was actually created, so a missing inflater
                        // doesn't force the next obstacle.
                        skipNextEvent = true;
                        dropGift(gift);
                    }
                } else if (eventType != 6) {
                    RelativeLayout giftLayout = createGiftLayout(eventType);
                    if (giftLayout != null) {
                        dropGift(giftLayout);
                    }
                }

                // Recorded even for kind 6, so the check above blocks an obstacle only directly
                // after another obstacle.
                lastEventType = eventType;

                long nextDelay = 500;
                // The chain re-posts itself only while the game is active. After a pause or stop
                // the next tick exits, and resumeAnimators starts a new chain with
                // scheduleTick(0), which the old chain's tick also leaves to it.
                if (gameState == GAME_ACTIVE) {
                    scheduleTick(nextDelay);
                }
            }
        };

        // Counts requested delays rather than wall time, so time spent paused is not counted and a
        // resume's scheduleTick(0) adds nothing, while the speed-up's scheduleTick(1000) adds
        // 1000.
        elapsedTime += delay;
        if (elapsedTime >= 10000) {
            elapsedTime = 0;

            // Waiting twice the delay (1000 ms for 500) leaves a gap with no new objects before
            // the speed-up. This runnable is posted on its own Handler, so cancelTick cannot
            // remove it. The gameState check keeps it from restarting ticks after a pause or stop,
            // and its new chain replaces one that a resume started meanwhile.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gameState == GAME_ACTIVE) {
                        rescaleAnimatorDurations();
                        scheduleTick(1000);
                    }
                }
            }, delay * 2L);

        } else {
            handler.postDelayed(tickRunnable, delay);
        }
    }

    /**
     * Called on destroy. It removes the pending tick from the chain's Handler, drops the Handler
     * and the tick, and marks the game stopped, so a tick that is already running exits at its
     * state check.
     */
    private void cancelTick() {
        if (handler != null) {
            if (tickRunnable != null) {
                handler.removeCallbacks(tickRunnable);
            }
            handler = null;
        }
        tickRunnable = null;
        gameState = GAME_STOP;
    }

    private void pauseAnimators() {
        // Acts only on an active game, so a stopped game stays stopped. It pauses every animator,
        // including each object's run, so objects keep their places; the pending tick is not
        // removed but ends the chain when it sees GAME_PAUSED.
        if (gameState == GAME_ACTIVE) {
            if (bgAnimator1 != null) {
                bgAnimator1.pause();
            }
            if (bgAnimator2 != null) {
                bgAnimator2.pause();
            }
            if (solAnimator != null) {
                solAnimator.pause();
            }

            if (beeAnimator != null) {
                beeAnimator.pause();
            }
            for (ValueAnimator objectAnimator : objectAnimators) {
                objectAnimator.pause();
            }
            gameState = GAME_PAUSED;
        }
    }

    private void resumeAnimators() {
        if (gameState == GAME_PAUSED) {
            // Resuming builds new background and sun animators, so scrolling restarts from the
            // beginning at the current sped-up durations and the paused animators are dropped; the
            // bee's wing animator and the objects' runs go on where they stopped. If any of them
            // was never created, the game stays paused.
            if (bgAnimator1 != null && bgAnimator2 != null && solAnimator != null) {
                startBackgroundAnimator1();
                startBackgroundAnimator2();
                startSunAnimator();
                beeAnimator.resume();
                for (ValueAnimator objectAnimator : objectAnimators) {
                    objectAnimator.resume();
                }
                scheduleTick(0);
                gameState = GAME_ACTIVE;
            }
        }
    }

    private void startGame() {
        // The sun strip gets 1.46 ms per pixel of containerWidth, so 1080 gives 1576 ms per loop.
        // The state must be active before scheduleTick(0), because a tick exits otherwise.
        solDuration = (long) (containerWidth * 1.46F);
        gameState = GAME_ACTIVE;
        startBackgroundAnimator1();
        startBackgroundAnimator2();
        startSunAnimator();
        scheduleTick(0);
        startBeeAnimator();
    }

    /**
     * Game over: pauses the scroll and wing animators but leaves object runs going. Their frame
     * listeners return at once under GAME_STOP, so objects freeze on screen, and the tick chain
     * ends at its next check. resumeAnimators only leaves GAME_PAUSED, so nothing restarts.
     */
    private void stopAllAnimators() {
        if (bgAnimator1 != null) {
            bgAnimator1.pause();
        }
        if (bgAnimator2 != null) {
            bgAnimator2.pause();
        }
        if (solAnimator != null) {
            solAnimator.pause();
        }
        if (beeAnimator != null) {
            beeAnimator.pause();
        }
        gameState = GAME_STOP;
    }

    // Speeds everything up, keeping each animator's current progress.
    private void rescaleAnimatorDurations() {
        // The sun step is 10% of the starting sun duration, so sun speed-ups are equal steps. With
        // containerWidth 1000 the base is 1460 ms and each step takes 146 ms, reaching 0 after ten
        // speed-ups; dropGift then stops the game at the next spawned object.
        long baseSolDuration = (long) (containerWidth * 1.46f);
        long solStep = (long) (baseSolDuration / 100F * 10F);

        // Background 1 loses 4000 ms per step (40000, 36000, ..., 4000), and a tenth step's 0 is
        // clamped back to 4000. Background 2 loses 2000 ms per step from 20000. The wing cycle
        // loses 25 ms from 250, and values below zero become 20 ms.
        bgDuration1 = bgAnimator1.getDuration() - 4000;
        bgDuration2 = bgAnimator2.getDuration() - 2000;
        solDuration = solAnimator.getDuration() - solStep;
        beeDuration = beeAnimator.getDuration() - (long) ((beeBaseDuration / 100F) * 10);

        // These floors catch a step that overshoots. The sun has none; a negative sun duration
        // ends the game instead.
        if (bgDuration1 <= 0) bgDuration1 = 4000L;
        if (bgDuration2 <= 0) bgDuration2 = 2000L;
        if (beeDuration < 0) beeDuration = 20L;

        if (solDuration < 0) {
            stopAllAnimators();
        } else {
            // Each animator keeps the same fraction of its cycle, since (100f / duration * time) /
            // 100 equals time / duration. Play time 10000 of 40000 is 0.25, so with 36000 the play
            // time becomes 9000 and the layer doesn't jump. The wing animator is not rescaled
            // here; it reads beeDuration at its next repeat.
            if (bgAnimator1 != null) {
                long duration = bgAnimator1.getDuration();
                long time = bgAnimator1.getCurrentPlayTime();
                bgAnimator1.setDuration(bgDuration1);

                float progress = (100f / duration * time) / 100F;
                time = (long) (bgDuration1 * progress);

                bgAnimator1.setCurrentPlayTime(time);
            }
            if (bgAnimator2 != null) {
                long duration = bgAnimator2.getDuration();
                long time = bgAnimator2.getCurrentPlayTime();
                bgAnimator2.setDuration(bgDuration2);
                float progress = (100f / duration * time) / 100F;
                time = (long) (bgDuration2 * progress);
                bgAnimator2.setCurrentPlayTime(time);
            }
            if (solAnimator != null) {
                long duration = solAnimator.getDuration();
                long time = solAnimator.getCurrentPlayTime();
                solAnimator.setDuration(solDuration);
                float progress = (100f / duration * time) / 100F;
                time = (long) (solDuration * progress);
                solAnimator.setCurrentPlayTime(time);
            }
        }
    }

    /**
     * Reads up to 100 random translations shorter than 8 characters for a fixed language ID, from
     * a database attached under a schema named after that ID. It closes the cursor on both paths,
     * and returns null rather than an empty list when the cursor is null or has no rows.
     */
    private ArrayList<String> loadWords() {
        int cLangID = 16;

        String tableName = "Words_" + cLangID;
        ArrayList<String> listWords = new ArrayList<>();

        DatabaseHelper dbHelper = DatabaseProvider.getHelper(this);
        dbHelper.attachDatabase(this, tableName);
        String query = "Select LanguageTranslation from " + tableName + ".WordTranslations where LanguageID = " + cLangID + " and LENGTH(LanguageTranslation) < 8 Order by Random() Limit 100 ";
        Cursor cursor = dbHelper.rawQuery(query);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String entry = cursor.getString(0);
                listWords.add(entry);
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        return listWords;
    }

    /**
     * Traces the visible pixels (alpha above zero) of an object image into polygon vertices, in
     * order around it. First come left edges from the bottom row upward every 40 rows, then top
     * edges every 30 columns from left to right, then right edges every 40 rows from the top
     * downward. Consecutive points therefore run around the shape, and the polygon closes along
     * the bottom. For a 100x90 view the rows are 89, 49, 9 and 0, 40, 80, and the columns are 0,
     * 30, 60, 90; a row or column with no visible pixel adds no point.
     */
    private ArrayList<int[]> collectFineOutline(View view) {
        ArrayList<int[]> pts = new ArrayList<>();

        // Pixels are read at view-measured coordinates, so this relies on the bitmap being at
        // least as large as the view's measured size.
        Bitmap bmp = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();

        int step = 40;
        int columnStep = 30;

        for (int y = h - 1; y > 0; y -= step) {
            if (y < h) {
                for (int x = 0; x < w; x++) {
                    if (x < w) {
                        if (Color.alpha(bmp.getPixel(x, y)) > 0) {
                            pts.add(new int[]{x, y});
                            break;
                        }
                    }
                }
            }
        }
        for (int x = 0; x < w; x += columnStep) {
            if (x < w) {
                for (int y = 0; y < h; y++) {
                    if (y < h) {
                        if (Color.alpha(bmp.getPixel(x, y)) > 0) {
                            pts.add(new int[]{x, y});
                            break;
                        }
                    }
                }
            }
        }

        for (int y = 0; y < h; y += step) {
            if (y < h) {
                for (int x = w - 1; x > 0; x--) {
                    if (x < w) {
                        if (Color.alpha(bmp.getPixel(x, y)) > 0) {
                            pts.add(new int[]{x, y});
                            break;
                        }
                    }
                }
            }
        }
        return pts;
    }

    /**
     * The visible frame's top equals the status bar height when the bar is shown; zero or a
     * negative value gives 0.
     */
    private int measureStatusBarHeight(final ViewGroup root) {
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        int h = r.top;
        return h <= 0 ? 0 : h;
    }


    /**
     * Samples the bee: the lowest visible pixel in every 35th column from left to right, then the
     * rightmost visible pixel in every 35th row from the bottom upward. These are the bee's bottom
     * and right sides, which face objects arriving from the right along the bottom. Both scans
     * stop before row and column 0; a width of 100 gives columns 0, 35 and 70.
     */
    private ArrayList<int[]> collectCoarseOutline(View view) {
        ArrayList<int[]> pts = new ArrayList<>();

        Bitmap bmp = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();

        int step = 35;

        for (int x = 0; x < w; x += step) {
            if (x < w) {
                for (int y = h - 1; y > 0; y--) {
                    if (Color.alpha(bmp.getPixel(x, y)) > 0) {
                        pts.add(new int[]{x, y});
                        break;
                    }
                }
            }
        }

        for (int y = h - 1; y > 0; y -= step) {
            if (y < h) {
                for (int x = w - 1; x > 0; x--) {
                    if (Color.alpha(bmp.getPixel(x, y)) > 0) {
                        pts.add(new int[]{x, y});
                        break;
                    }
                }
            }
        }

        return pts;
    }

    /**
     * Centers a square of explosionSize on the hit point through its margins: size 400 at (500,
     * 300) gives margins of 300 and 100. The square grows from nothing over 600 ms, shrinks back
     * over another 600 ms through the single reverse repeat, and is removed when the animation
     * ends.
     */
    private void showExplosion(int touchX, int touchY) {
        ImageView explode = new ImageView(this);
        explode.setImageDrawable(getDrawable(R.drawable.explosion));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(explosionSize, explosionSize);
        lp.setMargins(touchX - explosionSize / 2, touchY - explosionSize / 2, 0, 0);
        explodeContainer.addView(explode, lp);

        ScaleAnimation scaleAnim = new ScaleAnimation(
                0f,
                1f,
                0f,
                1f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        scaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnim.setDuration(600);
        scaleAnim.setRepeatMode(ScaleAnimation.REVERSE);
        scaleAnim.setRepeatCount(1);
        explode.startAnimation(scaleAnim);

        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                explodeContainer.removeView(explode);
            }
        });
    }

    // Tests whether any outline point of the bee lies inside the polygon built from the object's outline.
    private boolean checkHit(View view) {
        // Object outline points are relative to the view, so adding getX and getY, which include
        // the current translation, places them where the object is drawn in this frame.
        ArrayList<int[]> pts = collectFineOutline(view);
        int x = (int) view.getX();
        int y = (int) view.getY();

        Polygon.Builder builder = new Polygon.Builder();

        for (int[] pt : pts) {
            int px = pt[0] + x;
            int py = pt[1] + y;
            Point point = new Point(px, py);
            builder.addVertex(point);
        }

        Polygon outline = builder.build();

        // Bee points are offset from beeX and beeY in the same way. The first point found inside
        // the polygon ends the search and places the explosion, so a call shows at most one
        // explosion.
        for (int[] pt : targetPoints) {
            int btx = (int) beeX + pt[0];
            int bty = (int) beeY + pt[1];

            Point point = new Point(btx, bty);

            if (outline.contains(point)) {
                showExplosion(btx, bty);
                return true;
            }
        }

        return false;
    }

    /**
     * Shuffles the word list and shows its first entry, so the same word can come up on several
     * spawns. Tag 5 marks the view as a word for dropGift. It returns null only when no inflater
     * is available, and then nothing is added.
     */
    private RelativeLayout createWordGift() {
        Collections.shuffle(words);
        String word = words.get(0);

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            RelativeLayout giftLayout = (RelativeLayout) inflater.inflate(
                    R.layout.rest_game_gift_word_layout,
                    objectsContainer,
                    false);
            TextViewCustom giftTxt = giftLayout.findViewById(R.id.gift_txt);
            giftLayout.setTag(5);
            giftTxt.setText(word);

            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            p.gravity = Gravity.BOTTOM;

            objectsContainer.addView(giftLayout, p);

            return giftLayout;
        } else {
            return null;
        }
    }

    /**
     * Builds a kind-0 obstacle from the first drawable of the list shuffled on this tick, and
     * places it at the bottom of the container, where dropGift moves it sideways.
     */
    private ImageView createGiftImage() {
        int gId = giftResIds.get(0);

        ImageView giftImg = new ImageView(this);
        giftImg.setImageDrawable(getDrawable(gId));
        giftImg.setTag(0);

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

        p.gravity = Gravity.BOTTOM;

        objectsContainer.addView(giftImg, p);
        return giftImg;
    }

    private RelativeLayout createGiftLayout(int giftObjectType) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            RelativeLayout layout = (RelativeLayout) inflater.inflate(
                    R.layout.rest_game_gift_layout,
                    objectsContainer,
                    false);

            ImageView giftImg = layout.findViewById(R.id.gift_img);
            // Each handled kind from 1 to 4 overwrites this tag with itself. Kinds 2 to 4 also set
            // the icon, while kind 1 keeps the layout's own image.
            layout.setTag(0);

            switch (giftObjectType) {
                case 1:
                    layout.setTag(giftObjectType);
                    break;

                case 2:
                    layout.setTag(giftObjectType);
                    giftImg.setBackground(getDrawable(R.drawable.easy_hint));
                    break;

                case 3:
                    layout.setTag(giftObjectType);
                    giftImg.setBackground(getDrawable(R.drawable.smart_hint));
                    break;

                case 4:
                    layout.setTag(giftObjectType);
                    giftImg.setBackground(getDrawable(R.drawable.heart));
                    break;

            }

            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            p.gravity = Gravity.BOTTOM;

            objectsContainer.addView(layout, p);
            return layout;
        } else {
            return null;
        }
    }

    /**
     * Replaces a caught word with a floating copy of its text in the content root. The word's view
     * leaves objectsContainer at once, and the copy moves from the word's screen position to
     * soareImage's over 1200 ms while it fades out, then is removed.
     */
    private void showGiftText(View txtView) {
        int[] giftPos = new int[2];
        int[] soarePos = new int[2];
        txtView.getLocationOnScreen(giftPos);
        TextViewCustom txtGift = new TextViewCustom(this);

        ViewGroup root = findViewById(android.R.id.content);

        if (root != null) {
            root.addView(txtGift);
            txtGift.setTextColor(getResources().getColor(R.color.text_type_1_color));
            int textSize = getResources().getDimensionPixelSize(R.dimen.normal_text_size);
            txtGift.setTextSize(textSize);
            TextViewCustom sourceTxt = txtView.findViewById(R.id.gift_txt);
            String giftTxtVal = sourceTxt.getText().toString();
            txtGift.setText(giftTxtVal);

            objectsContainer.removeView(txtView);
            int startX = giftPos[0];
            // Both the start and the target drop statusBarHeight, which turns screen y into the
            // content root's y when the root begins at the visible frame's top.
            int startY = giftPos[1] - statusBarHeight;

            soareImage.getLocationOnScreen(soarePos);
            int targetX = soarePos[0];
            int targetY = soarePos[1] - statusBarHeight;

            txtGift.setX(startX);
            txtGift.setY(startY);

            int animDuration = 1200;
            txtGift.animate().x(targetX).y(targetY).setDuration(animDuration).start();

            AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
            alphaAnim.setDuration(animDuration);
            alphaAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            txtGift.startAnimation(alphaAnim);

            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    root.removeView(txtGift);
                }
            });

        }
    }

    /**
     * Sends a caught counter item to its HUD icon. The item is hidden, and a copy flies from the
     * item's screen position to the icon over 1500 ms while its side animates from the start size
     * to easyHintImage's width. On arrival the copy is removed and that type's counter goes up by
     * one.
     */
    private void flyToHintCounter(final View view, final int type) {
        int[] startLoc = new int[2];
        int startW = iconSize;
        view.getLocationOnScreen(startLoc);

        final int startXFly = startLoc[0];
        int startYFly = startLoc[1];

        int[] endLoc = new int[2];
        int drawable = 0;

        switch (type) {
            case 1:
                crownHintImage.getLocationOnScreen(endLoc);
                break;

            case 2:
                easyHintImage.getLocationOnScreen(endLoc);
                drawable = R.drawable.easy_hint;
                break;

            case 3:
                smartHintImage.getLocationOnScreen(endLoc);
                drawable = R.drawable.smart_hint;
                break;

            case 4:
                startW = bigIconSize;
                // heartCount rises as soon as the heart is caught, so a hit during the flight
                // already uses the new life, while the label changes only on arrival.
                heartCount++;
                heartImage.getLocationOnScreen(endLoc);
                drawable = R.drawable.heart;
                break;
        }

        int endXFly = endLoc[0];
        int endYFly = endLoc[1] - statusBarHeight;
        startYFly -= statusBarHeight;

        view.setVisibility(View.INVISIBLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            final ImageView iconFly = new ImageView(this);
            iconFly.setBackground(getDrawable(drawable));

            ViewGroup root = findViewById(android.R.id.content);
            if (root != null) {
                root.addView(iconFly);
                iconFly.setX(startXFly);
                iconFly.setY(startYFly);

                int duration = 1500;
                iconFly.animate().x(endXFly).y(endYFly).setDuration(duration).start();

                // The size animator's end drives the counter update; it runs the same 1500 ms as
                // the move, so the count changes as the copy reaches the icon.
                ValueAnimator sizeAnimator = ValueAnimator.ofInt(startW, easyHintImage.getMeasuredWidth());
                sizeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (int) animation.getAnimatedValue();
                        ViewGroup.LayoutParams params = iconFly.getLayoutParams();
                        params.height = value;
                        params.width = value;
                        iconFly.setLayoutParams(params);
                    }
                });
                sizeAnimator.setDuration(duration);
                sizeAnimator.start();

                sizeAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        root.removeView(iconFly);
                        TextViewCustom textCount;
                        switch (type) {
                            case 1:
                                textCount = findViewById(R.id.crown_hint_count);
                                if (textCount != null) {
                                    crownHintCount++;
                                    textCount.setText(String.valueOf(crownHintCount));
                                }
                                break;

                            case 2:
                                textCount = findViewById(R.id.easy_hint_count);
                                if (textCount != null) {
                                    easyHintCount++;
                                    textCount.setText(String.valueOf(easyHintCount));
                                }
                                break;

                            case 3:

                                textCount = findViewById(R.id.smart_hint_count);
                                if (textCount != null) {
                                    smartHintCount++;
                                    textCount.setText(String.valueOf(smartHintCount));
                                }
                                break;

                            case 4:
                                textCount = findViewById(R.id.heart_count);
                                if (textCount != null) {
                                    textCount.setText(String.valueOf(heartCount));
                                }
                                break;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }
    }

    /**
     * A jump rises by twice the bee's height over 400 ms with deceleration, then falls back over
     * another 400 ms through the single reverse repeat; a bee 100 px tall peaks 200 px up. beeY is
     * refreshed from getY on each frame so that contact checks follow the jump.
     */
    private void animateBee() {
        if (beeState == 0 && gameState == GAME_ACTIVE) {
            // Set here as well as in onAnimationStart because the listener is added only after
            // start, so the start callback may already have gone out.
            beeState = 1;
            showWingFrames = false;
            beeImage.setImageDrawable(getDrawable(R.drawable.heart));
            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setRepeatMode(ValueAnimator.REVERSE);
            anim.setRepeatCount(1);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(400);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (float) animation.getAnimatedValue();
                    float offsetY = -(beeImage.getMeasuredHeight() * 2f * progress);

                    beeImage.setTranslationY(offsetY);
                    beeY = beeImage.getY();
                }
            });
            anim.start();
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    beeState = 1;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (beeState == 2) {
                        beeState = 0;
                        showWingFrames = true;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // The falling leg switches to an accelerate-decelerate curve and sets state 2,
                    // which onAnimationEnd needs to return the bee to 0 and resume the wing
                    // frames.
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    beeState = 2;
                }
            });
        }
    }

    private void startBeeAnimator() {
        // Values 0 to 4 select the frames bee_0 to bee_4, and frames change only while
        // showWingFrames is true.
        beeAnimator = ValueAnimator.ofInt(0, 4);
        beeAnimator.setInterpolator(new LinearInterpolator());
        beeAnimator.setRepeatCount(ValueAnimator.INFINITE);
        beeAnimator.setRepeatMode(ValueAnimator.RESTART);
        beeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();

                if (showWingFrames) {
                    beeImage.setImageDrawable(getDrawable(Utils.getDrawableId(RestGame.this, "bee_" + value)));
                }
            }
        });
        beeAnimator.setDuration(beeDuration);
        beeAnimator.start();
        beeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Reapplying beeDuration on each repeat is how speed-ups reach the wing animation,
                // since rescaleAnimatorDurations only changes the field.
                beeAnimator.setDuration(beeDuration);
            }
        });
    }

    /**
     * Loops two copies of a layer. image1 slides from one width right of its place back to it,
     * while image2, one width further left, leaves on the left, so the pair tiles without a gap
     * and restarts seamlessly. With width 1000 and value 250, image1 sits at 750 and image2 at
     * -250.
     */
    private void startBackgroundAnimator1() {
        final float startTrans = bgImage1.getWidth();
        bgAnimator1 = ValueAnimator.ofFloat(0f, startTrans);
        bgAnimator1.setRepeatCount(ValueAnimator.INFINITE);
        bgAnimator1.setInterpolator(new LinearInterpolator());
        bgAnimator1.setDuration(bgDuration1);
        bgAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bgOffset1 = startTrans - (float) animation.getAnimatedValue();
                bgImage1.setTranslationX(bgOffset1);
                bgImage2.setTranslationX(bgOffset1 - startTrans);
            }
        });
        bgAnimator1.start();
    }

    private void startBackgroundAnimator2() {

        // Uses bgImage1's width for this layer as well, so both layers and the sun assume the same
        // width.
        final float startTrans = bgImage1.getWidth();
        bgAnimator2 = ValueAnimator.ofFloat(0f, startTrans);
        bgAnimator2.setRepeatCount(ValueAnimator.INFINITE);
        bgAnimator2.setInterpolator(new LinearInterpolator());
        bgAnimator2.setDuration(bgDuration2);
        bgAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bgOffset2 = startTrans - (float) animation.getAnimatedValue();
                bgImage3.setTranslationX(bgOffset2);
                bgImage4.setTranslationX(bgOffset2 - startTrans);
            }
        });
        bgAnimator2.start();
    }

    /**
     * Drives the same two-image tiling from a 0 to 1 fraction: 0.25 with width 1000 puts solImage1
     * at 750 and solImage2 at -250.
     */
    private void startSunAnimator() {
        final float startTrans = bgImage1.getWidth();
        solAnimator = ValueAnimator.ofFloat(0f, 1f);
        solAnimator.setRepeatCount(ValueAnimator.INFINITE);
        solAnimator.setInterpolator(new LinearInterpolator());
        solAnimator.setDuration(solDuration);
        solAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float elapsed = (float) animation.getAnimatedValue();
                solOffset = startTrans - (elapsed * startTrans);
                solImage1.setTranslationX(solOffset);
                solImage2.setTranslationX(solOffset - startTrans);
            }
        });
        solAnimator.start();
    }

    /**
     * Moves a spawned object across the container and checks it against the bee on every frame.
     * The run lasts solDuration per pixel of solImage1's width, times the distance, so objects
     * match the sun's speed. With solDuration 1460, a width of 1000 and a distance of 1100 px, the
     * run lasts 1606 ms.
     */
    private void dropGift(final View gView) {
        final float offsetWidth = containerWidth;
        ValueAnimator objectAnimator = ValueAnimator.ofFloat(0f, 1f);
        objectAnimator.setInterpolator(new LinearInterpolator());

        long objectDuration = (long) (((float) solDuration / solImage1.getWidth()) * (gView.getMeasuredWidth() + offsetWidth));

        // Once speed-ups bring solDuration to zero or below, objectDuration is not positive and
        // the game stops here.
        if (objectDuration > 0) {
            objectAnimator.setDuration(objectDuration);
            objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (gameState != GAME_ACTIVE) return;

                    float progress = (float) animation.getAnimatedValue();
                    // At progress 0, xPos is containerWidth minus beeWidth, the container's own
                    // width; at 1 it is -beeWidth.
                    float xPos = offsetWidth - (offsetWidth * progress) - beeWidth;
                    gView.setTranslationX(xPos);

                    int status = (int) gView.getTag();

                    boolean touched = false;

                    // Box test first: the object's left edge has reached the bee's right edge, and
                    // the bee's bottom is below the object's top. It has no left bound, so it
                    // stays true after the object has passed, and the -1 tag is what stops
                    // repeated handling.
                    if (beeX + beeWidth >= xPos) {

                        if (beeY + beeHeight > gView.getY()) {
                            touched = true;
                        }
                    }

                    // -1 marks an object that was already handled
                    if (status == -1 || !touched) return;

                    // An obstacle runs the pixel test on every frame while the box test holds and
                    // until it hits. A hit tags it -1, so one obstacle costs at most one life.
                    // With no hearts left, the bee shows the heart drawable and the game stops.
                    if (status == 0) {
                        boolean hit = checkHit(gView);
                        if (hit) {
                            gView.setTag(-1);
                            if (heartCount > 0) {
                                heartCount--;
                                TextViewCustom hCount = findViewById(R.id.heart_count);
                                hCount.setText(String.valueOf(heartCount));
                            } else {
                                beeImage.setImageDrawable(getDrawable(R.drawable.heart));
                                stopAllAnimators();
                            }
                        }
                    } else {
                        // Items are taken on the first frame of box contact without the pixel
                        // test; caught words count toward the next owed counter item.
                        if (status == 5) {
                            showGiftText(gView);
                            giftsCaught++;
                        } else {
                            flyToHintCounter(gView, status);
                        }
                        gView.setTag(-1);
                    }
                }
            });

            objectAnimator.start();
            // Kept in objectAnimators so that pause and resume reach every object's run until it
            // ends.
            objectAnimators.add(objectAnimator);
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    objectAnimators.remove(animation);
                    // Views are removed only while the game is active. A pause pauses the runs, so
                    // only an object whose run ends after a stop stays in the container.
                    if (gameState == GAME_ACTIVE) {
                        objectsContainer.removeView(gView);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            stopAllAnimators();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the stored app language before the framework handles the new configuration.
        Utils.applyAppLanguage(this, Utils.getAppLanguage(this));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The lifecycle drives pausing and resuming; under GAME_STOP, before the first layout or after
     * a game over, both calls do nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseAnimators();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeAnimators();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the tick chain once the activity is gone; a speed-up runnable still pending on its
        // own Handler then finds GAME_STOP and does nothing.
        cancelTick();
    }

}
