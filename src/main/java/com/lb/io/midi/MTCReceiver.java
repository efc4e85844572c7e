package com.lb.io.midi;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

/**
 * Receives and synchronizes with a MIDI quarter-frame MTC signal, e.g. the one sent by
 * {@link MTCSource}. A complete timecode is assembled from eight quarter-frame messages received
 * in order.
 */
public class MTCReceiver implements Receiver {

	private int frame;
	private int second;
	private int minute;
	private int hour;
	private int rate;
	private int nibble;
	private long localtime;

	private ObjectProperty<Timecode> timecode = new SimpleObjectProperty<>(new Timecode());

	public MTCReceiver() {
	}

	/**
	 * Receives a quarter-frame message and applies it.
	 * 
	 * @param message the received MIDI message
	 * @param timeStamp the message time stamp, unused
	 */
	@Override
	public void send(MidiMessage message, long timeStamp) {
		if (message.getStatus() == ShortMessage.MIDI_TIME_CODE) { // quarter-frame message
			int data = ((ShortMessage) message).getData1();
			if ((data & 0xf0) == 0) { // first quarter frame
				rate = 0;
				hour = 0;
				minute = 0;
				second = 0;
				frame = 0;
				nibble = 0;
				localtime = System.nanoTime() / 1000000;
			}
			if ((data >> 4) != nibble) { // check message order
				nibble = -1;
				return;
			} else {
				nibble++;
			}
			switch (data >> 4) {
			case 0: // frames low
				frame = data & 0xf;
				break;
			case 1: // frames high
				frame |= (data & 1) << 4;
				break;
			case 2: // seconds low
				second = (data & 0xf);
				break;
			case 3: // seconds high
				second |= (data & 3) << 4;
				break;
			case 4: // minutes low
				minute = (data & 0xf);
				break;
			case 5: // minutes high
				minute |= (data & 3) << 4;
				break;
			case 6: // hours low
				hour = (data & 0xf);
				break;
			case 7: // hours high, rate
				hour |= (data & 1) << 4;
				rate = (data & 7) >> 1;
				break;
			default:
				break;
			}
			if ((data & 0xf0) == 0x70) { // at last byte evaluate timecode
				FrameRate frame_rate = null;
				switch (rate) {
				case 0:
					frame_rate = FrameRate.FRAME_RATE_24;
					break;
				case 1:
					frame_rate = FrameRate.FRAME_RATE_25;
					break;
				case 2:
					frame_rate = FrameRate.FRAME_RATE_29_97_DROP;
					break;
				case 3:
					frame_rate = FrameRate.FRAME_RATE_30;
					break;
				default:
					break;
				}
				System.out.println(localtime + " : MTC: " + hour + ":" + minute + ":" + second + "::" + frame);
				Timecode tc = new Timecode(localtime, hour, minute, second, frame, frame_rate);
				Platform.runLater(() -> this.timecode.set(tc)); // update on the JavaFX application thread
			}
		}
	}

	/**
	 * A property for the retrieved timecode, addressee gets informed.
	 * 
	 * @return the timecode property
	 * @see Timecode
	 */
	public ReadOnlyObjectProperty<Timecode> timecodeProperty() {
		return this.timecode;
	}

	@Override
	public void close() {
		// nop
	}
}
