/*
 * Pauses a quick race in two ways, with the left soft key and with the host's pauseApp call
 * through MicroEmulator, both reaching screen 2. The frame count stands still while paused and
 * goes on after resume. Pause entry 1 toggles sound, and soft right returns to the race.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void theSoftkeyOrTheHostPausesAndThePauseMenuResumesTogglesSoundAndQuits() {
        Phone.quickRace();
        Phone.tapTo(Phone.SOFT_LEFT, 2);
        int frame = Phone.num("frame");
        Phone.sleep(300);
        assertEquals("the race stands still", frame, Phone.num("frame"));
        Phone.choose(0);
        Phone.waitFor("screenState", 1, 2000);
        Phone.waitFor(() -> Phone.num("frame") > frame, 2000, "the race to go on");

        // the host hides the game
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(2, Phone.num("screenState"));
        Phone.choose(1);
        assertEquals(0, Phone.num("soundOn"));
        Phone.choose(1);
        assertEquals(1, Phone.num("soundOn"));
        Phone.tapTo(Phone.SOFT_RIGHT, 1);
        Phone.quitRace();
    }
}
