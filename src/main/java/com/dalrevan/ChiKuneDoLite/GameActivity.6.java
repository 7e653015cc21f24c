/*
 * Holds the round state of a two-fighter game: the actor table, the effect table, the camera, and
 * the sound and sprite players shared by every instance. spawnFighter builds an ActorState from
 * one row of GameTables.tileMap, registers it as fighters.frameA when flag bit 1 is set and as
 * frameB otherwise, then runs its first action. During play, updateMovement and advanceFighter
 * move a fighter, and setAction, setBlockPose and startKnockdown start poses. resolveHits then
 * tests the attacker's hit box against the other sprites and applies damage, reaction poses,
 * effects and push-back. Each pose is selected by writing an even base plus the facing bit into
 * state.startY and then running the action through spriteRenderer.
 */
package com.dalrevan.ChiKuneDoLite;

import android.graphics.ColorFilter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalravik.Engine;
import com.dalravik.Screen;
import com.dalravik.SoundPlayer;
import com.dalravik.download.Downloader;

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
	public static String portalUrl = "http://android.studio.example/?game_content_id=86010&op=" + GameActivity.operatorId;
	/**
	 * These hold the direction input for frameA and frameB. In updateMovement, 1 moves forward and
	 * 2 moves back. setBlockPose lets frameA block only when guardState is 2.
	 */
	int guardState, blockState;

	// Limits a horizontal step so that the actor stays within the visible area.
	private int clampMove(ActorState actor, int delta) {
		// A step that would cross either screen edge is refused whole, not shortened. For example,
		// with scrollX 100, posX 105 and delta -8, screenX is 5 and 5 - 8 < 0, so the method
		// returns 0 and posX stays put.
		int screenX = actor.posX - camera.scrollX;
		int result = 0;
		if (delta < 0) {
			if (screenX + delta < 0) {
				// Snaps the actor back to the edge only if it is already outside the screen.
				if (screenX < 0)
					actor.posX = camera.scrollX;
				return result;
			}
		} else if (delta > 0 && screenX + delta > Screen.designWidth) {
			if (screenX > Screen.designWidth)
				actor.posX = Screen.designWidth + camera.scrollX;
			return result;
		}
		result = delta;
		return result;
	}

	/**
	 * Returns the slot index of the new actor.
	 */
	private int spawnFighter(int id, int p1OnRight) {
		var s = sprites[spriteCount] = new ActorState();
		ActionPlayer.resetAction(s.act);
		s.spriteId = (short) id;
		s.active = 1;
		// index picks the fighter's row in sheetA and its entry in the hit and block sound tables.
		s.index = (byte) (id - 1);
		s.flags = p1OnRight;
		if ((s.flags & 1) != 0)
			s.facing = 1;
		else
			s.facing = 0;

		// slower speed settings give a longer frame timer
		int speedBonus = 5;
		// Speed 1 adds 4, 2 adds 2, 3 adds 1 and 4 or more adds 0; any other value keeps 5. With
		// tileMap[id][14] = 6 at speed 2, the timer becomes 8.
		if (comboMultiplier == 1)
			speedBonus = 4;
		else if (comboMultiplier == 2)
			speedBonus = 2;
		else if (comboMultiplier == 3)
			speedBonus = 1;
		else if (comboMultiplier >= 4)
			speedBonus = 0;

		s.act.startX = GameTables.actorData[id][11];
		s.act.startY = 0;
		s.paletteIndex = (byte) GameTables.actorData[id][13];
		s.aiDelay = s.aiInterval = (byte) ((GameTables.actorData[id][14] + speedBonus) / 1);
		s.moveStep = (byte) (GameTables.actorData[id][10] * 2);
		s.guardChance = (byte) GameTables.actorData[id][12];
		s.lifeFrames = 0;

		// During the intro, the start x is pulled in from 340 or 620 by the sprite's sheetD
		// offset. Otherwise the fixed positions are used.
		if (introPhase == 0) {
			if ((s.flags & 1) != 0)
				s.posX = 340 - GameTables.sheetD[GameTables.actorData[id][16]][1];
			else
				s.posX = 620 + GameTables.sheetD[GameTables.actorData[id][16]][1];
			s.posY = (short) ((camera.halfTileSize * 0x51) + GameTables.sheetD[GameTables.actorData[id][16]][2]);
		} else {
			if ((s.flags & 1) != 0)
				s.posX = 340;
			else
				s.posX = 620;
			s.posY = (short) ((camera.halfTileSize * 0x51));
		}

		s.health = s.maxHealth = GameTables.actorData[id][0];
		s.portraitIndex = (byte) GameTables.actorData[id][15];
		s.jumpHeight = GameTables.actorData[id][7] * camera.halfTileSize * 2;
		s.airHeight = 0;
		s.jumpSpeedX = GameTables.actorData[id][8] * 2;
		s.jumpSpeedY = GameTables.actorData[id][9] * 2;
		s.power = 0;
		s.maxPower = GameTables.actorData[id][24];
		s.scriptId = (byte) GameTables.actorData[id][26];

		if (introPhase == 0) {
			s.act.startY = GameTables.sheetD[GameTables.actorData[id][16]][0];
		}
		// Pose ids are an even base plus the facing bit; the rest of the class follows the same
		// rule.
		s.act.startY += s.facing;

		// Without state flag 4, the body box is centred on posX, paramI wide, and runs from paramJ
		// above the feet down to the feet.
		if ((s.act.flags & 4) == 0) {
			s.boxLeft = -(s.act.paramI >> 1);
			s.boxTop = -s.act.paramJ;
			s.boxRight = s.act.paramI >> 1;
			s.boxBottom = 0;
		}
		// A later spawn on the same side replaces the earlier registration.
		if ((s.flags & 1) != 0)
			fighters.frameA = s;
		else
			fighters.frameB = s;

		spriteRenderer.runAction(s.act, s);

		// State flag 0x40 makes advanceFighter return false for this fighter.
		if (introPhase == 0) {
			s.flags |= 0x40;
			s.act.flags |= 0x40;
		}

		spriteCount++;

		return spriteCount - 1;
	}

	/**
	 * The call is ignored while a knockdown timer runs or while any of bits 0x460000 is set.
	 */
	private static void startKnockdown(ActorState s, int knockHeight, int dir) {
		if (s.knockTimer > 0)
			return;
		if ((s.flags & 0x460000) != 0)
			return;
		s.knockTimer = 3;
		// Clears 0x480000 and then sets 0x40000, so repeat calls stop at the check above until
		// that bit is cleared. knockHeight is stored in moveRange, with moveCounter restarted.
		s.flags &= Engine.invert(0x480000);
		s.jumpDirection = dir;
		s.flags |= 0x40000;
		s.airHeight = 0;
		s.jumpHeight = knockHeight;

		s.act.startY = 10 + (s.facing & 1);

		soundPlayer.playEffect(20);
	}

	private boolean advanceFighter(ActorState s) {
		if ((s.act.flags & 0x40) != 0)
			return false;

		// A pending hit overrides the normal step. Otherwise the step is moveStep plus guardMeter.
		int move = s.pendingHit == 0 ? (s.moveStep + s.guardMeter) : s.pendingHit;

		int moveStep;
		moveStep = s.moveStep;

		move = clampToFloor(s, move);

		// A step of zero or less ends any motion in progress (bit 0x400000) through resetFighter.
		if (move <= 0) {
			if ((s.flags & 0x400000) != 0)
				resetFighter(s);
			return false;
		}
		// guardMeter climbs 0, 3, 6, 9 and then stays, so later steps grow by up to 9.
		if (s.guardMeter < 9) {
			s.guardMeter += 3;
			if (s.guardMeter >= 9)
				s.guardMeter = 9;
		}

		s.flags |= 0x400000;

		// move equals moveStep on the first step, while guardMeter was still 0, unless
		// clampToFloor changed it.
		if (move == moveStep && ((s.flags & 1) != 0) && (s.flags & 8) == 0 && (s.flags & 0x10000) == 0) {
			s.act.startY = 10 + (s.facing & 1);
		}

		s.posY += move;

		return true;
	}

	private void resetFighter(ActorState s) {
		s.pendingHit = 0;
		s.guardMeter = 0;
		s.flags &= Engine.invert(0x400000);
		s.hitBottom = s.hitRight = s.hitTop = s.hitLeft = 0;

		// Bit 0x80000000 is set by resolveHits on a lethal hit. Here it picks pose 36 and effect
		// bit 1 if hp is gone, or pose 34 otherwise, and then the bit is cleared.
		if ((s.flags & 0x80000000) != 0) {
			s.flags |= 0x40000000;

			if (s.health <= 0 && bonusCount < 2) {
				s.act.startY = 36 + (s.facing & 1);

				s.stateFlags |= 1;
			} else {
				s.act.startY = 34 + (s.facing & 1);
			}

			s.flags &= 0x7fffffff;
		} else {
			s.act.startY = 0 + (s.facing & 1);
			s.flags &= ~0x800000;
		}
		s.actionState = 0;
		s.flags &= ~0x10000;
	}

	private void setBlockPose(ActorState s) {
		// frameB always takes the block pose. frameA needs guardState 2 and either frameB busy
		// with an action or an effect without bit 0x200 whose frameIndex is above 0.
		if ((s.flags & 1) != 0) {
			if (guardState != 2)
				return;
			if ((fighters.frameB.flags & 0x10000) == 0) {
				boolean hasMovingEnemyEffect = false;
				for (int k = 0; k < effectCount; k++) {
					if ((effects[k].flags & 0x200) == 0 && effects[k].damage > 0) {
						hasMovingEnemyEffect = true;
						break;
					}
				}
				if (!hasMovingEnemyEffect)
					return;
			}
		}

		s.act.startY = 8 + (1 & s.facing);
		// Bit 0x8000000 makes resolveHits divide damage by byteB[14] and skip the hit reaction.
		s.flags |= 0x8000000;
	}

	private void updateMovement(ActorState s) {
		if (freezeTimer > 0) {
			s.act.startY = 0 + (1 & s.facing);
			s.flags &= ~0x80000;
			s.slideCount = 0;
			s.velocity = 0;
			return;
		}

		int dir = 0;

		if ((s.flags & 1) != 0)
			dir = guardState;
		else
			dir = blockState;
		if (dir == 1) {
			{
				// facing 1 moves toward positive x.
				if (s.facing == 1) {
					s.velocity = (byte) s.moveStep;
				} else if (s.facing == 0) {
					s.velocity = -(byte) s.moveStep;
				}

				s.act.startY = 2 + (s.facing & 1);

				// when the fighters are close, moving forward pushes the opponent
				if (java.lang.Math.abs(fighters.frameB.posX - fighters.frameA.posX) <= 40) {
					if ((s.flags & 1) != 0) {
						// The push happens only if the opponent's posY is not more than half the
						// mover's paramJ above the mover.
						if (fighters.frameB.posY >= (s.posY) - (s.act.paramJ / 2)) {
							if (s.posX < fighters.frameB.posX) {
								s.velocity /= 2;
								if (s.velocity == 0)
									s.velocity = 1;
								s.velocity = clampMove(fighters.frameB, s.velocity);
								fighters.frameB.posX += s.velocity;
							} else {
								s.velocity /= 2;
								if (s.velocity == 0)
									s.velocity = -1;
								s.velocity = clampMove(fighters.frameB, s.velocity);
								fighters.frameB.posX += s.velocity;
							}
						}
					} else {
						if (fighters.frameA.posY >= (s.posY) - (s.act.paramJ / 2)) {
							if (s.posX < fighters.frameA.posX) {
								s.velocity /= 2;
								if (s.velocity == 0)
									s.velocity = 1;
								s.velocity = clampMove(fighters.frameA, s.velocity);
								fighters.frameA.posX += s.velocity;
							} else {
								s.velocity /= 2;
								if (s.velocity == 0)
									s.velocity = -1;
								s.velocity = clampMove(fighters.frameA, s.velocity);
								fighters.frameA.posX += s.velocity;
							}
						}
					}
				}

				s.posX += s.velocity;
				s.flags |= 0x80000;

				return;
			}
		} else if (dir == 2) {
			if (s.facing == 1) {
				s.velocity = -(byte) s.moveStep;
			} else if (s.facing == 0) {
				s.velocity = (byte) s.moveStep;
			}
			s.act.startY = 4 + (s.facing & 1);

			// Backing off is clamped to the screen, but a forward step without a push is not.
			s.velocity = clampMove(s, s.velocity);
			s.posX += s.velocity;
			s.flags |= 0x80000;
			return;
		}
		s.act.startY = 0 + (1 & s.facing);
		s.flags &= ~0x80000;
	}

	private void setAction(ActorState s, int action) {
		// Bit 0x10000 marks an action in progress and blocks new ones until resetFighter or
		// resolveHits clears it.
		if ((s.flags & 0x10000) != 0)
			return;
		if (action == 20) {
			// Action 20 needs a full cooldown.
			if (s.power < s.maxPower)
				return;
			if (bonusCount < 2)
				s.power = 0;
			soundPlayer.playEffect(21);
		}

		s.flags |= 0x10000;
		s.actionState = action;

		ActionPlayer.resetAction(fighters.spriteParts);

		if (action == 10) {
			// If any of bits 0x460000 is set, action 10 takes pose 12 with a block sound, but only
			// after the knockdown timer has run out. Otherwise it takes pose 14.
			if ((s.flags & 0x460000) != 0) {
				if (s.knockTimer <= 0) {
					s.act.startY = 12 + (s.facing & 1);

					soundPlayer.playEffect(rowShiftB[s.index % 7]);
				}
			} else {
				s.act.startY = 14 + s.facing;

				soundPlayer.playEffect(rowShiftA[s.index % 7]);
			}
		} else if (action == 15) {
			// frameA is cancelled by any effect with bit 0x200, and frameB by any effect without
			// it. The flag and pendingAction are then rolled back.
			int side = (s.flags & 0x1) != 0 ? 0 : 1;
			boolean isBlocking = false;
			for (int j = effectCount - 1; j >= 0; j--) {
				if (side == 0 ? (effects[j].flags & 0x200) != 0 : (effects[j].flags & 0x200) == 0) {
					isBlocking = true;
					break;
				}
			}

			if (!isBlocking)
				s.act.startY = 16 + s.facing;
			else {
				s.actionState = 0;
				s.flags &= ~0x10000;
			}
		} else if (action == 20) {
			s.act.startY = 20 + s.facing;
		}

		// Actions below 30 are run at once; higher ids are only stored in pendingAction.
		if (action < 30)
			spriteRenderer.runAction(s.act, s);
	}

	private void resolveHits(ActorState s) {
		int n;
		n = spriteCount;
		var t = sprites;

		{
			{
				int left, top, right, bottom;

				// An all-zero hit box means no attack frame, so the scan is skipped.
				if (s.hitLeft != 0 || s.hitTop != 0 || s.hitRight != 0 || s.hitBottom != 0) {
					left = s.posX + s.hitLeft;
					top = s.posY + s.hitTop;
					right = s.posX + s.hitRight;
					bottom = s.posY + s.hitBottom;

					int damage;
					damage = 0;

					int j;

					// Walks t[0] to t[n - 1] in order. The first overlapping valid target takes
					// the hit, and the loop breaks.
					for (j = n; j > 0; j--) {
						var u = t[n - j];

						if (u == s)
							continue;
						if ((u.stateFlags & 0x90000) != 0)
							continue;
						if ((s.flags & 0x2) != 0 && (u.flags & 0x2) != 0)
							continue;
						if ((s.flags & 0x1) != 0 && (u.flags & 0x1) != 0)
							continue;
						if ((u.flags & 0x10) != 0)
							continue;
						if (!overlapsSprite(left, top, right, bottom, u))
							continue;
						{
							int offset = 1 & u.facing;

							if (s == null || u == null || s == u) {
								damage = 0;
							} else {
								int k;
								final int[] attackStates = {
										14, 12, 16, 20
								};

								// Masking with 0xfe drops the facing bit, so k is the column of
								// the attack pose in sheetA: 14, 12, 16 or 20.
								for (k = 0; k < 4; k++) {
									if ((s.act.startY & 0xfe) == attackStates[k])
										break;
								}

								short baseDamage = GameTables.sheetA[s.index][k];

								if (fighters.frameB == s) {
									// Only frameB's damage scales with speed, truncated: base 10
									// gives 12 at speed 2 and 13 at speed 3.
									if (comboMultiplier == 2)
										damage = (int) (baseDamage * 1.2f);
									else if (comboMultiplier == 3)
										damage = (int) (baseDamage * 1.3f);
									else if (comboMultiplier >= 4)
										damage = (int) (baseDamage * 1.4f);
									else
										damage = baseDamage;
								} else {
									damage = baseDamage;
								}
							}

							if ((u.flags & 0x8000000) != 0) {
								damage /= GameTables.configData[14];

								soundPlayer.playEffect(28);
							} else {
								soundPlayer.playEffect(29);
							}

							// recordHit counts only unblocked hits, while recordBlock runs for
							// every pose except 20.
							if ((u.flags & 0x8000000) == 0)
								addBonus(s, s.act.startY);
							if ((s.act.startY & 0xfe) == 20) {
							} else {
								restoreHealth(s, s.act.startY);
							}

							adjustMeter(u, -damage);

							// A lethal hit sets state flag 0x80 on the attacker, lifts the
							// target's block bit and starts the cinematic.
							if (u.health <= 0 && bonusCount < 2) {
								s.act.flags |= 0x80;
								u.flags &= 0xf7ffffff;
								cinematicStep = 1;
								cinematicDuration = GameTables.configData[22];
							}

							if ((u.flags & 0x8000000) == 0) {
								if ((s.act.flags & 0x80) == 0) {
									// An unblocked target below y 648 gets pose 30 and motion bit
									// 0x400000. Otherwise it gets pose 28. A lethal hit gives pose
									// 32 and the bit that resetFighter reads.
									if (u.posY < 648) {
										u.act.startY = offset + 30;
										u.flags &= ~0x60000;
										u.flags |= 0x400000;
									} else {
										u.act.startY = offset + 28;
									}
								} else {
									u.act.startY = 32 + offset;
									u.flags &= ~0x60000;
									u.flags |= 0x80000000;
									u.flags |= 0x400000;
								}

								u.flags &= ~0x60000;
								spriteRenderer.runAction(u.act, u);
								u.flags |= 0x800000;
								// The combo grows on the first hit or while its timer is still
								// running, and maxCombo keeps the best count.
								if (s.comboTimer > 0 || s.comboCount == 0) {
									s.comboTimer = GameTables.configData[23];
									s.comboCount++;
									if (s.comboCount > s.maxCombo)
										s.maxCombo = s.comboCount;
								}
							}

							// The effect is placed at the hit box's edge nearest the target,
							// halfway down the box.
							int hx;
							if (s.posX < u.posX)
								hx = s.hitRight;
							else
								hx = s.hitLeft;

							if ((u.flags & 0x8000000) == 0) {
								if ((s.act.startY & 0xfe) != 20) {
									spawnEffect(s, 0xc, 0, 10,
											s.posX + hx,
											s.posY + s.hitTop
													+ java.lang.Math.abs(s.hitBottom - s.hitTop) / 2);
								} else {
									spawnEffect(s, 0xc, 6, 10,
											s.posX + hx,
											s.posY + s.hitTop
													+ java.lang.Math.abs(s.hitBottom - s.hitTop) / 2);
								}
							} else {
								spawnEffect(s, 0xc, 4, 10,
										s.posX + hx,
										s.posY + s.hitTop
												+ java.lang.Math.abs(s.hitBottom - s.hitTop) / 2);
							}

							{
								var e = effects[effectCount - 1];

								e.flags |= 0x800;
							}

							u.target = null;
							u.flags &= ~0x10000;
							u.actionDelay = 0;
							u.knockTimer = 0;
							{
								// push the target back; if it cannot move, the attacker recoils instead
								int dir;
								// facing 0 pushes the target by +byteB[20] and facing 1 pushes it
								// by -byteB[20]. If clampMove refuses at a screen edge, the
								// attacker moves byteB[21] the other way instead.
								dir = (int) u.facing;
								if (dir == 0)
									dir = GameTables.configData[20];
								else
									dir = -GameTables.configData[20];
								dir = clampMove(u, dir);
								u.posX += dir;
								if (dir == 0) {
									dir = (int) s.facing;
									if (dir == 0)
										s.posX += GameTables.configData[21];
									else
										s.posX -= GameTables.configData[21];
								}
							}
							// Clearing the hit box means one swing lands at most once.
							s.hitLeft = s.hitTop = s.hitRight = s.hitBottom = 0;
							break;
						}
					}
				}
			}
		}

		// State flag 1 turns into pendingAction 100 whether or not a hit landed.
		if ((s.act.flags & 0x1) != 0) {
			s.act.flags &= Engine.invert(0x1);
			s.actionState = 100;
		}
	}

}
