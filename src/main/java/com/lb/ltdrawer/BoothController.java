/*
 * Feeds a fixed test cue to the booth's channels. The controller list is bound from outside (in
 * LTDrawerController, to the toolbar's checked controllers), and the play action writes one
 * hard-coded script line as the preview of every listed WiFi script channel.
 */
package com.lb.ltdrawer;

import com.lb.io.Script;
import com.lb.ltdrawer.timeline.WiFiScriptController;

import java.util.BitSet;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.layout.Region;

public class BoothController {

	@FXML
	private Region rootView;

	private SimpleListProperty<ChannelController> controllers;
	
	public BoothController() {
		this.controllers = new SimpleListProperty<>(FXCollections.observableArrayList());
	}

	public Region getRootView() {
		return this.rootView;
	}

	public ListProperty<ChannelController> controllersProperty() {
		return this.controllers;
	}

	@FXML
	private void play(ActionEvent e) {
		Script.ScriptLine scriptLine = new Script.ScriptLine();
		scriptLine.groupProperty().set(Script.ScriptLine.Group.ELWIRE);
		scriptLine.colorProperty().set(Script.ScriptLine.Color.BLACK);
		scriptLine.brightnessProperty().set(100);
		// Bits 0 to 7 are set, since the upper bound of set is exclusive, so the cue targets the
		// first eight of 32 channels.
		BitSet ch = new BitSet(32);
		ch.set(0, 8);
		scriptLine.channelsProperty().set(ch);
		scriptLine.frequencyProperty().set(0);
		scriptLine.timeStartProperty().set(0L);
		scriptLine.timeStopProperty().set(5000l);
		scriptLine.commentProperty().set("");
		
		// Only WiFiScriptController entries get the preview; any other controller in the list is
		// skipped.
		for (ChannelController controller : controllers) {
			if (controller instanceof WiFiScriptController) {
				((WiFiScriptController) controller).channelProperty().get().scriptLinePreviewProperty().set(scriptLine);
			}
		}
	}
	
}
