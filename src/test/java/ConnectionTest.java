import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Online play against the stand-in server started here. The running canvas is one client
 * (driven by keys and by the calls its menus make); the other side is a Peer speaking the same
 * wire format over plain HTTP, since both clients cannot share the one static GameCanvas.
 */
public class ConnectionTest extends GameDriver {
    static GameServer server;
    static String url;
    static GameCanvas game;

    @BeforeClass
    public static void waitForLoadingAndShortenPolls() throws Exception {
        game = gc;
        until(() -> game.gameState != 19 && game.gameState != 2);
        game.intervalMs = 300;
    }

    @Before
    public void startServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new GameServer(port);
        server.start();
        url = "http://127.0.0.1:" + port + "/";
        game.connection.url = url;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @AfterClass
    public static void leaveOnlinePlay() {
        game.onlineGame = false;
        game.phase = -1;
        game.intervalMs = GameCanvas.intervalSeconds[game.intervalIndex] * 1000;
        game.setState(1);
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    static void until(Cond c) throws Exception {
        for (int i = 0; i < 2400 && !c.ok(); i++) Thread.sleep(25);
        assertTrue("timed out; game state " + game.gameState, c.ok());
    }

    static void press(int bit) throws Exception {
        game.keys = (short) bit;
        Thread.sleep(200);
        game.keys = 0;
        Thread.sleep(200);
    }

    /** Logs the canvas in (or registers it) from screen 61. */
    static void signIn(int mode, String name, String pass, int state) throws Exception {
        game.phase = -1;
        game.setState(50);
        game.connectionMode = (byte) mode;
        game.loginName = name;
        game.footerText = pass;
        game.setState(61);
        press(0x20);
        until(() -> game.gameState == state);
    }

    /** Chooses a menu item by id and confirms it with the fire key. */
    static void choose(int id) throws Exception {
        game.currentMenu.selected = id - game.currentMenu.firstItem;
        press(0x10);
    }

    /** From the start reply (state 11) through loading and the briefing to the game. */
    static void play() throws Exception {
        until(() -> game.gameState == 33);
        press(0x20);
        until(() -> game.gameState == 5);
    }

    /** Waits for my turn, dismissing the turn banner (35). */
    static void myTurn() throws Exception {
        until(() -> game.phase == 1 && game.gameState == 5 || game.gameState == 35);
        if (game.gameState == 35) {
            press(0x10);
            myTurn();
        }
    }

    /** The other player: [op][session][fields] over HTTP, reply bytes back. */
    static class Peer {
        int session;

        Peer(String name) throws Exception {
            assertEquals(6, post(1, name, "pw")[0]);
        }

        byte[] post(int op, Object... fields) throws Exception {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeByte(op);
            o.writeInt(session);
            for (Object f : fields) {
                if (f instanceof String) o.writeUTF((String) f);
                else if (f instanceof Long) o.writeLong((Long) f);
                else if (f instanceof byte[]) o.write((byte[]) f);
                else o.writeByte((Integer) f);
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(b.toByteArray());
            }
            if (c.getHeaderField("X-Session") != null) session = Integer.parseInt(c.getHeaderField("X-Session"));
            try (InputStream in = c.getInputStream()) {
                return GameServer.readAll(in);
            }
        }
    }

    @Test
    public void accountsProfilesShopAndLists() throws Exception {
        signIn(2, "ann", "pw", 50);
        assertEquals("ann", game.playerName);
        signIn(2, "ann", "xx", 58); // name taken
        signIn(2, "an", "xx", 58); // too short for the server
        signIn(1, "ann", "bad", 58);
        assertEquals("", game.playerName);
        signIn(1, "ann", "pw", 54);
        assertEquals(GameServer.START_POINTS, game.shopGold);
        assertEquals("ann", game.playerName);

        // the upgrade needs its prerequisite (bit 0) first: refused, the own profile comes back
        game.upgradeIndex = 1;
        game.setState(68);
        press(0x20);
        until(() -> game.gameState == 54 && !game.connection.running);
        assertEquals(0, game.upgradeMask);
        game.upgradeIndex = 0;
        game.setState(68);
        press(0x20);
        until(() -> game.gameState == 54 && game.upgradeMask == 1);

        Peer bob = new Peer("bob");
        bob.post(6, 3);
        game.lookupName = "bob";
        game.setState(111);
        press(0x20);
        until(() -> game.gameState == 54 && "bob".equals(game.shopTitle));
        assertTrue(game.viewOnly);
        game.lookupName = "nobody";
        game.setState(111);
        press(0x20);
        until(() -> game.gameState == 58);

        game.setState(50);
        choose(82); // ranking
        until(() -> game.gameState == 53);
        assertEquals(2, game.pageRows);
        assertTrue(game.footerText, game.footerText.startsWith("1-2"));
        assertEquals(1, game.ownRank); // ann ranks first: as many points as bob, name first

        game.setState(50);
        choose(81); // open games
        until(() -> game.gameState == 51);
        assertEquals(1, game.pageRows);
        press(0x20);
        choose(98); // join bob's game, then withdraw
        until(() -> game.gameState == 63);
        press(0x40);
        until(() -> game.gameState == 50);
        game.setState(62);
        choose(284);
        until(() -> game.gameState == 65);
        press(0x40); // close the own game
        until(() -> game.gameState == 50);
        assertEquals(1, bob.post(4, 0L, 4)[1]); // only bob's game is left open

        game.connection.url = "http://127.0.0.1:1/"; // nobody there: error prompt, back to 24
        choose(82);
        until(() -> game.gameState == 58 && game.menuTargetState == 24);
    }

    @Test
    public void hostDeclinesThenAcceptsAndPlaysToAWin() throws Exception {
        signIn(2, "cat", "pw", 50);
        Peer dan = new Peer("dan");
        game.setState(62);
        choose(283); // map 1
        until(() -> game.gameState == 65);
        byte[] list = dan.post(4, 0L, 4);
        long id = ByteBuffer.wrap(list, 10, 8).getLong();
        assertEquals(12, dan.post(7, id)[0]);
        until(() -> game.gameState == 64 && "dan".equals(game.opponentName));
        press(0x40);
        until(() -> game.gameState == 65);
        assertEquals(24, dan.post(9)[0]); // declined
        assertEquals(12, dan.post(7, id)[0]);
        until(() -> game.gameState == 64);
        press(0x20);
        choose(102);
        play();
        assertEquals(23, dan.post(9)[0]);
        assertEquals(0, dan.post(15)[0]);
        assertEquals(1, game.phase);
        assertEquals(28, dan.post(18)[0]);

        // my turn ends: the record reaches dan as [31][turn][flag][moves]
        press(0x20);
        choose(10);
        until(() -> game.phase == 2 && game.gameState == 5);
        byte[] mine = game.armies[0].recordStream.toByteArray();
        byte[] got = dan.post(18);
        assertArrayEquals(new byte[] {31, 0, 1, 0}, Arrays.copyOf(got, 4));
        assertArrayEquals(mine, Arrays.copyOfRange(got, 4, got.length));

        // dan's turn (just "end turn") is replayed here; at his next one all his units are done
        assertEquals(31, dan.post(19, 0, new byte[] {10})[0]);
        myTurn();
        press(0x20);
        choose(10);
        until(() -> game.phase == 2);
        assertEquals(31, dan.post(18)[0]);
        assertArrayEquals(new byte[] {27, 0, 1, 2}, dan.post(19, 2, new byte[] {10}));
        until(() -> game.gameState == 43);
        assertEquals(1, game.onlineResult); // won
        byte[] profile = dan.post(3, "cat");
        assertEquals(GameServer.START_POINTS + GameServer.WIN_POINTS, ByteBuffer.wrap(profile, 3, 4).getInt());
    }

    @Test
    public void joinerWaitsForTheHostsTurnThenRunsOutOfTime() throws Exception {
        signIn(2, "eve", "pw", 50);
        Peer fay = new Peer("fay");
        assertEquals(21, fay.post(6, 2)[0]);
        choose(81); // open games
        until(() -> game.gameState == 51);
        press(0x20);
        choose(98); // join
        until(() -> game.gameState == 63);
        assertEquals(13, fay.post(11)[0]);
        assertEquals(16, fay.post(13)[0]);
        play();
        assertEquals(2, game.phase);
        assertEquals(0, fay.post(15)[0]);
        assertEquals(31, fay.post(19, 0, new byte[] {10})[0]);
        myTurn();
        game.turnStart = GameCanvas.clock - 300001; // five minutes gone
        until(() -> game.gameState == 43);
        assertTrue(game.timeUp);
        assertEquals(30, fay.post(18)[0]);
    }

    @Test
    public void surrenderDuringMyTurn() throws Exception {
        signIn(2, "gus", "pw", 50);
        Peer hal = new Peer("hal");
        game.setState(62);
        choose(287); // map 5
        until(() -> game.gameState == 65);
        assertEquals(12, hal.post(7, ByteBuffer.wrap(hal.post(4, 0L, 4), 10, 8).getLong())[0]);
        until(() -> game.gameState == 64);
        press(0x20);
        choose(102);
        play();
        press(0x20);
        choose(23); // quit
        until(() -> game.gameState == 42);
        press(0x20);
        until(() -> game.gameState == 67);
        assertEquals(3, game.onlineResult);
        byte[] turn = hal.post(18);
        assertEquals(3, turn[3]);
        assertEquals(14, turn[turn.length - 1]);
        assertEquals(34, hal.post(17)[0]); // a poll's time to replay the final turn first
        assertEquals(30, hal.post(17)[0]);
    }
}
