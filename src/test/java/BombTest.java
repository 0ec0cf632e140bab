import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BombTest {

    private static void bombOnTheCar() {
        Phone.set("bombDelay", 1);
        Phone.waitFor(() -> Phone.num("bombState") == 1 && Phone.num("bombLanded") == 1, 5000, "the bomb to land");
    }

    @Test
    public void theBombPassesToTheRivalOnABumpAndExplodesOnWhoeverHoldsItAtZero() {
        Phone.title();
        Phone.set("levelIndex", 2);
        Phone.careerRace();
        assertEquals(2, Phone.num("raceType"));
        bombOnTheCar();
        int timer = Phone.num("bombTimer");
        Phone.waitFor(() -> Phone.num("bombTimer") < timer, 3000, "the count-down");

        // a bump from behind hands the bomb to the rival
        Phone.rivalAt(14, 50);
        Phone.waitFor("bombState", 2, 2000);
        assertTrue(Phone.num("bombCooldown") > 0);
        // at zero it blows the rival up: a kill
        Phone.set("bombTimer", 0);
        Phone.waitFor("bombState", 0, 3000);
        assertEquals(1, Phone.num("kills"));
        assertTrue(Phone.is("rival.crash"));

        // the next one stays on the car: at zero the car explodes and the race is lost
        bombOnTheCar();
        Phone.set("bombTimer", 0);
        Phone.waitFor("player.driveState", 2, 3000);
        Phone.waitFor("screenState", 5, 5000);
        assertTrue(Phone.is("player.finished"));
        Phone.waitForPanel();
        Phone.tapTo(Phone.SOFT_LEFT, 0);
    }
}
