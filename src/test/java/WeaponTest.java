/*
 * Races against the rival and checks the two weapons: a missile on key 2 that uses ammo and wrecks
 * the rival, and nitro on UP that lifts player.maxSpeed from 39 to 69 only while a pickup is held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeaponTest {

    @Test
    public void aMissileDestroysTheRivalWhileAmmoLasts() {
        Phone.quickRace();
        Phone.waitFor(() -> Phone.num("rival.r_state") == 1, 15000, "the rival");
        int ammo = Phone.num("ammo");
        Phone.set("rival.r_energy", 100);
        Phone.set("rival.r_lanePercent", 50);
        Phone.tap(Phone.NUM2);
        // Each shot takes one unit of ammo as soon as the key is tapped.
        assertEquals(ammo - 1, Phone.num("ammo"));
        // the game sets crash first and counts the hit last, after the sound
        Phone.waitFor("hits", 1, 2000);
        assertTrue(Phone.is("rival.crash"));
        assertEquals(1, Phone.num("kills"));
        Phone.waitFor(() -> !Phone.is("shotActive"), 2000, "the shot to end");

        Phone.set("ammo", 0);
        // With no ammo the key fires nothing, so shotsFired stays at the first shot.
        Phone.tap(Phone.NUM2);
        assertFalse(Phone.is("shotActive"));
        assertEquals(1, Phone.num("shotsFired"));
        Phone.quitRace();
    }

    @Test
    public void nitroBoostsWhileAPickupIsHeldThenCoolsDown() {
        Phone.quickRace();
        Phone.waitFor("player.speed", 39, 5000);
        // Without a pickup UP leaves the top speed at 39.
        Phone.tap(Phone.UP);
        assertEquals(39, Phone.num("player.maxSpeed"));

        Phone.waitFor(() -> Phone.is("hasNitro"), 10000, "the nitro pickup");
        // a short press: the top speed comes back once the key is let go
        Phone.press(Phone.UP);
        assertTrue(Phone.is("nitroActive"));
        Phone.release(Phone.UP);
        Phone.waitFor("player.maxSpeed", 39, 1000);
        // The pause lets the speed fall back under the restored limit.
        Phone.sleep(200);
        assertTrue(Phone.num("player.speed") <= 39);
        assertTrue(Phone.is("hasNitro"));
        Phone.press(Phone.UP);
        assertTrue(Phone.is("nitroActive"));
        // The boost adds 30 to the top speed: 39 + 30 = 69.
        assertEquals(69, Phone.num("player.maxSpeed"));
        Phone.waitFor(() -> Phone.num("nitroGauge") > 10, 2000, "the gauge");
        // the gauge runs out: no more nitro, and the top speed cools down
        Phone.waitFor(() -> !Phone.is("hasNitro"), 5000, "the gauge to run out");
        assertFalse(Phone.is("nitroActive"));
        Phone.waitFor(() -> !Phone.is("nitroCooldown"), 3000, "the cool-down");
        Phone.release(Phone.UP);
        // Released only after the cool-down, and the limit still settles back to 39.
        Phone.waitFor("player.maxSpeed", 39, 1000);
        Phone.sleep(200);
        assertEquals(39, Phone.num("player.maxSpeed"));
        assertTrue(Phone.num("player.speed") <= 39);
        Phone.quitRace();
    }
}
