/*
 * Owns the selected-frames and all-frames lists and wires them into the two tool controllers
 * injected from FXML, so both tools observe the same lists. Each tool is shown or hidden by its
 * toggle button, and the application properties are handed to the color map tool.
 */
package com.lb.ltdrawer.toolbox;

import com.lb.beans.ObservableArrayList;
import com.lb.image.MutableFrame;

import java.util.Properties;

import javafx.fxml.FXML;
import javafx.scene.control.ToggleButton;

/**
 * This is a controller for the toolbox panel.
 */
public class ToolboxController {
	
	@FXML
	private ToggleButton adjustColorButton;
	
	@FXML
	private ToggleButton mapPaletteButton;
	
	@FXML
	private AdjustColorController adjustColorController;
	
	@FXML
	private ColorMapController colorMapController;
	
	private Properties appProperties;
	
	private ObservableArrayList<MutableFrame> selection;
	
	private ObservableArrayList<MutableFrame> frames;

	public ToolboxController() {
		selection = new ObservableArrayList<>();
		frames = new ObservableArrayList<>();
		appProperties = new Properties();
	}
	
	/**
	 * @return
	 * 	Observable list of this toolbox selected frames.
	 */
	public ObservableArrayList<MutableFrame> selectionProperty() {
		return selection;
	}
	
	/**
	 * @return
	 * 	Observable list of this toolbox dealt frames.
	 */
	public ObservableArrayList<MutableFrame> framesProperty() {
		return frames;
	}
	
	/**
	 * Set application properties.
	 */
	public void setAppProperties(Properties properties) {
		appProperties = properties;
		
		ColorMapController.setApplicationProperties(appProperties);
	}
	
	@FXML
	public void initialize() {
		// Binding selection first registers its visibility listener, so if the button is already
		// selected, the bind below fires it and the tool receives the current selection.
		adjustColorController.bindSelection(selection);
		adjustColorController.bindFrames(frames);
		adjustColorController.visibleProperty().bind(adjustColorButton.selectedProperty());
		
		colorMapController.bindSelection(selection);
		colorMapController.bindFrames(frames);
		colorMapController.visibleProperty().bind(mapPaletteButton.selectedProperty());
	}

}
