/*
 * Round-trips LED tracks through appendLEDTrack and parseLEDTrack at two sizes, checks that broken
 * tracks and missing metrics are refused, checks one packed script line byte for byte along with
 * length and CRC, and checks that out-of-range script values are refused. Images are filled from
 * seeded random numbers, so every run packs the same pixels.
 */
package com.lb.io;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.fixture.LEDFrameMetricsFactory;
import com.lb.image.AnimatedFrame;
import com.lb.image.Frame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class LBSPackTest {

	/**
	 * A fixed seed gives the same 24-bit colours each run.
	 */
	static BufferedImage randomImage(int w, int h, long seed) {
		Random r = new Random(seed);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				img.setRGB(x, y, r.nextInt(0x1000000));
		return img;
	}

	@Test
	void trackWrittenAndParsedBackGivesTheSameFrames() throws Exception {
		for(int[] size : new int[][]{{16, 22}, {36, 48}}) {
			List<Frame> frames = Arrays.asList(new Frame(randomImage(size[0], size[1], 1), 0), new Frame(randomImage(size[0], size[1], 2), 250));
			LBSPack pack = new LBSPack();
			pack.appendLEDTrack(frames, LEDFrameMetricsFactory.forResolution(size[0], size[1]));
			// An 8-byte header (2 + 2 + 4), then per frame a 4-byte timestamp and 3 bytes per
			// pixel: at 16x22 that is 8 + 2 * (4 + 1056) = 2128.
			assertEquals(8 + 2 * (4 + size[0] * size[1] * 3), pack.getLength());

			List<AnimatedFrame> parsed = LBSPack.parseLEDTrack(new ByteArrayInputStream(pack.getBytes()), AnimatedFrame::new);
			assertEquals(2, parsed.size());
			for(int i = 0; i < 2; i++) {
				assertEquals(frames.get(i).getTimestamp(), parsed.get(i).getTimestamp());
				for(int y = 0; y < size[1]; y++)
					for(int x = 0; x < size[0]; x++)
						assertEquals(frames.get(i).getImage().getRGB(x, y) & 0xFFFFFF, parsed.get(i).getImage().getRGB(x, y) & 0xFFFFFF);
			}
		}
	}

	@Test
	void malformedTracksAndMissingMetricsAreRefused() throws Exception {
		LBSPack pack = new LBSPack();
		// The null-metrics refusal writes nothing, so the track appended next starts the buffer.
		assertThrows(InvalidFormatException.class, () -> pack.appendLEDTrack(List.of(new Frame(randomImage(5, 5, 1), 0)), null));
		pack.appendLEDTrack(List.of(new Frame(randomImage(16, 22, 1), 0)), LEDFrameMetricsFactory.forResolution(16, 22));
		byte[] bytes = pack.getBytes();
		// One byte short: the last read hits the end of the stream.
		assertThrows(InvalidFormatException.class, () -> LBSPack.parseLEDTrack(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 1)), AnimatedFrame::new));
		// Arrays.copyOf pads with a zero byte, which is refused as bytes after the last frame.
		assertThrows(InvalidFormatException.class, () -> LBSPack.parseLEDTrack(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length + 1)), AnimatedFrame::new));
		// The width becomes 17, so 17x22; the parse fails either for lack of metrics or because
		// the pixel data no longer matches.
		bytes[0] = 17;
		assertThrows(InvalidFormatException.class, () -> LBSPack.parseLEDTrack(new ByteArrayInputStream(bytes), AnimatedFrame::new));
	}

	@Test
	void scriptLinesArePackedLittleEndianWithLengthAndCRC() throws Exception {
		Script.ScriptLine line = new Script.ScriptLine();
		line.groupProperty().set(Script.ScriptLine.Group.LED);
		line.colorProperty().set(Script.ScriptLine.Color.YELLOW);
		BitSet ch = new BitSet();
		ch.set(0);
		ch.set(9);
		line.channelsProperty().set(ch);
		line.frequencyProperty().set(300);
		line.timeStartProperty().set(0x01020304L);
		line.timeStopProperty().set(70000);
		// Group 1, colour 6, brightness 100 (not set here, so its default), mask 0x201 as 01 02 00
		// 00, frequency 300 as 2C 01, start 04 03 02 01, stop 70000 = 0x011170 as 70 11 01 00.
		assertArrayEquals(new byte[]{1, 6, 100, 1, 2, 0, 0, 0x2c, 1, 4, 3, 2, 1, 0x70, 0x11, 1, 0}, LBSPack.packScriptLine(line));

		LBSPack pack = new LBSPack();
		// A default line also packs, so two lines make 2 * 17 = 34 bytes.
		pack.appendScript(List.of(line, new Script.ScriptLine()));
		CRC32 crc = new CRC32();
		crc.update(pack.getBytes());
		assertEquals(34, pack.getLength());
		assertEquals(crc.getValue(), pack.getCRC());
	}

	@Test
	void scriptValuesTheirFieldsCannotHoldAreRefused() {
		Script.ScriptLine line = new Script.ScriptLine();
		// One past the one-byte range.
		line.brightnessProperty().set(256);
		assertThrows(InvalidFormatException.class, () -> LBSPack.packScriptLine(line));
		line.brightnessProperty().set(100);
		// Negative values fail the lower bound.
		line.timeStopProperty().set(-1);
		assertThrows(InvalidFormatException.class, () -> LBSPack.packScriptLine(line));
		line.timeStopProperty().set(0);
		BitSet ch = new BitSet();
		// Channel 32 would need a 33rd mask bit.
		ch.set(32);
		line.channelsProperty().set(ch);
		assertThrows(InvalidFormatException.class, () -> LBSPack.packScriptLine(line));
	}
}
