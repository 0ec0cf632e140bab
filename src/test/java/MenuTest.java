/*
 * Walks the menus with Phone's key taps: the main menu's sound and key toggles, the career
 * sub-menu and back, the exit entry to the title, the stage select with its sliding choice and its
 * locked stages, and the help and credits screens that scroll their lines. screenState shows the
 * screen (0 title, 7 main menu, 8 stage select), and subMenu shows how deep the menus are.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void mainMenuTogglesSoundAndKeysOpensCareerAndQuickRaceAndGoesBack() {
        Phone.title();
        Phone.tapTo(Phone.SOFT_LEFT, 7);
        // Entry 2 toggles soundOn between 0 and 1, and entry 3 flips swapKeys; each is chosen
        // twice so the settings end as they began.
        Phone.choose(2);
        assertEquals(0, Phone.num("soundOn"));
        Phone.choose(2);
        assertEquals(1, Phone.num("soundOn"));
        boolean keys = Phone.is("swapKeys");
        Phone.choose(3);
        assertEquals(!keys, Phone.is("swapKeys"));
        Phone.choose(3);
        Phone.choose(1);
        assertEquals(1, Phone.num("subMenu"));
        // Soft right backs out of the career sub-menu (1) to the main menu (0).
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.num("subMenu"));
        Phone.choose(4);
        Phone.waitFor("screenState", 0, 5000);

        Phone.title();
        Phone.tapTo(Phone.SOFT_LEFT, 7);
        Phone.choose(0);
        // Entry 0, quick race, opens the stage select (8).
        assertEquals(8, Phone.num("screenState"));
        Phone.tapTo(Phone.SOFT_RIGHT, 7);
        Phone.tapTo(Phone.SOFT_RIGHT, 0);
    }

    /**
     * Taps a direction, waits until steerLeft and steerRight are both back at 0 as the slide's
     * end, then checks which stage is shown.
     */
    private static void slide(int key, int stage) {
        Phone.tap(key);
        Phone.waitFor(() -> Phone.num("steerRight") == 0 && Phone.num("steerLeft") == 0, 5000, "the slide");
        assertEquals(stage, Phone.num("stage"));
    }

    @Test
    public void stageSelectSlidesLocksStartsAndGoesBack() {
        Phone.stageSelect();
        assertEquals(1, Phone.num("stage"));
        // Left from stage 1 wraps to 4, and right from 4 wraps back to 1.
        slide(Phone.LEFT, 4);
        slide(Phone.RIGHT, 1);
        slide(Phone.RIGHT, 2);
        // stage 2 is above maxStage 1: locked, under its banner, and select does nothing
        assertEquals(0x0037D9, Phone.pixel(Phone.paint(), 64, 70));
        Phone.tap(Phone.SOFT_LEFT);
        Phone.sleep(300);
        assertEquals(8, Phone.num("screenState"));
        // Soft right goes back from the stage select to the main menu (7), at subMenu 0.
        Phone.tapTo(Phone.SOFT_RIGHT, 7);
        assertEquals(0, Phone.num("subMenu"));

        // with stage 2 unlocked, stage 1 starts straight away
        Phone.set("maxStage", 2);
        Phone.tapTo(Phone.SOFT_LEFT, 8);
        Phone.tapTo(Phone.SOFT_LEFT, 1);
        Phone.quitRace();
        // and stage 2, the highest unlocked, through its briefing
        Phone.stageSelect();
        slide(Phone.RIGHT, 2);
        Phone.tapTo(Phone.SOFT_LEFT, 7);
        // Stage 2, as the highest unlocked, opens the briefing (subMenu 6); select there starts
        // its race.
        assertEquals(6, Phone.num("subMenu"));
        Phone.tapTo(Phone.SOFT_LEFT, 1);
        assertEquals(2, Phone.num("stage"));
        Phone.quitRace();
    }

    /**
     * Reads the screen's lines by name as a static String[] of RaceCanvas, moves the selection
     * down twice and up once to 1, and checks that the five lines shown are text[1] to text[5], so
     * the view follows the selection.
     */
    private static void scrolls(String lines) {
        Phone.waitFor("panelHeight", 124, 5000);
        String[] text = (String[]) Phone.of("RaceCanvas", lines);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals(2, Phone.num("selection"));
        Phone.tap(Phone.UP);
        assertEquals(1, Phone.num("selection"));
        Phone.sleep(200);
        String[] shown = (String[]) Phone.get("menuLines");
        for (int i = 0; i < 5; i++) {
            assertEquals(text[1 + i], shown[i]);
        }
        // the panel is drawn
        assertEquals(0x0037D9, Phone.pixel(Phone.paint(), 64, 60));
        Phone.tapTo(Phone.SOFT_RIGHT, 0);
    }

    @Test
    public void helpScrollsItsInstructionsAndGoesBack() {
        Phone.title();
        // From the title, one RIGHT and select lead to help (10); two RIGHTs lead to the credits
        // (14).
        Phone.tap(Phone.RIGHT);
        Phone.tapTo(Phone.SOFT_LEFT, 10);
        scrolls("helpLines");
    }

    @Test
    public void creditsScrollAndGoBack() {
        Phone.title();
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        Phone.tapTo(Phone.SOFT_LEFT, 14);
        scrolls("creditLines");
    }
}
