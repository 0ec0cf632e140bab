/*
 * Drives the career on the emulated phone through Phone: a new career from the main menu through
 * the shop, the status, story and briefing screens into level 1's race and its prize; the race
 * type, lap count and stage for each of the nine levels; and the kills the last level needs before
 * the career ends. Races are ended by writing fields such as timeLeft, lap and kills, so none has
 * to be driven to its end. Each test returns to the title or puts back the fields it changed,
 * since the tests of this class share one game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {

    /**
     * Chooses a shop entry and checks the money left after it, so a refused purchase shows as
     * unchanged money: with $100, each of the three entries leaves 100.
     */
    private static void buy(int item, int money) {
        Phone.choose(item);
        assertEquals(money, Phone.num("money"));
    }

    @Test
    public void aNewCareerGoesThroughShopStoryBriefingAndItsFirstRaceToThePrize() {
        Phone.title();
        // Screen 7 is the main menu, and its entry 1 opens the career sub-menu (1).
        Phone.tapTo(Phone.SOFT_LEFT, 7);
        Phone.choose(1);
        assertEquals(1, Phone.num("subMenu"));
        // with no career yet, continue starts a new one
        Phone.choose(0);
        assertEquals(-1, Phone.num("subMenu"));
        // After continue, subMenu stays at -1 until the next select, which brings up the career
        // status menu (2).
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(2, Phone.num("subMenu"));
        // the money shows at the foot of the career's menus
        Phone.waitForPanel();
        int[] screen = Phone.paint();
        boolean money = false;
        // Walks rows 100 to 127 of the 128-wide screen, with at = y * 128 + x, looking for a
        // single pixel of the money's colour.
        for (int at = 100 * 128; at < 128 * 128; at++) {
            money |= Phone.pixel(screen, at % 128, at / 128) == 0xFFD200;
        }
        assertTrue("the money is drawn", money);

        // the shop refuses without the money: car $1600, ammo $300, nitro $300
        Phone.choose(1);
        // Entry 1 of the status menu opens the shop (subMenu 3).
        assertEquals(3, Phone.num("subMenu"));
        buy(0, 100);
        buy(1, 100);
        buy(2, 100);
        assertEquals(0, Phone.num("purchasedTier"));
        // From 2000, the car's 1600 leaves 400 and the ammo's 300 leaves 100; the nitro's 300 is
        // then refused again, so hasNitro stays false.
        Phone.set("money", 2000);
        buy(0, 400);
        assertEquals(1, Phone.num("carType"));
        buy(1, 100);
        assertEquals(3, Phone.num("bonusAmmo"));
        buy(2, 100);
        assertFalse(Phone.is("hasNitro"));
        // a bought car is switched for free
        buy(0, 100);
        assertEquals(0, Phone.num("carType"));
        // Entry 3 leaves the shop, and careerRaceFromStatus waits for the status menu (2) before
        // going on.
        Phone.choose(3);

        // level 1: time pickups, one lap, with the ammo bought
        Phone.careerRaceFromStatus();
        assertEquals(1, Phone.num("raceType"));
        assertEquals(1, Phone.num("lapCount"));
        assertEquals(3, Phone.num("ammo"));
        // timeLeft is raised to 1000 so that the lap, and not the clock, ends the race; screen 6
        // with panelHeight 124 is the open prize panel.
        Phone.set("timeLeft", 1000);
        Phone.waitFor("screenState", 6, 20000);
        Phone.waitFor("panelHeight", 124, 3000);
        Phone.tapTo(Phone.SOFT_LEFT, 9);
        // 100 left after the shop plus the 200 won gives 300.
        assertEquals(300, Phone.num("money"));
        Phone.tapTo(Phone.SOFT_LEFT, 7);
        // Back on the main menu (7), the career has moved on to levelIndex 1 and shows its status
        // menu (2).
        assertEquals(1, Phone.num("levelIndex"));
        assertEquals(2, Phone.num("subMenu"));
        Phone.tapTo(Phone.SOFT_RIGHT, 0);
    }

    @Test
    public void eachLevelHasItsRaceType() {
        Phone.title();
        Phone.set("careerMode", true);
        // Indexed by level 0 to 8; the stage is level / 2 + 1, capped at 4, so level 5 gives 3 and
        // level 8 gives min(5, 4) = 4.
        int[] raceTypes = {1, 3, 2, 0, 1, 3, 2, 0, 3};
        int[] laps = {1, 3, 2, 1, 1, 3, 2, 1, 3};
        for (int level = 0; level < 9; level++) {
            Phone.set("levelIndex", level);
            // initStage is called directly, with careerMode set, without going through the menus.
            Phone.call("initStage");
            assertEquals(raceTypes[level], Phone.num("raceType"));
            assertEquals(laps[level], Phone.num("lapCount"));
            assertEquals(Math.min(level / 2 + 1, 4), Phone.num("stage"));
        }
        // Put back because the other tests of this class run in the same game.
        Phone.set("careerMode", false);
        Phone.set("levelIndex", 0);
    }

    @Test
    public void theLastLevelNeedsItsKillsThenEndsTheCareer() {
        Phone.title();
        Phone.set("levelIndex", 8);
        Phone.careerRace();
        assertEquals(3, Phone.num("raceType"));
        // On the last lap, 14 kills end the race lost (screen 5), while 15 reach the win (screen
        // 6) below.
        Phone.set("lap", 3);
        Phone.set("kills", 14);
        Phone.waitFor("screenState", 5, 20000);
        Phone.waitForPanel();
        Phone.tapTo(Phone.SOFT_LEFT, 0);

        Phone.careerRace();
        Phone.set("lap", 3);
        Phone.set("kills", 15);
        Phone.waitFor("screenState", 6, 20000);
        Phone.waitFor("panelHeight", 124, 3000);
        Phone.tapTo(Phone.SOFT_LEFT, 9);
        // After the final prize, subMenu is 0, and the next select leads to the status menu with
        // levelIndex back at 0.
        assertEquals(0, Phone.num("subMenu"));
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitFor("subMenu", 2, 2000);
        Phone.tapTo(Phone.SOFT_LEFT, 0);
        assertEquals(0, Phone.num("levelIndex"));
    }
}
