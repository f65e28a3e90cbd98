/*
 * Runs the jobs that need the game server: registering an id, ranking a record, paying rewards,
 * and uploading or downloading ghosts. Most tests use the game's own client classes, which is what
 * seed() does to play other players. client() instead builds a one-shot local socket server that
 * replays fixed reply bytes. The server address comes from the "velnerel.server" system property,
 * so helpers swap it in, create the client, and restore it. Progress is read through shared
 * statics: SaveData for the login and money, the scene's rank table, and the _commThread or ft
 * fields, which become null when a transfer has ended.
 */
package velnerel.game.Taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import host.Host;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlPopup;
import velnerel.lib.FileIO;
import velnerel.lib.FileTransfer;
import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Wipi_Ranking;

/** The jobs that need the game's server, tried against its stand-in (stub.GameServer). */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    /**
     * The title's login line: an unreachable server gives popup 15, a taken id popup 12, a new id
     * logs in and is saved; at the next title a reward waiting for it is paid with its popup.
     */
    @Test
    public void registerAtTitleThenRewardAtNextTitle() throws Exception {
        TitleTest.toTitle();
        String server = System.getProperty("velnerel.server");
        // Binding port 0 gets a free port, and try-with-resources closes it right away, so nothing
        // listens there when the login is tried.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("velnerel.server", "127.0.0.1:" + s.getLocalPort());
        }
        Host.tap(650, 150);
        // The address is restored right after the tap, so only the client created by that tap
        // keeps the dead port; the later registrations reach the real server.
        System.setProperty("velnerel.server", server);
        register("ray");
        // An unreachable server must answer with popup 15, and popup() and text() strip spaces so
        // line wrapping does not matter.
        assertEquals(text(R.string.var15, ""), popup());
        Host.tap(400, 333);
        Host.tap(710, 135); // Close

        seed("taken", null, 0, 0, 0, null); // another player holds "taken"
        Host.tap(650, 150);
        register("taken");
        assertEquals(text(R.string.var12, ""), popup());
        Host.tap(400, 333);
        assertFalse(SaveData.bLogin);

        register("ray");
        assertEquals(2, Scene.ctrl.size()); // the panel closed
        assertTrue(SaveData.bLogin);

        Host.server.addReward("ray", 70);
        // The balance is read before the restart, so the check below sees exactly the 70 paid and
        // nothing else.
        long velnerel = SaveData.getVelnerel();
        // Stopping ends the launch while the save stays on disk for toTitle() to load.
        Host.stop();
        SaveData.bReward = false; // a new process
        TitleTest.toTitle();
        assertEquals("ray", SaveData.id); // loaded from the save
        assertTrue(SaveData.bLogin);
        assertEquals(text(R.string.var21, "70"), popup());
        assertEquals(velnerel + 70, SaveData.getVelnerel());
    }

    /**
     * Registered from the tutorial's offer, the player sees the track's top five; a new record is
     * sent and ranked and its ghost uploaded; a ghost nobody uploaded fails with its popup; another
     * player's ghost is downloaded and the next race runs it.
     */
    @Test
    public void tutorialRanksRecordAndGhosts() throws Exception {
        TitleTest.toTitle();
        Host.tap(100, 50);
        waitFor(() -> Host.scene() instanceof SceneTUTORIAL);
        assertEquals(text(R.string.var19, ""), popup());
        Host.tap(553, 333); // OK
        register("una");
        assertTrue(SaveData.bLogin);

        String track = ((SceneTUTORIAL) Host.scene()).trackName;
        // Drift tracks rank by score, key 1; every other type ranks by time, key 0.
        int type = Map.gameType, key = type != Map.T_DRIFT ? 0 : 1;
        Map.trackName = track;
        // The other player's ghost has to be written and read back before ghost(5000), since both
        // use the same local file name and the later call overwrites it.
        byte[] annGhost = ghost(3000);
        seed("ann", track, type, key, 3000, annGhost);
        seed("cal", track, type, key, 9000, null);

        ghost(5000); // the race's new record, as Lap saves it
        SaveData.bNewRecord = true;
        // Entering the tutorial with bNewRecord set is what sends the record, ranks it, and
        // uploads its ghost.
        MainViewT.nextScene(Scene.TUTORIAL);
        // The upload has to finish (ft null) and the ranking has to arrive (a non-zero rank)
        // before the table can be checked.
        waitFor(() -> Host.scene() instanceof SceneTUTORIAL && ((SceneTUTORIAL) Host.scene()).ft == null
                && ((SceneTUTORIAL) Host.scene()).cn.rank[0].nRank > 0);
        SceneTUTORIAL s = (SceneTUTORIAL) Host.scene();
        // Entry 0 is the player's own place, and entries 1 to 4 are the top list, sorted by
        // ascending time: 3000, 5000, 9000.
        assertEquals("2 una 5000", entry(s.cn.rank[0]));
        assertEquals("1 ann 3000", entry(s.cn.rank[1]));
        assertEquals("2 una 5000", entry(s.cn.rank[2]));
        assertEquals("3 cal 9000", entry(s.cn.rank[3]));
        assertEquals(0, s.cn.rank[4].nRank);

        Host.tap(246, 334); // Cancel: the tutorial, now passed, offers the control settings
        pick(s, 1); // the player's own ghost, as uploaded
        waitFor(() -> s.ft == null);
        // The download of the player's own ghost must match, byte for byte, the local record file
        // that was uploaded.
        assertArrayEquals(file(track + "_" + type + "_.gcd"), file(track + "_" + type + "_una.gcd"));

        pick(s, 2); // cal uploaded none: no answer, and after 30 s the popup
        Host.waitMs(30000); // the client's own deadline
        waitFor(() -> s.ft == null);
        assertEquals(text(R.string.var27, ""), popup());
        // After a failed download no ghost stays chosen.
        assertEquals("", SaveData.ghostId);
        Host.tap(400, 333);

        // Button 0 maps to rank[1], the 3000 entry, whose ghost was uploaded by seed().
        pick(s, 0);
        waitFor(() -> s.ft == null);
        assertEquals("ann", SaveData.ghostId);
        assertArrayEquals(annGhost, file(track + "_" + type + "_ann.gcd"));
        Host.tap(460, 300); // start
        waitFor(() -> Host.scene() instanceof ScenePLAY);
        Lap lap = (Lap) ((ScenePLAY) Host.scene()).map;
        // The race takes the ghost's score from the downloaded record, and the ghost car is placed
        // on the track.
        assertEquals(3000, lap.ghostScore);
        assertTrue(lap.ghostCar.x > 0);
    }

    /** A ghost picked on one track is dropped when another track is chosen, as the picker shows. */
    @Test
    public void anotherTrackDropsThePickedGhost() throws Exception {
        TitleTest.toTitle();
        seed("vic", null, 0, 0, 0, null);
        SaveData.id = "vic"; // registered earlier, tu1 passed
        SaveData.bLogin = true;
        SaveData.progress = 1;
        Map.trackName = "tu1";
        Map.gameType = Map.TUTOR;
        seed("ann", "tu1", Map.TUTOR, 0, 3000, ghost(3000));
        ghost(5000);
        MainViewT.nextScene(Scene.TUTORIAL);
        waitFor(() -> Host.scene() instanceof SceneTUTORIAL && ((SceneTUTORIAL) Host.scene()).cn.rank[1].nRank > 0);
        SceneTUTORIAL s = (SceneTUTORIAL) Host.scene();
        // Button 0 maps to the top entry, whose ghost has been seeded on tu1.
        CtrlButton b = s.cGhost.getButton(0);
        Host.tap(b.x + b.w / 2, b.y + b.h / 2);
        waitFor(() -> s.ft == null);
        assertEquals("ann", SaveData.ghostId);
        Host.tap(400, 38); // the RACE tab: its first track, tu4
        assertEquals("tu4", s.trackName);
        // Changing track resets the picker to 5, its value with no ghost chosen, and clears
        // ghostId with it.
        assertEquals(5, s.cGhost.select);
        assertEquals("", SaveData.ghostId);
    }

    /** A new time-attack record is sent and ranked, and paid as the rank reward says (2nd: 100). */
    @Test
    public void timeAttackRecordIsRankedAndRewarded() throws Exception {
        TitleTest.toTitle();
        seed("tess", null, 0, 0, 0, null);
        SaveData.id = "tess"; // registered earlier
        SaveData.bLogin = true;
        MainViewT.nextScene(Scene.TIMEATTACK);
        waitFor(() -> Host.scene() instanceof SceneTIMEATTACK);
        String track = ((SceneTIMEATTACK) Host.scene()).trackName;
        seed("tom", track, Map.TIMEATTACK, 0, 2000, null);
        // The two times bracket the 3000 record below, so it has to rank second.
        seed("tim", track, Map.TIMEATTACK, 0, 4000, null);

        Map.trackName = track;
        Map.gameType = Map.TIMEATTACK;
        ghost(3000); // the race's new record, as Lap saves it
        SaveData.bNewRecord = true;
        long velnerel = SaveData.getVelnerel();
        MainViewT.nextScene(Scene.TIMEATTACK); // where the race returns
        waitFor(() -> Host.scene() instanceof SceneTIMEATTACK && ((SceneTIMEATTACK) Host.scene()).cn.rank[0].nRank > 0);
        // A few more frames, so the reward popup and payment that follow the ranking are in place
        // before they are read.
        Host.waitMs(60);
        SceneTIMEATTACK s = (SceneTIMEATTACK) Host.scene();
        assertEquals("2 tess 3000", entry(s.cn.rank[0]));
        assertEquals(text(R.string.var21, "100"), popup());
        assertEquals(velnerel + 100, SaveData.getVelnerel());
        assertEquals(0, s.getStone); // the track menu is free again
    }

    /** An id with '+', '&' and spaces reaches the server as typed: its record is ranked under it. */
    @Test
    public void idReachesServerAsTyped() throws Exception {
        Host.start();
        // seed() joins track and type, so this record goes to table "t0". On an empty table it
        // ranks first, and the id comes back unchanged.
        assertEquals("1 C++ & Co 500", entry(seed("C++ & Co", "t", 0, 0, 500, null).RankList[0]));
    }

    /** A ranking reply that comes in two pieces is read whole. */
    @Test
    public void rankingReplyInPiecesIsReadWhole() throws Exception {
        Host.start();
        Wipi_Ranking w = client(() -> new Wipi_Ranking(), new byte[] {1, 1, 30, 0},
                "2,ann       ,9/".getBytes(), "1,bob       ,7/".getBytes());
        w.getRank("t0", "ann", 1, 0);
        waitFor(() -> w._commThread == null);
        assertEquals("2 ann 9", entry(w.RankList[0]));
        assertEquals("1 bob 7", entry(w.RankList[1]));
    }

    /** A download whose reply breaks off, or whose file cannot be written, ends in error. */
    @Test
    public void brokenDownloadEndsInError() throws Exception {
        Host.start();
        FileTransfer t = client(() -> new FileTransfer(), new byte[] {0x37, 0}); // cut inside a header
        t.link("t/a.gcd", "a.gcd");
        waitFor(() -> t._commThread == null);
        assertEquals(FileTransfer.STATE_ERROR, t.fState);

        new File(G.mC.getFilesDir(), "b.gcd").mkdir(); // a folder stands where the file goes
        // Here the download starts normally, but the local target is a directory, so writing it
        // fails.
        FileTransfer u = client(() -> new FileTransfer(), new byte[] {0x37, 0, 1, 0, 9}, new byte[] {0x37, 0, 0, 0});
        u.link("t/b.gcd", "b.gcd");
        waitFor(() -> u._commThread == null);
        assertEquals(FileTransfer.STATE_ERROR, u.fState);
    }

    /**
     * A client built to talk to a server of its own, which reads one request and sends each of
     * replies in turn, 100 ms apart, then closes.
     */
    static <T> T client(java.util.function.Supplier<T> make, byte[]... replies) throws Exception {
        // Backlog 1 on loopback: the server takes exactly one connection, from the client built
        // below.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Both sockets close when the replies are sent, so the client also sees the end of the
            // stream after the last piece.
            try (s; Socket c = s.accept()) {
                DataInputStream in = new DataInputStream(c.getInputStream());
                byte[] head = new byte[16];
                in.readFully(head);
                // The request body is skipped by its length, read little-endian from the last two
                // bytes of the 16-byte header, so the replies start only after the whole request
                // has arrived.
                in.readFully(new byte[(head[14] & 255) | (head[15] & 255) << 8]);
                OutputStream out = c.getOutputStream();
                for (byte[] r : replies) {
                    out.write(r);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
            }
        }).start();
        String server = System.getProperty("velnerel.server");
        // The address is swapped only while make runs, so the test relies on the client taking its
        // server address when it is built.
        System.setProperty("velnerel.server", "127.0.0.1:" + s.getLocalPort());
        try {
            return make.get();
        } finally {
            System.setProperty("velnerel.server", server);
        }
    }

    /** Types id into the open registration panel and presses its OK; waits for the answer. */
    static void register(String id) {
        Host.tap(250, 85); // the id field
        Host.editText().setText(id);
        Host.tap(710, 80);
        // Registration is over once the newest control is not a CtrlNetwork, or once its nCnt has
        // dropped to 0.
        waitFor(() -> !(Scene.ctrl.get(Scene.ctrl.size() - 1) instanceof CtrlNetwork)
                || ((CtrlNetwork) Scene.ctrl.get(Scene.ctrl.size() - 1)).nCnt == 0);
    }

    /** Taps ghost button n (rank[n+1]): "Loading Ghost Car" shows while the download runs. */
    static void pick(SceneTUTORIAL s, int n) {
        CtrlButton b = s.cGhost.getButton(n);
        Host.tap(b.x + b.w / 2, b.y + b.h / 2);
        // Tapping a ghost button must start a transfer at once, which is what later waits on ft ==
        // null rely on.
        assertTrue(s.ft != null);
    }

    /** Lets game time pass until cond holds (10 s at most). */
    static void waitFor(BooleanSupplier cond) {
        // 330 steps of 30 ms give about 10 s of game time, and the final assertion fails the test
        // if cond still does not hold.
        for (int i = 0; i < 330 && !cond.getAsBoolean(); i++)
            Host.waitMs(30);
        assertTrue(cond.getAsBoolean());
    }

    static String entry(velnerel.lib._ranker r) {
        return r.nRank + " " + r.strName + " " + r.nScore;
    }

    /** The text of the newest popup (its wrapped lines joined), without spaces. */
    static String popup() throws Exception {
        // The popup text is private, so it is read by reflection from the newest CtrlPopup in
        // Scene.ctrl.
        Field f = CtrlPopup.class.getDeclaredField("textStr");
        f.setAccessible(true);
        for (int i = Scene.ctrl.size() - 1; i >= 0; i--)
            if (Scene.ctrl.get(i) instanceof CtrlPopup)
                return String.join("", (String[]) f.get(Scene.ctrl.get(i))).replace("null", "").replaceAll("\\s", "");
        return null;
    }

    static String text(int id, String arg) {
        // The expected text is normalised like popup(), with %1 replaced by the argument.
        return G.getString(id).replace("%1", arg).replaceAll("\\s", "");
    }

    static byte[] file(String name) throws Exception {
        try (InputStream in = G.mC.openFileInput(name)) {
            return in.readAllBytes();
        }
    }

    /** Writes a record and ghost file with score as Lap does (one sample), returns its bytes. */
    static byte[] ghost(int score) throws Exception {
        FileIO f = new FileIO();
        // The file name depends on the static Map.trackName and Map.gameType, so callers set both
        // before writing.
        f.open(Map.trackName + "_" + Map.gameType + "_.gcd", true);
        f.writeByte((byte) 0);
        f.writeInt(score);
        for (int i = 0; i < 11; i++)
            f.writeInt(100);
        f.writeByteArray(new byte[25]);
        f.writeInt(1);
        f.writeInt(0);
        f.writeByte((byte) 0);
        f.writeInt(412);
        f.writeInt(358);
        f.close();
        // The file is read back so callers get exactly the bytes on disk, for comparing with
        // uploads and downloads.
        return file(Map.trackName + "_" + Map.gameType + "_.gcd");
    }

    /**
     * Another player, through the game's client classes: registers id, or sends its record on
     * the track of that type (key 0: a time, 1: a score) and uploads its ghost when one is given.
     * Returns its ranking client, with the server's answer.
     */
    static Wipi_Ranking seed(String id, String track, int type, int key, int record, byte[] ghost) throws Exception {
        Wipi_Ranking w = new Wipi_Ranking();
        if (track == null)
            w.idreg(id, "");
        else
            w.getRank(track + type, id, key, record);
        // Real sleeps, not game time, since only the client's own thread has to finish. The wait
        // lasts 5000 tries, and the assertion below fails if the thread is still running.
        for (int i = 0; i < 5000 && (w.fState != Wipi_Ranking.STATE_END_OF_DATA || w._commThread != null); i++)
            Thread.sleep(1);
        assertEquals(null, w._commThread);
        if (ghost == null)
            return w;
        // The ghost is staged under a separate local name, so the caller's own record file is not
        // overwritten.
        FileIO f = new FileIO();
        f.open("seed.gcd", true);
        f.writeByteArray(ghost);
        f.close();
        FileTransfer t = new FileTransfer();
        // The remote path is the track folder plus track_type_id.gcd, which is the name the
        // tutorial later asks for when a ghost is picked.
        t.create("seed.gcd", track + "/" + track + "_" + type + "_" + id + ".gcd");
        for (int i = 0; i < 5000 && (t.fState != FileTransfer.STATE_END_OF_DATA || t._commThread != null); i++)
            Thread.sleep(1);
        assertEquals(null, t._commThread);
        return w;
    }
}
