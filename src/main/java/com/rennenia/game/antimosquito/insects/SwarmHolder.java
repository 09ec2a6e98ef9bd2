/*
 * Runs the enemy swarm for a MosquitoLayer: it owns the shared flies list, decides what to spawn
 * and when, and tracks kills, round time and the stored game level. In normal play (stage < 0),
 * updateFlies drops removed flies and tops the count back up to the level target. addKills, on
 * reaching the goal, launches a fast wave and a timed round that tick and updateRound count down;
 * when time runs out, a Mutant replaces all flies, and its removal advances the level. Tutorial
 * stages use fixed sets from setupStage and report through TutorialListener.
 */
package com.rennenia.game.antimosquito.insects;

import android.content.Context;
import android.content.SharedPreferences;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.utils.GameResources;
import com.zanzaragames.antimosquito.R;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Random;

public class SwarmHolder {

	public static interface TutorialListener {
		public abstract void onStageComplete(int stage);
	}

	/**
	 * One counter is shared by every child bee. It calls layer.notifyEnd when the count reaches
	 * exactly zero, and another bee death resets the count to 20.
	 */
	static class SwarmKillListener implements Bee.KillListener {
		final SwarmHolder swarm;

		private int remaining;

		SwarmKillListener(SwarmHolder swarm) {
			this.swarm = swarm;
			this.remaining = 0;
		}

		final void setRemaining(int remaining) {
			this.remaining = remaining;
		}

		@Override
		public void onKilled() {
			remaining--;
			if (remaining == 0) {
				swarm.layer.notifyEnd();
			}
		}
	}

	private GameResources resources;
	MosquitoLayer layer;
	SwarmKillListener killListener;

	private final int phaseIdle = 0;
	private final int phaseRunning = 1;
	private final int phaseEnding = 2;
	
	/**
	 * phaseRunning covers the timed round after the kill goal. phaseEnding starts when under 6 s
	 * remain, and phaseIdle is set again when time runs out.
	 */
	private int phase = phaseIdle;
	private int targetCount = 10;
	private int killGoal = 10 * 5;
	private int kills = 0;
	private boolean spawned;
	private boolean failed;
	/**
	 * The list is iterated while other code adds to it, so the loops below stop at a
	 * ConcurrentModificationException and go on at the next update.
	 */
	private volatile ArrayList<Fly> flies = new ArrayList<Fly>();
	/**
	 * bonusTimer starts at 0, so the first tick in normal play spawns a bonus at once. After that,
	 * -1 disables the timer until a removed bonus restarts it.
	 */
	private long bonusTimer;
	
	private Random random;
	
	private int stage = -1;
	
	
	/**
	 * Index 1 is bees, index 2 wasps and index 3 hornets. All counters and intervals start at 0,
	 * so each type spawns on its first eligible call.
	 */
	private int spawnCounters[] = new int[4];
	private int spawnIntervals[] = new int[4];
	
	int ticks = 0;
	long maxFrameTime = 0;
	
	private long roundTimeLeft;
	private TutorialListener tutorialListener;
        private Context context;
        private boolean plasterSpawned;
        private boolean frozen;

        String[] productIds;

	public SwarmHolder(MosquitoLayer layer) {
		random = new Random();
                context = layer.getContext();
		this.layer = layer;
		resources = GameResources.getInstance(layer.getContext());
		killListener = new SwarmKillListener(this);
	}
	
	public ArrayList<Fly> getFlies() {
		return flies;
	}

	public void setStage(int stage) {
		this.stage = stage;
	}

	public void startTutorial(TutorialListener listener, int stage) {
		this.tutorialListener = listener;
		this.stage = stage;
		setupStage(this.stage);
	}
	
	public void spawnInitialFlies() {
		targetCount = getTargetCount();
		// Example: at level 3 the target is 17 flies and the kill goal is 30.
		killGoal = getGameLevel() * 10;
		for (int i = targetCount; i > 0; i--) {
			Mosquito f = new Mosquito(24, resources);
			flies.add(f);	
		}
	}

	public int getKillGoal() {
		return killGoal;
	}

	public void updateKillGoal() {
		killGoal = getGameLevel() * 10;
	}
	

	public int addKills(int value) {
		kills += value;
		
		// Setting kills to 30 for the wave lets wasps spawn (kills > 25) but not hornets, and
		// mutantWave skips bees. Setting kills to -1000 afterwards stops the top-up in updateFlies
		// and keeps kills below the goal, so this block cannot trigger again. Level 1 spawns
		// min(10 * 10, 1000) = 100 flies, and the round lasts 26 s.
		if (stage < 0 && kills >= killGoal) {
			kills = 50 - 20;
			int maxCount = getMaxSpawnCount();
			for (int i=0; i<maxCount; i++) {
				spawnFly(true);
			}
			for (Fly fly : flies) {
				fly.setFast(true);
			}			
			kills = -1000;
			layer.notifyHitCount(kills);
			phase = phaseRunning;
			roundTimeLeft = 12000 * 2 + 2000;
		}
		
		return kills;
	}
	/**
	 * The mosquito starts paused. resetPosition may change the x it is given, and the adjusted
	 * value is returned.
	 */
	public int spawnHitFly(int positionX) {		
		Mosquito mos = new Mosquito(24, resources);
		mos.setPaused(true);
		positionX = mos.resetPosition(positionX);
		flies.add(mos);
		return positionX;
	}
	
	private void setupStage(int stage) {
		this.stage = stage;
		switch (this.stage) {
		case 7:
			flies.clear();
			
			flies.add(new Bonus(24, resources, Bonus.BonusType.UZI_CLIP, true));	
			break;
		case 9:
			flies.clear();
			flies.add(new Mosquito(24, resources));
			flies.add(new Mosquito(24, resources));
			flies.add(new Mosquito(24, resources));
			flies.add(new Wasp(24, resources));
			flies.add(new Wasp(24, resources));
			flies.add(new Hornet(24, resources));
			flies.add(new Hornet(24, resources));
			flies.add(new Panzer(24, resources));
			flies.add(new Panzer(24, resources));
			flies.add(new Hornet(24, resources));
			break;
		}
	}

	public boolean isActive() {
		return phase > phaseIdle;
	}
	
	/**
	 * A type spawns when its counter equals its interval. The counter is then reset and
	 * incremented, so a new interval of 3 spawns again on the third call after. Several types can
	 * spawn in one call. Only when none does is a plain fly added: above 10 kills, about a third
	 * are Panzers.
	 */
	public void spawnFly(boolean mutantWave) {
		spawned = false;
		if (kills > 20) {
			if (!mutantWave) {
				if (spawnCounters[1] == spawnIntervals[1]) {
					spawnCounters[1] = 0;
					spawnIntervals[1] = random.nextInt(4) + 3;
					flies.add(createFly(1));
					spawned = true;
				}
				spawnCounters[1]++;
			}
			
			if (kills > 25) {
				if (spawnCounters[2] == spawnIntervals[2]) {
					spawnCounters[2] = 0;
					spawnIntervals[2] = random.nextInt(4) + 3;
					flies.add(createFly(2));
					spawned = true;
				}
				spawnCounters[2]++;
				
				if (kills > 30) {
					if (spawnCounters[3] == spawnIntervals[3]) {
						spawnCounters[3] = 0;
						spawnIntervals[3] = random.nextInt(5) + 5;
						flies.add(createFly(3));
						spawned = true;
					}
					spawnCounters[3]++;					
				} 
			}
		}
		
		if (!spawned) {
			if (kills > 10) {
				if (random.nextFloat() > 0.66f) {
					flies.add(createFly(4));
				} else {
					flies.add(createFly(0));
				}
			} else {
				flies.add(createFly(0));
			}
		}
	}
	
	/**
	 * Values 5 to 11 give bonus items and 1 to 4 give stronger insects; any other value, including
	 * 0, gives a Mosquito. A plaster marks plasterSpawned so isSpawnLocked rejects a second one
	 * until the level ends.
	 */
	private Fly createFly(int i) {
		switch(i) {
		case 1:
			return new Bee(24, resources, new Bee.BeeListener() {
				@Override
				public void onBeeDead(Bee bee) {
					spawnBeeChildren(bee);					
				}
			});
		case 2:
			return new Wasp(24, resources);
		case 3:
			return new Hornet(24, resources);
		case 4:
			return new Panzer(24, resources);
		case 5:
			plasterSpawned = true;
			return new Bonus(24, resources, Bonus.BonusType.PLASTER);
		case 6:
			return new Bonus(24, resources, Bonus.BonusType.SHOTGUN_CLIP);
		case 7:
			return new Bonus(24, resources, Bonus.BonusType.FLAMER1_CLIP);
		case 8:
			return new Bonus(24, resources, Bonus.BonusType.GLOCK_CLIP);
		case 9:
			return new Bonus(24, resources, Bonus.BonusType.UZI_CLIP);
		case 10:
			return new Bonus(24, resources, Bonus.BonusType.FLAMER2_CLIP);
		case 11:
			return new Bonus(24, resources, Bonus.BonusType.SHIELD);
		}
			return new Mosquito(24, resources);
	}

	public void tick(long timeDiff) {
		if (phase > phaseIdle) {
			updateRound(timeDiff);
		}
		if (stage < 0 && bonusTimer >= 0) {
			// Gaps of 10 s or more are not subtracted from the timer.
			bonusTimer -= timeDiff < 10000 ? timeDiff : 0;
			if (bonusTimer < 100) {
				random.setSeed(System.currentTimeMillis());
				int i;
				// This loop always ends, because 11 (shield) is never locked.
				do {
					i = random.nextInt(7) + 5;
				} while(isSpawnLocked(i));
				flies.add(createFly(i));
				bonusTimer = -1;
			}
		}
	}

	/**
	 * Owning product 0 locks every clip bonus. Otherwise each clip type checks its own product
	 * entry and its "viacoins_" entry; values outside 5 to 11 are always locked.
	 */
	private boolean isSpawnLocked(int i) {
		switch(i) {
		case 5:
			return plasterSpawned;
		case 6:
			return isProductOwned((byte) 2);
		case 7:
			return isProductOwned((byte) 5);
		case 8:
			return isProductOwned((byte) 3);
		case 9:
			return isProductOwned((byte) 4);
		case 10:
			return isProductOwned((byte) 6);
		case 11:
			return false;
		}
			return true;
	}

	public void setFlyMatrix(int index, android.graphics.Matrix matrix) {				
		if (index >= 0 && index < flies.size()) {
			flies.get(index).setMatrix(matrix);
		}
	}

	public void damageFly(int index, float t) {
		if (index >= 0 && index < flies.size()) {
			flies.get(index).takeDamage(t);
		}
	}
	
	public void burnFly(int index, float t) {
		if (index >= 0 && index < flies.size()) {
			flies.get(index).takeFireDamage(t);
		}
	}
	
	public void advanceFlyByFrameTime(int index, double frameTime) {
		// A non-positive frame time counts as the nominal 41 ms. Example: 82 ms gives a factor of
		// 2.
		double f = frameTime > 0 ? frameTime : 41;
		f = f / 41;
		if (index >= 0 && index < flies.size()) {
			flies.get(index).update((float)f, frozen);
		}
	}
	
	private void updateRound(long tickTime) {
		ticks++;
		if (tickTime > maxFrameTime) {
			maxFrameTime = tickTime;
		}
		
		roundTimeLeft -= tickTime;
		// The first branch runs once, when under 6 s remain. After that the phase is phaseEnding,
		// so only the time-out branch can match.
		if (roundTimeLeft < 6000 && phase == phaseRunning) {
			phase = phaseEnding;
			for (Fly mosquito : flies) {
				mosquito.computeDrainRate();
			}
		} else if (roundTimeLeft < 0 && phase > phaseIdle) {
			phase = phaseIdle;
			failed = true;
			kills = -2000;
			flies.clear();
			flies.add(new Mutant(24, resources, getGameLevel()));
			layer.notifyHitCount(kills);
		}
	}
	
	public void updateFlies() {

		if (stage >= 0) {
			// Only tutorial stages 4 and 9 end themselves. Setting stage to 5 after the callback
			// keeps it from firing again; tutorialListener must have been set by startTutorial.
			if (stage == 4 || (stage == 9 && getFlies().size() > 0)) {
				
				java.util.Iterator<Fly> it = flies.iterator();
				while(it.hasNext()) {
					try {
						Fly tmpMos = it.next();
						if (tmpMos.getState() == Fly.State.REMOVE) {
							it.remove();
						}
					} catch(ConcurrentModificationException e) {
						break;
					}
				}
				if (getFlies().size() == 0) {
					tutorialListener.onStageComplete(stage);
					stage = 5;
				}
			}
				
			return;
		}
		// After a failed round, flies holds only the Mutant. Once it reaches REMOVE, the level
		// advances and the layer is told.
		if (failed && flies.size() > 0) {
			Fly tmpMos = flies.get(0);
			if (tmpMos.getState() == Fly.State.REMOVE) {
				kills = 0;
				advanceLevel();
				failed = false;
				flies.remove(0);
				layer.notifyFinished();
				plasterSpawned = false;
			}
			return;
		}
				
		java.util.Iterator<Fly> it = flies.iterator();
		while(it.hasNext()) {
			try {
				Fly tmpMos = it.next();
				if (tmpMos.getState() == Fly.State.REMOVE) {
					it.remove();
					if (tmpMos.getType() == Fly.Type.BONUS) {
						random.setSeed(System.currentTimeMillis());
						// Removing a bonus restarts the bonus countdown at 7 to 15 s.
						bonusTimer = (random.nextInt(9) + 7) * 1000;
					}
				}
			} catch(ConcurrentModificationException e) {
				break;
			}
		}
		
		// kills is negative during and after a wave, which suspends the top-up.
		if (kills >= 0) {
			//spawn new flies
			while(countNonBonusFlies() < targetCount) {
				spawnFly(false);
			}
		}
	}
	
	private void spawnBeeChildren(Bee bee) {
		int count = 20;
		killListener.setRemaining(count);
		for (int i=0; i<count; i++) {
			flies.add(new Bee(24, resources, bee.posX, bee.posY, new Bee.KillListener() {			
				@Override
				public void onKilled() {
					killListener.onKilled();
				}
			}));
		}
	}
	
	private int countNonBonusFlies() {
		int count = 0;
		for (Fly fly : flies) {
			if (fly.getType() != Fly.Type.BONUS) {
				count++;
			}
		}
		return count;
	}

        private boolean isProductOwned(byte pr) {
	return getPrefs().getBoolean(getProductIds()[0], false) || getPrefs().getBoolean(getProductIds()[pr], false) ||
				getPrefs().getBoolean("viacoins_" + getProductIds()[pr], false);
    }
    private String[] getProductIds() {
	if (productIds == null) {
	    productIds = context.getResources().getStringArray(R.array.products_ids);
	}
	return productIds;
    }

    private int getGameLevel() {
	return getPrefs().getInt("GAMELEVEL", 1);
    }
	private int getTargetCount() {
		return getTargetForLevel(getGameLevel());
	}
	
	private int getMaxSpawnCount() {
		int target = getTargetCount() * 10;
		return Math.min(target, 1000);
	}
	
	/**
	 * Expects level >= 1. Example: levels 1 to 5 give 10, 13, round(16.9) = 17, round(17 * 1.2) =
	 * 20 and round(20 * 1.18) = 24; levels above 38 are fixed at 108.
	 */
	public static int getTargetForLevel(int level) {
		if (level == 1) {
			return 10;
		} else if (level > 38) {
			return 108;
		}
		return Math.round(getTargetForLevel(level - 1) * getLevelMultiplier(level));		
	}

	private static float getLevelMultiplier(int level) {
		if (level < 4) {
			return level == 1 ? 1 : 1.3f;
		}
		int m = level - 4;
		// From level 4 the multiplier is 1 + 0.9^m / 5, so it falls from 1.2 towards 1.
		return (float) (1 + Math.pow(4.5, m)*Math.pow(5, -1-m));
	}
	
	private void advanceLevel() {
		int level = getGameLevel();
		int maxLevel = getPrefs().getInt("MAXLEVEL", 1);
		// commit writes synchronously. MAXLEVEL only ever rises.
		getPrefs().edit().putInt("GAMELEVEL", level + 1).commit();
		if (level + 1 > maxLevel) {
			getPrefs().edit().putInt("MAXLEVEL", level + 1).commit();
		}
		targetCount = getTargetCount();
    }
	
	private SharedPreferences getPrefs() {
		return Settings.getPreferences(context);
	}

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean isFrozen() {
        return frozen;
    }

}
