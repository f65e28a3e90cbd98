/*
 * start binds a loopback socket and gives it to a daemon accept thread, which runs serve on one
 * daemon thread per connection. serve reads a 16-byte header whose bytes 14 and 15 give the
 * payload length, then picks the answer by the first byte. The maps are shared by all those
 * threads and touched only under the instance lock. stop closes the socket, which ends the accept
 * loop.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the game's server, not the real one: it listens on loopback only and speaks the
 * game's packets and cipher, one request per connection, several
 * connections at once. It keeps registered ids and passwords, each track's best records (and the
 * ranks from them), uploaded ghost files, reported purchases and the rewards its operator gives it,
 * and answers every request from what it keeps.
 */
public class GameServer {
    static final Charset EUC_KR = Charset.forName("EUC-KR");
    static final byte[] KEY = "88Light".getBytes();

    final Map<String, String> passwords = new HashMap<>();
    final Map<String, Map<String, Integer>> records = new HashMap<>(); // "track/key" -> id -> best
    final Map<String, byte[]> ghosts = new HashMap<>();                // "taxi2/..gcd" -> file
    final Map<String, Integer> rewards = new HashMap<>();              // id -> velnerel to pay
    final List<String> purchases = new ArrayList<>();                  // "id pid price"
    ServerSocket socket;

    /** Operator: velnerel waiting for the id, paid when its player next asks. */
    public synchronized void addReward(String id, int velnerel) {
        rewards.merge(id, velnerel, Integer::sum);
    }

    /** The purchases reported so far, each "id pid price". */
    public synchronized List<String> purchases() {
        return new ArrayList<>(purchases);
    }

    /** Binds 127.0.0.1 on a free port and returns it. */
    public int start() {
        return start(0);
    }

    int start(int port) {
        try {
            socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(this::accept, "GameServer");
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    void accept() {
        try {
            while (true) {
                Socket c = socket.accept();
                Thread t = new Thread(() -> serve(c), "GameServer-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /** Reads one request (16-byte header, then its payload) and answers it. */
    void serve(Socket c) {
        try (c) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            byte[] head = new byte[16];
            in.readFully(head);
            byte[] body = new byte[length(head)];
            in.readFully(body);
            switch (head[0]) {
            case (byte) 0x85: // a page of the ranking gateway: reply 01, the key echoed, records
                out.write(frame(0x01, head[1], answer(text(body)).getBytes(EUC_KR)));
                break;
            case (byte) 0xB3: // ghost upload: B5 chunks follow, each acknowledged; EOF ends the file
                upload(text(body), in, out);
                break;
            case (byte) 0xB7: // ghost download: 37 frames, then an empty 37
                download(text(body), out);
                break;
            }
        } catch (IOException | RuntimeException e) {
            // a broken or malformed request ends its connection
        }
    }

    static int length(byte[] head) {
        return (head[14] & 255) | (head[15] & 255) << 8;
    }

    /** Undoes the client's EncryptBuffer: byte i was raised by the low byte of a CRC-32 table entry. */
    static String text(byte[] b) {
        int sum = 0;
        for (int i = 0; i < b.length; i++) {
            sum += KEY[i % KEY.length];
            int c = sum & 255;
            for (int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            b[i] -= c;
        }
        return new String(b, EUC_KR);
    }

    static byte[] frame(int cmd, int key, byte[] data) {
        byte[] f = new byte[4 + data.length];
        f[0] = (byte) cmd;
        f[1] = (byte) key;
        f[2] = (byte) data.length;
        f[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, f, 4, data.length);
        return f;
    }

    /** One record as the client parses it: the text before '/' must be 10 chars or more. */
    static String rec(int rank, String name, int score) {
        return rank + "," + String.format("%-10s", name) + "," + score + "/";
    }

    /**
     * The query's values, named in their order in the URL. An id (the name ending in "id") may
     * hold '&' and '=': the values before it end at the next '&', those after it are read from the
     * right (MIN, the phone, always comes last), and the id is what lies between. Each value is
     * then unescaped, as the client escapes the ids and passwords it sends (euc-kr bytes).
     */
    static Map<String, String> query(String q, String... names) {
        Map<String, String> p = new HashMap<>();
        int f = 0, start = 0, end = q.length();
        while (!names[f].endsWith("id"))
            f++;
        for (int i = 0; i < f; i++) {
            int s = q.indexOf('&', start + 1);
            p.put(names[i], q.substring(start + names[i].length() + 2, s));
            start = s;
        }
        for (int i = names.length - 1; i > f; i--) {
            String tag = "&" + names[i] + "=";
            int s = q.lastIndexOf(tag, end - tag.length());
            p.put(names[i], q.substring(s + tag.length(), end));
            end = s;
        }
        p.put(names[f], q.substring(start + names[f].length() + 2, end));
        p.replaceAll((k, v) -> URLDecoder.decode(v, EUC_KR));
        return p;
    }

    /** The answer to "http://host/Taxi2/taxi2_PAGE?QUERY&MIN=phone". */
    synchronized String answer(String url) {
        int q = url.indexOf('?');
        String page = url.substring(url.lastIndexOf('_', q) + 1, q), query = "&" + url.substring(q + 1);
        Map<String, String> p;
        switch (page) {
        case "id.asp": // key 1 registers (-1 done, -2 taken), key 2 logs in (-1 done, -2 refused)
            p = query(query, "key", "id", "pass", "MIN");
            String id = p.get("id"), pass = p.get("pass");
            if (p.get("key").equals("1")) {
                if (passwords.containsKey(id))
                    return rec(-2, id, 0);
                passwords.put(id, pass);
                return rec(-1, id, 0);
            }
            return rec(pass.equals(passwords.get(id)) ? -1 : -2, id, 0);
        case "rec.asp": // the own rank and best (rank 0 if none), then the top five
            p = query(query, "key", "track", "id", "rec", "MIN");
            return ranking(p.get("track") + "/" + p.get("key"), p.get("key").equals("0"), p.get("id"),
                    Integer.parseInt(p.get("rec")));
        case "reward.asp": // 0 with the amount, paid once; -1 when none waits
            p = query(query, "key", "getid", "MIN");
            Integer n = rewards.remove(p.get("getid"));
            return n == null ? rec(-1, p.get("getid"), 0) : rec(0, p.get("getid"), n);
        case "cash.asp":
            p = query(query, "id", "pid", "val", "MIN");
            purchases.add(p.get("id") + " " + p.get("pid") + " " + p.get("val"));
            return rec(0, p.get("id"), purchases.size());
        }
        return rec(-3, page, 0);
    }

    /** Keeps record if it is the id's best on the board (times: lower is better), then lists. */
    String ranking(String board, boolean lower, String id, int record) {
        Map<String, Integer> best = records.computeIfAbsent(board, k -> new HashMap<>());
        if (record > 0 && !id.isEmpty())
            best.merge(id, record, lower ? Math::min : Math::max);
        List<String> ids = new ArrayList<>(best.keySet());
        ids.sort((a, b) -> best.get(a).equals(best.get(b)) ? a.compareTo(b)
                : (best.get(a) < best.get(b)) == lower ? -1 : 1);
        StringBuilder s = new StringBuilder(best.containsKey(id)
                ? rec(rank(best, lower, id), id, best.get(id)) : rec(0, id, 0));
        for (String o : ids.subList(0, Math.min(5, ids.size())))
            s.append(rec(rank(best, lower, o), o, best.get(o)));
        return s.toString();
    }

    /** 1 + the number of strictly better records. */
    static int rank(Map<String, Integer> best, boolean lower, String id) {
        int r = 1, mine = best.get(id);
        for (int v : best.values())
            if (lower ? v < mine : v > mine)
                r++;
        return r;
    }

    void upload(String path, DataInputStream in, OutputStream out) throws IOException {
        byte[] ack = {0x33, 0, 4, 0, 0, 0, 0, 0}, head = new byte[16];
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        out.write(ack);
        while (in.read(head, 0, 1) == 1) {
            in.readFully(head, 1, 15);
            byte[] chunk = new byte[length(head)];
            in.readFully(chunk);
            file.write(chunk);
            ack[0] = 0x35;
            out.write(ack);
        }
        synchronized (this) {
            ghosts.put(path, file.toByteArray());
        }
    }

    /** A ghost nobody uploaded gets no answer: the client has no error code and gives up after 30 s. */
    void download(String path, OutputStream out) throws IOException {
        byte[] file;
        synchronized (this) {
            file = ghosts.get(path);
        }
        if (file == null)
            return;
        for (int o = 0; o < file.length; o += 16384)
            out.write(frame(0x37, 0, Arrays.copyOfRange(file, o, Math.min(file.length, o + 16384))));
        out.write(frame(0x37, 0, new byte[0]));
    }

    /** For an operator: GameServer PORT [ID VELNEREL]... (rewards to pay). */
    public static void main(String[] a) throws InterruptedException {
        GameServer s = new GameServer();
        for (int i = 1; i + 1 < a.length; i += 2)
            s.addReward(a[i], Integer.parseInt(a[i + 1]));
        System.out.println("game server stand-in on 127.0.0.1:" + s.start(Integer.parseInt(a[0])));
        Thread.currentThread().join();
    }
}
