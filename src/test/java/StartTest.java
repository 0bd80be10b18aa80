import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameDriver {
    @Test
    public void theMidletCreatesTheCanvasAndRunsItsGameThread() {
        assertNotNull(gc);
        assertNotNull(GameMIDlet.display);
        assertTrue(gc.gameThread.isAlive());
        long before = GameCanvas.clock;
        sleep(300);
        assertTrue("the loop advances the clock", GameCanvas.clock > before);
    }
}
