/*
 * Mirrors the project's controllers as rows of a grid and keeps a second list of the rows the user
 * has checked. A change listener installed in initialize adds a row per added WiFiScriptController
 * and deletes the row of each removed controller. The check boxes alone fill selectedControllers,
 * which other controllers can bind to.
 */
package com.lb.ltdrawer;

import com.lb.ltdrawer.timeline.WiFiScriptController;
import com.lb.view.SignalStateView;
import com.lb.view.SyncStateView;
import com.lb.view.UploadStateView;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

public class BoothToolbarController {

	@FXML
	private Region rootView;
	
	@FXML
	private GridPane scriptsPane;
	
	@FXML
	private Image imgSignalGreen;
	@FXML
	private Image imgSignalYellow;
	@FXML
	private Image imgSignalRed;

	private SimpleListProperty<ChannelController> controllers;
	private SimpleListProperty<ChannelController> selectedControllers;
	
	/**
	 * Maps each controller to its row's name label, the node whose row index identifies the row on
	 * removal.
	 */
	private Map<ChannelController, Node> views = new HashMap<>();
	
	public BoothToolbarController() {
		this.controllers = new SimpleListProperty<>(FXCollections.observableArrayList());
		this.selectedControllers = new SimpleListProperty<>(FXCollections.observableArrayList());
	}

	public Region getRootView() {
		return this.rootView;
	}

	public ListProperty<ChannelController> controllersProperty() {
		return this.controllers;
	}
	
	public ListProperty<ChannelController> selectedControllersProperty() {
		return this.selectedControllers;
	}

	@FXML
	protected void initialize() {
		controllers.addListener((ListChangeListener.Change<? extends ChannelController> c) -> {
			while (c.next()) {
				// Permutations and updates neither add nor remove items, so they leave the grid as
				// it is.
				if (!c.wasPermutated() && !c.wasUpdated()) {
					for (ChannelController item : c.getRemoved()) {
						Node view = views.get(item);
						if (view != null) {
							GridPane parent = (GridPane) view.getParent();
							// the row's name label stands for the whole row, its check box too
							if (parent != null) {
								// Drops every child sharing the label's row index, which takes out
								// the check box and state views along with the name.
								parent.getChildren().removeIf(n -> GridPane.getRowIndex(n).equals(GridPane.getRowIndex(view)));
							}
						}
						views.remove(item);
						// A removed controller also leaves the selection, so lists bound to it
						// stop holding it even if its box was checked.
						selectedControllers.remove(item);
					}
					// Controllers of other types get no row and no views entry, so their later
					// removal finds nothing to delete.
					for (ChannelController item : c.getAddedSubList()) {
						if (item instanceof WiFiScriptController) {
							Node view = addWiFiScriptController((WiFiScriptController) item);
							views.put(item, view);
						}
					}
				}
			}
		});
	}

	private Node addWiFiScriptController(WiFiScriptController controller) {
		CheckBox selectBox = new CheckBox();
		selectBox.setSelected(false);
		// The selection list follows the box: checking appends the controller, unchecking removes
		// it.
		selectBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				selectedControllers.add(controller);
			} else {
				selectedControllers.remove(controller);
			}
		});

		Label name = new Label();
		name.textProperty().bind(controller.nameProperty());

		SignalStateView signal = new SignalStateView();
		signal.setPreserveRatio(true);
		signal.setFitHeight(15);
		signal.channelProperty().bind(controller.channelProperty());

		SyncStateView sync = new SyncStateView();
		sync.setPreserveRatio(true);
		sync.setFitHeight(15);
		sync.channelProperty().bind(controller.channelProperty());
		
		UploadStateView upload = new UploadStateView();
		upload.setPreserveRatio(true);
		upload.setFitHeight(15);
		upload.isUploadedProperty().bind(controller.isUploadedProperty());

		int row = scriptsPane.getRowCount(); // after the last row, as removed rows leave gaps
		scriptsPane.add(selectBox, 0, row);
		scriptsPane.add(name, 1, row);
		scriptsPane.add(signal, 2, row);
		scriptsPane.add(sync, 3, row);
		scriptsPane.add(upload, 4, row);
		
		GridPane.setHalignment(selectBox, HPos.CENTER);
		
		GridPane.setHalignment(name, HPos.CENTER);
		GridPane.setHalignment(signal, HPos.CENTER);
		GridPane.setHalignment(sync, HPos.CENTER);
		
		// The name label is returned to serve as the row's key in views.
		return name;
	}

}
