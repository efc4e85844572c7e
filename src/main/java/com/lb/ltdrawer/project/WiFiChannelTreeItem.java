package com.lb.ltdrawer.project;

import com.lb.fixture.wifi.WiFiChannel;
import com.lb.ltdrawer.WiFiChannelController;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.util.StringConverter;

/**
 * A project tree node of a script or an animation. Its value is the controller's name, and its
 * graphic is the choice of the channel the controller is linked to, null meaning not linked.
 */
public class WiFiChannelTreeItem<C extends WiFiChannel, T extends WiFiChannelController<C>> extends ProjectTreeItem {

	private T controller;
	private ListProperty<C> links = new SimpleListProperty<>(FXCollections.observableArrayList());
	private ListProperty<C> linksGroup = new SimpleListProperty<>(FXCollections.observableArrayList());

	public WiFiChannelTreeItem(String name, Node graphic, T controller) {
		super(name, graphic);
		this.controller = controller;
		controller.nameProperty().bindBidirectional(valueProperty());

		ChoiceBox<C> choice = new ChoiceBox<>();
		choice.setConverter(new StringConverter<C>() {
			@Override
			public String toString(C channel) {
				return channel == null ? "Not linked" : channel.getFixture().nameProperty().get() + " #" + channel.getUID();
			}

			@Override
			public C fromString(String string) {
				return null;
			}
		});
		choice.itemsProperty().bind(links);
		choice.valueProperty().bindBidirectional(controller.channelProperty());
		setGraphic(choice);
	}

	public T getController() {
		return controller;
	}

	public ListProperty<C> linksProperty() {
		return links;
	}

	public ListProperty<C> linksGroupProperty() {
		return linksGroup;
	}
}
