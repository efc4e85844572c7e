/*
 * Keeps the timelines VBox in step with the timelines list, adding each added controller's view
 * and removing each removed controller's view; changes made before initialize runs are not shown.
 */
package com.lb.ltdrawer;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class TimelinesController {
	
	@FXML
	private Region rootNode;
	
	@FXML
	private VBox timelinesList;
	
	private SimpleListProperty<ChannelController> timelines;
		
	public TimelinesController() {
		this.timelines = new SimpleListProperty<ChannelController>(FXCollections.observableArrayList());
	}
	
	public Region getRootView() {return this.rootNode;}
	
	public ListProperty<ChannelController> timelinesProperty() {return timelines;}
	
	@FXML
	protected void initialize() {
		timelines.addListener((ListChangeListener.Change<? extends ChannelController> c)->{
			while(c.next()) {
				if(c.wasPermutated() || c.wasUpdated())
					continue; // sorted differently or updated
				for(ChannelController item : c.getRemoved()) {
					timelinesList.getChildren().remove(item.getView()); 
				}
				for(ChannelController item : c.getAddedSubList()) {
					// Added views are appended at the end whatever their position in the list, and
					// reordering is ignored, so the box can differ in order from the list.
					timelinesList.getChildren().add(item.getView());
				}
			}
		});
	}
}
