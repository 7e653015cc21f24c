package com.dalrevan.ChiKuneDoLite;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the launcher activity with its game loop, plays a touch script and
 * writes the shots as PNG files under target/screens/. Script lines, times in ms from the start
 * and positions in surface pixels: "1200 down 400 300", "1250 move 410 300", "1300 up 410 300",
 * "2000 shot title". "T restart" closes the activity and starts the launcher again (a second start
 * in the same app files). "T when COND NAME DELAY [NAME DELAY ...]": once the "when" lines before it
 * have fired, the next time the game comes to COND (FIELD=VALUE of the game view, e.g. phase=200),
 * shot NAME DELAY ms later; a NAME "down:X:Y" or "up:X:Y" is a touch instead. "T every P U EVENT"
 * repeats "EVENT" (e.g. "down 400 300") at T, T + P, ... before U.
 * Run: mvn test -Dtest=Start -Dscript=FILE [-Dsize=800x480]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final ArrayDeque<String[]> watches = new ArrayDeque<>();
    private boolean seen = true;
    private long entered;
    private int next = 3;
    private File screens;

    @Test
    public void run() throws Exception {
        String[] size = System.getProperty("size", "800x480").split("x");
        RuntimeEnvironment.setQualifiers("w" + size[0] + "dp-h" + size[1] + "dp-land-mdpi");
        String script = System.getProperty("script");
        screens = new File("target/screens");
        screens.mkdirs();
        Host host = new Host(true);
        List<String[]> events = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(script))) {
            String[] word = line.trim().split("\\s+");
            if (word.length < 2 || word[0].startsWith("#")) {
                continue;
            }
            if (!word[1].equals("every")) {
                events.add(word);
                continue;
            }
            for (long t = Long.parseLong(word[0]); t < Long.parseLong(word[3]); t += Long.parseLong(word[2])) {
                String[] event = Arrays.copyOfRange(word, 3, word.length);
                event[0] = Long.toString(t);
                events.add(event);
            }
        }
        events.sort(Comparator.comparingLong(word -> Long.parseLong(word[0])));
        long start = System.currentTimeMillis();
        for (String[] word : events) {
            long at = start + Long.parseLong(word[0]);
            while (System.currentTimeMillis() < at) {
                Host.idle();
                watch(host);
                Thread.sleep(5);
            }
            switch (word[1]) {
                case "down":
                case "move":
                case "up":
                    int action = word[1].equals("down") ? MotionEvent.ACTION_DOWN
                            : word[1].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
                    host.touch(action, Float.parseFloat(word[2]), Float.parseFloat(word[3]));
                    break;
                case "shot":
                    shot(host, word[2]);
                    break;
                case "restart":
                    host.controller.pause().stop().destroy();
                    host = new Host(true);
                    break;
                case "when":
                    watches.add(word);
                    break;
                default:
                    throw new IllegalArgumentException(String.join(" ", word));
            }
        }
        host.controller.pause().stop().destroy();
    }

    private void shot(Host host, String name) throws IOException {
        Bitmap shot = host.snapshot();
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot " + name);
    }

    /** Plays the shots and touches of the first waiting "when" line once its condition comes. */
    private void watch(Host host) throws Exception {
        String[] word = watches.peek();
        if (word == null) {
            return;
        }
        String[] cond = word[2].split("=");
        boolean met = GameActivity.class.getDeclaredField(cond[0]).getInt(host.view) == Integer.parseInt(cond[1]);
        if (entered == 0 && met && !seen) {
            entered = System.currentTimeMillis();
        }
        seen = met;
        if (entered == 0 || System.currentTimeMillis() < entered + Long.parseLong(word[next + 1])) {
            return;
        }
        String[] touch = word[next].split(":");
        if (touch.length == 3) {
            float x = Float.parseFloat(touch[1]);
            float y = Float.parseFloat(touch[2]);
            host.touch(touch[0].equals("down") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y);
        } else {
            shot(host, word[next]);
        }
        next += 2;
        if (next >= word.length) {
            watches.poll();
            entered = 0;
            next = 3;
            seen = true;
        }
    }
}
