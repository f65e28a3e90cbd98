/*
 * Replays a scripted session against the real game under Robolectric through Host. Before
 * starting, it reseeds the shared Random in MathEx so the same script draws the same numbers. Each
 * command line is split on whitespace, echoed with a '> ' prefix and mapped to one Host call.
 * Host.follow then applies any Activity that was started or finished by that command.
 */
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import host.Host;
import velnerel.lib.MathEx;

/**
 * Starts the game and replays the command file given by -Dplay=FILE, one command a line, in the
 * game's 800x480 space: wait MS, tap X Y, press X Y, move X Y, release X Y, back, shot NAME,
 * type TEXT, pinch D0 D1, restart, reward ID N.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        Field rnd = MathEx.class.getDeclaredField("rnd"); // the game's random draws replay alike
        rnd.setAccessible(true);
        ((Random) rnd.get(null)).setSeed(1);
        // Set before start so that every waited frame also sleeps a full 30 ms of wall time.
        Host.realTime = true;
        Host.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("play")))) {
            String[] a = line.trim().split("\\s+");
            // A blank line splits to one empty field, so this skips it along with # comment lines.
            if (a[0].isEmpty() || a[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            switch (a[0]) {
                case "wait": Host.waitMs(Integer.parseInt(a[1])); break;
                case "tap": Host.tap(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
                case "press": Host.press(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
                case "move": Host.move(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
                case "release": Host.release(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
                case "back": Host.back(); break;
                case "shot": Host.shot(a[1]); break;
                // Cuts the five characters of 'type ' from the trimmed line so that spaces inside
                // the text are kept, which the split fields would lose.
                case "type": Host.type(line.trim().substring(5)); break;
                case "pinch": Host.pinch(Float.parseFloat(a[1]), Float.parseFloat(a[2])); break;
                case "restart": Host.restart(); break;
                case "reward": Host.server.addReward(a[1], Integer.parseInt(a[2])); break;
                // An unknown command fails the test rather than being skipped.
                default: throw new IllegalArgumentException("unknown command: " + line);
            }
            Host.follow();
        }
    }
}
