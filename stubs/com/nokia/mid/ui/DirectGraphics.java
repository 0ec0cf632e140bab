/*
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves that API), written from this
 * game's use of it: drawPixels of 16-bit pixels, formats 4444 (ARGB) and 444 (RGB), plain,
 * mirrored or turned a quarter counter-clockwise. It draws on the Graphics it was given, inside
 * that Graphics' clip and translation. See README, "stubs/".
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private static final int FLIP_HORIZONTAL = 8192;
    private static final int ROTATE_90 = 90;
    private static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        boolean rotate = manipulation == ROTATE_90;
        int outW = rotate ? height : width;
        int outH = rotate ? width : height;
        // the part of the output that lies inside the clip
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + outW, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + outH, g.getClipY() + g.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int w = right - left;
        int h = bottom - top;
        int[] argb = new int[w * h];
        for (int dy = 0; dy < h; dy++) {
            for (int dx = 0; dx < w; dx++) {
                int ox = left - x + dx;
                int oy = top - y + dy;
                int sx = ox;
                int sy = oy;
                if (rotate) {
                    sx = width - 1 - oy;
                    sy = ox;
                } else if (manipulation == FLIP_HORIZONTAL) {
                    sx = width - 1 - ox;
                }
                int p = pixels[offset + sy * scanlength + sx] & 0xFFFF;
                int alpha = 0xF;
                if (format == TYPE_USHORT_4444_ARGB && transparency) {
                    alpha = p >> 12;
                }
                argb[dy * w + dx] = (alpha * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16
                        | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        g.drawImage(Image.createRGBImage(argb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
