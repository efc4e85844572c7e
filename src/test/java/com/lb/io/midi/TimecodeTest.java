/*
 * Tests FrameRate's conversions between hours, minutes, seconds, frames and total frame counts,
 * Timecode's wall-clock milliseconds, and an MTCSource driving an MTCReceiver. The last test
 * starts the source at 10:56:59:20 at 25 fps, waits up to 5 s for two timecodes, then checks the
 * first against the start time and the second against it plus two frames.
 */
package com.lb.io.midi;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.FX;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimecodeTest {

	@Test
	void frameRatesSplitTotalFramesBackIntoTheirParts() {
		for(FrameRate rate : FrameRate.values()) {
			int total = rate.getTotalFramesAt(1, 57, 3, 11);
			assertEquals(1, rate.getHour(total), rate.name());
			assertEquals(57, rate.getMinute(total), rate.name());
			assertEquals(3, rate.getSecond(total), rate.name());
			assertEquals(11, rate.getFrame(total), rate.name());
		}
		// One drop-frame hour: 108000 nominal frames minus 2 in each of the 54 minutes not
		// divisible by ten gives 108000 - 108 = 107892.
		assertEquals(107892, FrameRate.FRAME_RATE_29_97_DROP.getTotalFramesAt(1, 0, 0, 0));
		// A full day's worth of frames is past the last valid hour.
		assertThrows(IllegalArgumentException.class, () -> FrameRate.FRAME_RATE_25.getHour(24 * 3600 * 25));
	}

	@Test
	void timecodesGiveTheirWallClock() {
		// 1:02:03 is 3723000 ms; 12 frames at 24 fps add 500 ms.
		assertEquals(3723500, new Timecode(0, 1, 2, 3, 12, FrameRate.FRAME_RATE_24).getWallClockMs());
		// At 25 fps, 12 frames add 480 ms.
		assertEquals(3723480, new Timecode(0, 1, 2, 3, 12, FrameRate.FRAME_RATE_25).getWallClockMs());
		// 107892 frames at 29.97 fps is exactly 3600 s.
		assertEquals(3600000, new Timecode(0, 1, 0, 0, 0, FrameRate.FRAME_RATE_29_97_DROP).getWallClockMs());
		assertEquals(1000, new Timecode(0, 0, 0, 1, 0, FrameRate.FRAME_RATE_30).getWallClockMs());
	}

	@Test
	void mtcSourceDrivesAReceiver() throws Exception {
		FX.start();
		MTCReceiver receiver = new MTCReceiver();
		List<Timecode> seen = new ArrayList<>();
		// The list is only touched on the FX thread: the listener fills it there and the checks
		// below read it through FX.call.
		FX.run(() -> receiver.timecodeProperty().addListener((val, oldVal, newVal) -> seen.add(newVal)));
		MTCSource source = new MTCSource(FrameRate.FRAME_RATE_25);
		source.addReceiver(receiver);
		source.startAt(10, 56, 59, 20);
		try {
			FX.waitFor("two timecodes", 5, () -> seen.size() >= 2);
		} finally {
			// Closed in finally so a timeout does not leave the source running.
			source.close();
		}
		Timecode first = FX.call(() -> seen.get(0));
		assertEquals(FrameRate.FRAME_RATE_25, first.getFrameRate());
		assertEquals(10, first.getHour());
		assertEquals(56, first.getMinute());
		assertEquals(59, first.getSecond());
		assertEquals(20, first.getFrame());
		Timecode second = FX.call(() -> seen.get(1));
		// 80 ms is two frames at 25 fps.
		assertEquals(first.getWallClockMs() + 80, second.getWallClockMs());
	}
}
