/*
 * Builds a MutableFrame from an image and a timestamp, adding no behaviour of its own.
 */
package com.lb.image;

import java.awt.image.BufferedImage;

public class AnimatedFrame extends MutableFrame {

	public AnimatedFrame(BufferedImage image, long timestamp) {
		super(image, timestamp);
	}

}
