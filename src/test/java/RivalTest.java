import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RivalTest {

    @Test
    public void theRivalIsBumpedFromBehindPushedFromTheSideAndCrashesOffTheRoad() {
        Phone.quickRace();
        // just ahead of the car (energy 5 after its move): a bump from behind stops the car
        Phone.rivalAt(14, 50);
        Phone.waitFor(() -> Phone.num("player.speed") < 10, 1000, "the bump");

        // level with the car, beside it: the two are thrown apart and the car slides its way
        Phone.rivalAt(0, 42);
        int at = Phone.num("player.lateralPos");
        Phone.waitFor(() -> Phone.is("player.sliding"), 1000, "the slide");
        int slide = Integer.signum(Phone.num("player.slideSpeed"));
        assertEquals(-slide, Integer.signum(Phone.num("rival.r_drift")));
        Phone.sleep(100);
        assertEquals(slide, Integer.signum(Phone.num("player.lateralPos") - at));
        Phone.waitFor(() -> !Phone.is("player.sliding"), 2000, "the slide to die away");

        // off the road it crashes, and that counts as a kill
        Phone.rivalAt(0, 2);
        Phone.waitFor("kills", 1, 1000);
        assertTrue(Phone.is("rival.crash"));
        Phone.waitFor("rival.r_state", 2, 5000);
        Phone.quitRace();
    }
}
