/*
 * Drives the game through Phone and checks, after each event, which entry of RaceCanvas.soundData
 * the shared music Sound holds and whether it plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SoundTest {

    private static void heard(int id) {
        Object music = Phone.of("RaceCanvas", "music");
        // assertSame compares identity, so the Sound must hold the very array stored at
        // soundData[id].
        assertSame("sound " + id, ((byte[][]) Phone.of("RaceCanvas", "soundData"))[id], Phone.get(music, "data"));
        // 0 is PLAYING in the Sound stub.
        assertEquals(0, ((Number) Phone.get(music, "state")).intValue());
    }

    @Test
    public void eachEventAsksTheSoundApiForItsSoundUnlessSoundIsOff() {
        Phone.title();
        heard(13);
        Phone.tapTo(Phone.SOFT_LEFT, 7);
        Phone.tap(Phone.DOWN);
        heard(6);
        // sound off: neither the next moves nor selects play
        Phone.choose(2);
        Phone.choose(3);
        // With sound off the Sound still holds sound 6, the last one played.
        heard(6);
        Phone.choose(2);
        heard(7);
        Phone.tapTo(Phone.SOFT_RIGHT, 0);

        // the brake plays its sound while held, and its release stops it
        Phone.quickRace();
        Phone.press(Phone.DOWN);
        heard(2);
        Phone.release(Phone.DOWN);
        // 1 is STOPPED in the stub.
        assertEquals(1, ((Number) Phone.get(Phone.of("RaceCanvas", "music"), "state")).intValue());
        Phone.quitRace();
    }
}
