/*
 * Keeps a source image and an observable, ordered list of Mutation operators, and publishes the
 * result of applying them as a JavaFX image property. The source stays in Frame's field. List
 * edits, invalidations from any listed mutation, and setImage all lead to renderImage, which
 * recomputes the published image.
 */
package com.lb.image;

import com.lb.beans.ObservableArrayList;

import java.awt.image.BufferedImage;
import java.util.function.UnaryOperator;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;

public class MutableFrame extends Frame implements InvalidationListener {

	private ObservableArrayList<Mutation> mutators;
	private ObjectProperty<BufferedImage> image;
	
	public MutableFrame(BufferedImage image, long timestamp) {
		super(image, timestamp);
		mutators = new ObservableArrayList<Mutation>();
		this.image = new SimpleObjectProperty<BufferedImage>(image);
		
		mutators.addListener((ListChangeListener.Change<? extends Mutation> c) -> {
			while(c.next()) {
				// Permutations and in-place updates leave the membership unchanged, so only real
				// adds and removes change subscriptions; the render below still runs after every
				// change because reordering alters the result.
				if(!c.wasPermutated() && !c.wasUpdated()) {
					c.getRemoved().forEach((m) -> m.removeListener(this));
					c.getAddedSubList().forEach((m) -> m.addListener(this));
				}
			}
			renderImage();
		});
	}
	
	public ObservableArrayList<Mutation> mutationsProperty() {
		return mutators;
	}
	
	public ObjectProperty<BufferedImage> imageProperty() {
		return image;
	}
	
	@Override
	public BufferedImage getImage() {
		return image.get();
	}
	
	public BufferedImage getOriginalImage() {
		return super.getImage();
	}

	@Override 
	public void setImage(BufferedImage image) {
		super.setImage(image);
		renderImage();
	}
	
	/**
	 * Each mutation gets the previous one's output, so [A, B] yields B(A(source)); an empty list
	 * publishes the source unchanged.
	 */
	private void renderImage() {
		BufferedImage img = super.getImage();
		for(Mutation mutation : mutators)
			img = mutation.apply(img);
		image.setValue(img);
	}
	
	@Override
	public void invalidated(Observable observable) {
		renderImage();
	}
	
	public static interface Mutation extends UnaryOperator<BufferedImage>, Observable {
	}

}
