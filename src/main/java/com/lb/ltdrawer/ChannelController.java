package com.lb.ltdrawer;

import com.lb.fixture.Channel;

import java.io.File;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Region;
import javafx.stage.Window;

import org.w3c.dom.Element;

/**
 * A channel controller represents the user interaction procedure with a {@link Channel}. It holds
 * an operatable data model and views. This implementation furthermore provides methods to save and
 * load given XML documents, which contain a channels associated settings.
 * 
 * @param <T> the model type
 */
public interface ChannelController<T extends Channel> {

	/**
	 * Gets the channel-correspondent operatable UI.
	 * 
	 * @return the root view
	 */
	Region getView();

	/**
	 * Provides the channel's name property.
	 * 
	 * @return a modifiable name
	 */
	StringProperty nameProperty();

	/**
	 * Provides the channel matching the implementing controller type.
	 * 
	 * @return a modifiable channel
	 */
	ObjectProperty<T> channelProperty();

	/**
	 * Provides the channel's active file property.
	 * 
	 * @return the file property
	 */
	ReadOnlyObjectProperty<File> fileProperty();

	/**
	 * Shows the file dialog in order to retrieve a processable file data source.
	 * 
	 * @param owner the window to bind the dialogs modality to
	 */
	void showOpenFileDialog(Window owner);

	/**
	 * Stores data in the given DOM element node, which adds a new child if required.
	 * 
	 * @param proj the XML project
	 * @param channel the root element
	 */
	void save(XMLProject proj, Element channel);

	/**
	 * Loads data from a previously saved element root node.
	 * 
	 * @param proj the XML project
	 * @param channel the root element
	 */
	void load(XMLProject proj, Element channel);

}
