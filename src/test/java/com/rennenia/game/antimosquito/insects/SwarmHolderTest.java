/*
 * Checks the swarm logic under Robolectric: the kill target per level, a fly's drift and burned
 * end frame, and the run from the kill goal through the invasion and retreat to the lone Mutant
 * whose death raises the stored level. Robolectric supplies the application Context that
 * GameResources, the Settings preferences and each MosquitoLayer are built from. The third test
 * stores level 3 before building any SwarmHolder, so the counts it expects follow from that level.
 */
package com.rennenia.game.antimosquito.insects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.utils.GameResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwarmHolderTest {

    @Test
    public void targetGrowsWithTheLevelUpTo108() {
        int[] targets = { 10, 13, 17, 20, 24 };
        for (int level = 1; level <= targets.length; level++) {
            assertEquals(targets[level - 1], SwarmHolder.getTargetForLevel(level));
        }
        assertEquals(108, SwarmHolder.getTargetForLevel(39));
    }

    @Test
    public void aFlyDriftsUpOrDownAndBurnsOutFacingTheWayItFlew() {
        GameResources res = GameResources.getInstance(RuntimeEnvironment.getApplication());
        Fly mosquito = new Mosquito(24, res);
        mosquito.posY = -70;
        mosquito.baseSpeedY = 0.05f;
        for (int i = 0; i < 3; i++) mosquito.update(1, false);
        // Three updates of step 1 at speed 0.05 are expected to move it 0.15, from -70 to -69.85.
        assertEquals(-69.85f, mosquito.getPosY(), 0.001f);

        // Frames 0-7 face left, 8-15 right
        for (Fly fly : new Fly[] { mosquito, new Mutant(24, res, 1) }) {
            fly.takeFireDamage(100);
            for (int i = 0; i < 12; i++) fly.update(1, false);
            assertEquals(Fly.State.BURNED, fly.getState());
            // After 100 fire damage and 12 updates, each fly must show the last frame of its
            // facing range.
            assertEquals(fly.movingRight ? 15 : 7, fly.getFrameIndex());
        }
    }

    @Test
    public void killGoalStartsTheInvasionThenTheMutantWhoseDeathAdvancesTheLevel() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = Settings.getPreferences(context);
        // commit writes synchronously, so level 3 is stored before the holders below read it.
        prefs.edit().putInt("GAMELEVEL", 3).putInt("MAXLEVEL", 3).commit();
        // The tutorial's last swarm counts no kills toward the level's goal.
        SwarmHolder tutorial = new SwarmHolder(new MosquitoLayer(context));
        tutorial.startTutorial(null, 9);
        tutorial.updateKillGoal();
        tutorial.addKills(tutorial.getKillGoal());
        assertFalse(tutorial.isActive());
        assertEquals(10, tutorial.getFlies().size());

        SwarmHolder swarm = new SwarmHolder(new MosquitoLayer(context));
        swarm.spawnInitialFlies();
        assertEquals(17, swarm.getFlies().size());
        assertEquals(30, swarm.getKillGoal());
        assertEquals(29, swarm.addKills(29));
        assertFalse(swarm.isActive());

        // The goal brings ten times the target at once and parks the kill count
        assertEquals(-1000, swarm.addKills(1));
        assertTrue(swarm.isActive());
        // The 17 flies already out plus 10 × 17 = 170 new ones.
        assertEquals(17 + 170, swarm.getFlies().size());

        // After 20 of the round's 26 s the flies retreat; at its end only the Mutant is left
        swarm.tick(20001);
        assertTrue(swarm.getFlies().get(0).drainRate < 0);
        // 20001 + 6000 = 26001 ms passes the 26 s round.
        swarm.tick(6000);
        assertFalse(swarm.isActive());
        assertEquals(1, swarm.getFlies().size());
        Fly mutant = swarm.getFlies().get(0);
        assertEquals(Fly.Type.MUTANT, mutant.getType());

        // Level 3 gives it 30 health; once dead it falls until it is removed
        swarm.damageFly(0, 30);
        // Steps of 41 ms, capped at 200 (8200 ms) so that a fly that never reaches REMOVE fails
        // the checks below instead of looping forever.
        for (int i = 0; i < 200 && mutant.getState() != Fly.State.REMOVE; i++) {
            swarm.advanceFlyByFrameTime(0, 41);
        }
        swarm.updateFlies();
        assertEquals(4, prefs.getInt("GAMELEVEL", 0));
        assertEquals(4, prefs.getInt("MAXLEVEL", 0));
        swarm.updateFlies();
        // Level 4's target of 20, from the first test's table.
        assertEquals(20, swarm.getFlies().size());
    }
}
