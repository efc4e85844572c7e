/*
 * The byte pack uploaded to a suit and written to .lbs files. All numbers are little-endian.
 * A script is a row of fixed 17-byte line records: group, colour, brightness (one byte each), the
 * channel mask (4 bytes), frequency (2 bytes), start and stop in ms (4 bytes each). An LED track
 * is the frame width and height (2 bytes each), the frame count (4 bytes), then per frame its
 * timestamp in ms (4 bytes) and the red, green and blue bytes of every LED, channel after channel.
 */
package com.lb.io;

import com.lb.fixture.LEDFrameMetrics;
import com.lb.fixture.LEDFrameMetricsFactory;
import com.lb.image.Frame;
import com.lb.image.FrameFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.zip.CRC32;

public class LBSPack {

	/**
	 * Bytes per packed script line: 1 + 1 + 1 + 4 + 2 + 4 + 4.
	 */
	public static final int SCRIPT_LINE_SIZE = 17;

	/**
	 * One buffer shared by both append methods, so getBytes, getLength and getCRC cover scripts
	 * and tracks in the order they were appended.
	 */
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public byte[] getBytes() {
		return bytes.toByteArray();
	}

	public long getLength() {
		return bytes.size();
	}

	/**
	 * Computed afresh over a copy of the whole buffer on every call.
	 */
	public long getCRC() {
		CRC32 crc = new CRC32();
		crc.update(bytes.toByteArray());
		return crc.getValue();
	}

	/**
	 * Each line is packed and then written before the next is packed, so a line that fails its
	 * checks throws with the earlier lines already in the buffer.
	 */
	public void appendScript(List<Script.ScriptLine> lines) throws InvalidFormatException {
		for(Script.ScriptLine line : lines)
			bytes.writeBytes(packScriptLine(line));
	}

	public static byte[] packScriptLine(Script.ScriptLine line) throws InvalidFormatException {
		Script.ScriptLine.Color color = line.colorProperty().get();
		BitSet channels = line.channelsProperty().get();
		// BitSet.length is the highest set bit plus one: channel 31 gives 32 and passes, channel
		// 32 gives 33 and is refused, so the mask always fits 4 bytes.
		if(channels.length() > 32)
			throw new InvalidFormatException("Channel out of range: " + (channels.length() - 1));
		ByteArrayOutputStream out = new ByteArrayOutputStream(SCRIPT_LINE_SIZE);
		write(out, line.groupProperty().get().ordinal(), 1);
		// Only bit 2 of red, bit 1 of green and bit 0 of blue are kept; the test's yellow packs as
		// 6, that is 4 | 2.
		write(out, (color.getR() & 4) | (color.getG() & 2) | (color.getB() & 1), 1);
		write(out, check(line.brightnessProperty().get(), 0xFF), 1);
		// An empty set has no words, so it writes 0; otherwise the lowest 64-bit word is the mask,
		// e.g. channels 0 and 9 give 0x201, written 01 02 00 00.
		write(out, channels.isEmpty() ? 0 : channels.toLongArray()[0], 4);
		write(out, check(line.frequencyProperty().get(), 0xFFFF), 2);
		write(out, check(line.timeStartProperty().get(), 0xFFFFFFFFL), 4);
		write(out, check(line.timeStopProperty().get(), 0xFFFFFFFFL), 4);
		return out.toByteArray();
	}

	public static byte[] packFrame(BufferedImage image, LEDFrameMetrics metrics) {
		// LEDs per channel: the frame's pixels split evenly across the channels, with integer
		// division.
		int leds = metrics.getFrameWidth() * metrics.getFrameHeight() / metrics.getChannelWidth();
		byte[] packed = new byte[metrics.getChannelWidth() * leds * 3];
		int idx = 0;
		for(int ch = 0; ch < metrics.getChannelWidth(); ch++) {
			for(int led = 0; led < leds; led++) {
				// The metrics map each (channel, LED) pair to a pixel; bytes run channel by
				// channel, then LED by LED within a channel.
				int rgb = image.getRGB(metrics.channelXYtoFrameX(ch, led), metrics.channelXYtoFrameY(ch, led));
				// Red, green and blue are bits 23-16, 15-8 and 7-0 of the ARGB int; alpha is
				// dropped.
				packed[idx++] = (byte)(rgb >> 16);
				packed[idx++] = (byte)(rgb >> 8);
				packed[idx++] = (byte)rgb;
			}
		}
		return packed;
	}

	public void appendLEDTrack(List<? extends Frame> frames, LEDFrameMetrics metrics) throws InvalidFormatException {
		// Refused before the header is written, so a failed call leaves the buffer unchanged.
		if(metrics == null)
			throw new InvalidFormatException("No LED metrics for this frame size.");
		write(bytes, metrics.getFrameWidth(), 2);
		write(bytes, metrics.getFrameHeight(), 2);
		write(bytes, frames.size(), 4);
		for(Frame frame : frames) {
			// A timestamp out of range throws mid-track, after the header and earlier frames are
			// already in the buffer.
			write(bytes, check(frame.getTimestamp(), 0xFFFFFFFFL), 4);
			bytes.writeBytes(packFrame(frame.getImage(), metrics));
		}
	}

	public static <T extends Frame> List<T> parseLEDTrack(InputStream in, FrameFactory<T> factory) throws IOException, InvalidFormatException {
		int width = (int)read(in, 2);
		int height = (int)read(in, 2);
		// The metrics are found from the stored size, so only resolutions the factory knows can be
		// parsed.
		LEDFrameMetrics metrics = LEDFrameMetricsFactory.forResolution(width, height);
		if(metrics == null)
			throw new InvalidFormatException("No LED metrics for " + width + "x" + height + ".");
		// Up to 2^32 - 1 frames, hence the long loop counter.
		long count = read(in, 4);
		int leds = width * height / metrics.getChannelWidth();
		List<T> frames = new ArrayList<>();
		for(long i = 0; i < count; i++) {
			long timestamp = read(in, 4);
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for(int ch = 0; ch < metrics.getChannelWidth(); ch++) {
				for(int led = 0; led < leds; led++) {
					// Java evaluates the three reads left to right, giving red, green, blue in
					// packFrame's order.
					image.setRGB(metrics.channelXYtoFrameX(ch, led), metrics.channelXYtoFrameY(ch, led), (int)(read(in, 1) << 16 | read(in, 1) << 8 | read(in, 1)));
				}
			}
			frames.add(factory.newFrame(image, timestamp));
		}
		// The stream must hold exactly one track; any byte left over is refused.
		if(in.read() != -1)
			throw new InvalidFormatException("Bytes after the last frame.");
		return frames;
	}

	/**
	 * Range is 0 to max inclusive: brightness 255 passes, 256 and -1 throw.
	 */
	private static long check(long value, long max) throws InvalidFormatException {
		if(value < 0 || value > max)
			throw new InvalidFormatException("Value out of range: " + value);
		return value;
	}

	/**
	 * Little-endian: ByteArrayOutputStream.write keeps only the low 8 bits of each shift, so 300
	 * in 2 bytes gives 0x2C, 0x01.
	 */
	private static void write(ByteArrayOutputStream out, long value, int size) {
		for(int i = 0; i < size; i++)
			out.write((int)(value >> (8 * i)));
	}

	/**
	 * Rebuilds a little-endian value; a stream that ends part way through throws instead of
	 * returning a short value.
	 */
	private static long read(InputStream in, int size) throws IOException, InvalidFormatException {
		long value = 0;
		for(int i = 0; i < size; i++) {
			int b = in.read();
			if(b == -1)
				throw new InvalidFormatException("Unexpected end of track.");
			value |= (long)b << (8 * i);
		}
		return value;
	}
}
