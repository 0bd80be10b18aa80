import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;

/** Starts the MIDlet headless, as the README's play command does, and presses its keys. */
public abstract class GameDriver {
    static final int FIRE = -5, LS = -6, RS = -7, DOWN = -2, RIGHT = -4, STAR = 42, HASH = 35, ZERO = 48;
    static GameCanvas gc;

    @BeforeClass
    public static void boot() {
        if (GameCanvas.instance == null)
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet",
                    "--propertiesjad", "target/tactics-1.0.0.jad"});
        gc = GameCanvas.instance;
        for (int i = 0; i < 400 && gc.gameState != 1 && gc.gameState != 3; i++) sleep(50);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void key(int code) {
        gc.keyPressed(code);
        sleep(120);
        gc.keyReleased(code);
        sleep(120);
    }

    /** Waits up to a minute for the state. */
    static void await(int state) {
        for (int i = 0; i < 3000 && gc.gameState != state; i++) sleep(20);
        assertEquals(state, gc.gameState);
    }

    /** Picks menu item id in the open menu. */
    static void pick(int id) {
        gc.currentMenu.selected = id - gc.currentMenu.firstItem;
        key(FIRE);
    }
}
