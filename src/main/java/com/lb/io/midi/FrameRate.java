package com.lb.io.midi;

/**
 * A frame rate which can be used for {@link MTCSource MTC output}.
 */
public enum FrameRate {
	
	/**24 frames per second*/
	FRAME_RATE_24(24),
	
	/**25 frames per second*/
	FRAME_RATE_25(25),
	
	/**29.97 drop frames per second*/
	FRAME_RATE_29_97_DROP(29.97),
	
	/**30 frames per second*/
	FRAME_RATE_30(30);
	
	private double fps;
	/**
	 * Creates a frame rate by the given number of FPS.
	 * 
	 * @param fps frames per second
	 */
	private FrameRate(double fps) {
		this.fps = fps;
	}
	
	/**
	 * Gets the number of frames per second.
	 * 
	 * @return frames per second
	 */
	public double getFPS() {
		return fps;
	}
	
	/**
	 * Gets the frame period as nanoseconds. That is the time period a single frame is visible.
	 * 
	 * @return the frame period in nanoseconds
	 */
	public int getFramePeriodNs() {
		return (int) (1e9 / this.fps);
	}
	
	/**
	 * Translates the given time into a total frame count. The reverse function to this is the family
	 * of functions <code>getHour</code>, <code>getMinute</code>, <code>getSecond</code> and
	 * <code>getFrame</code> which break the timecode into its time components again and allows to
	 * create new time values:
	 * <pre>
	 * int timecode = rate.getTotalFramesAt(rate.getHour(tc), rate.getMinute(tc), rate.getSecond(tc), rate.getFrame(tc));
	 * </pre>
	 * 
	 * @param hour hour part of the time value
	 * @param minute minute part of the time value
	 * @param second second part of the time value
	 * @param frame frame part of the time value
	 * @return the value as a total frame count
	 * @throws IllegalArgumentException if the frame rate is not supported
	 * @see #getHour(int)
	 * @see #getMinute(int)
	 * @see #getSecond(int)
	 * @see #getFrame(int)
	 */
	public int getTotalFramesAt(int hour, int minute, int second, int frame) throws
		IllegalArgumentException {
		int seconds = hour * 60 * 60 + minute * 60 + second;
		switch(this) {
			case FRAME_RATE_24:
			case FRAME_RATE_25:
			case FRAME_RATE_30:
				return (int) (seconds * this.fps + frame);
			case FRAME_RATE_29_97_DROP:
				// drop frame: two frame numbers are skipped each minute, except every tenth minute
				int frames = hour * 107892;
				frames += minute * 1798;
				frames += minute / 10 * 2;
				frames += 30 * second + frame;
				return frames;
			default:
				throw new IllegalArgumentException("Unsupported frame rate");
		}
	}
	
	/**
	 * Gets the hour part of the time value by the given number of frames.
	 * 
	 * @param totalFrames number of frames
	 * @return the hour part of the time value
	 * @throws IllegalArgumentException in case the value exceeds 23 hours
	 * @see #getTotalFramesAt(int, int, int, int)
	 */
	public int getHour(int totalFrames) throws IllegalArgumentException {
		double hour = totalFrames / fps / 60.0 / 60.0;
		if (hour > 23) {
			throw new IllegalArgumentException("Value exceeds 23 hours.");
		}
		
		return (int) hour;
	}
	
	/**
	 * Gets the minute part of the time value by the given number of frames.
	 * 
	 * @param totalFrames number of frames
	 * @return the minute part of the time value
	 * @see #getTotalFramesAt(int, int, int, int)
	 */
	public int getMinute(int totalFrames) {
		return (int) (totalFrames / fps / 60.0) % 60;
	}
	
	/**
	 * Gets the second part of the time value by the given number of frames.
	 * 
	 * @param totalFrames number of frames
	 * @return the second part of the time value
	 * @see #getTotalFramesAt(int, int, int, int)
	 */
	public int getSecond(int totalFrames) {
		if (this == FRAME_RATE_29_97_DROP) {
			int hour = getHour(totalFrames);
			int minute = getMinute(totalFrames);
			// remove the frames up to the current minute,
			// then divide by fps
			long frames = totalFrames -
				getTotalFramesAt(hour, minute, 0, 0);
			return (int) (frames / fps) % 60;
		}
		
		return (int) (totalFrames / fps) % 60;
	}
	
	/**
	 * Gets the frame part of the time value by the given number of frames.
	 * 
	 * @param totalFrames number of frames
	 * @return the frame part of the time value
	 * @see #getTotalFramesAt(int, int, int, int)
	 */
	public int getFrame(int totalFrames) {
		if (this == FRAME_RATE_29_97_DROP) {
			int hour = getHour(totalFrames);
			int minute = getMinute(totalFrames);
			int second = getSecond(totalFrames);
			// remove the frames up to the current second,
			// then take the remainder of 30 frame numbers
			int frames = totalFrames -
				getTotalFramesAt(hour, minute, second, 0);
			return frames % 30;
		}
		
		return totalFrames % (int) fps;
	}
}
