/*
 * Builds one status row in a grid for each WiFi script controller in the controllers list: a wire
 * icon, the bound name, and the signal, sync, upload and playback state views. The list listener
 * adds rows for added controllers and removes rows for removed ones. It finds each row through the
 * map from the controller to its name label. Controllers of other kinds get neither a row nor a
 * map entry, and syncID is only held and exposed here.
 */
package com.lb.ltdrawer;

import com.lb.ltdrawer.timeline.WiFiScriptController;
import com.lb.view.PlaybackStateView;
import com.lb.view.SignalStateView;
import com.lb.view.SyncStateView;
import com.lb.view.UploadStateView;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ListProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

public class StageSetupController {
	
	@FXML
	private Region rootView;
	
	@FXML
	private Image imgWire;
	@FXML
	private Image imgSignalGreen;
	@FXML
	private Image imgSignalYellow;
	@FXML
	private Image imgSignalRed;
	
	@FXML
	private GridPane wifiScriptsPane;
	
	private SimpleListProperty<ChannelController> controllers;
	public ListProperty<ChannelController> controllersProperty() {return controllers;}
	/**
	 * Keys are controllers with a row; the value is the row's name label, whose row index marks
	 * the row to drop.
	 */
	private Map<ChannelController,Node> views;
	private LongProperty syncID;
	
	public StageSetupController() {
		this.controllers = new SimpleListProperty<ChannelController>(FXCollections.observableArrayList());
		this.views = new HashMap<ChannelController,Node>();
		this.syncID = new SimpleLongProperty();
	}
	
	public Region getRootView() {return this.rootView;}
	
	public LongProperty syncIDProperty() {return syncID;}
	
	@FXML
	protected void initialize() {
		// controllers list property binding
		controllers.addListener((ListChangeListener.Change<? extends ChannelController> c)->{
			while(c.next()) {
				// Reordering and updates change no rows; removals are handled before additions
				// within each change.
				if(c.wasPermutated() || c.wasUpdated())
					continue; // sorted differently or updated
				for(ChannelController item : c.getRemoved()) {
					Node view = views.get(item); 
					if(view != null) {
						GridPane parent = (GridPane)view.getParent(); 
						// the row's name label stands for the whole row
						if(parent != null) parent.getChildren().removeIf(n -> GridPane.getRowIndex(n).equals(GridPane.getRowIndex(view)));
					}
					// The entry is dropped even when no view was stored.
					views.remove(item);
				}
				for(ChannelController item : c.getAddedSubList()) {
					if(item instanceof WiFiScriptController) {
						Node view = addWiFiScriptController((WiFiScriptController)item);
						views.put(item, view);
					}	
				}
			}
		});
	}
	
	private Node addWiFiScriptController(WiFiScriptController controller) {
		ImageView wireImage = new ImageView(imgWire);
		wireImage.setPreserveRatio(true);
		wireImage.setFitHeight(13.0);
		
		Label name = new Label();
		// Every cell is bound to the controller's properties, so the row follows later changes
		// without further calls here.
		name.textProperty().bind(controller.nameProperty());
		
		SignalStateView signal = new SignalStateView();
		signal.setPreserveRatio(true);
		signal.setFitHeight(15.0);
		signal.channelProperty().bind(controller.channelProperty());
				
		SyncStateView sync = new SyncStateView();
		sync.setPreserveRatio(true);
		sync.setFitHeight(15.0);
		sync.channelProperty().bind(controller.channelProperty());
		
		UploadStateView upload = new UploadStateView();
		upload.setPreserveRatio(true);
		upload.setFitHeight(15.0);
		upload.isUploadedProperty().bind(controller.isUploadedProperty());
		
		PlaybackStateView playing = new PlaybackStateView();
		playing.setPreserveRatio(true);
		playing.setFitHeight(15.0);
		playing.channelProperty().bind(controller.channelProperty());
				
		// getRowCount is one more than the highest row index in use, so a new row always lands
		// below every existing one.
		int row = wifiScriptsPane.getRowCount(); // after the last row, as removed rows leave gaps
		wifiScriptsPane.add(wireImage, 0, row);
		wifiScriptsPane.add(name, 1, row);
		wifiScriptsPane.add(signal, 2, row);
		wifiScriptsPane.add(sync, 3, row);
		wifiScriptsPane.add(upload, 4, row);
		wifiScriptsPane.add(playing, 5, row);
		
		GridPane.setHalignment(wireImage, HPos.CENTER);
		GridPane.setHalignment(name, HPos.CENTER);
		GridPane.setHalignment(signal, HPos.CENTER);
		GridPane.setHalignment(sync, HPos.CENTER);
		GridPane.setHalignment(playing, HPos.CENTER);
		
		// The name label is returned because the removal code finds the row through it.
		return name;
	}	
}
