import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The online client. Each request is one HTTP POST to url: body [op:1][session:4][fields],
 * reply body = the bytes handleMessage parses (byte 0 = code). Codes 1, 2 and 3 are made here
 * for an I/O error, an HTTP status other than 200, and an aborted request or empty reply.
 * A whole reply is published in dataStream, then GameCanvas.replyReady is raised; the game
 * thread handles it on its next tick. One request at a time.
 */
public class Connection implements Runnable {

    /** A received reply; read() gives a byte, read(n) n bytes big-endian, readString() writeUTF form. */
    public static class Packet {
        public byte[] data;
        public int length;
        public int position;

        public Packet(byte[] data) {
            this.data = data;
            length = data.length;
        }

        public byte read() {
            return position < length ? data[position++] : -1;
        }

        public long read(int n) {
            long v = 0;
            while (n-- > 0) {
                v = (v << 8) | (read() & 0xFF);
            }
            return v;
        }

        public String readString() {
            int n = (int) read(2);
            String s;
            try {
                s = new String(data, position, n, "UTF-8");
            } catch (Exception e) {
                s = "";
            }
            position += n;
            return s;
        }
    }

    public String url;
    public Packet dataStream = new Packet(new byte[0]);
    public volatile boolean running;
    public volatile boolean aborting;
    /** The last reply [31][turn:2][flag:1][opponent's recordStream]: the Army replays it. */
    public volatile byte[] replay;

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private DataOutputStream request = new DataOutputStream(buffer);
    private int session;
    private Thread worker;
    private boolean alive = true;
    private byte[] job;
    private int generation;
    private HttpConnection http;
    private InputStream in;
    private OutputStream out;

    /** Starts the worker thread (once). */
    public void start() {
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    /** Sends the prepared request in the background, behind wait screen 57. */
    public void flush() {
        GameCanvas.instance.setState(57);
        executeAsync();
    }

    /** Sends the prepared request in the background, without a screen (poll). */
    public synchronized void executeAsync() {
        start();
        running = true;
        job = take();
        notify();
    }

    /** Sends the prepared request on the calling thread. */
    public void execute() {
        waitIdle();
        running = true;
        byte[] body = take();
        int gen = generation;
        finish(exchange(body), gen);
    }

    /** Ends the running request at once; unless quiet, the game gets reply [3]. A late reply is dropped. */
    public synchronized void abort(boolean quiet) {
        if (!running) {
            return;
        }
        aborting = true;
        generation++;
        job = null;
        close(in, out, http);
        if (!quiet) {
            deliver(new byte[] {3});
        }
        running = false;
        aborting = false;
    }

    /** Stops the worker at exit. */
    public synchronized void shutdown() {
        alive = false;
        abort(true);
        notify();
    }

    public void run() {
        while (alive) {
            byte[] body;
            int gen;
            synchronized (this) {
                while (alive && job == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                body = job;
                job = null;
                gen = generation;
            }
            if (body != null) {
                finish(exchange(body), gen);
            }
        }
    }

    private void waitIdle() {
        try {
            while (running) {
                Thread.sleep(50);
            }
        } catch (Exception e) {
        }
    }

    private synchronized byte[] take() {
        byte[] body = buffer.toByteArray();
        buffer.reset();
        return body;
    }

    private synchronized void finish(byte[] reply, int gen) {
        if (gen == generation) {
            deliver(reply);
            running = false;
        }
    }

    private void deliver(byte[] reply) {
        dataStream = new Packet(reply);
        if (reply[0] == 31 && reply.length >= 4) {
            replay = reply;
        }
        GameCanvas.instance.replyReady = true;
    }

    private byte[] exchange(byte[] body) {
        HttpConnection c = null;
        InputStream i = null;
        OutputStream o = null;
        try {
            http = c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            out = o = c.openOutputStream();
            o.write(body);
            o.close();
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return new byte[] {2};
            }
            String s = c.getHeaderField("X-Session");
            if (s != null) {
                session = Integer.parseInt(s);
            }
            in = i = c.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int n;
            while ((n = i.read(chunk)) > 0) {
                reply.write(chunk, 0, n);
            }
            return reply.size() == 0 ? new byte[] {3} : reply.toByteArray();
        } catch (Exception e) {
            return new byte[] {1};
        } finally {
            close(i, o, c);
        }
    }

    private static void close(InputStream i, OutputStream o, HttpConnection c) {
        try {
            if (i != null) i.close();
        } catch (Exception e) {
        }
        try {
            if (o != null) o.close();
        } catch (Exception e) {
        }
        try {
            if (c != null) c.close();
        } catch (Exception e) {
        }
    }

    // Request builders: each starts a request body [op][session].

    private DataOutputStream begin(int op) {
        buffer.reset();
        try {
            request.writeByte(op);
            request.writeInt(session);
        } catch (Exception e) {
        }
        return request;
    }

    private void credentials(int op, String name, String pass) {
        try {
            begin(op).writeUTF(name);
            request.writeUTF(pass);
        } catch (Exception e) {
        }
    }

    private void page(int op, long offset, byte count) {
        try {
            begin(op).writeLong(offset);
            request.writeByte(count);
        } catch (Exception e) {
        }
    }

    public void register(String name, String pass) {
        credentials(1, name, pass);
    }

    public void login(String name, String pass) {
        credentials(2, name, pass);
    }

    /** Profile of the named player. */
    public void requestProfile(String name) {
        try {
            begin(3).writeUTF(name);
        } catch (Exception e) {
        }
    }

    /** Open-games page. */
    public void requestGames(long offset, byte count) {
        page(4, offset, count);
    }

    /** Ranking page. */
    public void requestRanking(long offset, byte count) {
        page(5, offset, count);
    }

    /** Open a game on map 1..5. */
    public void createGame(long map) {
        try {
            begin(6).writeByte((int) map);
        } catch (Exception e) {
        }
    }

    /** Ask to join the game with this id. */
    public void joinGame(long id) {
        try {
            begin(7).writeLong(id);
        } catch (Exception e) {
        }
    }

    public void cancelWaiting() {
        begin(8);
    }

    public void prepareJoinPoll() {
        begin(9);
    }

    public void cancelSearch() {
        begin(10);
    }

    public void prepareHostPoll() {
        begin(11);
    }

    public void declineChallenger() {
        begin(12);
    }

    /** Accept the challenger. */
    public void acceptChallenger() {
        begin(13);
    }

    public void buyUpgrade(byte item) {
        try {
            begin(14).writeByte(item);
        } catch (Exception e) {
        }
    }

    public void requestStart() {
        begin(15);
    }

    public void prepareIdleTimeout() {
        begin(16);
    }

    public void preparePoll() {
        begin(17);
    }

    public void prepareTurnPoll() {
        begin(18);
    }

    /** Upload my turn's record with the result flag (0 go on, 1 won, 2 lost, 3 resigned). */
    public void send(byte[] moves, byte flag) {
        try {
            begin(19).writeByte(flag);
            request.write(moves);
        } catch (Exception e) {
        }
    }

    public void sendQuit() {
        begin(20);
    }

    public void prepareTimeUp() {
        begin(21);
    }
}
