/*
 * Walks the title menu: left and right cycle titleSel over four entries with wrap-around, and the
 * left soft key opens the selected entry, checked by the screen state it reaches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TitleMenuTest {

    @Test
    public void leftAndRightChooseAmongFourEntriesAndSelectOpensEach() {
        Phone.title();
        // Each RIGHT adds one, and from 3 it wraps to 0.
        for (int expected : new int[] {1, 2, 3, 0}) {
            Phone.tap(Phone.RIGHT);
            assertEquals(expected, Phone.num("titleSel"));
        }
        Phone.tap(Phone.LEFT);
        assertEquals(3, Phone.num("titleSel"));
        // 3 to 2 to 1, so the soft key below opens help.
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT);

        // 1: help, and back to the title
        Phone.tapTo(Phone.SOFT_LEFT, 10);
        Phone.tapTo(Phone.SOFT_RIGHT, 0);
        // 2: credits
        Phone.title();
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        Phone.tapTo(Phone.SOFT_LEFT, 14);
        Phone.tapTo(Phone.SOFT_RIGHT, 0);
        // 0: the main menu
        Phone.title();
        Phone.tapTo(Phone.SOFT_LEFT, 7);
        assertEquals(0, Phone.num("subMenu"));
        Phone.tapTo(Phone.SOFT_RIGHT, 0);

        // 3: exit, which ends the game loop, frees the game and destroys the MIDlet
        Phone.title();
        // From 0 one LEFT wraps to 3, exit.
        Phone.tap(Phone.LEFT);
        // Kept before exiting, so its fields can still be read once the game is released.
        Object game = Phone.game();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.get(game, "player") == null, 5000, "the game to be released");
        assertEquals(3, ((Number) Phone.get(game, "screenState")).intValue());
        assertNull(Phone.get(game, "player"));
    }
}
