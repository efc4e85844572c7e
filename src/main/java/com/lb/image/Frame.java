/*
 * Pairs a BufferedImage with a long timestamp and mirrors the timestamp into a JavaFX LongProperty
 * so UI code can bind to it. setTimestamp writes the plain field and the property together, while
 * the image is a plain field with no change notification.
 */
package com.lb.image;

import java.awt.image.BufferedImage;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

public class Frame {

	private long timestamp;
	private BufferedImage image;
	private LongProperty timestampProperty;
	
	public Frame(BufferedImage image, long timestamp) {
		this.image = image;
		this.timestamp = timestamp;
		timestampProperty = new SimpleLongProperty(timestamp);
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		timestampProperty.set(timestamp);
	}
	
	public LongProperty timestampProperty() {
		return timestampProperty;
	}
	
	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}
	
}
