/*
 * Tests that a ColorMapMutation added to a MutableFrame recolours the frame's image while the
 * original stays unchanged. Replacing its map must re-render with only the new mappings, and
 * removing it must detach it from the frame. A ColorScaleMutation must report the shared
 * ALL_COLORS set, which is empty and unmodifiable.
 */
package com.lb.ltdrawer.toolbox;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.image.MutableFrame;

import java.awt.image.BufferedImage;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ColorMapMutationTest {

	/**
	 * A 2x1 frame with one red pixel and one green pixel.
	 */
	static MutableFrame frame() {
		BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xFF0000);
		img.setRGB(1, 0, 0x00FF00);
		return new MutableFrame(img, 0);
	}

	@Test
	void mappedColorsChangeAndTheFrameRendersAgain() {
		MutableFrame frame = frame();
		ColorMapMutation map = new ColorMapMutation("Mine");
		frame.mutationsProperty().add(map);
		assertSame(map, ColorMapMutation.searchFrame(frame));
		assertEquals(Set.of(0xFF0000, 0x00FF00), ColorMapMutation.getFrameRGBs(frame));

		map.setMapping(0xFF0000, 0x0000FF);
		assertEquals(0x0000FF, frame.getImage().getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x00FF00, frame.getImage().getRGB(1, 0) & 0xFFFFFF);
		// The original image keeps red, so the mutation works on a rendered copy.
		assertEquals(0xFF0000, frame.getOriginalImage().getRGB(0, 0) & 0xFFFFFF);

		ColorMapMutation other = new ColorMapMutation("Other");
		other.setMapping(0x00FF00, 0x123456);
		// setMap replaces the mappings rather than merging them, so red returns and green becomes
		// 0x123456.
		map.setMap(other);
		assertEquals(Set.of(0x00FF00), map.getColors());
		assertEquals(0xFF0000, frame.getImage().getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x123456, frame.getImage().getRGB(1, 0) & 0xFFFFFF);

		frame.mutationsProperty().remove(map);
		assertNull(ColorMapMutation.searchFrame(frame));
		// Once removed, changes to the map no longer reach the frame.
		map.setMapping(0xFF0000, 0);
		assertEquals(0xFF0000, frame.getImage().getRGB(0, 0) & 0xFFFFFF);
	}

	@Test
	void scaleMutationsMapEveryColor() {
		ColorScaleMutation scale = new ColorScaleMutation("8 Colors", 8);
		assertSame(ColorMapMutation.ALL_COLORS, scale.getColors());
		assertTrue(ColorMapMutation.ALL_COLORS.isEmpty());
		assertThrows(UnsupportedOperationException.class, () -> ColorMapMutation.ALL_COLORS.add(1));
		MutableFrame frame = frame();
		frame.mutationsProperty().add(scale);
		// With eight colours, full red is expected to render as 0x010000.
		assertEquals(0x010000, frame.getImage().getRGB(0, 0) & 0xFFFFFF);
	}
}
