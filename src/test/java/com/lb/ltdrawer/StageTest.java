/*
 * Opens stage.fxml in its own window with one script entry linked to suit A, and gives it an
 * eight-second 440 Hz WAV as its audio track. The tests drive the stage's buttons, playhead,
 * waveform and MIDI trigger, then check what suit A reports: whether it plays, its stage time and
 * its sync ID. The controller, view and suit are static and shared. The pause before each test
 * waits until the suit has stopped and the glass pane is hidden, so each test begins paused.
 */
package com.lb.ltdrawer;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.FX;
import com.lb.fixture.RequestBlock;
import com.lb.fixture.wifi.Advertisement;
import com.lb.fixture.wifi.Playback;
import com.lb.fixture.wifi.WiFiFixture;
import com.lb.fixture.wifi.WiFiPacket;
import com.lb.ltdrawer.audio.AudioController;
import com.lb.ltdrawer.timeline.WiFiScriptController;
import com.lb.scene.timeline.audioplayer.SonicView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.Executors;

import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;

import javax.sound.midi.MidiDevice;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import stubs.Suits;

/**
 * The stage view with its audio track, driving the script of a suit.
 */
class StageTest {

	@TempDir
	static File dir;

	static StageController stage;
	static Parent view;
	static File wav;
	static Suits.Suit suit;

	@BeforeAll
	static void start() throws Exception {
		App.start();
		suit = App.suit(App.UID_A);
		wav = new File(dir, "tone.wav");
		// Eight seconds at 8000 frames per second and 4 bytes per stereo 16-bit frame gives 256000
		// bytes.
		byte[] pcm = new byte[8 * 8000 * 4];
		for(int i = 0; i < pcm.length / 4; i++) {
			// A 440 Hz sine sampled at 8000 Hz with a peak of 8000 out of the 16-bit range.
			short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
			// Little-endian, low byte first, with the same sample in the left and right channel.
			pcm[4 * i] = pcm[4 * i + 2] = (byte) s;
			pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) (s >> 8);
		}
		AudioFormat format = new AudioFormat(8000, 16, 2, true, false);
		// pcm.length / 4 is the length in frames, 64000 for eight seconds.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 4), AudioFileFormat.Type.WAVE, wav);

		WiFiScriptController script = App.newLinkedEntry(0, App.UID_A);
		FX.run(() -> {
			try {
				FXMLLoader loader = new FXMLLoader(Main.class.getResource("stage.fxml"));
				view = loader.load();
				stage = loader.getController();
				Stage window = new Stage();
				window.setScene(new Scene(view, 1000, 200));
				window.show();
				// Adding the script makes the stage's play, pause and sync act on suit A.
				stage.controllersProperty().add(script);
				// The project only writes the WAV's file attributes into a "stage" element for
				// load to read.
				XMLProject proj = new XMLProject(new File(dir, "p.ltproj").toPath(), null);
				Element e = proj.getDocument().createElement("stage");
				proj.setFileAttributes(e, wav);
				stage.load(proj, e);
			} catch(Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Both buttons stay disabled until the audio is ready.
		FX.waitFor("the audio ready", 15, () -> !((Button) view.lookup("#pauseButton")).isDisabled()
				&& !((ToggleButton) view.lookup("#playButton")).isDisabled());
		Thread.sleep(2000); // a player's time stands still for about a second and a half after it is opened
	}

	static void fire(String id) throws Exception {
		FX.run(() -> {
			Node n = view.lookup("#" + id);
			// ToggleButton and Button do not extend each other, so each needs its own cast.
			if(n instanceof ToggleButton)
				((ToggleButton) n).fire();
			else
				((Button) n).fire();
		});
	}

	/** Plays the stage and returns the stage time at which the suit was started. */
	static long play() throws Exception {
		// The returned stage time is where the suit began; after the playhead is dragged to x 300
		// it is about 300.
		fire("playButton");
		FX.waitFor("the suit playing", 10, suit::isPlaying);
		return suit.getStageTime();
	}

	@BeforeEach
	void paused() throws Exception {
		fire("pauseButton");
		FX.waitFor("the suit stopped", 10, () -> !suit.isPlaying() && !view.lookup("#glassPane").isVisible());
	}

	@Test
	void syncPlayAndPauseTheSuits() throws Exception {
		long old = suit.getSyncID();
		fire("syncButton");
		// A sync counts as done once suit A has a new sync ID, the program's fixture holds that
		// same ID and the fixture's utime is non-zero.
		FX.waitFor("the suit synced", 10, () -> suit.getSyncID() != old && App.fixture(App.UID_A).utimeProperty().get() != 0
				&& App.fixture(App.UID_A).syncIDProperty().get() == suit.getSyncID());
		assertEquals(App.fixture(App.UID_A).syncIDProperty().get(), suit.getSyncID());
		play();
		paused();
	}

	@Test
	void aSuitLostInItsSyncHoldsUpNoLaterPlay() throws Exception {
		InetAddress nowhere = InetAddress.getByName("127.0.0.99");
		// A fixture at an address with no suit behind it, given an advertisement built here, so
		// its sync cannot complete.
		WiFiFixture lost = new WiFiFixture(nowhere, 0xb0000099, Executors.newSingleThreadScheduledExecutor());
		byte[] ad = new WiFiPacket<>(0xb0000099, 1, new RequestBlock(Advertisement.ID_ADS)).getBytes();
		lost.onAdvertised(new WiFiPacket<>(ad, (packed, offset, len) -> new Advertisement(nowhere, packed, offset, len)));
		Playback playback = new Playback();
		playback.linksProperty().add(lost);
		// Plays from stage time 0 at the current wall-clock time in milliseconds, on a thread of
		// its own, and is cancelled after 1.5 s; suit A's sync is then dropped and a normal play
		// must still start it.
		Task<Void> task = playback.play(0, System.nanoTime() / 1000000);
		new Thread(task).start();
		Thread.sleep(1500);
		task.cancel();
		FX.run(() -> App.fixture(App.UID_A).invalidateSync());
		play();
	}

	@Test
	void audioTrackIsDrawnZoomedSeekedAndSaved() throws Exception {
		SonicView sonic = FX.call(() -> (SonicView) view.lookup("#sonicView"));
		// The span is in microseconds: eight seconds of audio gives 8e6.
		FX.waitFor("the waveform", 10, () -> sonic.getTimeline().timeSpanProperty().get() == 8e6);
		double scale = FX.call(() -> sonic.getTimeline().timeScaleProperty().get());
		// A vertical scroll of 40 must zoom in by raising the time scale, which is then put back
		// so the drag below uses the starting scale.
		FX.run(() -> sonic.fireEvent(new ScrollEvent(sonic, sonic, ScrollEvent.SCROLL, 10, 10, 10, 10, false, false, false, false, false, false,
				0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)));
		assertTrue(FX.call(() -> sonic.getTimeline().timeScaleProperty().get()) > scale);
		FX.run(() -> sonic.getTimeline().timeScaleProperty().set(scale));

		fire("toStartButton");
		// The player is read by reflection, and the wait ensures the rewind reached it before the
		// playhead is dragged.
		MediaPlayer player = player();
		FX.waitFor("the player's rewind", 5, () -> player.currentTimeProperty().get().toMillis() == 0);
		Node playhead = FX.call(() -> view.lookup("#playhead"));
		FX.run(() -> {
			playhead.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 0));
			playhead.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 300));
		});
		// At the starting scale a drag to x 300 must start the suit at 300 ms, within 5.
		assertEquals(300, play(), 5);
		Thread.sleep(1000);
		paused();
		// After a second of play and a pause, the next play must start between 500 and 2200 ms
		// later than 300.
		long played = play() - 300;
		assertTrue(played > 500 && played < 2200, "played " + played + " ms");
		paused();
		fire("toStartButton");
		assertEquals(0, play(), 5);

		XMLProject proj = new XMLProject(new File(dir, "p.ltproj").toPath(), null);
		Element e = proj.getDocument().createElement("stage");
		FX.run(() -> stage.save(proj, e));
		// The WAV and the project file share the directory, so the saved path is just "tone.wav",
		// and getFile resolves it back to the same file.
		assertEquals("tone.wav", e.getAttribute("file"));
		assertEquals(wav.getAbsoluteFile(), proj.getFile(e).getAbsoluteFile());

		File ulaw = new File(dir, "tone-ulaw.wav"); // a compressed track, made PCM before it is resampled
		// The stereo track is made mono 16-bit PCM and then µ-law; a fresh SonicView must still
		// find the full eight-second span.
		AudioFormat mono = new AudioFormat(8000, 16, 1, true, false);
		AudioInputStream pcm = AudioSystem.getAudioInputStream(wav);
		AudioSystem.write(AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW, AudioSystem.getAudioInputStream(mono, pcm)), AudioFileFormat.Type.WAVE, ulaw);
		SonicView compressed = FX.call(SonicView::new);
		compressed.loadAudio(new FileInputStream(ulaw));
		FX.waitFor("the compressed track drawn", 10, () -> compressed.getTimeline().timeSpanProperty().get() == 8e6);
	}

	/** The stage's media player, whose reports of its time move the playhead. */
	static MediaPlayer player() throws Exception {
		// Both fields are private, so reflection reads audioController from the stage controller
		// and player from that.
		Field audio = StageController.class.getDeclaredField("audioController");
		Field player = AudioController.class.getDeclaredField("player");
		audio.setAccessible(true);
		player.setAccessible(true);
		return (MediaPlayer) player.get(audio.get(stage));
	}

	static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x) {
		// Scene and screen x are the same value, with the primary button down.
		return new MouseEvent(type, x, 0, x, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null);
	}

	@Test
	void midiTimecodeStartsTheStageAtMinute57() throws Exception {
		// The timecode source is set to begin at 0:56:58:0 before the MIDI trigger and device are
		// chosen.
		System.setProperty("mtc.start", "0:56:58:0");
		FX.run(() -> ((RadioButton) view.lookup("#midiTrigger")).setSelected(true));
		FX.run(() -> {
			@SuppressWarnings("unchecked")
			ChoiceBox<MidiDevice> midi = (ChoiceBox<MidiDevice>) view.lookup("#midiChoiceBox");
			midi.getItems().stream().filter(d -> d.getDeviceInfo().getDescription().equals("MTC stand-in")).forEach(midi::setValue);
		});
		Label mtc = FX.call(() -> (Label) view.lookup("#MTCLabel"));
		FX.waitFor("the timecode shown", 5, () -> mtc.getText().startsWith("MTC: 0:56:58"));
		// With the MIDI trigger on, Play only arms the stage: the suit must stay idle for a second
		// and start once the timecode reaches 0:57, with a stage time between 1000 and 2000 ms.
		fire("playButton");
		Thread.sleep(1000);
		assertFalse(suit.isPlaying());
		FX.waitFor("the stage started by the timecode", 10, suit::isPlaying);
		assertTrue(FX.call(mtc::getText).startsWith("MTC: 0:57:"), FX.call(mtc::getText));
		assertTrue(suit.getStageTime() >= 1000 && suit.getStageTime() < 2000, "stage time " + suit.getStageTime());
		// Clears the device and the trigger so later tests start the stage with the play button
		// again.
		FX.run(() -> {
			((ChoiceBox<?>) view.lookup("#midiChoiceBox")).setValue(null);
			((RadioButton) view.lookup("#midiTrigger")).setSelected(false);
		});
	}
}
