/*
 * Runs one frame of fight logic for this view. updateActors walks the active actors in sprites,
 * advancing status timers, jump arcs, AI scripts, queued action states and animation-driven
 * effects. It then adjusts the two fighters held in fighters (facing, spacing, regeneration) and
 * recentres the camera. Static helpers (actionPlayer, soundPlayer, input) and static counters are
 * shared by every actor in the frame, while sprites and effects are used only up to spriteCount
 * and effectCount. A newly spawned effect is always read back as effects[effectCount - 1], so that
 * code must run right after spawnEffect.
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
	/**
	 * A positive value is played through soundPlayer right after each actor's animation step and
	 * then reset to 0, so at most one queued sound plays per actor step.
	 */
	static int pendingSound;

	private void updateActors() {
		ActorState[] actorArray = this.sprites;

		// Iterates from the last actor down to index 0; actors with active <= 0 are skipped
		// entirely.
		for (int index = this.spriteCount - 1; index >= 0; --index) {
			ActorState actor = actorArray[index];
			if (actor.active > 0) {
				if (this.cinematic) {
					// During a cinematic, unmarked actors skip the whole update. cinematicDuration
					// is not decremented here, so the mark is cleared only once it is already at
					// or below 0.
					if ((actor.flags & 536870912) == 0) {
						continue;
					}

					if (this.cinematicDuration <= 0) {
						actor.flags &= -536870913;
					}
				}

				// A timed status: the bit clears when statusTimer counts down to 0, while a timer
				// already at 0 leaves the bit set.
				if ((actor.stateFlags & 65536) != 0) {
					if (actor.statusTimer > 0) {
						--actor.statusTimer;
						if (actor.statusTimer <= 0) {
							actor.stateFlags &= -65537;
						}
					}
				}

				// In this state airHeight is pinned to 0, and the flag is dropped once the
				// animation reports bit 1.
				if ((actor.flags & 8388608) != 0) {
					actor.airHeight = 0;
					if ((actor.act.flags & 1) != 0) {
						actor.flags &= Engine.invert(8388608);
					}

					// Knockout check. An actor with flag bit 1 looks at playerTwo, others at
					// playerOne. If that fighter is also down, freezeTimer becomes 4. Otherwise
					// the fighter's stateFlags bit 1 is set once, with freezeTimer 2 or 1. The bit
					// test stops this from repeating on later frames.
					if (actor.health <= 0 && this.bonusCount < 2) {
						if ((actor.flags & 1) != 0) {
							if (this.fighters.frameB.health <= 0) {
								this.freezeTimer = 4;
							} else if ((this.fighters.frameB.stateFlags & 1) == 0) {
								this.fighters.frameB.stateFlags |= 1;
								this.freezeTimer = 2;
							}
						} else if (this.fighters.frameA.health <= 0) {
							this.freezeTimer = 4;
						} else if ((this.fighters.frameA.stateFlags & 1) == 0) {
							this.fighters.frameA.stateFlags |= 1;
							this.freezeTimer = 1;
						}
					}
				}

				--actor.knockTimer;

				// rising or falling step of a jump
				byte moveResult;
				// Outcome of the jump step: 0 not airborne, 1 still in the air, 2 reached the
				// apex, 3 landed.
				airborne:
				{
					// 393216 is 262144 (rising) plus 131072 (falling).
					if ((actor.flags & 393216) == 0) {
						moveResult = 0;
					} else {
						int speedX = actor.jumpSpeedX;
						int speedY = actor.jumpSpeedY;
						if ((actor.flags & 262144) != 0) {
							int rise = -speedY;
							// If clampToFloor shortens the rise, airHeight is forced to jumpHeight
							// so the apex is reached this frame. Example: jumpHeight 40 and speedY
							// 8 give airHeight 8, 16, 24, 32, 40, then the switch to falling with
							// fallSpeed 2.
							int moved = clampToFloor(actor, rise);
							if (moved != rise) {
								actor.airHeight = actor.jumpHeight;
							}

							actor.posY += moved;
							actor.airHeight += -moved;
							if (actor.airHeight >= actor.jumpHeight) {
								actor.airHeight = actor.jumpHeight;
								actor.flags &= Engine.invert(262144);
								actor.flags |= 131072;
								actor.fallSpeed = 2;
								moveResult = 2;
								break airborne;
							}
						} else {
							// fallSpeed grows by 3 and is capped at 9, so after the apex it runs
							// 5, 8, 9, 9. With speedY 8 the drop per frame is 13, 16, 17, 17.
							actor.fallSpeed += 3;
							if (actor.fallSpeed >= 9) {
								actor.fallSpeed = 9;
							}

							int fall = speedY + actor.fallSpeed;
							int moved = clampToFloor(actor, fall);
							// A blocked or upward clamp zeroes airHeight, forcing a landing this
							// frame.
							if (moved <= 0) {
								actor.airHeight = 0;
							}

							actor.posY += moved;
							// airHeight drops by the unclamped fall, not by the clamped move, so
							// landing timing does not depend on collisions.
							actor.airHeight -= fall;
							if (actor.airHeight <= 0) {
								actor.airHeight = 0;
								actor.flags &= -131073;
								// On landing, flag 4194304 is set and landingSpeed keeps the last
								// fall amount. Case 30 of the action states reads fallSpeed >= 6
								// together with that flag to trigger its next animation.
								actor.flags |= 4194304;
								actor.facing &= 1;
								actor.landingSpeed = (byte) fall;
								moveResult = 3;
								break airborne;
							}
						}

						// Horizontal drift happens only on plain mid-air frames, because the apex
						// and landing frames leave the block early. A jumpDirection of 1 moves
						// toward negative x, and other non-zero values keep the speed's sign.
						if (actor.jumpDirection != 0) {
							if (actor.jumpDirection == 1) {
								speedX = -speedX;
							} else if (actor.jumpDirection == 0) {
								speedX = 0;
							}

							int movedX = clampMove(actor, speedX);
							actor.posX += movedX;
						}

						moveResult = 1;
					}
				}

				// advanceFighter is skipped on mid-air frames and for actors with flag bit 64.
				if (moveResult != 1 && (actor.flags & 64) == 0) {
					advanceFighter(actor);
				}

				// computer-controlled fighter
				aiStep:
				{
					// Only actors with flag bit 2 get AI, and only while phase is 20.
					if ((actor.flags & 2) != 0 && this.phase == 20) {
						// 8519680 is 8388608 plus 131072. The delay is cleared only when 8388608
						// is set and both top bits (mask -1073741824) are clear, so the AI acts as
						// soon as that state ends.
						if ((actor.flags & 8519680) != 0) {
							if ((actor.flags & 8388608) != 0 && (actor.flags & -1073741824) == 0) {
								actor.aiDelay = 0;
							}
						} else if ((actor.stateFlags & 1) != 0) {
							this.blockState = 0;
						} else if (this.freezeTimer <= 0 && actor.statusTimer <= 0) {
							// A held guard counts guardTimer down, keeping blockState at 2 until
							// the timer goes negative.
							if ((actor.flags & 134217728) != 0) {
								actor.guardTimer--;
								this.blockState = 2;
								if (actor.guardTimer < 0) {
									this.blockState = 0;
								}
							} else {
								// action & 254 drops the facing bit, since actions are stored as
								// an even base plus facing. While in action pair 34, the
								// guardChance percent roll blocks whenever playerOne has flag
								// 65536. Otherwise, with guardTimer spent, the actor returns to
								// action 0 plus facing.
								if ((actor.act.startY & 254) == 34 && (actor.flags & 1) == 0) {
									if (this.randomBelow(100) < actor.guardChance && (this.fighters.frameA.flags & 65536) != 0) {
										actor.guardTimer = 5;
										this.blockState = 2;
										this.setBlockPose(actor);
										break aiStep;
									}

									if (actor.guardTimer <= 0) {
										actor.act.startY = actor.facing + 0;
										spriteRenderer.runAction(actor.act, actor);
									}
								}

								// While a scripted move is under way (flag 524288), the delay is
								// zeroed so movement commands run every frame.
								if ((actor.flags & 524288) != 0) {
									actor.aiDelay = 0;
								}

								// Script mode throttles decisions. With aiInterval 3 the delay
								// runs 2, 1, 0, then -1 triggers a turn, so the AI acts every 4th
								// frame.
								if (GameTables.configData[13] == 0) {
									actor.aiDelay--;
									if (actor.aiDelay >= 0) {
										break aiStep;
									}
								}

								actor.aiDelay = actor.aiInterval;
								ActorState target;
								// The target is the opponent: actors with flag bit 1 chase
								// playerTwo, others chase playerOne.
								if ((actor.flags & 1) != 0) {
									target = this.fighters.frameB;
								} else {
									target = this.fighters.frameA;
								}

								// A positive GameTables.byteB[13] replaces the script with a fixed
								// behaviour. Cases 2, 3, 5 and 6 fire only when animTick & 7 is 0,
								// which is once every 8 ticks.
								if (GameTables.configData[13] > 0) {
									switch (GameTables.configData[13]) {
										case 1: {
											// Case 1 always takes the block pose, but sets
											// blockState 2 only if some effect carries flag 512.
											int effectIndex = 0;
											int found;
											while (true) {
												if (effectIndex >= this.effectCount) {
													found = 0;
													break;
												}

												if ((this.effects[effectIndex].flags & 512) != 0) {
													found = 1;
													break;
												}

												effectIndex++;
											}

											if (found > 0) {
												this.blockState = 2;
											}

											this.setBlockPose(actor);
											break;
										}
										case 2:
											if ((actor.act.startY & 254) == 0 && (GameActivity.animTick & 7) == 0) {
												this.startKnockdown(actor, actor.jumpHeight, 0);
											}
											break;
										case 3:
											if ((GameActivity.animTick & 7) == 0) {
												this.setAction(actor, 10);
											}
											break;
										case 4:
											if ((actor.act.startY & 254) == 0) {
												this.startKnockdown(actor, actor.jumpHeight, 0);
											}

											if ((actor.flags & 4194304) != 0 && actor.fallSpeed >= 6) {
												this.setAction(actor, 10);
											}
											break;
										case 5:
											if ((GameActivity.animTick & 7) == 0) {
												this.setAction(actor, 15);
											}
											break;
										case 6:
											if ((GameActivity.animTick & 7) == 0) {
												this.setAction(actor, 20);
											}
											break;
										default:
											break;
									}
								} else {
									// Scripts load lazily from GameTables.sheetE. The array is not
									// copied, so the opcode rewrites below change the table entry
									// itself. Nulling script makes the next turn reload using the
									// new scriptId.
									if (actor.script == null) {
										actor.script = GameTables.aiData[actor.scriptId];
										actor.scriptPos = 0;
									}

									// Running past the end wraps to the start and ends this turn.
									if (actor.scriptPos >= actor.script.length) {
										actor.scriptPos = 0;
									} else {
										// run script commands until one ends this frame's turn
										short[] script = actor.script;
										int running = 1;
										while (running != 0) {
											// Each command is an opcode followed by its operands,
											// and scriptPos skips the whole command (2 to 5
											// entries). The loop continues until a command sets
											// running to 0 or the 32767 marker is reached.
											switch (script[actor.scriptPos]) {
												// Layout [23, range, chance]. This is skipped unless
												// the target has flag 65536. The range operand is
												// scaled by 16, so 5 means 80 units. The distance is
												// always measured to playerOne.
												case 23: {
													if ((target.flags & 65536) == 0) {
														actor.scriptPos += 3;
														break;
													}

													short chance = script[actor.scriptPos + 2];
													int roll = this.randomBelow(100);
													int playerX = this.fighters.frameA.posX;
													int actorX = actor.posX;
													int range = (script[actor.scriptPos + 1] << 3) * 2;
													if (Math.abs(playerX - actorX) < range) {
														if (roll < chance) {
															this.blockState = 2;
															actor.guardTimer = 5;
															this.setBlockPose(actor);
															running = 0;
														}
													} else {
														// When out of range, a probe box shifted by range
														// toward the facing side (left for facing 0) is
														// tested against the effects. A hit on a flag-512
														// effect that also passes the roll holds the guard
														// for 15 frames instead of 5.
														ActorState spawned = new ActorState();
														spawned.posX = actor.posX;
														spawned.posY = actor.posY;
														spawned.flags = actor.flags;
														spawned.boxTop = -actor.act.paramJ;
														spawned.boxBottom = actor.posY;
														if (actor.facing == 0) {
															spawned.boxLeft = actor.boxLeft - range;
															spawned.boxRight = actor.boxRight - range;
														} else {
															spawned.boxLeft = actor.boxLeft + range;
															spawned.boxRight = actor.boxRight + range;
														}

														int hitIndex;
														if (this.effectCount > 0) {
															hitIndex = this.findHittingEffect(spawned);
														} else {
															hitIndex = -1;
														}

														if (hitIndex >= 0 && (this.effects[hitIndex].flags & 512) != 0 && roll < chance) {
															this.blockState = 2;
															actor.guardTimer = 15;
															this.setBlockPose(actor);
															running = 0;
														}
													}

													actor.scriptPos += 3;
													break;
												}
												case 24:
												case 25: {
													// Layout [op, range, frames, chance]. A running move
													// continues regardless of distance. On finishing,
													// the opcode is rewritten back to 24, the actor
													// returns to idle, and flag 524288 is cleared.
													if (actor.moveTimer > 0) {
														this.blockState = 1;
														--actor.moveTimer;
														this.updateMovement(actor);
														if (actor.moveTimer <= 0) {
															script[actor.scriptPos] = 24;
															actor.scriptPos += 4;
															this.blockState = 0;
															actor.act.startY = actor.facing + 0;
															actor.flags &= -524289;
														}

														running = 0;
														break;
													}

													short chance = script[actor.scriptPos + 3];
													int roll = this.randomBelow(100);
													int targetX = target.posX;
													int actorX = actor.posX;
													int range = (script[actor.scriptPos + 1] << 3) * 2;
													// The approach starts only when the target is
													// farther than range and the roll passes. It sets
													// action 2 plus facing and flag 524288, and marks
													// the command as 25 while moving.
													if (Math.abs(targetX - actorX) > range && roll < chance) {
														this.blockState = 1;
														actor.act.startY = actor.facing + 2;
														actor.flags |= 524288;
														script[actor.scriptPos] = 25;
														actor.moveTimer = script[actor.scriptPos + 2];
														running = 0;
														break;
													}

													actor.act.startY = (actor.facing & 1) + 0;
													actor.flags &= -524289;
													actor.scriptPos += 4;
													break;
												}
												case 26:
												case 27: {
													// Same layout and moveTimer handling as 24 and 25,
													// but it triggers when the target is closer than
													// range, with blockState 2 throughout.
													if (actor.moveTimer > 0) {
														this.blockState = 2;
														--actor.moveTimer;
														this.updateMovement(actor);
														if (actor.moveTimer <= 0) {
															script[actor.scriptPos] = 26;
															actor.scriptPos += 4;
															this.blockState = 0;
															actor.act.startY = actor.facing + 0;
															actor.flags &= -524289;
														}

														running = 0;
														break;
													}

													short chance = script[actor.scriptPos + 3];
													int roll = this.randomBelow(100);
													int targetX = target.posX;
													int actorX = actor.posX;
													int range = (script[actor.scriptPos + 1] << 3) * 2;
													if (Math.abs(targetX - actorX) < range && roll < chance) {
														this.blockState = 2;
														actor.act.startY = actor.facing + 2;
														actor.flags |= 524288;
														script[actor.scriptPos] = 27;
														actor.moveTimer = script[actor.scriptPos + 2];
														running = 0;
														break;
													}

													actor.act.startY = (actor.facing & 1) + 0;
													actor.flags &= -524289;
													actor.scriptPos += 4;
													break;
												}
												// Layout [41, near, width, chance, kind]. Two zones
												// on either side of the actor are tested against
												// playerOne. With near 2 and width 3, x spans
												// posX-80..posX-32 and posX+32..posX+80, and y spans
												// posY - screenHeight to posY + 60.
												case 41: {
													int near = script[actor.scriptPos + 1] << 3;
													int width = script[actor.scriptPos + 2] << 3;
													int nearDistance = near * 2;
													int widthDistance = width * 2;
													int left = actor.posX - nearDistance - widthDistance;
													int right = actor.posX - nearDistance;
													int top = actor.posY - screenHeight;
													int bottom = actor.posY + 60;
													boolean inRange = isInsideRect(left, top, right, bottom, this.fighters.frameA);
													if (!inRange) {
														int start = actor.posX + nearDistance;
														inRange = isInsideRect(start, top, widthDistance + start, bottom, this.fighters.frameA);
													}

													if (inRange) {
														short chance = script[actor.scriptPos + 3];
														// attackBias widens the roll range, which lowers the
														// odds, and a success resets it to 0. Kinds: 0 →
														// action 10, 3 → action 15, 4 → action 20 only at
														// exactly full power. Kinds 1 and 2 jump, and only
														// from the idle pair.
														if (this.randomBelow(actor.attackBias + 100) < chance) {
															actor.attackBias = 0;
															if (script[actor.scriptPos + 4] == 0) {
																this.setAction(actor, 10);
															} else if (script[actor.scriptPos + 4] != 1 && script[actor.scriptPos + 4] != 2) {
																if (script[actor.scriptPos + 4] == 3) {
																	this.setAction(actor, 15);
																} else if (script[actor.scriptPos + 4] == 4 && actor.power == actor.maxPower) {
																	this.setAction(actor, 20);
																}
															} else if ((actor.act.startY & 254) == 0) {
																if (script[actor.scriptPos + 4] == 1) {
																	if (actor.facing == 0) {
																		this.startKnockdown(actor, actor.jumpHeight, 1);
																	} else {
																		this.startKnockdown(actor, actor.jumpHeight, 2);
																	}
																} else {
																	this.startKnockdown(actor, actor.jumpHeight, 0);
																}

																this.setAction(actor, 30);
															}

															// The turn ends on a successful roll even when the
															// chosen kind does nothing, such as kind 4 below
															// full power.
															running = 0;
														}
													}

													actor.scriptPos += 5;
													break;
												}
												// Same layout and outcomes as 41, but it triggers
												// when a probe box overlaps an effect with flag 512.
												// Here kind 4 accepts power >= maxPower, and kind 1
												// facing right passes direction 3.
												case 43: {
													ActorState spawned = new ActorState();
													spawned.posX = actor.posX;
													spawned.posY = actor.posY;
													spawned.flags = actor.flags;
													spawned.boxTop = -actor.act.paramJ;
													spawned.boxBottom = actor.posY;
													int near = script[actor.scriptPos + 1] << 3;
													int width = script[actor.scriptPos + 2] << 3;
													int nearDistance = near * 2;
													int widthDistance = width * 2;
													// The probe edges are offsets from zero on the
													// facing side, not values derived from the actor's
													// own box as in command 23.
													if (actor.facing == 0) {
														int edge = -nearDistance;
														spawned.boxLeft = edge - widthDistance;
														spawned.boxRight = edge;
													} else {
														spawned.boxLeft = nearDistance;
														spawned.boxRight = nearDistance + widthDistance;
													}

													int hitIndex;
													if (this.effectCount > 0) {
														hitIndex = this.findHittingEffect(spawned);
													} else {
														hitIndex = -1;
													}

													if (hitIndex >= 0 && (this.effects[hitIndex].flags & 512) != 0) {
														short chance = script[actor.scriptPos + 3];
														if (this.randomBelow(actor.attackBias + 100) < chance) {
															actor.attackBias = 0;
															if (script[actor.scriptPos + 4] == 0) {
																this.setAction(actor, 10);
															} else if (script[actor.scriptPos + 4] != 1 && script[actor.scriptPos + 4] != 2) {
																if (script[actor.scriptPos + 4] == 3) {
																	this.setAction(actor, 15);
																} else if (script[actor.scriptPos + 4] == 4 && actor.power >= actor.maxPower) {
																	this.setAction(actor, 20);
																}
															} else if ((actor.act.startY & 254) == 0) {
																if (script[actor.scriptPos + 4] == 1) {
																	if (actor.facing == 0) {
																		this.startKnockdown(actor, actor.jumpHeight, 1);
																	} else {
																		this.startKnockdown(actor, actor.jumpHeight, 3);
																	}
																} else {
																	this.startKnockdown(actor, actor.jumpHeight, 0);
																}

																this.setAction(actor, 30);
															}

															running = 0;
														}
													}

													actor.scriptPos += 5;
													break;
												}
												case 45:
													// Layout [45, value]: sets the percent chance used
													// by the block roll in action pair 34.
													actor.guardChance = script[actor.scriptPos + 1];
													actor.scriptPos += 2;
													break;
												case 60:
													// Layout [60, threshold, scriptId]. At or above
													// threshold health, the script continues. Below it,
													// the script switches to scriptId, reloaded next
													// turn, and the turn ends.
													if (actor.health >= script[actor.scriptPos + 1]) {
														actor.scriptPos += 3;
														running = 1;
													} else {
														if (actor.scriptId != script[actor.scriptPos + 2]) {
															actor.scriptId = script[actor.scriptPos + 2];
															actor.script = null;
														}

														running = 0;
													}
													break;
												case 63:
													if ((actor.act.flags & 1) == 0) {
														running = 1;
													} else {
														// Once the animation reports bit 1, the opcode is
														// rewritten to 60 in place. The command then either
														// skips 5 entries, if scriptId already matches, or
														// switches scripts.
														script[actor.scriptPos] = 60;
														if (actor.scriptId == script[actor.scriptPos + 2]) {
															actor.scriptPos += 5;
															running = 1;
														} else {
															actor.scriptId = script[actor.scriptPos + 2];
															actor.script = null;
															running = 0;
														}
													}
													break;
												default:
													break;
											}

											// end-of-script marker
											if (script[actor.scriptPos] == 32767) {
												actor.scriptPos = 0;
												running = 0;
											}
										}
									}
								}
							}
						}
					}
				}

				// Queued action state machine for actors with flag 65536 and without 16777216.
				// actionDelay holds back every state above 0.
				if ((actor.flags & 65536) != 0 && (actor.flags & 16777216) == 0) {
					if (actor.actionState > 0 && actor.actionDelay > 0) {
						--actor.actionDelay;
					} else {
						switch (actor.actionState) {
							case 0: {
								int side = actor.facing & 1;
								int reaction = actor.reactionType;
								// Reaction types 3, 5 and 7, and type 1, leave the state at 0.
								// Type 0 plays action 14 plus side and moves to 10. Any other type
								// jumps straight to the reset in state 100.
								if (reaction != 3 && reaction != 5 && reaction != 7) {
									switch (reaction) {
										case 0: {
											actor.actionState = 10;
											ActState anim = actor.act;
											side += 14;
											anim.startY = side;
											spriteRenderer.runAction(actor.act, actor);
											break;
										}
										case 1:
											break;
										default:
											actor.actionState = 100;
											break;
									}
								}
								break;
							}
							case 10:
							case 15:
							case 20:
								this.resolveHits(actor);
								break;
							case 30:
								// State 30 waits for a landing with fallSpeed of at least 6, then
								// plays action 12 plus side and moves to 31.
								if ((actor.flags & 4194304) != 0 && actor.fallSpeed >= 6) {
									actor.act.startY = (actor.facing & 1) + 12;
									spriteRenderer.runAction(actor.act, actor);
									actor.actionState = 31;
									this.resolveHits(actor);
								}
								break;
							case 31:
								this.resolveHits(actor);
								break;
							case 90:
							case 100:
								// State 100 resets at once, while 90 waits for anim bit 1. The
								// reset clears 65600 (65536 plus 64) and hitId, and picks the
								// airborne action pair 10 or the idle pair 0.
								if (actor.actionState != 90 || (actor.act.flags & 1) != 0) {
									actor.act.flags &= Engine.invert(1);
									if ((actor.flags & 8388608) != 0) {
										actor.flags &= -8388609;
									}

									actor.actionState = 0;
									actor.hitId = -1;
									actor.flags &= Engine.invert(65600);
									if ((actor.flags & 393216) != 0) {
										actor.act.startY = (actor.facing & 1) + 10;
									} else {
										actor.act.startY = (actor.facing & 1) + 0;
									}

									spriteRenderer.runAction(actor.act, actor);
								}
								break;
							default:
								break;
						}
					}
				}

				// Flag 1073741824 is dropped once the animation reports bit 1.
				if ((actor.flags & 1073741824) != 0 && (actor.act.flags & 1) != 0) {
					actor.flags &= -1073741825;
				}

				// Releases a held guard when the matching guard state has moved off 2, returning
				// the actor to idle.
				if ((actor.flags & 134217728) != 0) {
					if ((actor.flags & 1) != 0) {
						if (this.guardState != 2) {
							actor.flags &= -134217729;
							actor.act.startY = (actor.facing & 1) + 0;
						}
					} else if (this.blockState != 2) {
						System.out.println("guard");
						actor.flags &= -134217729;
						actor.act.startY = (actor.facing & 1) + 0;
					}
				}

				// The animation advances once per frame, after every state change above, so flags
				// it sets are read in the steps below.
				spriteRenderer.runAction(actor.act, actor);
				if (pendingSound > 0) {
					soundPlayer.playEffect(pendingSound);
					pendingSound = 0;
				}

				// Animation flag 256 starts a cinematic, marking this actor so that only it keeps
				// updating. The flag is cleared so the cinematic starts only once.
				if ((actor.act.flags & 256) != 0) {
					this.cinematic = true;
					this.cinematicDuration = GameTables.configData[18];
					this.cinematicStep = 0;
					actor.act.flags &= -257;
					actor.flags |= 536870912;
				}

				if ((actor.act.flags & 1024) != 0) {
					// The effect is appended last, so its lifetime is set through effectCount - 1.
					this.spawnEffect(actor, actor.act.startX, actor.act.startY, 26, actor.posX, actor.posY);
					this.effects[this.effectCount - 1].life = actor.act.attackType;
				}

				// Projectile spawn driven by the GameTables.colorMap row for projectileType.
				// Columns 2 and 3 give the x and y offsets, 4 the speed, 5 the lifetime, and a
				// positive column 7 copies the actor's palette. Flag 512 marks projectiles from
				// actors with flag bit 1, which AI commands 23, 43 and case 1 look for.
				if ((actor.act.flags & 32) != 0) {
					this.spawnEffect(actor, GameTables.itemData[actor.act.actParam][0], GameTables.itemData[actor.act.actParam][1], 10, actor.posX, actor.posY + GameTables.itemData[actor.act.actParam][3]);
					this.effects[this.effectCount - 1].moveId = actor.act.startY;
					if ((actor.flags & 1) != 0) {
						this.effects[this.effectCount - 1].flags |= 512;
					} else {
						this.effects[this.effectCount - 1].flags &= -513;
					}

					if ((actor.flags & 536870912) != 0) {
						this.effects[this.effectCount - 1].flags |= 2097152;
					}

					int[] animIndices = new int[]{14, 12, 16, 20};

					int animIndex;
					// The index of action & 254 within {14, 12, 16, 20} picks the damage column.
					// No match leaves index 4, so sheetA rows are read up to index 4. Example:
					// action 17 → 16 → index 2.
					for (animIndex = 0; animIndex < 4 && (actor.act.startY & 254) != animIndices[animIndex]; ++animIndex) {
					}

					this.effects[this.effectCount - 1].damage = GameTables.sheetA[actor.index][animIndex];
					if (GameTables.itemData[actor.act.actParam][7] > 0) {
						this.effects[this.effectCount - 1].tint = actor.paletteIndex;
					}

					// Facing 0 places the projectile on the left and sends it toward negative x.
					if (actor.facing == 0) {
						this.effects[this.effectCount - 1].x -= GameTables.itemData[actor.act.actParam][2];
						this.effects[this.effectCount - 1].dx = -GameTables.itemData[actor.act.actParam][4];
					} else {
						this.effects[this.effectCount - 1].x += GameTables.itemData[actor.act.actParam][2];
						this.effects[this.effectCount - 1].dx = GameTables.itemData[actor.act.actParam][4];
					}

					this.effects[this.effectCount - 1].dy = 0;
					this.effects[this.effectCount - 1].life = GameTables.itemData[actor.act.actParam][5];
					actor.act.flags &= -33;
				}

				if (actor.act.offsetX != 0) {
					// The raw moveX is undone and only the part allowed by clampMove is reapplied.
					actor.posX -= actor.act.offsetX;
					int movedX = clampMove(actor, actor.act.offsetX);
					actor.posX += movedX;
				}

				if (actor.act.offsetY != 0) {
					actor.posY -= actor.act.offsetY;
					int movedY = clampToFloor(actor, actor.act.offsetY);
					// A vertical move fully blocked by clampToFloor resets the fighter before the
					// zero move is applied.
					if (movedY == 0) {
						resetFighter(actor);
					}

					actor.posY += movedY;
				}
			}
		}

		// fighters face each other unless busy with an action
		if ((this.fighters.frameA.flags & 65536) == 0) {
			// On a tie, playerOne faces 0 and playerTwo faces 1. The action's low bit is replaced
			// by the new facing.
			if (this.fighters.frameA.posX >= this.fighters.frameB.posX) {
				this.fighters.frameA.facing = 0;
			} else {
				this.fighters.frameA.facing = 1;
			}

			this.fighters.frameA.act.startY = (this.fighters.frameA.act.startY & 254) + this.fighters.frameA.facing;
		}

		if ((this.fighters.frameB.flags & 65536) == 0) {
			if (this.fighters.frameA.posX >= this.fighters.frameB.posX) {
				this.fighters.frameB.facing = 1;
			} else {
				this.fighters.frameB.facing = 0;
			}

			this.fighters.frameB.act.startY = (this.fighters.frameB.act.startY & 254) + this.fighters.frameB.facing;
		}

		// keep a minimum distance between the fighters
		int distance = Math.abs(this.fighters.frameA.posX - this.fighters.frameB.posX);
		// Only a fighter busy with flag 65536 is pushed out, with playerOne checked first.
		// Example: distance 14 gives overlap 6, so a playerOne left of playerTwo moves -6, subject
		// to clampMove.
		if (distance < 20) {
			int overlap = 20 - distance;
			if ((this.fighters.frameA.flags & 65536) != 0) {
				int push = this.fighters.frameA.posX < this.fighters.frameB.posX ? -overlap : overlap;
				int movedX = clampMove(this.fighters.frameA, push);
				this.fighters.frameA.posX += movedX;
			} else if ((this.fighters.frameB.flags & 65536) != 0) {
				int push = this.fighters.frameB.posX < this.fighters.frameA.posX ? -overlap : overlap;
				int movedX = clampMove(this.fighters.frameB, push);
				this.fighters.frameB.posX += movedX;
			}
		}

		// Each frame both fighters gain 1 health and 8 power, capped at their maxima.
		if (this.bonusCount == 2) {
			if (this.fighters.frameA.health < this.fighters.frameA.maxHealth) {
				++this.fighters.frameA.health;
			}

			if (this.fighters.frameB.health < this.fighters.frameB.maxHealth) {
				++this.fighters.frameB.health;
			}

			this.fighters.frameA.power += 8;
			if (this.fighters.frameA.power >= this.fighters.frameA.maxPower) {
				this.fighters.frameA.power = this.fighters.frameA.maxPower;
			}

			this.fighters.frameB.power += 8;
			if (this.fighters.frameB.power >= this.fighters.frameB.maxPower) {
				this.fighters.frameB.power = this.fighters.frameB.maxPower;
			}
		}

		// Key 14 fills playerOne's power, key 16 fills playerTwo's power, and key 12 drops both
		// fighters to 1 health.
		if ((IntroScreen.doneFlags & 2) != 0 || busy) {
			if (input.isDown(14)) {
				this.fighters.frameA.power = this.fighters.frameA.maxPower;
			}

			if (input.isDown(16)) {
				this.fighters.frameB.power = this.fighters.frameB.maxPower;
			}

			if (input.isDown(12)) {
				this.fighters.frameA.health = 1;
				this.fighters.frameB.health = 1;
			}
		}

		// camera follows the midpoint between the fighters
		int centerX = this.fighters.frameB.posX > this.fighters.frameA.posX
				? this.fighters.frameA.posX + Math.abs(this.fighters.frameB.posX - this.fighters.frameA.posX) / 2
				: this.fighters.frameB.posX + Math.abs(this.fighters.frameB.posX - this.fighters.frameA.posX) / 2;
		// With playerOne flag 64 set, the focus is fixed at 480, half of the 960 used as the
		// scroll limit below.
		int focusX = (this.fighters.frameA.flags & 64) != 0 ? 480 : centerX;
		this.camera.centerCamera(focusX, this.fighters.frameA.posY);
		// Only the upper scroll bound is enforced here. Example: designWidth 320 caps cameraX at
		// 640.
		int maxScroll = 960 - Screen.designWidth;
		if (this.camera.cameraX > maxScroll) {
			this.camera.cameraX = maxScroll;
		}
	}
}
