/*
 * Draws one frame of a two-fighter game on a SurfaceView and steps the effect list that carries
 * attacks, sparks and projectiles. drawFrame layers a shaken backdrop, the behind-layer effects,
 * the sprites with their shadows, the front-layer effects and then the HUD. Along the way it also
 * advances per-frame state: the shake and flash countdowns, camera.cameraY and the combo timers.
 * updateEffects ages each effect, resolves its hits against the sprites or against opposing
 * effects, moves it by its kind and compacts the list. Sprites and effects live in fixed arrays
 * whose counts mark the used prefix.
 */
package com.dalrevan.ChiKuneDoLite;

import android.app.ProgressDialog;
import android.graphics.ColorFilter;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalravik.BitmapWrapper;
import com.dalravik.Screen;
import com.dalravik.SoundPlayer;
import com.dalravik.download.Downloader;
import java.util.Random;

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Set by every add to or removal from the effect list.
	 */
	static boolean listChanged;
	/**
	 * Frames of screen shake still to play; drawFrame counts it down.
	 */
	static int shakeFrames;
	byte lifeCount = 3;
	int pressX = 0;
	int pressY = 0;
	int pressTime = 0;
	float[] scale = {1.0F, 1.0F};


	/**
	 * Needs fighters.frameA set, and it reads frameB, sprites[0] and sprites[1] unchecked; it
	 * returns after clearing the screen when frameA is missing.
	 */
	private void drawFrame() {
		int playerOffX;
		int playerOffY;

		if (shakeFrames > 0) {
			if (shakeAmount > 0) {
				// nextInt() % shakeAmount lies in -(shakeAmount-1)..shakeAmount-1, so X may shift
				// either way.
				playerOffX = random.nextInt() % shakeAmount;
				playerOffY = random.nextInt() % shakeAmount;
			} else {
				playerOffX = 0;
				playerOffY = 0;
			}
			// Ramps the shake: starting at 0 the offsets are 0, and the radius grows by one every
			// second tick until it is 3.
			if (shakeAmount < 3 && (animTick & 1) == 0) {
				shakeAmount++;
			}
			shakeFrames--;
			playerOffX += 0;
			playerOffY += 0;
			// Negative vertical offsets are dropped, so the backdrop only shakes downward.
			if (playerOffY <= 0) {
				playerOffY = 0;
			}
		} else {
			playerOffX = 0;
			playerOffY = 0;
		}
		// Clears to black first, so anything not drawn this frame disappears.
		Screen.fillRectColor(0, 0, screenWidth, screenHeight, 0);
		if (fighters == null || fighters.frameA == null) {
			return;
		}
		BitmapWrapper backdrop = ImageRenderer.getImage(frameIndex);
		// With bit 0x40 on frameA the camera stays at 352; otherwise it rises with pose, e.g. pose
		// 60 gives cameraY 332 and the backdrop is drawn 20 pixels lower.
		if ((fighters.frameA.flags & 0x40) != 0) {
			camera.cameraY = 352;
			canvas.drawSpriteRegion(backdrop,
					camera.cameraX + playerOffX,
					playerOffY,
					Screen.designWidth, 480,
					0, screenHeight - 480);
		} else {
			camera.cameraY = 352 - fighters.frameA.airHeight / 3;
			canvas.drawSpriteRegion(backdrop,
					camera.cameraX + playerOffX,
					playerOffY,
					Screen.designWidth, 480,
					0,
					screenHeight
							- 480
							+ (352 - camera.cameraY));
		}

		// Screen flash: mode 1 alternates red and white, otherwise black;
		// the cinematic pause ends when the timer runs out.
		if (cinematicDuration > 0) {
			// Decremented before the parity test, so with flashMode 1 the colour alternates every
			// frame and the last frame (screenDim 0) is white.
			cinematicDuration--;
			if (cinematicStep == 1) {
				if ((cinematicDuration & 1) != 0) {
					Screen.fillRectColor(0, 0, screenWidth, screenHeight,
							Screen.makeColor(250, 0, 0));
				} else {
					Screen.fillRectColor(0, 0, screenWidth, screenHeight,
							Screen.makeColor(250, 250, 250));
				}
			} else {
				Screen.fillRectColor(0, 0, screenWidth, screenHeight, 0);
			}
			if (cinematicDuration == 0) {
				cinematic = false;
			}
		}

		// Effects drawn behind the fighters.
		int offsetY = playerOffY + 0;
		// Layer 1 selects the effects flagged 0x20000; they are drawn before the fighters so they
		// sit behind them.
		drawEffects(playerOffX, offsetY, 1);

		// Fighters and their shadows.
		ActorState[] sprites = this.sprites;
		// World-to-screen offsets: a world x maps to x + relativeX, e.g. cameraX 200 and no shake
		// put world x 300 at screen x 100.
		int relativeX = playerOffX - camera.cameraX;
		int relativeY = offsetY - camera.cameraY;
		BitmapWrapper shadowSmall = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 87);
		BitmapWrapper shadowLarge = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 88);
		// A fighter within 20 pixels of the floor line at 648 (y above 628) gets the image at +87,
		// drawn 34 pixels left of it; higher fighters get the image at +88.
		if (648 - fighters.frameA.posY < 20) {
			canvas.drawSprite(shadowSmall,
					relativeX + fighters.frameA.posX - 18 - 16,
					relativeY + 648 - 5);
		} else {
			canvas.drawSprite(shadowLarge,
					relativeX + fighters.frameA.posX - 12 - 12,
					relativeY + 648 - 4);
		}
		if (648 - fighters.frameB.posY < 20) {
			canvas.drawSprite(shadowSmall,
					relativeX + fighters.frameB.posX - 18 - 16,
					relativeY + 648 - 5);
		} else {
			canvas.drawSprite(shadowLarge,
					relativeX + fighters.frameB.posX - 12 - 12,
					relativeY + 648 - 4);
		}
		// Walks slots 0..spriteCount-1 in ascending order, so later sprites are drawn over earlier
		// ones.
		for (int i = spriteCount; i > 0; i--) {
			ActorState spriteRef = sprites[spriteCount - i];
			// Skips sprites flagged 0x10 and those carrying both 8 and 0x100000.
			if (spriteRef != null && (spriteRef.flags & 0x10) == 0
					&& ((spriteRef.flags & 8) == 0 || (spriteRef.flags & 0x100000) == 0)) {
				int boxi = relativeX + spriteRef.posX;
				int boxj = relativeY + spriteRef.posY;
				int boxi1 = spriteRef.posX + relativeX - spriteRef.act.paramI;
				int boxj1 = spriteRef.posX + relativeX + spriteRef.act.paramI;
				int boxi2 = spriteRef.posY + relativeY - spriteRef.act.paramJ;
				int boxj2 = relativeY + spriteRef.posY + spriteRef.act.paramJ;
				// The visible bit 0x1000000 is cleared before the test so a sprite that left the
				// view does not keep last frame's mark.
				spriteRef.stateFlags &= 0xfeffffff;
				// Only sprites that reach into the visible area are drawn and marked visible.
				if (boxi >= cameraLeft && boxi <= cameraRight
						|| boxj >= cameraTop && boxj <= cameraBottom
						|| (boxi1 >= cameraLeft && boxi1 <= cameraRight || boxj1 >= cameraLeft && boxj1 <= cameraRight)
						&& (boxi2 >= cameraTop && boxi2 <= cameraBottom || boxj2 >= cameraTop && boxj2 <= cameraBottom)) {
					spriteRef.stateFlags |= 0x1000000;
					// A positive hitCount switches to drawSpriteLayer mode 5, passing the count
					// along.
					if (spriteRef.paletteIndex > 0) {
						drawSpriteLayer(spriteRef.act, boxi, boxj, 5, spriteRef.paletteIndex);
					} else {
						drawSpriteAt(spriteRef.act, boxi, boxj);
					}
					// Option 1 turns on the debug outlines: body box in the colour picked by
					// option 5, attack box in the one picked by option 6.
					if (GameTables.configData[1] == 1) {
						Screen.drawRectOutline(spriteRef.posX + relativeX + spriteRef.boxLeft,
								spriteRef.posY + relativeY + spriteRef.boxTop,
								spriteRef.posX + relativeX + spriteRef.boxRight,
								spriteRef.posY + relativeY + spriteRef.boxBottom,
								buttonColors[GameTables.configData[5]]);
						Screen.drawRectOutline(spriteRef.hitLeft + relativeX + spriteRef.posX,
								spriteRef.hitTop + relativeY + spriteRef.posY,
								spriteRef.hitRight + relativeX + spriteRef.posX,
								spriteRef.hitBottom + relativeY + spriteRef.posY,
								buttonColors[GameTables.configData[6]]);
					}
				}
			}
		}

		// Effects drawn in front of the fighters.
		drawEffects(playerOffX, offsetY, 0);

		// HUD: health and guard bars for both fighters.
		BitmapWrapper[] digitImages = new BitmapWrapper[3];
		// The three frames of one blinking icon; animTick % 9 / 3 below shows each frame for three
		// ticks in turn.
		for (int d = 0; d < 3; d++) {
			digitImages[d] = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 241 + d);
		}
		imageBank.drawImage(ImageRenderer.bigImageThreshold + 230, 0, 0);
		ActorState playerRef = sprites[0];
		BitmapWrapper hpBarBorder = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 232);
		if (hpBarBorder != null) {
			// The crop grows with health from the bar's right end; e.g. width 100 at half health
			// gives cropX 50, source from 50 and destination x 93, so the shown part starts
			// further right as health drops.
			float hpFrac = (float) playerRef.health / (float) playerRef.maxHealth;
			int cropX = (int) (hpBarBorder.getWidth() * hpFrac);
			int cropY = hpBarBorder.getHeight();
			canvas.drawSpriteRegion(hpBarBorder,
					hpBarBorder.getWidth() - cropX, 0,
					hpBarBorder.getWidth(), cropY,
					hpBarBorder.getWidth() + 43 - cropX, 22);
		}
		BitmapWrapper guardBar = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 234);
		if (guardBar != null) {
			// The left guard bar is cut from its left side, so it shortens toward the left edge at
			// x 82.
			float guardFrac = (float) playerRef.power / (float) playerRef.maxPower;
			int cropX = (int) (guardBar.getWidth() * guardFrac);
			int cropY = guardBar.getHeight();
			canvas.drawSpriteRegion(guardBar,
					0, 0,
					cropX, cropY,
					82, 39);
		}
		// Three guard icons, lit when guard >= (maxGuard / 3) * (k + 1).
		int guardStep = playerRef.maxPower / 3;
		BitmapWrapper guardStepIcon = digitImages[animTick % 9 / 3];
		if (guardStepIcon != null) {
			for (int k = 0; k < 3; k++) {
				if (playerRef.power >= guardStep * (k + 1)) {
					canvas.drawSprite(guardStepIcon,
							k * 43 + 75,
							29);
				}
			}
		}
		// ---- Right-side HP / guard (mirror) ----
		ActorState enemyRef = sprites[1];
		BitmapWrapper barEnemyHp = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 233);
		if (barEnemyHp != null) {
			// The right health bar keeps its left end at x 264 and shortens from the right.
			float hpFrac = (float) enemyRef.health / (float) enemyRef.maxHealth;
			int cropX = (int) (barEnemyHp.getWidth() * hpFrac);
			int cropY = barEnemyHp.getHeight();
			canvas.drawSpriteRegion(barEnemyHp,
					0, 0, cropX, cropY,
					264, 22);
		}
		BitmapWrapper guardBarEnemy = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 235);
		if (guardBarEnemy != null) {
			// guardFrac here is the empty fraction, e.g. guard 30 of 90 and width 100 give cropX
			// 66; source and destination both skip the first 66 pixels, so the bar drains from its
			// left end.
			float guardFrac = 1.0f - (float) enemyRef.power / (float) enemyRef.maxPower;
			int cropX = (int) (guardBarEnemy.getWidth() * guardFrac);
			int cropY = guardBarEnemy.getHeight();
			canvas.drawSpriteRegion(guardBarEnemy,
					cropX, 0, guardBarEnemy.getWidth(), cropY,
					cropX + 264, 39);
		}
		int guardStepRight = enemyRef.maxPower / 3;
		BitmapWrapper guardStepIconEnemy = digitImages[animTick % 9 / 3];
		if (guardStepIconEnemy != null) {
			// Right-side icons run leftward from x 386 in 43-pixel steps, mirroring the left ones
			// at 75, 118, 161.
			for (int k = 0; k < 3; k++) {
				if (enemyRef.power >= guardStepRight * (k + 1)) {
					canvas.drawSpriteTransformed(guardStepIconEnemy,
							0, 0,
							guardStepIconEnemy.getWidth(), guardStepIconEnemy.getHeight(),
							386 - k * 43, 29,
							1);
				}
			}
		}
		imageBank.drawImage(ImageRenderer.bigImageThreshold + 231, 3, 12);

		// Portraits; a fighter with a hit count shows the alternate portrait.
		int playerPortraitIdx = ImageRenderer.bigImageThreshold + 130 + fighters.frameA.portraitIndex;
		if (fighters.frameA.paletteIndex > 0) playerPortraitIdx = ImageRenderer.bigImageThreshold + 140 + fighters.frameA.portraitIndex;
		BitmapWrapper playerPortrait = ImageRenderer.getImage(playerPortraitIdx);
		if (playerPortrait != null) {
			canvas.drawSpriteTransformed(playerPortrait,
					0, 0, playerPortrait.getWidth(), playerPortrait.getHeight(),
					5, 20,
					1);
		}
		int enemyPortraitIdx = ImageRenderer.bigImageThreshold + 130 + fighters.frameB.portraitIndex;
		if (fighters.frameB.paletteIndex > 0) enemyPortraitIdx = ImageRenderer.bigImageThreshold + 140 + fighters.frameB.portraitIndex;
		BitmapWrapper enemyPortrait = ImageRenderer.getImage(enemyPortraitIdx);
		if (enemyPortrait != null) {
			canvas.drawSpriteTransformed(enemyPortrait,
					0, 0, enemyPortrait.getWidth(), enemyPortrait.getHeight(),
					433, 20,
					0);
		}
		// Hit marks next to the portraits.
		BitmapWrapper[] hitDigits = new BitmapWrapper[3];
		for (int d = 0; d < 3; d++) {
			hitDigits[d] = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 245 + d);
		}
		BitmapWrapper hitMarkGlyph = hitDigits[animTick % 9 / 3];
		// hitTimer above 0 shows one mark per side; exactly 2 adds a second mark 22 pixels further
		// right.
		if (fighters.frameA.wins > 0) canvas.drawSprite(hitMarkGlyph, 170, 46);
		if (fighters.frameA.wins == 2) canvas.drawSprite(hitMarkGlyph, 192, 46);
		if (fighters.frameB.wins > 0) canvas.drawSprite(hitMarkGlyph, 256, 46);
		if (fighters.frameB.wins == 2) canvas.drawSprite(hitMarkGlyph, 278, 46);

		drawNumber(221, 21, bonusCounts[1], 20, 2);
		drawNumber(123, 5, fighters.frameA.score, 19, 7);
		drawNumber(264, 5, fighters.frameB.score, 19, 7);

		// Fighter names, centred over a 120-pixel slot.
		BitmapWrapper heroName = ImageRenderer.getImage(fighters.frameA.portraitIndex + 70);
		if (heroName != null) {
			// Centres within a 120-pixel slot, e.g. a name 80 wide starts at x 20; the right name
			// uses the last 120 pixels of the screen.
			canvas.drawSprite(heroName, (120 - heroName.getWidth()) / 2,
					5);
		}
		BitmapWrapper enemyName = ImageRenderer.getImage(fighters.frameB.portraitIndex + 70);
		if (enemyName != null) {
			canvas.drawSprite(enemyName,
					screenWidth - 120
							+ (120 - enemyName.getWidth()) / 2,
					5);
		}
		// Combo timers run down each frame; an expired timer resets the combo.
		fighters.frameA.comboTimer--;
		if (fighters.frameA.comboTimer <= 0) {
			fighters.frameA.comboCount = 0;
		}
		fighters.frameB.comboTimer--;
		if (fighters.frameB.comboTimer <= 0) {
			fighters.frameB.comboCount = 0;
		}
		// Combo label and count for each fighter.
		BitmapWrapper comboLabel = ImageRenderer.getImage(31);
		// A combo is shown only from the second hit and only while its timer is still running.
		if (fighters.frameA.comboCount > 1 && fighters.frameA.comboTimer > 0) {
			canvas.drawSprite(comboLabel, 3, 60);
			drawNumber(72, 60,
					fighters.frameA.comboCount, 16, 2);
		}
		if (fighters.frameB.comboCount > 1 && fighters.frameB.comboTimer > 0) {
			canvas.drawSprite(comboLabel, Screen.designWidth - 40 - 84, 60);
			drawNumber(Screen.designWidth - 40, 60,
					fighters.frameB.comboCount, 16, 2);
		}
	}

	/**
	 * Only delegates to clearEffects.
	 */
	private void resetEffects() {
		clearEffects();
	}

	/**
	 * Drops each effect's act and owner references as well as the slot, then empties the list.
	 */
	private void clearEffects() {
		for (int i = 63; i >= 0; i--) {
			if (effects[i] != null) {
				effects[i].act = null;
				effects[i].owner = null;
			}
			effects[i] = null;
		}
		effectCount = 0;
	}

	/**
	 * When all 64 slots are used the effect is discarded and listChanged stays as it was.
	 */
	private void addEffect(SpriteState effect) {
		if (effectCount >= 64) {
			return;
		}
		effects[effectCount] = effect;
		effectCount++;
		listChanged = true;
	}

	// The low five bits of type select the effect kind: 0, 10 (hit spark) or 26 (copy of the owner's animation).
	private void spawnEffect(ActorState owner, int bankId, int animId, int type, int x, int y) {
		// Any other kind allocates an effect but adds nothing.
		int kind = type & 0x1f;
		SpriteState effect = new SpriteState();
		effect.act = new ActState();
		if (kind == 0) {
			effect.owner = owner;
			effect.act.startX = bankId;
			effect.act.startY = animId;
			spriteRenderer.runAction(effect.act, (ActorState) null);
			effect.x = x;
			// Kind 0 sits lower than y by half the owner's paramI.
			effect.y = y + (owner.act.paramI >> 1);
			effect.depth = 0;
			effect.dx = 0;
			effect.dy = 0;
			effect.accelX = 0;
			effect.accelY = 0;
			effect.life = 99;
			effect.flags = 4114;
			effect.damage = 0;
			effect.knockback = 0;
			addEffect(effect);
		} else if (kind == 10) {
			effect.owner = owner;
			effect.act.startX = bankId;
			// Adds the owner's facing bit, so a spark has one animation per direction.
			effect.act.startY = animId + (owner.facing & 1);
			spriteRenderer.runActionWithBox(effect.act, effect);
			effect.x = x;
			effect.y = y;
			effect.depth = 0;
			effect.dy = 0;
			effect.accelX = 0;
			effect.accelY = 0;
			effect.life = 99;
			effect.flags = 267;
			effect.damage = 0;
			effect.knockback = 0;
			addEffect(effect);
		} else if (kind == 26) {
			// Kind 26 starts on the owner's current animation frame and position.
			effect.owner = owner;
			effect.act.startX = owner.act.startX;
			effect.act.startY = owner.act.startY;
			effect.act.holdCounter = owner.act.holdCounter;
			effect.act.holdFrames = owner.act.holdFrames;
			effect.act.scriptPos = owner.act.scriptPos;
			effect.x = owner.posX;
			effect.y = owner.posY;
			effect.depth = 0;
			effect.dx = 0;
			effect.dy = 0;
			effect.accelX = 0;
			effect.accelY = 0;
			effect.life = 99;
			effect.flags = 135187;
			effect.damage = 0;
			effect.knockback = 0;
			addEffect(effect);
		}
	}

	/**
	 * Runs from the top index down, so effects spawned during the pass land above i and are first
	 * handled next call.
	 */
	private void updateEffects() {
		if (effectCount <= 0) {
			return;
		}
		SpriteState[] effects = this.effects;
		for (int i = effectCount - 1; i >= 0; i--) {
			SpriteState effect = effects[i];
			// During the cinematic pause only flagged effects keep running.
			if (cinematic) {
				// Paused effects are skipped whole, so they neither age nor hit anything.
				if ((effect.flags & 0x200000) == 0) {
					continue;
				}
				if (cinematicDuration <= 0) {
					effect.flags &= ~0x200000;
				}
			}
			effect.life--;
			int kind = effects[i].flags & 0x1f;
			// Only effects with a non-empty hit box take part in collisions.
			if (effect.hitLeft != 0 || effect.hitTop != 0 || effect.hitRight != 0 || effect.hitBottom != 0) {
				int hitIndex = -1;
				if (effect != null) {
					int left = effect.x + effect.hitLeft;
					int top = effect.y + effect.hitTop;
					int right = effect.x + effect.hitRight;
					int bottom = effect.y + effect.hitBottom;
					// The highest-index matching sprite wins. Flag 0x200 on the effect picks its
					// side: set, it skips targets with flag 1; clear, it skips targets with flag
					// 2.
					for (int j = spriteCount - 1; j >= 0; j--) {
						ActorState target = sprites[j];
						if (((effect.flags & 0x200) == 0 || (target.flags & 1) == 0)
								&& ((effect.flags & 0x200) != 0 || (target.flags & 2) == 0)
								&& (target.stateFlags & 0x90000) == 0 && (target.flags & 0x900010) == 0
								&& overlapsSprite(left, top, right, bottom, target)) {
							hitIndex = j;
							break;
						}
					}
				}
				if (hitIndex >= 0) {
					ActorState target = sprites[hitIndex];
					int facing = target.facing & 1;
					int damage = effect.damage;
					if (fighters.frameB == effect.owner) {
						if (comboMultiplier == 2) {
							damage = (int) (damage * 1.2F);
						} else if (comboMultiplier == 3) {
							damage = (int) (damage * 1.3F);
						} else if (comboMultiplier >= 4) {
							damage = (int) (damage * 1.4F);
						}
					}
					// Targets flagged 0x8000000 take damage divided by option 14 and play sound 28
					// instead of 29; 0x4000000 cancels the damage entirely.
					if ((target.flags & 0x8000000) != 0) {
						damage /= GameTables.configData[14];
						soundPlayer.playEffect(28);
					} else {
						soundPlayer.playEffect(29);
					}
					if ((target.flags & 0x4000000) != 0) {
						damage = 0;
					}
					if ((target.flags & 0x8000000) == 0) {
						addBonus(effect.owner, effect.moveId);
					}
					adjustMeter(target, -damage);
					if ((effect.moveId & 0xfe) != 20) {
						restoreHealth(effect.owner, effect.moveId);
					}
					// A finishing hit in rounds 0 or 1 starts the mode-1 flash for option 22
					// frames and clears 0x8000000, so the reaction below plays as well.
					if (target.health <= 0 && bonusCount < 2) {
						effect.act.flags |= 0x80;
						target.flags &= 0xf7ffffff;
						cinematicStep = 1;
						cinematicDuration = GameTables.configData[22];
					}
					// Targets carrying 0x4000000 or 0x8000000 keep their current animation; others
					// get animation facing+28 on the floor, or facing+32 with 0x80000000 when
					// airborne or finished.
					if ((target.flags & 0xc000000) == 0) {
						if ((effect.act.flags & 0x80) == 0 && target.posY >= 648) {
							target.act.startY = facing + 28;
						} else {
							target.act.startY = facing + 32;
							target.flags |= 0x80000000;
							target.flags &= ~0x60000;
						}
						target.flags &= ~0x60000;
						spriteRenderer.runAction(target.act, target);
						target.flags |= 0x800000;
						// The combo grows only while the owner's timer still runs or from a count
						// of 0, and each counted hit restarts the timer at option 23 and may raise
						// maxCombo.
						if (effect.owner.comboTimer > 0 || effect.owner.comboCount == 0) {
							effect.owner.comboTimer = GameTables.configData[23];
							effect.owner.comboCount++;
							if (effect.owner.comboCount > effect.owner.maxCombo) {
								effect.owner.maxCombo = effect.owner.comboCount;
							}
						}
					}
					// Hit spark on the edge of the hit box that faces the target.
					short edgeX = effect.hitRight;
					if (effect.x > target.posX) {
						edgeX = effect.hitLeft;
					}
					int sparkY = effect.y + effect.hitTop + Math.abs(effect.hitBottom - effect.hitTop) / 2;
					if ((target.flags & 0x8000000) == 0) {
						if ((effect.moveId & 0xfe) != 20) {
							spawnEffect(effect.owner, 12, 0, 10, effect.x + edgeX, sparkY);
						} else {
							spawnEffect(effect.owner, 12, 6, 10, effect.x + edgeX, sparkY);
						}
					} else {
						spawnEffect(effect.owner, 12, 4, 10, effect.x + edgeX, sparkY);
					}
					// spawnEffect appends, so effectCount - 1 is the spark just created; 0x800
					// lets it end when its animation sets bit 1 of act.flags.
					this.effects[effectCount - 1].flags |= 0x800;
					if (GameTables.itemData[effect.owner.act.actParam][6] >= 0) {
						spawnEffect(effect.owner, GameTables.itemData[effect.owner.act.actParam][0],
								GameTables.itemData[effect.owner.act.actParam][6], 10, effect.x, effect.y);
						this.effects[effectCount - 1].flags |= 0x800;
					}
					// Unless 0x4000000 protects it, the hit cancels the target's queued move.
					if ((target.flags & 0x4000000) == 0) {
						target.target = null;
						target.flags &= ~0x10000;
						target.actionDelay = 0;
						target.knockTimer = 0;
					}
					// Pushes targets in animation 28/29 or flagged 0x8000000 by option 20,
					// rightward for facing 0 and leftward otherwise, limited by clampMove.
					if ((target.act.startY & 0xfe) == 28 || (target.flags & 0x8000000) != 0) {
						int push = clampMove(target, target.facing == 0 ? (int) GameTables.configData[20] : -GameTables.configData[20]);
						target.posX += push;
					}
					// Life 0 skips the movement step, and the compaction pass below removes the
					// effect this same call.
					effect.life = 0;
				} else {
					// Two opposing waves that touch cancel each other.
					for (int j = effectCount - 1; j >= 0; j--) {
						SpriteState other = this.effects[j];
						// Exactly one of the two effects must carry 0x200, so only effects from
						// opposite sides cancel.
						if (effect != other && other.life > 0
								&& (other.hitLeft != 0 || other.hitBottom != 0 || other.hitRight != 0 || other.hitBottom != 0)
								&& ((other.flags & 0x200) == 0 || (effect.flags & 0x200) == 0)
								&& ((other.flags & 0x200) != 0 || (effect.flags & 0x200) != 0)) {
							int otherLeft = other.x + other.hitLeft;
							int otherTop = other.y + other.hitTop;
							int otherRight = other.x + other.hitRight;
							int otherBottom = other.y + other.hitBottom;
							int left = effect.x + effect.hitLeft;
							int top = effect.y + effect.hitTop;
							int right = effect.x + effect.hitRight;
							int bottom = effect.y + effect.hitBottom;
							// Boxes that only share an edge do not count as touching.
							if (!(right <= otherLeft || bottom <= otherTop || left >= otherRight || top >= otherBottom)) {
								Log.d("touch", "touchs wave");
								effect.life = 0;
								other.life = 0;
								if (GameTables.itemData[effect.owner.act.actParam][6] >= 0) {
									spawnEffect(effect.owner, GameTables.itemData[effect.owner.act.actParam][0],
											GameTables.itemData[effect.owner.act.actParam][6], 10, effect.x, effect.y);
									this.effects[effectCount - 1].flags |= 0x800;
								}
								if (GameTables.itemData[other.owner.act.actParam][6] >= 0) {
									spawnEffect(other.owner, GameTables.itemData[other.owner.act.actParam][0],
											GameTables.itemData[other.owner.act.actParam][6], 10, other.x, other.y);
									this.effects[effectCount - 1].flags |= 0x800;
								}
								break;
							}
						}
					}
				}
			}
			// Effects marked 0x800 end once bit 1 of their act.flags is set.
			if ((effect.flags & 0x800) != 0 && (effect.act.flags & 1) != 0) {
				effect.life = -1;
			}
			if (effect.life > 0) {
				// Kind 1 follows its owner, kind 2 moves by dx/dy, and kind 11 moves by dx/dy
				// until it leaves the stage.
				if (kind != 11) {
					switch (kind) {
						case 1:
							effect.x = effect.owner.posX;
							effect.y = effect.owner.posY;
							continue;
						case 2:
							effect.x += effect.dx;
							effect.y += effect.dy;
							continue;
						case 3:
							// Kind 3 never ages; it ends through the break below, which falls
							// through to life -1, once bit 0 of fighters.state is clear.
							effect.y = effect.dy + (animTick & 1);
							effect.life++;
							if ((fighters.state & 1) == 0) {
								fighters.state &= ~3;
								break;
							}
							continue;
						default:
							continue;
					}
				} else {
					// Projectiles end once they leave the stage.
					effect.x += effect.dx;
					effect.y += effect.dy;
					// The effect survives while its paramI-wide extent overlaps x 0..960.
					if (effect.x + effect.act.paramI >= 0 && effect.x - effect.act.paramI <= 960) {
						continue;
					}
				}
				effect.life = -1;
			}
		}
		// Remove finished effects by moving the last one into their slot.
		for (int i = 0; i < effectCount; i++) {
			if (this.effects[i].life <= 0) {
				this.effects[i].act = null;
				this.effects[i].owner = null;
				this.effects[i] = null;
				int last = effectCount - 1;
				this.effects[i] = this.effects[last];
				i--;
				effectCount--;
				listChanged = true;
			}
		}
	}

	// Layer 1 draws the effects flagged 0x20000 (behind the fighters), layer 0 the rest.
	private void drawEffects(int offsetX, int offsetY, int layer) {
		SpriteState[] effects = this.effects;
		int relativeX = offsetX - camera.cameraX;
		int relativeY = offsetY - camera.cameraY;
		for (int i = effectCount - 1; i >= 0; i--) {
			SpriteState effect = effects[i];
			if (effect != null) {
				if (layer == 1) {
					if ((effect.flags & 0x20000) == 0) {
						continue;
					}
					// Behind-layer effects are always drawn with mode 4 and their animation never
					// advances here.
					effect.drawMode = 4;
				} else if ((effect.flags & 0x20000) != 0) {
					continue;
				}
				// Effects flagged 0x2000 are skipped when drawing.
				if ((effect.flags & 0x2000) == 0) {
					int drawX = effect.x + relativeX;
					int drawY = effect.y + relativeY;
					if ((0x20000 & effect.flags) == 0) {
						// Animation advances while drawing, so an effect that is not drawn does
						// not animate; during the cinematic pause only 0x200000 effects move on.
						if (!cinematic) {
							spriteRenderer.runActionWithBox(effect.act, effect);
						} else if ((effect.flags & 0x200000) != 0) {
							spriteRenderer.runActionWithBox(effect.act, effect);
						}
					}
					// drawMode takes precedence over tint; with neither the plain sprite is drawn.
					if (effect.drawMode > 0) {
						drawSpriteLayer(effect.act, drawX, drawY, effect.drawMode, 0);
					} else if (effect.tint > 0) {
						drawSpriteWithMode(effect.act, drawX, drawY, effect.tint);
					} else {
						drawSpriteAt(effect.act, drawX, drawY);
					}
					if (GameTables.configData[1] == 1) {
						Screen.drawRectOutline(effect.hitLeft + drawX, effect.hitTop + drawY,
								drawX + effect.hitRight, drawY + effect.hitBottom, buttonColors[GameTables.configData[5]]);
					}
				}
			}
		}
	}

	/**
	 * Returns the highest-index effect whose hit box overlaps the actor's body box, or -1 when
	 * none does or the actor carries stateFlags 0x10000.
	 */
	private int findHittingEffect(ActorState actor) {
		if ((actor.stateFlags & 0x10000) != 0) {
			return -1;
		}
		SpriteState[] effects = this.effects;
		for (int i = effectCount - 1; i >= 0; i--) {
			SpriteState effect = effects[i];
			if ((effect.hitLeft != 0 || effect.hitBottom != 0 || effect.hitRight != 0 || effect.hitBottom != 0)
					&& overlapsSprite(effect.x + effect.hitLeft, effect.y + effect.hitTop,
							effect.x + effect.hitRight, effect.y + effect.hitBottom, actor)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Also clears both fighter references, so drawFrame returns right after clearing the screen
	 * until they are set again.
	 */
	private void clearSprites() {
		for (int i = 127; i >= 0; i--) {
			sprites[i] = null;
		}
		fighters.frameB = null;
		fighters.frameA = null;
		spriteCount = 0;
	}

	/**
	 * Half-open test: e.g. a body from x 80 to 120 does not meet a rectangle starting at x1 120.
	 */
	private static boolean overlapsSprite(int x1, int y1, int x2, int y2, ActorState fighter) {
		int left = fighter.posX + fighter.boxLeft;
		int top = fighter.posY + fighter.boxTop;
		int right = fighter.posX + fighter.boxRight;
		int bottom = fighter.posY + fighter.boxBottom;
		if (right <= x1) {
			return false;
		}
		if (bottom <= y1) {
			return false;
		}
		if (left >= x2) {
			return false;
		}
		return top < y2;
	}

	/**
	 * Tests the fighter's anchor point only; a point on an edge counts as outside.
	 */
	private static boolean isInsideRect(int x1, int y1, int x2, int y2, ActorState fighter) {
		int x = fighter.posX;
		int y = fighter.posY;
		return x > x1 && y > y1 && x < x2 && y < y2;
	}

	// Stops a downward move at the floor line (648).
	private static int clampToFloor(ActorState fighter, int dy) {
		// Upward and zero moves pass through; e.g. y 640 with dy 12 would reach 652, so y is set
		// to 648 and 0 is returned.
		if (dy > 0 && fighter.posY + dy > 648) {
			dy = 0;
			fighter.posY = 648;
		}
		return dy;
	}
}
