/*
 * Plays quick races and samples the game's fields from the test thread: speeding up, steering and
 * braking; everything one lap of stage 1 shows; and a view change with the second car. The lap
 * test polls every 20 ms for up to 15 s and records a label for each thing it sees. It then
 * compares the whole set, so anything not seen during the lap fails it. Pickups are also checked
 * on screen by painting it and searching near each racer's position for its colour.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RaceTest {

    @Test
    public void theCarSpeedsUpByItselfSteersAndBrakes() {
        Phone.quickRace();
        int time = Phone.num("timeLeft");
        Phone.waitFor(() -> Phone.num("player.speed") >= 20, 3000, "speed 20");
        Phone.press(Phone.LEFT);
        Phone.sleep(400);
        Phone.release(Phone.LEFT);
        // Steering moves lateralPos away from 64, the centre; holding left for 400 ms must bring
        // it below 60.
        int left = Phone.num("player.lateralPos");
        assertTrue("steered left: " + left, left < 60);
        Phone.press(Phone.RIGHT);
        Phone.sleep(400);
        Phone.release(Phone.RIGHT);
        assertTrue("steered right", Phone.num("player.lateralPos") > left + 4);
        // 39 is the first car's top speed without nitro.
        Phone.waitFor("player.speed", 39, 5000);
        assertEquals(39, Phone.num("player.maxSpeed"));
        assertTrue("the timer runs", Phone.num("timeLeft") < time);

        // DOWN is held through the steering check below and released only at the end, after which
        // the car speeds up by itself again.
        Phone.press(Phone.DOWN);
        Phone.waitFor("player.speed", 0, 3000);
        // stopped, the car stays stopped and cannot steer
        int at = Phone.num("player.lateralPos");
        Phone.press(Phone.LEFT);
        Phone.sleep(300);
        Phone.release(Phone.LEFT);
        assertEquals(0, Phone.num("player.speed"));
        assertEquals(at, Phone.num("player.lateralPos"));
        Phone.release(Phone.DOWN);
        Phone.waitFor(() -> Phone.num("player.speed") > 10, 3000, "speeding up again");
        Phone.quitRace();
    }

    @Test
    public void aLapShowsCurvesViewsTunnelRampGatesAndPickups() {
        Phone.quickRace();
        Set<String> seen = new HashSet<>();
        int time = Phone.num("timeLeft");
        long end = System.currentTimeMillis() + 15000;
        while (Phone.num("lap") == 1 && System.currentTimeMillis() < end) {
            int now = Phone.num("timeLeft");
            // A rise of more than 40 in timeLeft between two samples counts as a time bonus;
            // hitFlash above 0 at that moment tells a gate from a pickup.
            if (now > time + 40) {
                seen.add("time bonus " + (Phone.num("hitFlash") > 0 ? "gate" : "pickup"));
            }
            time = now;
            seen.add("view " + Phone.num("targetView"));
            int curve = Phone.num("curve");
            // A curve of 900 or more either way counts, and its sign gives the direction.
            if (Math.abs(curve) >= 900) {
                seen.add("curve " + Integer.signum(curve));
            }
            if (Phone.is("inTunnel")) {
                seen.add("tunnel");
            }
            // A negative vertSpeed means the car is rising off the ramp.
            if (Phone.num("player.vertSpeed") < 0) {
                seen.add("jump");
            }
            if (Phone.is("hasNitro")) {
                seen.add("nitro");
            }
            if (Phone.num("ammo") == 5) {
                seen.add("ammo");
            }
            if (Phone.num("rival.r_state") == 1) {
                seen.add("rival");
            }
            // a nitro (type 1, cyan) or time pickup (type 3, yellow) on the road is drawn where it is
            for (Object racer : (Object[]) Phone.get("opponents")) {
                int type = ((Number) Phone.get(racer, "r_type")).intValue();
                if ((type == 1 || type == 3) && ((Number) Phone.get(racer, "r_state")).intValue() == 1
                    && !seen.contains("drawn " + type)) {
                    // originX/originY plus the racer's r_x/r_y give its screen point; a pixel of
                    // the type's colour within 15 pixels each way counts, so a racer at (70, 40)
                    // is searched over x 55 to 85 and y 25 to 55. Once a type has been seen, the
                    // screen is not painted for it again.
                    int x = Phone.num("originX") + ((Number) Phone.get(racer, "r_x")).intValue();
                    int y = Phone.num("originY") + ((Number) Phone.get(racer, "r_y")).intValue();
                    int[] screen = Phone.paint();
                    for (int at = 0; at < 128 * 128; at++) {
                        if (Math.abs(at % 128 - x) < 16 && Math.abs(at / 128 - y) < 16
                            && Phone.pixel(screen, at % 128, at / 128) == (type == 1 ? 0x00CCFF : 0xFFFF00)) {
                            seen.add("drawn " + type);
                        }
                    }
                }
            }
            Phone.sleep(20);
        }
        // The loop stops at lap 2 or after 15 s; lap must be 2, so the whole lap was sampled, and
        // the car must end it on the ground at playerY 50.
        assertEquals(2, Phone.num("lap"));
        assertEquals(Set.of("view 0", "view 1", "view 2", "curve 1", "curve -1", "tunnel", "jump", "nitro", "ammo",
            "rival", "time bonus gate", "time bonus pickup", "drawn 1", "drawn 3"), seen);
        assertEquals(50, Phone.num("player.playerY"));
        Phone.quitRace();
    }

    @Test
    public void theSecondCarEndsAViewChangeOnTheNewView() {
        Phone.title();
        // carType 1 is set before the race starts and put back after it, so the later tests of
        // this class drive the first car.
        Phone.set("carType", 1);
        Phone.quickRace();
        // Waits until targetView leaves 1 and currentView has reached it; rowY must then equal
        // that view's row of viewHeights.
        Phone.waitFor(() -> Phone.num("targetView") != 1 && Phone.num("currentView") == Phone.num("targetView"), 15000,
            "a view change");
        assertArrayEquals(((int[][]) Phone.get("viewHeights"))[Phone.num("currentView")], (int[]) Phone.get("rowY"));
        Phone.quitRace();
        Phone.set("carType", 0);
    }
}
