package com.dalrevan.ChiKuneDoLite;

/**
 * One fighter: its script cursor, position, boxes, gauges and the AI and jump state. flags holds
 * the side (1 player, 2 opponent) and the fight bits; stateFlags the result and status bits. Box
 * edges are offsets from posX, posY.
 */
final class ActorState {
    ActState act = new ActState();
    int flags;
    int stateFlags;
    int posX;
    int posY;
    int facing;
    int boxLeft, boxTop, boxRight, boxBottom;
    int hitLeft, hitTop, hitRight, hitBottom;
    short health;
    short maxHealth;
    int power;
    int maxPower;
    int score;
    byte wins;
    short bonus;
    int paletteIndex;
    int portraitIndex;
    int index;
    int spriteId;
    int levelIndex;
    int comboCount, maxCombo;
    int comboTimer;
    byte comboBonus;
    int streak;
    int actionState;
    int actionDelay;
    ActorState target;
    int knockTimer;
    int moveStep;
    int jumpHeight;
    int airHeight;
    int jumpDirection;
    int jumpSpeedX, jumpSpeedY;
    int aiDelay, aiInterval;
    int scriptId;
    int guardChance;
    short[] script;
    int scriptPos, guardTimer, moveTimer, attackBias, statusTimer, reactionType, hitId, fallSpeed, landingSpeed;
    int pendingHit, fallBoost, velocity, slideCount;
    int active, lifeFrames;
}
