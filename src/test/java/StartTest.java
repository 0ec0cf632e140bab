/*
 * Starts the game from cold, records each screen state it passes through until the title, then
 * checks what loading filled in and that the title paints its logo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsSplashThenLoadsEverythingThenTheTitle() {
        Phone.start();
        List<Integer> screens = new ArrayList<>();
        screens.add(Phone.num("screenState"));
        // Only changes are recorded, so each screen appears once however many polls see it.
        Phone.waitFor(() -> {
            int s = Phone.num("screenState");
            if (s != screens.get(screens.size() - 1)) {
                screens.add(s);
            }
            return s == 0;
        }, 20000, "the title");
        assertEquals(List.of(15, 4, 0), screens);
        // the loading bar went over all 38 sprite slots and the 22 sounds
        assertEquals(60, Phone.num("loadIndex"));
        assertEquals(22, ((byte[][]) Phone.of("RaceCanvas", "soundData")).length);
        Object[] bitmaps = (Object[]) Phone.of("SpriteLoader", "bitmaps");
        // Only these slots are checked for a loaded bitmap.
        for (int slot : new int[] {0, 4, 5, 9, 14, 16, 17, 20, 23, 24, 29, 30, 32, 33, 34}) {
            assertNotNull("sprite slot " + slot, bitmaps[slot]);
        }
        // the title draws its logo (slot 13) at (13, 45): the splash left painting free
        Phone.title();
        int[] screen = Phone.paint();
        // Logo red at (60, 70), black background at (60, 10) above it.
        assertEquals(0xCC2200, Phone.pixel(screen, 60, 70));
        assertEquals(0x000000, Phone.pixel(screen, 60, 10));
    }
}
