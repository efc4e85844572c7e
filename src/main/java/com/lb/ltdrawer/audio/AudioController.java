/*
 * The stage's audio track: opens an audio file, draws its waveform in a SonicView with a playhead
 * dragged over it, and plays it with a MediaPlayer. The playhead, the seek property (ms) and the
 * player's position follow each other. The status is UNKNOWN while no audio is loaded.
 */
package com.lb.ltdrawer.audio;

import com.lb.ltdrawer.Presets;
import com.lb.ltdrawer.XMLProject;
import com.lb.scene.timeline.DraggabeTimestamp;
import com.lb.scene.timeline.audioplayer.SonicView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.w3c.dom.Element;

public class AudioController {

	@FXML
	private Node rootView;
	@FXML
	private SonicView sonicView;
	@FXML
	private Node playhead;
	@FXML
	private Label fileLabel;

	/**
	 * Bound to the player's status while one exists; each open unbinds it and sets UNKNOWN.
	 */
	private ObjectProperty<Status> status = new SimpleObjectProperty<>(Status.UNKNOWN);
	private LongProperty seek = new SimpleLongProperty(0);
	/**
	 * Draggable playhead over the waveform's timeline, in microseconds.
	 */
	private DraggabeTimestamp timestamp = new DraggabeTimestamp();
	private MediaPlayer player;
	private File file;
	/**
	 * True while follow pushes a position out, so the playhead listener does not seek the player
	 * back to the time it has just reported.
	 */
	private boolean following = false;

	public ReadOnlyObjectProperty<Status> statusProperty() {return status;}

	public LongProperty seekProperty() {return seek;}

	@FXML
	private void initialize() {
		// Binding to the timeline must come before the listener so drags map to timeline time.
		timestamp.bindTo(sonicView.getTimeline());
		timestamp.wrap(playhead, playhead);
		// the timeline counts in us, the seek property in ms
		timestamp.timestampProperty().addListener((val,oldVal,newVal)->{
			if(!following)
				seek(newVal.longValue() / 1000);
		});
	}

	public void seek(long ms) {
		// The display moves first; with no player loaded, only the display moves.
		follow(ms);
		if(player != null)
			player.seek(Duration.millis(ms));
	}

	public void play() {
		if(player != null)
			player.play();
	}

	public void pause() {
		if(player != null)
			player.pause();
	}

	public void rewind() {
		seek(0);
	}

	/**
	 * Sets seek and the playhead together; the flag is cleared before returning, so later drags
	 * seek again.
	 */
	private void follow(long ms) {
		following = true;
		seek.set(ms);
		timestamp.timestampProperty().set(ms * 1000.0);
		following = false;
	}

	@FXML
	private void onOpen(ActionEvent e) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Open Audio");
		File f = null;
		// Falls back to the home directory when no directory is remembered or it no longer exists.
		if(Presets.getInst().containsKey("filechooser_directory"))
			f = new File(Presets.getInst().get("filechooser_directory"));
		if(f == null || !f.exists())
			f = new File(System.getProperty("user.home"));
		fc.setInitialDirectory(f);
		fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Audio", "*.wav", "*.aif", "*.aiff", "*.mp3"));
		// Null when the dialog is cancelled.
		f = fc.showOpenDialog(rootView.getScene().getWindow());
		if(f == null)
			return;
		if(f.getParent() != null)
			Presets.getInst().put("filechooser_directory", f.getParent());
		open(f);
	}

	private void open(File f) {
		// The old player is disposed and status and position reset before the new file is loaded.
		if(player != null)
			player.dispose();
		status.unbind();
		status.set(Status.UNKNOWN);
		player = null;
		file = f;
		fileLabel.setText(f.getName());
		follow(0);
		// The waveform is decoded on a new thread while the player is built here; a decoding error
		// is only printed.
		new Thread(() -> {
			try(FileInputStream fis = new FileInputStream(f)) {
				sonicView.loadAudio(fis);
			} catch(IOException | UnsupportedAudioFileException ex) {
				ex.printStackTrace();
			}
		}).start();
		try {
			// If Media rejects the file, player stays null and status stays UNKNOWN, so play,
			// pause and seek only move the display.
			player = new MediaPlayer(new Media(f.toURI().toString()));
			// Each time update from the player moves seek and playhead through follow, which does
			// not seek back.
			player.currentTimeProperty().addListener((val,oldVal,newVal)->follow((long)newVal.toMillis()));
			status.bind(player.statusProperty());
		} catch(MediaException me) {
			me.printStackTrace();
		}
	}

	public void save(XMLProject proj, Element e) {
		// file is null until a file has been opened.
		proj.setFileAttributes(e, file);
	}

	public void load(XMLProject proj, Element e) {
		File f = proj.getFile(e);
		// A missing or absent file leaves the current audio as it is.
		if(f != null && f.exists())
			open(f);
	}
}
