/*
 * Background thread that creates the player's SoundPool and id map, then loads soundCount
 * consecutive raw resources into it.
 */
package com.dalravik;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

final class SoundLoader extends Thread {
    final SoundPlayer player;

    SoundLoader(SoundPlayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        super.run();

        // playEffect returns early while these fields are null, so effects stay silent until this
        // thread sets them.
        player.soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
        player.soundIds = new ConcurrentHashMap<Integer, Integer>();

        for (int i = 0; i < player.soundCount; i++) {
            Log.d("load sfx", "num:" + (player.resourceBase + i));
            // Resource id and map key are both shifted by idOffset; with idOffset 16 and i 0,
            // resource resourceBase + 16 is stored under key 16.
            player.loadSound(player.resourceBase + i + player.idOffset, i
                    + player.idOffset);
        }
    }
}
