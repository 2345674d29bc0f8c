package com.norvotix.activities;

import com.norvotix.chinese.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: Robolectric starts the manifest's launcher activity through its
 * life cycle, lets the game run on its own clock, with no presses, and prints what the screen
 * shows each second. The README's start command runs it; the test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRestGame {

    @Test
    public void run() throws Exception {
        Game game = new Game();
        System.out.println("Started " + game.screen.getClass().getName());
        for (int second = 1; second <= Integer.getInteger("seconds", 10); second++) {
            game.run(800);
            System.out.printf("%2d s: hearts %s, hints crown %s easy %s smart %s, objects on screen %d, %s%n",
                    second, game.text(R.id.heart_count), game.text(R.id.crown_hint_count),
                    game.text(R.id.easy_hint_count), game.text(R.id.smart_hint_count),
                    game.objects().size(), game.scrolling() ? "game running" : "game ended");
        }
    }
}
