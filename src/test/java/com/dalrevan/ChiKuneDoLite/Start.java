package com.dalrevan.ChiKuneDoLite;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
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
 * "2000 shot title". Run: mvn test -Dtest=Start -Dscript=FILE [-Dsize=800x480]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        String[] size = System.getProperty("size", "800x480").split("x");
        RuntimeEnvironment.setQualifiers("w" + size[0] + "dp-h" + size[1] + "dp-land-mdpi");
        String script = System.getProperty("script");
        File screens = new File("target/screens");
        screens.mkdirs();
        Host host = new Host(true);
        long start = System.currentTimeMillis();
        for (String line : Files.readAllLines(Paths.get(script))) {
            String[] word = line.trim().split("\\s+");
            if (word.length < 2 || word[0].startsWith("#")) {
                continue;
            }
            long at = start + Long.parseLong(word[0]);
            while (System.currentTimeMillis() < at) {
                Host.idle();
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
                    Bitmap shot = host.snapshot();
                    try (FileOutputStream out = new FileOutputStream(new File(screens, word[2] + ".png"))) {
                        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("shot " + word[2]);
                    break;
                default:
                    throw new IllegalArgumentException(line);
            }
        }
        host.controller.pause().stop().destroy();
    }
}
