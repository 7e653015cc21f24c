/*
 * Serves a temporary folder through ContentServer and runs the view's download screen until it
 * leaves, then reads the result from the last dialog. A run against a live server must write the
 * served files under the external files directory, where GameActivity.input.loadAsset and
 * Downloader.loadFile then read them; a stopped server must give the failure title.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import com.dalravik.download.ContentServer;
import com.dalravik.download.Downloader;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The content download (menu mode 100, opened by message 1) against the stand-in server on
 * 127.0.0.1. Frames run the menu layer (GameActivity.update) only: the full loop step needs the
 * game's content.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class DownloadTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The server address reaches the game through a system property, which is cleared so it
        // does not leak into other tests.
        System.clearProperty("download.server");
    }

    /** Opens the download screen as message 1 does and runs it until it leaves; the result dialog. */
    private AlertDialog download(String server) {
        System.setProperty("download.server", server);
        Host host = new Host(false);
        new DownloadMessageHandler(host.view).sendEmptyMessage(1);
        Host.idle();
        // Three menu updates, with the main looper idled after each, must be enough for the screen
        // to run and leave, ending with gameState 0.
        for (int i = 0; i < 3; i++) {
            host.view.update();
            Host.idle();
        }
        assertEquals(0, host.view.gameState);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadWritesTheListedFilesAndTheGameReadsThem() throws Exception {
        File content = folder.newFolder("content");
        new File(content, "tc").mkdir();
        byte[] misc = {1, 2, 3, 4};
        Files.write(new File(content, "misc.dat").toPath(), misc);
        Files.write(new File(content, "tc/image1.bin").toPath(), new byte[] {9});
        ContentServer server = new ContentServer(content, 0);
        AlertDialog dialog;
        try {
            dialog = download(server.address());
        } finally {
            server.stop();
        }
        // The title expected once every listed file is written; tc/image1.bin must then exist on
        // disk.
        assertEquals("下載完畢", title(dialog));
        File files = GameActivity.context.getExternalFilesDir(null);
        assertTrue(new File(files, "tc/image1.bin").isFile());
        byte[] data = GameActivity.input.loadAsset("/misc.dat");
        // Only the first bytes are compared, since the array loadAsset returns may be longer than
        // misc.dat.
        assertArrayEquals(misc, Arrays.copyOf(data, misc.length));
        // A file not downloaded reads as missing after one that was.
        assertNull(Downloader.loadFile("/tc/image2.bin", 4));
    }

    @Test
    public void serverDownGivesTheFailureMessage() throws Exception {
        // Stopping the server before the download starts makes the connection fail, which must
        // give the failure title.
        ContentServer server = new ContentServer(folder.newFolder(), 0);
        server.stop();
        assertEquals("下載失敗", title(download(server.address())));
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }
}
