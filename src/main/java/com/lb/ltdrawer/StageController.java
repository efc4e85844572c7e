/*
 * Drives stage playback on the JavaFX thread. The play, pause, to-start and sync buttons start
 * audio through the audio controller. They also hand sync, play and stop tasks for the WiFi
 * fixtures to one background executor, and a glass pane shows while each task runs. Playback
 * starts either at once from the audio seek position or, in MIDI mode, when MIDI timecode from the
 * chosen input device passes the trigger point. The playTrigger flag is shared state: play arms it
 * in MIDI mode, the timecode listener fires on it, and playStage and stopStage clear it.
 */
package com.lb.ltdrawer;

import com.lb.fixture.wifi.Playback;
import com.lb.fixture.wifi.WiFiChannel;
import com.lb.fixture.wifi.WiFiFixture;
import com.lb.io.midi.MTCReceiver;
import com.lb.io.midi.Timecode;
import com.lb.ltdrawer.audio.AudioController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.media.MediaPlayer.Status;
import javafx.util.StringConverter;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

import org.w3c.dom.Element;

public class StageController {

	@FXML
	private Region rootView;
	
	@FXML
	private RadioButton midiTrigger;
	@FXML
	private ChoiceBox<MidiDevice> midiChoiceBox;
	
	@FXML
	private ImageView imagePlay;
	@FXML
	private ImageView imagePause;
	@FXML
	private Button syncButton;
	@FXML
	private Button toStartButton;
	@FXML
	private ToggleButton playButton;
	@FXML
	private Button pauseButton;
	@FXML
	private AudioController audioController;
	
	@FXML
	private Parent glassPane;
	
	@FXML
	private Label MTCLabel;
	
	/**
	 * Each holds the task last submitted of its kind and is reset to null when that task reaches a
	 * final state; cancelPlayback cancels whichever are still set.
	 */
	private Task<Void> syncTask;
	private Task<Void> playTask;
	private Task<Void> stopTask;
	private Playback playback;
	/**
	 * A single thread, so sync, play and stop tasks run one at a time in the order they were
	 * submitted.
	 */
	private ScheduledExecutorService executor;
	
	private SimpleListProperty<ChannelController> controllers;
	public ListProperty<ChannelController> controllersProperty() {return controllers;}
	
	/**
	 * True only between a MIDI-mode press of play and the next playStage or stopStage, so one
	 * arming starts playback at most once.
	 */
	private boolean playTrigger = false;
		
	private SimpleListProperty<MidiDevice> midiDevices;
	private SimpleListProperty<MidiDevice> midiOutDevices;
	/**
	 * Transmitter and timecode receiver of the device chosen in the choice box; both are null when
	 * none is selected.
	 */
	private Transmitter midiPort = null;
	private Receiver    midiOutPort = null;
	private MTCReceiver mtcReceiver = null;
	private long midiOutLocaltime = 0;
	
	public StageController() {
		this.playback = new Playback();
		this.executor = Executors.newSingleThreadScheduledExecutor();
		this.controllers = new SimpleListProperty<ChannelController>(FXCollections.observableArrayList());
		this.midiDevices = new SimpleListProperty<MidiDevice>(FXCollections.observableArrayList());
		this.midiOutDevices = new SimpleListProperty<MidiDevice>(FXCollections.observableArrayList());
	}
	
	@FXML
	private void initialize() {
		
		pauseButton.disableProperty().bind(audioController.statusProperty().isEqualTo(Status.UNKNOWN));
		toStartButton.disableProperty().bind(audioController.statusProperty().isEqualTo(Status.UNKNOWN));
		
		playButton.setDisable(true);
		// Only entering or leaving UNKNOWN changes the button, so the disable done in play stays
		// until stopStage re-enables it.
		audioController.statusProperty().addListener((val,oldVal,newVal)->{
			if(newVal != null && newVal.equals(Status.UNKNOWN)) {
				playButton.setDisable(true);
			} else if(oldVal == null || oldVal.equals(Status.UNKNOWN)) {
				playButton.setDisable(false);
			}
		});
		
		StringConverter<MidiDevice> midi2string = new StringConverter<MidiDevice>() {
			@Override
			public MidiDevice fromString(String string) {
				// Looks devices up by description; with duplicate descriptions the first listed
				// wins, and an unknown string gives null.
				for(MidiDevice midi : midiDevices) {
					if(string.equals(midi.getDeviceInfo().getDescription())) 
						return midi;
				}
				return null;
			}
			
			@Override
			public String toString(MidiDevice midi) {
				return midi == null ? "" : midi.getDeviceInfo().getDescription();
			}
		};
		
		midiChoiceBox.setDisable(true);
		midiChoiceBox.setItems(midiDevices);
		midiChoiceBox.setConverter(midi2string);
		midiChoiceBox.getSelectionModel().selectedItemProperty().addListener((val,oldVal,newVal)->{
			// The old device's transmitter and device are closed and the listener detached first,
			// so timecode from a device no longer selected cannot trigger playback.
			if(oldVal != null) {
				if(midiPort != null)
					midiPort.close();
				oldVal.close();
				if(mtcReceiver != null)
					mtcReceiver.timecodeProperty().removeListener(timecodeListener);
				midiPort = null;
				mtcReceiver = null;
			}
			if(newVal != null) {
				// Opening is skipped for a device already open; the new receiver is wired to the
				// transmitter before the listener is attached.
				try {
					if(!newVal.isOpen())
						newVal.open();
					midiPort = newVal.getTransmitter();
					mtcReceiver = new MTCReceiver();
					midiPort.setReceiver(mtcReceiver);
					mtcReceiver.timecodeProperty().addListener(timecodeListener);
				} catch (MidiUnavailableException mue) {
					// TODO this won't happen as we select only getMaxTransmitters()!=0, but there still be a case that will fail to open
					System.out.println("Failed to open MIDI."); // TODO handle this
				}
			}
		});
		
		midiTrigger.selectedProperty().addListener((val,oldVal,newVal)->{
			if(newVal) {
				// The list is rebuilt each time MIDI mode is switched on. It keeps only devices
				// with a nonzero transmitter limit, which includes -1, the javax.sound.midi value
				// for unlimited; devices that cannot be fetched are skipped.
				midiDevices.clear();
				MidiDevice.Info[] infos = MidiSystem.getMidiDeviceInfo();
				for(int i=0; i<infos.length; i++) {
					try {
						MidiDevice device = MidiSystem.getMidiDevice(infos[i]);
						if(device.getMaxTransmitters() != 0) 
							midiDevices.add(device);
					} catch (MidiUnavailableException e) {}
				}
				midiChoiceBox.setDisable(false);
			} else {
				midiChoiceBox.setDisable(true);
			}
		});
		MTCLabel.visibleProperty().bind(midiTrigger.selectedProperty());
	}
	
	/**
	 * Updates the label on every timecode, then compares how far the timecode's wall clock and the
	 * local clock moved since the previous one. A gap of more than 2 ms, e.g. wall +40 ms against
	 * local +33 ms, counts as a skip and never triggers playback.
	 */
	private ChangeListener<Timecode> timecodeListener = (val,oldVal,newVal)->{
		
		MTCLabel.setText("MTC: " + newVal.getHour()+":"+newVal.getMinute()+":"+newVal.getSecond()+"::"+newVal.getFrame());
		
		if((oldVal != null) && 
		   Math.abs((newVal.getWallClockMs()-oldVal.getWallClockMs()) - (newVal.getLocaltime()-oldVal.getLocaltime())) > 2)
		{
			// time skip?
			System.out.println("!!!!!! TIME skip: dTwall = " 
					+ (newVal.getWallClockMs()-oldVal.getWallClockMs()) + 
					" dTlocal = "
					+ (newVal.getLocaltime()-oldVal.getLocaltime()));
			System.out.println(oldVal.getLocaltime() + " : " + oldVal.getHour() + " : " + oldVal.getMinute() + " : " + oldVal.getSecond() + " : " + oldVal.getFrame());
			System.out.println(newVal.getLocaltime() + " : " + newVal.getHour() + " : " + newVal.getMinute() + " : " + newVal.getSecond() + " : " + newVal.getFrame());
		} else {
			
			// check for playTrigger before starting playback
			if(playButton.isSelected() && 
			   midiTrigger.isSelected() && 
			   playTrigger && 
			   newVal.getLocaltime() != 0 &&
			   newVal.getWallClockMs() != 0) {
				
				// TODO use this playback preroll
				final int preroll_mm = 3; // minutes of play-back preroll (i.e. offset from stage time)
				
				// ignore timecodes at second 0
				if(newVal.getSecond()==0)
					return;
				
				// make a timecode for minute 57 of the current hour, or of the previous hour when within the first 5 minutes
				Timecode trigger;
				// Examples: at 01:02:10 the trigger is 00:57:00; at 00:03:10 there is no earlier
				// hour, so nothing happens; at 02:30:10 the trigger is 02:57:00, which is still
				// ahead, so playback waits.
				if(newVal.getMinute() < 5)
				{
					if(newVal.getHour() == 0) // no previous hour to trigger from
						return;
					
					trigger = new Timecode(0, newVal.getHour()-1, 57, 0, 0, newVal.getFrameRate());
				} else {
					trigger = new Timecode(0, newVal.getHour(), 57, 0, 0, newVal.getFrameRate());
				}
				
				// is it too early to play already?
				if(newVal.getWallClockMs() < trigger.getWallClockMs()) {
					// debug
					System.out.println(" Trigger: "+trigger.getHour()+":"+trigger.getMinute()+":"+trigger.getSecond()+"::"+trigger.getFrame());
					return;
				}
				
				// The stage time is how far the timecode is past the trigger, paired with the
				// local time at which that timecode arrived.
				playStage(newVal.getWallClockMs() - trigger.getWallClockMs(), newVal.getLocaltime()); // TODO NEXT PREROLL <--- use this preroll
			}
		}
	};
	
	@FXML
	private void onSync(ActionEvent e) {
		playback.linksProperty().get().clear(); // note must be first (removes lingering links if restart)
		playback.linksProperty().get().addAll(getLinks());
		syncTask = playback.sync();
		executor.execute(syncTask);
		// Task state updates are delivered on the FX thread, which is busy running this handler,
		// so they arrive only after the listener is in place.
		syncTask.stateProperty().addListener((val,oldVal,newVal)->{
			System.out.println("Sync: " + newVal);
			if(newVal.equals(Worker.State.SUCCEEDED) || 
			   newVal.equals(Worker.State.CANCELLED) ||
			   newVal.equals(Worker.State.FAILED)) {
			   glassPane.setVisible(false);
			   syncTask = null;
			}
		});
		
		glassPane.setVisible(true);
	}
	
	@FXML
	private void cancelPlayback(ActionEvent e) {
		if(syncTask != null)
			syncTask.cancel(true);
		if(playTask != null)
			playTask.cancel();
		if(stopTask != null)
			stopTask.cancel();
	}
	
	@FXML
	private void toStart(ActionEvent e) {
		stopStage();
		audioController.rewind();
	}
	
	@FXML
	private void pause(ActionEvent e) {
		stopStage();
	}
	
	@FXML
	private void play(ActionEvent e) {
		// Acts only when the toggle has just become selected; play is then disabled until
		// stopStage.
		if(playButton.isSelected()) {
			playButton.setDisable(true);
			if(midiTrigger.isSelected())
			{ 
				// stopStage deselects the play button, and the timecode listener checks that
				// button, so the flag set below has no effect until play is pressed again.
				if(mtcReceiver == null) {
					System.out.println("Timecode is NULL");
					stopStage(); // pop out of the synchronized play on MTC selection
				}
				 
				playTrigger = true;
			} else {
				// Starting from the audio seek position with the current time as local time makes
				// the elapsed correction in playStage close to zero.
				playStage(audioController.seekProperty().get(), System.nanoTime()/1000000);
			}
		}
	}
	
	@FXML
	private void resetMidiOut(ActionEvent e) {
		System.out.println("Resetting MIDI OUT trigger ..");
		midiOutLocaltime = 0;
	}
	
	private List<WiFiFixture> getLinks() {
		// A set, so a fixture shared by several channels is listed once; list order follows the
		// set and is not fixed. Controllers that are not WiFi channel controllers, and channels
		// without a channel or fixture, add nothing.
		Set<WiFiFixture> links = new HashSet<WiFiFixture>();
		for(ChannelController<?> c : controllers) {
			if(c instanceof WiFiChannelController<?>) {
				WiFiChannel channel = (WiFiChannel) c.channelProperty().get();
				if(channel != null) {
					WiFiFixture link = channel.getFixture();
					if(link != null) {
						links.add(link);
					}
				}
			}
		}
		return new ArrayList<WiFiFixture>(links);
	}
	
	private void playStage(long stagetime, long localtime) {
		System.out.println("Play stage: " + stagetime +  " : " +localtime);
		playTrigger = false;
		// The audio position adds the time elapsed since localtime, e.g. stagetime 5000 with
		// localtime 200 ms ago seeks to 5200. A negative sum such as -300 plus 100 leaves the
		// audio alone, yet the fixture playback below still starts.
		if((stagetime + (System.nanoTime()/1000000-localtime)) >= 0) {
			audioController.seek(stagetime + (System.nanoTime()/1000000-localtime));
			audioController.play();
		} else {
			System.out.println("Seek in the past, cannot seek: " + (stagetime + (System.nanoTime()/1000000-localtime)));
		}
		playback.linksProperty().get().clear(); // note must be first (removes lingering links if restart)
		playback.linksProperty().get().addAll(getLinks());
		// Fixtures get the raw stagetime and localtime, not the corrected position used for the
		// audio.
		playTask = playback.play(stagetime, localtime);
		executor.execute(playTask);
		playTask.stateProperty().addListener((val,oldVal,newVal)->{
			System.out.println("Play: " + newVal);
			if(newVal.equals(Worker.State.SUCCEEDED) || 
			   newVal.equals(Worker.State.CANCELLED) ||
			   newVal.equals(Worker.State.FAILED)) {
			   glassPane.setVisible(false);
			   playTask = null;
			}
		});
		glassPane.setVisible(true);
	}
	
	private void stopStage() {
		System.out.println("Stop stage ..");
		playTrigger = false; // swallow all trigger pulses while stopping/paused (i.e. ignore MIDI playback trigger pulses)
		// Audio pauses at once on the FX thread while the fixture stop runs on the executor; the
		// play button is reset so it can arm again.
		audioController.pause();
		playButton.setDisable(false);
		playButton.setSelected(false);
		stopTask = playback.stop();
		executor.execute(stopTask);
		stopTask.stateProperty().addListener((val,oldVal,newVal)->{
			System.out.println("Stop: " + newVal);
			if(newVal.equals(Worker.State.SUCCEEDED) || 
			   newVal.equals(Worker.State.CANCELLED) ||
			   newVal.equals(Worker.State.FAILED)) {
			   glassPane.setVisible(false);
			   stopTask = null;
			}
		});
		glassPane.setVisible(true);
	}
	
	/**
	 * Only the audio controller's state is written to and read from the project element.
	 */
	public void save(XMLProject proj, Element e) {
		audioController.save(proj, e);
	}
	
	public void load(XMLProject proj, Element e) {
		audioController.load(proj, e);
	}
}
