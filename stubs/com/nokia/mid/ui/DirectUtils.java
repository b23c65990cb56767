package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils: hands the flipped drawing on to MIDP 2's
 * Graphics.drawRegion with the matching Sprite transform.
 */
public final class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
				boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
				int transform = Sprite.TRANS_NONE;
				if (flipX && flipY) {
					transform = Sprite.TRANS_ROT180;
				} else if (flipX) {
					transform = Sprite.TRANS_MIRROR;
				} else if (flipY) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				}
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
