/*
 * Ends quick races by writing fields and checks what follows: a time-out stops the car and leads
 * to the statistics, and a last-lap win unlocks stage 2 and saves it. The saved record then
 * restores sound, key layout, stages and money. record() reads record 1 of the SPEEDRECORD record
 * store, and the last test spells out its byte layout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RaceEndTest {

    private static byte[] record() throws Exception {
        // Opened without creating it, so this fails if the game has not saved yet.
        RecordStore rs = RecordStore.openRecordStore("SPEEDRECORD", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Drives the last lap of a quick race on stage 1 to its end. */
    private static void win() {
        Phone.title();
        // With maxStage 1, stage 1 is the highest unlocked, so quickRace goes through its briefing
        // and the win can raise maxStage to 2.
        Phone.set("maxStage", 1);
        Phone.quickRace();
        // Lap 3 puts the race on its last lap, so it reaches the win screen (6) within the wait.
        Phone.set("lap", 3);
        Phone.waitFor("screenState", 6, 20000);
    }

    @Test
    public void timeOutLosesThenShowsTheStatistics() {
        Phone.quickRace();
        // A timeLeft of 1 runs out at once, and the lost screen (5) follows with the car at speed
        // 0.
        Phone.set("timeLeft", 1);
        Phone.waitFor("screenState", 5, 5000);
        assertEquals(0, Phone.num("player.speed"));
        Phone.waitForPanel();
        Phone.tapTo(Phone.SOFT_LEFT, 11);
        Phone.sleep(200);
        String[] lines = (String[]) Phone.get("menuLines");
        assertEquals(Integer.toString(Phone.num("distance")), lines[1]);
        assertEquals("0", lines[2]);
        assertEquals("0%", lines[3]);
        // a lost quick race goes on to the instructions, then to the title
        Phone.tapTo(Phone.SOFT_LEFT, 10);
        Phone.tapTo(Phone.SOFT_RIGHT, 0);
    }

    @Test
    public void theLastLapWinsSavesAndUnlocksTheNextStage() throws Exception {
        win();
        // Byte 4 of the record holds the unlocked stages, now 2.
        assertEquals(2, record()[4]);
        Phone.waitFor("panelHeight", 124, 3000);
        // the victory picture and its letters
        int[] screen = Phone.paint();
        assertEquals(0xAA0000, Phone.pixel(screen, 5, 100));
        boolean letter = false;
        for (int y = 70; y < 128; y++) {
            letter |= Phone.pixel(screen, 29, y) == 0xFFCC00;
        }
        assertTrue(letter);
        Phone.tapTo(Phone.SOFT_LEFT, 11);
        assertEquals(2, Phone.num("maxStage"));
        Phone.tapTo(Phone.SOFT_LEFT, 0);
    }

    @Test
    public void progressAndSettingsPersistInSpeedRecord() throws Exception {
        Phone.title();
        Phone.tapTo(Phone.SOFT_LEFT, 7);
        Phone.choose(2);
        Phone.choose(3);
        Phone.tapTo(Phone.SOFT_RIGHT, 0);
        win();
        // sound off, the other key layout, career level, money / 100, stages, bought car, its choice
        assertArrayEquals(new byte[] {0, 0, 1, 1, 2, 0, 0}, record());

        Phone.set("soundOn", 1);
        Phone.set("swapKeys", true);
        Phone.set("maxStage", 1);
        Phone.set("money", 700);
        // loadProgress must overwrite the changed fields from the record: money comes back as byte
        // 3, which is 1, times 100 = 100, and maxStage as 2.
        Phone.call("loadProgress");
        assertEquals(0, Phone.num("soundOn"));
        assertFalse(Phone.is("swapKeys"));
        assertEquals(2, Phone.num("maxStage"));
        assertEquals(100, Phone.num("money"));
        Phone.tapTo(Phone.SOFT_LEFT, 11);
        Phone.tapTo(Phone.SOFT_LEFT, 0);
    }
}
