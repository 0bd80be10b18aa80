import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, once per JVM: the main menu's Exit has this class to itself. */
public class ExitTest extends GameDriver {
    /** Waits until the emulator has dropped the destroyed MIDlet (the JVM lives on). */
    static void ended() {
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(GameMIDlet.instance) != null; i++) sleep(50);
        assertNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() {
        gc.setState(1);
        pick(33);
        ended();
    }
}
