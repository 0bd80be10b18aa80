import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options, the in-game menu, online settings and the exit asked in play, which ends the MIDlet and so runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends GameDriver {
    /** From play: the in-game menu, its item id opening menu state, and that menu's item sub. */
    static void menu(int id, int state, int sub) {
        key(LS);
        await(22);
        pick(id);
        await(state);
        pick(sub);
    }

    @Test
    public void inGameMenuResumesShowsObjectivesAndContinuesFromTheMainMenu() {
        ArmyTest.play(1, false);
        key(LS);
        await(22);
        pick(9);                        // resume
        await(5);
        menu(15, 101, 20);              // info, objectives
        await(29);
        assertEquals(gc.storyTable[1][2] + 224, gc.layoutTextId);
        key(LS);
        await(5);
        menu(16, 102, 22);              // game, main menu
        await(1);
        assertFalse(gc.mainMenu.hidden[0]);
        pick(26);                       // continue
        await(5);
    }

    @Test
    public void onlineSettingsCycleThePollIntervalThatTheNextPollWaits() throws Exception {
        gc.setState(1);
        pick(27);                       // new game
        await(24);
        pick(44);                       // online
        await(50);
        pick(87);                       // settings
        await(72);
        int[] secs = {25, 40, 15};
        for (int i = 0; i < 3; i++) {
            if (i > 0) key(FIRE);
            assertEquals(secs[i] * 1000, gc.intervalMs);
            assertFalse(gc.intervalMenu.hidden[(i + 1) % 3]);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger polls = new AtomicInteger();
        s.createContext("/", x -> {
            polls.incrementAndGet();
            x.sendResponseHeaders(200, 1);
            x.getResponseBody().write(34); // nothing new
            x.close();
        });
        s.start();
        ArmyTest.play(1, false);
        gc.connection.url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        gc.turnStart = GameCanvas.clock;
        gc.phase = 1;
        gc.onlineGame = true;           // my turn online: the polls start
        for (int i = 0; i < 100 && (polls.get() == 0 || gc.lastPollTime > GameCanvas.clock); i++) sleep(50);
        gc.lastPollTime -= 13000;       // 13 s since the reply: no poll yet
        sleep(500);
        assertEquals(1, polls.get());
        gc.lastPollTime -= 2500;        // past 15 s: the next one
        sleep(500);
        gc.onlineGame = false;
        s.stop(0);
        assertEquals(2, polls.get());
    }

    @Test
    public void optionsSoundAndVibrationOffAreSavedAndLoaded() throws Exception {
        gc.setState(1);
        pick(30);
        await(21);
        pick(52);                       // sound: on -> off
        pick(54);                       // vibration: on -> off
        assertArrayEquals(new boolean[] {true, false, true, false, false}, gc.optionsMenu.hidden);
        pick(56);                       // back: saved
        await(1);
        gc.soundOn = gc.vibrationOn = true;
        Method load = GameCanvas.class.getDeclaredMethod("loadOptions");
        load.setAccessible(true);
        load.invoke(gc);
        assertFalse(gc.soundOn || gc.vibrationOn);
    }

    @Test
    public void quitInPlayAsksNoPlaysOnYesEndsTheMidlet() {
        ArmyTest.play(1, false);
        menu(16, 102, 24);              // game, exit game: "Exit the game?"
        await(31);
        key(RS);                        // no
        await(5);
        menu(16, 102, 24);
        await(31);
        key(LS);                        // yes
        ExitTest.ended();
    }
}
