/*
 * Computes every frame from the milliseconds since reset, so it keeps no per-frame state. reset
 * must run before painting, and paint restores the font size and colours it changes.
 */
package velnerel.game.Taxi;

import velnerel.lib.G;
import velnerel.lib.MainViewT;

/**
 * The maker's logo intro: the word slides in from the left while it fades in, then a line grows
 * under it. SceneLOGO paints it every frame on a white screen.
 */
class IntroVelnerel {
    long tmStart;

    void reset() {
        tmStart = System.currentTimeMillis();
    }

    void paint(G g) {
        int t = (int) (System.currentTimeMillis() - tmStart);
        int fontColor = g.textPaint.getColor();
        float fontSize = g.textPaint.getTextSize();
        int color = g.drawPaint.getColor();

        int k = Math.min(t, 800);
        // Alpha runs from 1 to 255 over 800 ms. At 400 ms it is 128, and the text has moved 100
        // pixels.
        int a = 1 + 254 * k / 800;
        g.setFontSize(64);
        g.setFontColor((a << 24) | 0x1e2a78);
        g.drawString("VELNEREL", MainViewT.hw - 200 + k / 4, MainViewT.hh, def.CENTER);

        if (t > 800) {
            int lw = Math.min(t - 800, 600) * 300 / 600;
            g.setColor(0xffff8c1e);
            g.fillRect(MainViewT.hw - lw, MainViewT.hh + 40, lw * 2, 6);
        }

        g.setFontSize(fontSize);
        g.textPaint.setColor(fontColor);
        g.drawPaint.setColor(color);
    }
}
