/*
 * Stand-in for a MIDI input that carries MIDI timecode (no MIDI interface is on this machine).
 * Registered as a MidiDeviceProvider by its service file; its one device "MTC stand-in" sends MTC
 * quarter frames from the project's MTCSource at 25 fps to the receivers of its transmitters,
 * starting when the device is opened at the timecode of the setting mtc.start (H:M:S:F, by
 * default 0:56:50:0, ten seconds before the stage's trigger at minute 57).
 */
package stubs;

import com.lb.io.midi.FrameRate;
import com.lb.io.midi.MTCSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class MTCDeviceProvider extends MidiDeviceProvider {

	static final MidiDevice.Info INFO = new MidiDevice.Info("MTC stand-in", "stubs", "MTC stand-in", "1.0") {};

	private static MTCDevice device = new MTCDevice();

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[]{INFO};
	}

	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		if(!INFO.equals(info))
			throw new IllegalArgumentException();
		return device;
	}

	static class MTCDevice implements MidiDevice {
		private MTCSource source;
		private List<Transmitter> transmitters = new CopyOnWriteArrayList<>();

		@Override
		public Info getDeviceInfo() {return INFO;}

		@Override
		public synchronized void open() {
			if(source != null)
				return;
			String[] start = System.getProperty("mtc.start", "0:56:50:0").split(":");
			source = new MTCSource(FrameRate.FRAME_RATE_25);
			for(Transmitter t : transmitters)
				if(t.getReceiver() != null)
					source.addReceiver(t.getReceiver());
			source.startAt(Integer.parseInt(start[0]), Integer.parseInt(start[1]), Integer.parseInt(start[2]), Integer.parseInt(start[3]));
		}

		@Override
		public synchronized void close() {
			if(source != null)
				source.close();
			source = null;
		}

		@Override
		public synchronized boolean isOpen() {return source != null;}

		@Override
		public long getMicrosecondPosition() {return -1;}

		@Override
		public int getMaxReceivers() {return 0;}

		@Override
		public int getMaxTransmitters() {return -1;}

		@Override
		public Receiver getReceiver() throws MidiUnavailableException {
			throw new MidiUnavailableException("MTC stand-in has no input");
		}

		@Override
		public List<Receiver> getReceivers() {return List.of();}

		@Override
		public List<Transmitter> getTransmitters() {return transmitters;}

		@Override
		public Transmitter getTransmitter() {
			Transmitter t = new Transmitter() {
				private Receiver receiver;

				@Override
				public void setReceiver(Receiver r) {
					synchronized(MTCDevice.this) {
						if(source != null && receiver != null)
							source.removeReceiver(receiver);
						receiver = r;
						if(source != null && r != null)
							source.addReceiver(r);
					}
				}

				@Override
				public Receiver getReceiver() {return receiver;}

				@Override
				public void close() {
					setReceiver(null);
					transmitters.remove(this);
				}
			};
			transmitters.add(t);
			return t;
		}
	}
}
