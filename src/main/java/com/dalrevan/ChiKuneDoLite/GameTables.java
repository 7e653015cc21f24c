package com.dalrevan.ChiKuneDoLite;

/**
 * The tables read from misc.dat and ai.dat by initGame, with the sine and cosine tables. Rows of
 * actorData are fighters by id, rows of itemData are projectiles by op-40 value.
 */
final class GameTables {
    static short[][] actorData;
    static byte[][] itemData;
    static byte[] configData;
    static short[][] damageData;
    static short[][] bonusData;
    static short[][] powerData;
    static short[][] introData;
    static byte[][] stageData;
    static byte[] sharedStageData;
    static short[][] aiData;
    static int startStage;
    static String label;
    static String menuFrame;

    /** 360 entries, one a degree: 127 times the sine or cosine, rounded. */
    static byte[] sinSource = new byte[360];
    static byte[] cosSource = new byte[360];

    static {
        for (int deg = 0; deg < 360; deg++) {
            sinSource[deg] = (byte) Math.round(127 * Math.sin(Math.toRadians(deg)));
            cosSource[deg] = (byte) Math.round(127 * Math.cos(Math.toRadians(deg)));
        }
    }

    byte[] sinTable;
    byte[] cosTable;
    DialogueRenderer dialogue;

    static void fillTable(byte[] src, byte[] dst) {
        System.arraycopy(src, 0, dst, 0, dst.length);
    }
}
