/*
 * Tests FrameFactory's GIF reading and black frames. The first test writes a three-frame 16x22 GIF
 * with delays 100, 250 and 40 ms and checks that each timestamp is the sum of the delays before it
 * and that frames keep the screen size; the second checks a black frame at time 0, and null for a
 * frame type without a (BufferedImage, long) constructor.
 */
package com.lb.image;

import static org.junit.jupiter.api.Assertions.*;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameFactoryTest {

	@TempDir
	File dir;

	@Test
	void gifFramesAreTimedByTheDelaysBeforeThem() throws Exception {
		File gif = new File(dir, "a.gif");
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(gif.getAbsolutePath());
		// Timestamps come out 0, 100 and 100 + 250 = 350; the last delay counts toward no frame.
		int[] delays = {100, 250, 40};
		Color[] colors = {Color.RED, Color.GREEN, Color.BLUE};
		for(int i = 0; i < 3; i++) {
			BufferedImage img = new BufferedImage(16, 22, BufferedImage.TYPE_INT_RGB);
			img.getGraphics().setColor(colors[i]);
			img.getGraphics().fillRect(0, 0, 16, 22);
			encoder.setDelay(delays[i]);
			encoder.addFrame(img);
		}
		encoder.finish();

		ImageReader reader = ImageIO.getImageReadersBySuffix("GIF").next();
		try(ImageInputStream iis = ImageIO.createImageInputStream(gif)) {
			reader.setInput(iis);
			List<MutableFrame> frames = FrameFactory.readGIF(reader, MutableFrame.class);
			assertEquals(3, frames.size());
			assertEquals(0, frames.get(0).getTimestamp());
			assertEquals(100, frames.get(1).getTimestamp());
			assertEquals(350, frames.get(2).getTimestamp());
			// The last frame is the full 16x22 canvas.
			assertEquals(16, frames.get(2).getImage().getWidth());
			assertEquals(22, frames.get(2).getImage().getHeight());
		}
	}

	@Test
	void blackFramesAreBuiltThroughTheFrameType() {
		MutableFrame frame = FrameFactory.blackFrame(16, 22, MutableFrame.class);
		assertEquals(0, frame.getTimestamp());
		// The bottom-right pixel is black.
		assertEquals(0, frame.getImage().getRGB(15, 21) & 0xFFFFFF);
		assertNull(FrameFactory.blackFrame(16, 22, NoImageConstructor.class));
	}

	static class NoImageConstructor extends Frame {
		/**
		 * Only a no-argument constructor, so the reflective lookup fails and blackFrame returns
		 * null.
		 */
		public NoImageConstructor() {
			super(null, 0);
		}
	}
}
