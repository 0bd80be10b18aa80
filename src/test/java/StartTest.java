import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** Starts the MIDlet the way the README's start command does, without a window. */
    static GameCanvas startGame() {
        if (GameCanvas.instance == null)
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet",
                    "--propertiesjad", "target/tactics-1.0.0.jad"});
        return GameCanvas.instance;
    }

    @Test
    public void theMidletCreatesTheCanvasAndRunsItsGameThread() throws Exception {
        GameCanvas canvas = startGame();
        assertNotNull(canvas);
        assertSame(GameCanvas.instance, canvas);
        assertNotNull(GameMIDlet.display);
        assertTrue(canvas.gameThread.isAlive());
        long before = GameCanvas.clock;
        Thread.sleep(300);
        assertTrue("the loop advances the clock", GameCanvas.clock > before);
    }
}
