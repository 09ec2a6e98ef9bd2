/*
 * Plain JUnit checks of the ammo and cooldown bookkeeping in Gun and Flamethrower, built with null
 * for their last three constructor arguments. For Gun, the first argument is the clip size, read
 * back through getCooldown as rounds left. The second is a clip count in which one clip is loaded
 * at once, so 2 reads as 1 spare, while -1 stays -1. Flamethrower's cooldown is traced through
 * adjustHeat calls of firing and idle time.
 */
package com.rennenia.game.antimosquito.guns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GunTest {

    @Test
    public void clipsAreUsedOneAtATimeUntilTheGunRunsDry() {
        // Clip size 3 and 2 clips: one is loaded, so getAmmo reports 1 spare.
        Gun gun = new Gun(3, 2, null, null, null);
        assertEquals(1, gun.getAmmo());
        assertEquals(3, gun.getCooldown(), 0);
        // Three rounds empty the clip; the fourth fails, but the gun stays available while a spare
        // remains.
        assertTrue(gun.useCharge() && gun.useCharge() && gun.useCharge());
        assertFalse(gun.useCharge());
        assertTrue(gun.isAvailable());

        // Firing loads the spare, so the spare count drops to 0; after those three rounds the gun
        // is unavailable and cannot fire.
        assertTrue(gun.fire());
        assertEquals(0, gun.getAmmo());
        assertTrue(gun.useCharge() && gun.useCharge() && gun.useCharge());
        assertFalse(gun.isAvailable());
        assertFalse(gun.fire());

        // A count of -1 fires and stays -1.
        Gun owned = new Gun(3, -1, null, null, null);
        assertTrue(owned.fire());
        assertEquals(-1, owned.getAmmo());
    }

    @Test
    public void aClipBonusFillsAnEmptyGunOrAddsASpareClip() {
        Gun locked = new Gun(3, 0, null, null, null);
        assertFalse(locked.isAvailable());
        // With a full clip and no spares, recharge changes neither the rounds (3) nor the count
        // (0).
        locked.recharge();
        assertEquals(3, locked.getCooldown(), 0);
        assertEquals(0, locked.getAmmo());
        locked.useCharge();
        // Once a round is used, recharge adds a spare: 0 becomes 1.
        locked.recharge();
        assertEquals(1, locked.getAmmo());

        Gun owned = new Gun(3, -1, null, null, null);
        owned.useCharge();
        // For -1 the count stays -1 and the used round is not restored: 3 - 1 = 2.
        owned.recharge();
        assertEquals(-1, owned.getAmmo());
        assertEquals(2, owned.getCooldown(), 0);
    }

    @Test
    public void flamethrowerFuelBurnsWhileFiringAndRefillsOnlyWhenOwned() {
        Flamethrower trial = new Flamethrower(false, 1f, 2000, null, null, null);
        // The trial flamethrower reads 0 after 1000 ms of firing from its starting state.
        trial.adjustHeat(1000, true);
        assertEquals(0, trial.getCooldown(), 0);
        trial.recharge();
        trial.adjustHeat(1000, false);
        // After recharge, 1000 ms idle reads 0.5 and 1000 ms of firing leaves it at 0.5.
        assertEquals(0.5f, trial.getCooldown(), 1e-6);
        trial.adjustHeat(1000, true);
        assertEquals(0.5f, trial.getCooldown(), 1e-6);

        Flamethrower big = new Flamethrower(true, 3f, 5000, null, null, null);
        // The owned one reads 0.3 after 1000 ms of firing, 0 after 5000 ms idle and exactly 1
        // after 5000 ms of firing.
        big.adjustHeat(1000, true);
        assertEquals(0.3f, big.getCooldown(), 1e-6);
        big.adjustHeat(5000, false);
        assertEquals(0, big.getCooldown(), 0);
        big.adjustHeat(5000, true);
        assertEquals(1, big.getCooldown(), 0);
    }
}
