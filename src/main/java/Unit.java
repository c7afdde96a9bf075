import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/** A unit moving along the track, including the player. */
public final class Unit extends Actor
{
	public final void read(DataInputStream dis) throws IOException
	{
		// the player keeps its own attributes
		if (this != LevelScreen.player) {
			// A record is count tag/value pairs. A tag not listed below reads no value, so the
			// stream must match these payload sizes exactly.
			int count = dis.readShort();
			while (--count >= 0) {
				byte tag = dis.readByte();
				switch (tag) {
					case 0:
						defense = dis.readByte();
						break;
					case 1:
						range = dis.readInt();
						break;
					case 2:
						health = dis.readInt();
						break;
					case 3:
						speedTable = new byte[dis.readShort()];
						dis.readFully(speedTable, 0, speedTable.length);
						// This only seeds targetSpeed when tag 3 comes before any non-zero health
						// tag in the record.
						if (health == 0 && speedTable != null)
							targetSpeed = speedTable[0];
						break;
					case 5:
						animSpeed = dis.readByte();
						break;
					case 6:
						position = dis.readInt();
						// position is kept equal to positionFine >> 4; 25 becomes 400.
						positionFine = position << 4;
						break;
					case 7:
						spawnLane = dis.readByte();
						// Scales the stored lane by 1.5, so 8 becomes 12 and -8 becomes -12.
						spawnLane = (short) (spawnLane * 6 >> 2);
						lane = spawnLane;
						targetLane = lane;
						break;
					case 8:
						type = dis.readByte();
						break;
					case 9:
						baseLevel = dis.readByte();
						break;
					case 10:
						isMirrored = dis.readBoolean();
						break;
					case 11:
						isLocked = dis.readBoolean();
						break;
				}
			}
			
			// fall back to the type defaults
			if (speedTable == null)
				setSpeedTable(baseSpeedTable[type]);
			// Zero means unset, so an explicit 0 read from the stream still gets the type default.
			if (defense == 0)
				defense = defenseTable[type];
			if (range == 0)
				range = rangeTable[type];
			if (health == 0)
				health = healthTable[type];
			maxEnergy = maxHpTable[type];
			
			// difficulty adjustment
			if (GameScreen.streak > 0 && !LevelScreen.demoMode) {
				// Worked example: 9 becomes 6.
				defense -= defense / 3;
				if (defense < 0)
					defense = 0;
				health += 20;
				if (health > 100)
					health = 100;
			}
		}
		
		super.read(dis);
	}
	
	
	public Unit()
	{
		// The pool is shared and holds 16 units. Each frame the player and every drawn unit take
		// one entry.
		ensurePool();
	}
	
	
	// push the units around
	public final void applyPush(int offL, int offD, int mag)
	{
		// The unit is pushed away from the pusher: offL -10 with mag 4 moves the target lane 5 + 4
		// to the right. A pusher behind speeds the unit up by half of mag; otherwise it slows by
		// mag.
		targetLane -= offL >> 1;
		
		if (offL < 0)
			targetLane += mag;
		else
			targetLane -= mag;
		
		// back off
		if (offD < 0)
			speed += mag >> 1;
		else
			speed -= mag;
	}
	
	
	public final void update()
	{
		if (!active)
			return;
		
		// animate first
		super.update();
		
		// human
		Unit player = LevelScreen.player;
		if (this == player) {
			
			// the player follows the scroll position
			position = LevelScreen.instance.trackPos + 1;
			lane = screenX - LevelScreen.roadX;
			screenY = LevelScreen.instance.terrainY[1];
			// The player is pooled before returning, so it is drawn every frame.
			pool[poolCount++] = this;
			return;
		}
		
		--stunTimer;
		
		// reaccelerate
		int vel = targetSpeed - speed;
		if (vel > 0)
			speed += step;
		else if (vel < 0)
			speed -= step;
		// During a knockout, only units on screen advance.
		if (!LevelScreen.knockoutActive || visible) {
			positionFine += speed;
			position = positionFine >> 4;
		}
		
		final LevelScreen grid = LevelScreen.instance;
		
		// beyond the end of the track
		final int scrollIndex = grid.trackPos;
		if (position > LevelScreen.instance.trackLength)
			return;
			
		// attack intent
		if (health != 0) {
			final int dist = player.position - position;
			final int absDist = Math.abs(dist);
			
			// purposefully slow down when about to strike
			if (absDist < range)
				targetSpeed = speedTable[0] + wobble;
			else if (dist < 0)
				targetSpeed = speedTable[2];
			else
				targetSpeed = speedTable[1];
				
			// special offenses
			if (LevelScreen.powerState != 0 && this == LevelScreen.target)
				targetSpeed -= targetSpeed / 10;
			else if (state == 2 && this == LevelScreen.target) {
				if (LevelScreen.frame > specialTimer) {
					// pick a new speed wobble
					final int rand = random.nextInt();
					// The next wobble comes 12 to 27 frames later. Wobble ranges from -7 to 8. The
					// timer is static and only the target uses it.
					specialTimer = LevelScreen.frame + 12 + (rand & 0xf);
					wobble = (short) (((rand & 0xf0) >> 4) - 7);
				}
			}
		}
			
		// type 10 keeps pace with the target while charging
		if (type == 10 && LevelScreen.powerState == 1) {
			
			int tgt = 0;
			int highTransX;
			if (LevelScreen.target != null) {
				highTransX = LevelScreen.target.position - position;
				tgt = LevelScreen.target.targetSpeed;
			} else {
				highTransX = player.position - position;
				tgt = LevelScreen.instance.targetSpeed;
			}
			if (tgt == 0)
				tgt = 10;
			
			step = 1;
			if (highTransX < -50)
				targetSpeed = tgt - Math.abs(random.nextInt() % Math.max(tgt / 8, 1));
			else if (highTransX < -25) {
				// Worked example: tgt 50 gives 50 - 10 = 40. Between -25 and -1 the target speed
				// is left unchanged.
				targetSpeed = tgt - (tgt / 10 << 1);
				
				// follow the target's lane
				if (LevelScreen.target != null)
					targetLane = LevelScreen.target.lane;
			}
			// catch up when behind the target
			else if (highTransX >= 0) {
				step = 3;
				// Worked example: tgt 50 gives 50 + 30 = 80, reached 3 per frame.
				targetSpeed = tgt + (tgt / 10 * 6);
			} 
		}
		
		// only update visible characters
		if (position >= scrollIndex && position <= scrollIndex + (LevelScreen.segmentCount >> 1)) {
			visible = true;
			pool[poolCount++] = this;
			
			int baseIndex = position - scrollIndex;
			if (baseIndex < 0)
				baseIndex += grid.trackLength;
			byte column = LevelScreen.segmentIndex[baseIndex];
			
			// track -> gate collisions
			int laneDelta = targetLane - lane;
			if (baseIndex < LevelScreen.segmentCount - 6 && laneDelta == 0) {
				int slot = 0;
				
				for (int i = column; i < column + 6; ++i) {
					int abs = grid.rowObjects[i];
					for (int slotBit = 0; slotBit < 17; slotBit += 16) {
						// Each int packs two slot ids, in bits 0-14 and 16-30, stored plus one so
						// that 0 means empty; 0x00030005 holds slots 4 and 2.
						if ((slot = ((abs >> slotBit) & 0x7fff) - 1) < 0)
							continue;
							
						// pushed by a gate
						if (grid.objectTypes[grid.objectIds[slot]] == 3) {
							short val = grid.objectOffsets[slot];
							if (!LevelScreen.knockoutActive || this != LevelScreen.knockedRacer) {
								if (val > 0 && lane > 0)
									targetLane = lane - LevelScreen.trackHalfWidth;
								else if (val < 0 && lane < 0)
									targetLane = lane + LevelScreen.trackHalfWidth;
							}
						} else 
							continue;
							
						// be closer to the human
						if (player.position - 6 < position && position < player.position + 6) {
							
							// would I hit him if I could?
							if (player.overlaps(this)) {
								final int rand = Math.abs(random.nextInt() % 100);
								if (health < 500) {
									targetLane = lane;
									speed -= 10;
								}
							}
						}
						
						// Only the first gate in each row is handled. Slots that are not gates
						// fall through to the next half.
						break;
					}
				}
			}
			
			laneDelta = targetLane - lane;
			
			// push apart overlapping units
			if (health > 0) {
				Unit[] units = LevelScreen.racers;
				for (int i = 0; i < units.length; ++i) {
					Unit other = units[i];
					// A unit keeping its lane shoves the other. A unit that is changing lanes is
					// shoved instead, with mag 3 + speed / 16 (speed 32 gives 5).
					if (other != this && other.position - 6 < position && position < other.position + 6 && overlaps(other)) {
						if (laneDelta == 0)
							other.applyPush(lane - other.lane, position - other.position, 3 + (speed >> 4));
						else
							applyPush(other.lane - lane, other.position - position, 3 + (other.speed >> 4));
					}
				}
			}
			
			// back away from the track edges
			if (lane > LevelScreen.trackHalfWidth - 12 || lane < -LevelScreen.trackHalfWidth + 12) {
				speed -= 10;
				if (lane < 0)
					targetLane = -LevelScreen.trackHalfWidth + 24;
				else
					targetLane = LevelScreen.trackHalfWidth - 24;
			}
			
			// chasers move towards the player's lane now and then
			else if (health > 0 && state == 2 && (laneDelta = targetLane - lane) == 0) {
				--cooldown;
				if (cooldown <= 0) {
					final int rand = Math.abs(random.nextInt() % 100);
					// Weaker defense and higher health change lanes sooner. Defense 5, rand 40 and
					// health 80 give 20 + 10 + 10 = 40 frames.
					cooldown = (defense << 2) + (rand >> 2) + (100 - health >> 1);
					targetLane = player.lane + rand % 4;
				}
			}
			
			// apply lane shifts
			if (laneDelta > 0) {
				// The lane moves at most 10 per frame; a delta of 25 takes 10, 10, then 5.
				if (laneDelta > 10)
					lane += 10;
				else
					lane = targetLane;
			} else if (laneDelta < 0) {
				if (laneDelta < -10)
					lane -= 10;
				else
					lane = targetLane;
			}
			
			screenX = grid.terrainX[column] + grid.scaleForRow(lane, column);
			
			// interpolate between columns further away
			if (column > 12) {
				final int distA = grid.terrainX[column - 1] - grid.terrainX[column];
				final int distB = LevelScreen.segmentSizes[column] - LevelScreen.segmentSizes[column - 1];
				// Worked example: distA 8, sizes 20 and 24, baseIndex 22 gives 8 - 8 * 2 / 4 = 4.
				// Sizes of adjacent columns must differ or this divides by zero.
				screenX += distA - (distA * (baseIndex - LevelScreen.segmentSizes[column - 1]) / distB);
			}
			
			screenY = grid.terrainY[column];
			// Worked example: column 10, animSpeed 6, midSegment 20 gives 59 / 20 = pose 2.
			int pose = (column * animSpeed - 1) / LevelScreen.midSegment;
			
			if (state == 4) {
				int idx = column * 3 / LevelScreen.midSegment;
				final int max = 2;
				if (idx > max)
					idx = max;
				if (LevelScreen.bonusActor.animation != idx) {
					LevelScreen.bonusActor.visible = true;
					LevelScreen.bonusActor.setAnimation(idx, false);
					return;
				}
			} else if (animation != pose) {
				setPose(pose, 0);
				setAnimation(pose, false);
				return;
			}
		} else {
			int baseIndex = position - grid.trackPos;
			
			// just behind the scroll position
			if (baseIndex < 0 && baseIndex > -14) {
				this.visible = true;
				screenX = grid.terrainX[0] + grid.scaleForRow(lane, baseIndex);
				// Units behind the scroll position are placed one rowHeight lower per position.
				screenY = grid.terrainY[0] - baseIndex * grid.rowHeight;
				pool[poolCount++] = this;
				
				if (this == LevelScreen.knockedRacer) {
					final int diff = targetLane - lane;
					if (diff > 0)
						if (diff > 10)
							lane += 10;
						else
							lane = targetLane;
					else if (diff < 0)
						if (diff < -10)
							lane -= 10;
						else
							lane = targetLane;
				}
			} else {
				this.visible = false;
			}
		}
	}
	
	
	public static final void updateAll(Unit[] units)
	{
		final int length = units.length;
		// The pool is reset before the player updates, so the player enters it first.
		poolCount = 0;
		LevelScreen.player.update();
		
		// reset/build animation pool
		for (int i = 0; i < length; ++i)
			units[i].update();
		
		// cocktail sort of the pool, furthest first
		for (boolean swapped = true; swapped; ) {
			swapped = false;
			for (int i = 0; i < poolCount - 1; ++i) {
				final Unit first = pool[i];
				final Unit second = pool[i + 1];
				if (first.position < second.position) {
					swapped = true;
					pool[i] = second;
					pool[i + 1] = first;
				}
			}
			if (swapped) {
				swapped = false;
				for (int i = poolCount - 2; i >= 0; --i) {
					final Unit first = pool[i];
					final Unit second = pool[i + 1];
					if (first.position < second.position) {
						swapped = true;
						pool[i] = second;
						pool[i + 1] = first;
					}
				}
			}
		}
	}
	
	
	public static final void drawAll(Unit[] units, int x, int y)
	{
		for (int i = 0; i < poolCount; ++i) {
			Unit unit = pool[i];
			
			int unitY = y;
			if (unit.state == 4) {
				LevelScreen.bonusActor.draw(x + unit.screenX, unitY + unit.screenY);
				LevelScreen.bonusActor.update();
			} else {
				unit.draw(x, unitY);
			}
				
			if (unit == LevelScreen.player) {
				
				// show when needed
				if (pendingShot != 0) {
					if (LevelScreen.overlayActor.animation != 0)
						LevelScreen.overlayActor.setAnimation(0, false);
					LevelScreen.overlayActor.visible = true;
					LevelScreen.overlayActor.update();
					LevelScreen.overlayActor.facing = pendingShot < 0 ? 1 : 3;
					LevelScreen.overlayActor.draw(unit.screenX + x - pendingShot, unit.screenY + unitY - 12);
					// The shot sprite is shown once; the caller must set pendingShot again each
					// frame.
					pendingShot = 0;
					LevelScreen.overlayActor.visible = false;
				}
				
				// manage effect
				--elapsedTicks;
				if (effectTimer > 0) {
					// The number shows for 9 frames and rises 4 px per frame.
					if (--effectFrames == 0) {
						effectTimer = 0;
					} else {
						GMIDlet.drawNumber(11, effectTimer, 4, unit.screenX + x + (LevelScreen.shakeX << 1), unit.screenY + unitY + unit.getMinY() - ((10 - effectFrames) << 2), 0, true);
					}
				}
			}
			
			
			if (unit.attached != null) {
				final int offset = unit.getMinY();
				unit.attached.screenX = unit.screenX;
				unit.attached.screenY = unit.screenY + offset;
				unit.attached.update();
				unit.attached.draw(x, y);
			}
			
			if (unit == LevelScreen.target) {
				final boolean onOff = (LevelScreen.frame & 1) == 0;
				final int offset = unit.getMinY();
				GMIDlet.graphics.setColor(0x404040);
				GMIDlet.graphics.fillRect(x - 10 - 1 + unit.screenX, y + offset - 10 - 1 + unit.screenY, 21, 6);
				
				if (unit.state == 2)
					GMIDlet.graphics.setColor(onOff ? 0xffffff : 0xff0000);
				else
					GMIDlet.graphics.setColor(0xffffff);
				// The bar is 20 px wide at full energy: maxEnergy 40 gives 1280 / 40 * 40 >> 6 =
				// 20. The division runs first, so maxEnergy 30 gives 42 * 30 >> 6 = 19. maxEnergy
				// must not be 0.
				int barWidth = 1280 / unit.maxEnergy * unit.energy >> 6;
				GMIDlet.graphics.fillRect(x - 10 + unit.screenX, y + offset - 10 + unit.screenY, barWidth, 4);
				
				// danger frame closing in on weak units
				if (unit.energy < unit.maxEnergy / 6 && unit.state != 2) {
					// The frame tightens as energy drops: energy 5 gives 80 px wide and 47 px
					// tall. When the colour is not set to red it stays white from the bar, so the
					// corners blink.
					final int shrink = unit.energy * 8;
					int drop = unit.energy * 5;
					final int size = 120;
					int left = unit.screenX + x - (size - shrink >> 1);
					int top = unit.screenY + y + offset - 72 + drop;
					int right = left + size - shrink;
					int bottom = top + 72 - drop;
					
					if (onOff)
						GMIDlet.graphics.setColor(0xff0000);
					GMIDlet.graphics.drawLine(left, top, left + 8, top);
					GMIDlet.graphics.drawLine(left, top, left, top + 6);
					GMIDlet.graphics.drawLine(right - 8, top, right, top);
					GMIDlet.graphics.drawLine(right, top, right, top + 6);
					GMIDlet.graphics.drawLine(right - 8, bottom, right, bottom);
					GMIDlet.graphics.drawLine(right, bottom - 6, right, bottom);
					GMIDlet.graphics.drawLine(left, bottom, left + 8, bottom);
					GMIDlet.graphics.drawLine(left, bottom - 6, left, bottom);
				}
				
				// target cursor sprite
				if (LevelScreen.instance.attackFrames > 0) {
					if (LevelScreen.overlayActor.animation != 1)
						LevelScreen.overlayActor.setAnimation(1, false);
					LevelScreen.overlayActor.visible = true;
					LevelScreen.overlayActor.update();
					LevelScreen.overlayActor.draw(unit.screenX + x, unit.screenY + y - 12);
					LevelScreen.overlayActor.visible = false;
					
					// Once positive, the counter keeps growing while the target is drawn.
					++LevelScreen.instance.attackFrames;
				}
				
				int transmissionShift = unit.position - LevelScreen.player.position;
				
				// chasing boss of type 1 or 3 slows the player down now and then
				if (unit.type == 1 || unit.type == 3) {
					// bonusDistance 100 gives 80. The chance is 39 in 100 per frame, and 160
					// sixteenths costs 10 speed.
					if (unit.state == 2 && transmissionShift < LevelScreen.bonusDistance / 5 * 4) {
						int shift = Math.abs(random.nextInt() % 100);
						if (shift > 60) {
							LevelScreen.player.screenX += random.nextInt() % 5;
							LevelScreen.player.speedFine -= 160;
							LevelScreen.player.speed = LevelScreen.player.speedFine >> 4;
							if (LevelScreen.player.speed < 0) {
								LevelScreen.player.speedFine = 0;
								LevelScreen.player.speed = 0;
							}
						}
					}
				}
			}
		}
		
	}
	
	
	private void ensurePool()
	{
		if (pool == null)
			pool = new Unit[16];
	}
	
	
	public final void setSpeedTable(byte base)
	{
		// The byte sum wraps above 127. Base 60 gives {60, 50, 55}. An existing array is reused,
		// and update indexes 0 to 2, so a table from tag 3 needs at least three entries.
		byte topSpeed = (byte) (base + baseLevel);
		
		if (speedTable == null)
			speedTable = new byte[3];
		
		speedTable[0] = topSpeed;
		speedTable[1] = (byte) (topSpeed - topSpeed / 6);
		speedTable[2] = (byte) (topSpeed - topSpeed / 12);
	}
	
	
	public static final void showEffect(int val)
	{
		effectFrames = 10;
		Unit.effectTimer = val;
	}
	
	
	/** Index into the per-type default tables. */
	public int type = 0;
	
	/** Added to the type's base speed. */
	public byte baseLevel;
	
	public static int[] knockoutPoints;

	/** Per-type defaults. */
	public static byte[] healthTable, baseSpeedTable, defenseTable, maxHpTable,
			rangeTable;
	
	/** Track position, and the same in sixteenths. */
	public int position, positionFine;
	
	/** The position within the lane. */
	public int lane;
	
	/** The lane in which this unit spawned. */
	public int spawnLane;
	
	/** The current speed. */
	public int speed;
	
	/** The speed in sixteenths. */
	public int speedFine;
	
	/** The current speed target. */
	public int targetSpeed;
	
	/** The current speed target deviation. */
	public short wobble;
	
	/** Frames until the next lane change towards the player. */
	public int cooldown;
	
	/** The desired lane position. */
	public int targetLane;
	
	/** The behaviour state; 2 chases the player, 4 is drawn with the marker sprite. */
	public int state;
	
	/** Counts down on every update. */
	public int stunTimer;
	
	public boolean isMirrored;
	
	public boolean isLocked;
	
	public byte defense = 0;
	
	/** The distance under which the unit slows down to strike. */
	public int range = 0;
	
	public int health = 0;
	
	/** Target speeds: near the player, player ahead, player behind. */
	public byte[] speedTable = null;
	
	/** Scales the pose frame with the distance. */
	public byte animSpeed = 6;
	
	/** The health bar values. */
	public byte energy, maxEnergy;

	/** Velocity change per update. */
	public byte step = 1;
	
	/** Frame at which the next wobble is picked. */
	public static int specialTimer;

	/** The units to draw this frame. */
	public static Unit[] pool;
	
	/** The pooled unit count. */
	public static int poolCount = 0;
	
	/** Randomness. */
	public static final Random random = new Random(System.currentTimeMillis());
	
	public static int[] comboDurations;

	/** Decremented each time the player is drawn. */
	public static int elapsedTicks;
	
	/** The effect number shown above the player. */
	public static int effectTimer;
	
	/** Frames left for the effect number. */
	private static int effectFrames;

	/** Offset of the pending shot sprite, 0 for none. */
	public static byte pendingShot;
}
