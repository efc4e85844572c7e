package com.lb.io.midi;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

/**
 * Sends a MIDI quarter-frame signal while running to all added {@link Receiver}s. Check out the
 * {@link #run()} method in order to fully understand.
 * 
 */
public class MTCSource implements Runnable {

	private final FrameRate rate;
	private ScheduledExecutorService executor;
	private CopyOnWriteArrayList<Receiver> receivers;
	private volatile int totalFrames;
	private volatile int nibble;
	private volatile boolean isRunning;

	/**
	 * Creates a time process, which will pump when started.
	 * 
	 * @param rate the MTC frame rate
	 */
	public MTCSource(FrameRate rate) {
		super();
		this.rate = rate;
		this.receivers = new CopyOnWriteArrayList<>();
		this.totalFrames = 0;
		this.nibble = 0;
		this.executor = Executors.newSingleThreadScheduledExecutor();
		this.executor.scheduleAtFixedRate(this, 0, rate.getFramePeriodNs() / 4, TimeUnit.NANOSECONDS);
	}

	public FrameRate getRate() {
		return this.rate;
	}

	/**
	 * Checks the state of the time process.
	 * 
	 * @return <tt>true</tt>, if the process is currently running, <tt>false</tt> otherwise
	 * @see #startAt(int, int, int, int)
	 * @see #stop()
	 */
	public boolean isRunning() {
		return this.isRunning;
	}

	/**
	 * Starts the MTCSource with the given start timecode.
	 * 
	 * @param hour the hour start part
	 * @param minute the minute start part
	 * @param second the second start part
	 * @param frame the frame start part
	 * @see FrameRate#getTotalFramesAt(int, int, int, int)
	 * @see #stop()
	 */
	public void startAt(int hour, int minute, int second, int frame) {
		synchronized (this) {
			this.totalFrames = this.rate.getTotalFramesAt(hour, minute, second, frame);
			this.nibble = 0;
		}
		this.isRunning = true;
	}

	/**
	 * Stops the time process.
	 */
	public void stop() {
		this.isRunning = false;
	}

	/**
	 * Adds the given receivers, which are informed about current timecodes.
	 * 
	 * @param receiver the receiver to add
	 */
	public void addReceiver(Receiver receiver) {
		this.receivers.add(receiver);
	}

	/**
	 * Removes the given receiver, if present.
	 * 
	 * @param receiver the receiver to remove
	 */
	public void removeReceiver(Receiver receiver) {
		this.receivers.remove(receiver);
	}

	/**
	 * Releases internal resources. 
	 */
	public void close() {
		stop();
		this.executor.shutdownNow();
	}

	/**
	 * Runs the MTC sender procedure. Each call sends one of the eight quarter-frame parts of the
	 * current timecode to the registered {@link Receiver receivers}.
	 */
	@Override
	public void run() {
		int total_frames = 0;
		int nibble = 0;
		synchronized (this) {
			total_frames = this.totalFrames;
			nibble = this.nibble;
		}
		if (!this.isRunning && (nibble == 0)) {
			return;
		}
		int hour = this.rate.getHour(total_frames);
		int minute = this.rate.getMinute(total_frames);
		int second = this.rate.getSecond(total_frames);
		int frame = this.rate.getFrame(total_frames);

		int data1 = 0;
		switch (nibble) {
		case 0: // frames low
			data1 = frame & 0x0000000f;
			break;
		case 1: // frames high
			data1 = (frame >> 4) & 1;
			break;
		case 2: // seconds low
			data1 = second & 0x0000000f;
			break;
		case 3: // seconds high
			data1 = (second >> 4) & 3;
			break;
		case 4: // minutes low
			data1 = minute & 0x0000000f;
			break;
		case 5: // minutes high
			data1 = (minute >> 4) & 3;
			break;
		case 6: // hours low
			data1 = hour & 0x0000000f;
			break;
		case 7: // hours high, rate
			int rate;
			switch (this.rate) {
			case FRAME_RATE_24:
				rate = 0;
				break;
			case FRAME_RATE_25:
				rate = 1;
				break;
			case FRAME_RATE_29_97_DROP:
				rate = 2;
				break;
			case FRAME_RATE_30:
				rate = 3;
				break;
			default:
				throw new IllegalArgumentException("Frame rate not supported.");
			}
			data1 = (rate << 1) | ((hour >> 4) & 1);
			break;
		default:
			break;
		}
		for (Receiver receiver : this.receivers) {
			try {
				receiver.send(new ShortMessage(ShortMessage.MIDI_TIME_CODE, (nibble << 4) | data1, 0), -1);
			} catch (InvalidMidiDataException e) {
				// should not happen as parameters are hardcoded
				e.printStackTrace();
			}
		}
		synchronized (this) {
			if ((total_frames == this.totalFrames) && (nibble == this.nibble)) { // nobody changed ahead
				if (nibble == 7) {
					this.totalFrames = total_frames + 2; // stream next message set (delta a 2 frames)
					this.nibble = 0;
				} else {
					this.nibble = nibble + 1; // stream the other 7 MTC parts
				}
			}
		}
	}
}
