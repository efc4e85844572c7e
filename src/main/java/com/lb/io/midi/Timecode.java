package com.lb.io.midi;

/**
 * Immutable timecode, which provides methods to get the correspondent millisecond value.
 * 
 */
public class Timecode {
	
	private int hour;
	private int minute;
	private int second;
	private int frame;
	private FrameRate rate;
	private long localtime;

	/**
	 * Creates a default timecode.
	 */
	public Timecode() {
		this(0, 0, 0, 0, 0, FrameRate.FRAME_RATE_24); 
	}

	public Timecode(long localtime, int hour, int minute, int second, int frame, FrameRate rate) {
		this.localtime = localtime;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.frame = frame;
		this.rate = rate;
	}
	
	public long getLocaltime() {
		return this.localtime;
	}
	
	public int getHour() {
		return this.hour;
	}

	public int getMinute() {
		return this.minute;
	}

	public int getSecond() {
		return this.second;
	}

	public int getFrame() {
		return this.frame;
	}

	public FrameRate getFrameRate() {
		return this.rate;
	}

	/**
	 * Gets this timecode as a number of milliseconds since timecode 00:00:00:00.
	 * 
	 * @return the time value, as ms
	 * @see #getFrameRate()
	 */
	public long getWallClockMs() {
		long seconds = this.hour * 60 * 60 + this.minute * 60 + this.second;
		switch (this.rate) {
		case FRAME_RATE_24:
			long frames = seconds * 24 + this.frame;
			return frames * 1000 / 24;
		case FRAME_RATE_25:
			frames = seconds * 25 + this.frame;
			return frames * 1000 / 25;
		case FRAME_RATE_29_97_DROP:
			// drop frame: two frame numbers are skipped each minute, except every tenth minute
			frames = this.hour * 107892;
			frames += this.minute * 1798;
			frames += this.minute / 10 * 2;
			frames += (30 * this.second + this.frame);
			return frames * 1000 * 100 / 2997;
		case FRAME_RATE_30:
			frames = seconds * 30 + this.frame;
			return frames * 1000 / 30;
		default:
			throw new IllegalArgumentException("Unsupported frame rate");
		}
	}
}
