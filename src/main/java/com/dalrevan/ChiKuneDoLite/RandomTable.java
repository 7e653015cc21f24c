package com.dalrevan.ChiKuneDoLite;

/**
 * Held by IntroScreen.actorTable; nothing reads it.
 */
final class RandomTable {
}
