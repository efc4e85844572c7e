/*
 * Keeps one shared brightness/contrast mutation in step with two sliders and attaches that same
 * instance to every selected frame, so a slider move adjusts the whole selection at once. The
 * inherited selection callbacks decide what the sliders show. When all selected frames carry equal
 * settings (a frame without a ColorMutation counts as default), the shared mutation takes those
 * values. When they differ, a multi-value flag shows a label and the frames are left alone until a
 * slider moves, which then overwrites all of them. Frames leaving the selection get their own
 * snapshot copy, so later slider edits no longer reach them.
 */
package com.lb.ltdrawer.toolbox;

import com.lb.image.MutableFrame;

import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;

public class AdjustColorController extends ToolController {

	// Constants

	private static final float DEFAULT_BRIGHTNESS = 0;
	/**
	 * Scale 1 with offset 0 leaves every sample unchanged, so a mutation at these values is an
	 * identity transform.
	 */
	private static final float DEFAULT_CONTRAST = 1;

	// Private Static Classes

	private static class ColorMutation implements MutableFrame.Mutation {

		// Private Fields

		private ArrayList<InvalidationListener> listeners;

		/**
		 * Package-private so the enclosing controller can bind the sliders straight to them;
		 * brightness becomes the RescaleOp offset and contrast its scale factor.
		 */
		FloatProperty brightness;
		FloatProperty contrast;

		// Constructors

		ColorMutation(float brightness, 
					  float contrast) {
			this.brightness = new SimpleFloatProperty(brightness);
			this.contrast = new SimpleFloatProperty(contrast);
			listeners = new ArrayList<>();
		}

		/**
		 * Copies only the two values; unlike the no-argument constructor it wires no property
		 * listeners, so changing the copy notifies nothing registered through addListener.
		 */
		ColorMutation(ColorMutation cm) {
			this(cm.brightness.get(), cm.contrast.get());
		}

		ColorMutation() {
			this(DEFAULT_BRIGHTNESS, DEFAULT_CONTRAST);
			// A change to either property calls each listener added through addListener, passing
			// this mutation as the observable.
			brightness.addListener((observable, oldValue, newValue) -> listeners.forEach((l) -> l.invalidated(this)));
			contrast.addListener((observable, oldValue, newValue) -> listeners.forEach((l) -> l.invalidated(this)));
		}

		// Methods & Functions

		boolean isDefault() {
			// Exact float comparison against the defaults, so only values of exactly 0 and 1 count
			// as default.
			return brightness.get() ==  DEFAULT_BRIGHTNESS &&
				   contrast.get() == DEFAULT_CONTRAST;
		}

		void setDefault() {
			brightness.setValue(DEFAULT_BRIGHTNESS);
			contrast.setValue(DEFAULT_CONTRAST);
		}

		void copyFrom(ColorMutation cm) {
			brightness.setValue(cm.brightness.getValue());
			contrast.setValue(cm.contrast.getValue());
		}

		boolean isEquivalentTo(ColorMutation cm) {
			return brightness.get() == cm.brightness.get() &&
				   contrast.get() == cm.contrast.get();
		}

		/**
		 * Returns the first ColorMutation in the frame's mutation list, or null when it has none.
		 */
		static ColorMutation searchFrame(MutableFrame f) {
			for(MutableFrame.Mutation m : f.mutationsProperty()) {
				if(m instanceof ColorMutation) {
					return (ColorMutation)m;
				}
			}
			return null;
		}

		// Methods

		@Override
		public BufferedImage apply(BufferedImage src) {
			System.out.println("Brightness: " + brightness.get() + " Offset: " + contrast.get());
			// RescaleOp computes sample * contrast + brightness on each color band, clamped to the
			// sample range; e.g. contrast 1.5 and brightness 10 turn a sample of 100 into 160. The
			// null argument means no rendering hints.
			RescaleOp op = new RescaleOp(contrast.get(), 
										 brightness.get(), 
										 null);
        	// Writing into a fresh image with the source's color model leaves src unchanged.
        	BufferedImage dest = op.createCompatibleDestImage(src, src.getColorModel());
        	op.filter(src, dest);
        	return dest;
        }

        @Override
        public void addListener(InvalidationListener listener) {
        	listeners.add(listener);
        }

        @Override
        public void removeListener(InvalidationListener listener) {
        	listeners.remove(listener);
        }

	}

	// Private Fields

	private ColorMutation activeMutation;

	private BooleanProperty multiValueSelection;

	// Fx Controls

	@FXML
	private Node rootNode;

    @FXML
    private Slider brightnessSlider;

    @FXML
    private Slider contrastSlider;

    @FXML
    private Label multiSelectionLabel;

    // Constructors

    public AdjustColorController() {
    	// Created once and reused for the controller's lifetime; selected frames hold this same
    	// instance.
    	activeMutation = new ColorMutation();
    	multiValueSelection = new SimpleBooleanProperty(false);
    }

    // Fx Methods

    @FXML
    public void initialize() {

    	rootNode.visibleProperty().bindBidirectional(visibleProperty);
    	rootNode.mouseTransparentProperty().bind(visibleProperty.not());

    	multiSelectionLabel.visibleProperty().bind(multiValueSelection);

    	// The sliders take the mutation's values first because bindBidirectional copies the slider
    	// value into the mutation property at bind time, which would otherwise replace the
    	// defaults with the slider's initial value.
    	brightnessSlider.valueProperty().setValue(activeMutation.brightness.getValue());
		contrastSlider.valueProperty().setValue(activeMutation.contrast.getValue());

		activeMutation.brightness.bindBidirectional(brightnessSlider.valueProperty());
		activeMutation.contrast.bindBidirectional(contrastSlider.valueProperty());

		// When the selection holds differing settings, the first slider move replaces each
		// selected frame's ColorMutation with the shared one. Removing first ensures no frame ends
		// up with two. Clearing the flag makes later moves only update the shared instance.
		Consumer<Void> overwriteMultiSelection = (v) -> {
			if(multiValueSelection.get()) {
				selection.forEach((f) -> f.mutationsProperty().removeIf((m) -> {
					return m instanceof ColorMutation;
				}));
				selection.forEach((f) -> f.mutationsProperty().add(activeMutation));
				multiValueSelection.setValue(false);
			}
		};

		activeMutation.brightness.addListener((observable, oldValue, newValue) -> {
			overwriteMultiSelection.accept(null);
		});
		activeMutation.contrast.addListener((observable, oldValue, newValue) -> {
			overwriteMultiSelection.accept(null);
		});

    }

    // Private Methods & Functions

    private boolean isMultiValueSelection() {
    	if(selection.isEmpty()) {
    		return false;
    	}

    	// Stands in for frames without a ColorMutation, so they compare as brightness 0 and
    	// contrast 1; e.g. an unadjusted frame and one set to 0 and 1 do not form a multi-value
    	// selection.
    	ColorMutation defaultMutation = new ColorMutation();

    	ColorMutation cm = ColorMutation.searchFrame(selection.get(0));
    	if(cm==null) {
    		cm = defaultMutation;
    	}
    	for(MutableFrame f : selection) {
    		ColorMutation m = ColorMutation.searchFrame(f);
    		if(m==null) {
    			m = defaultMutation;
    		}
			// Values are compared, not instances, so separate copies with equal settings count as
			// one value.
			if(!cm.isEquivalentTo(m)) {
				return true;
			}
    	}

    	return false;
    }

    // Overrides

    @Override
    protected void onAddFrames(List<? extends MutableFrame> added) {
    	// Do nothing
    }

    @Override
    protected void onRemoveFrames(List<? extends MutableFrame> removed) {
    	// Do nothing
    }

    @Override
	protected void onAddSelectedFrames(List<? extends MutableFrame> added) {

    	// Ignore selection change if multi value selection is on
    	if(multiValueSelection.get()) {
    		return;
    	}

    	// Turn on multi value selection and return if added selection is multi value
    	if(isMultiValueSelection()) {
    		multiValueSelection.setValue(true);
    		return;
    	}

    	// Copy active mutation from the first added frame
    	ColorMutation cm = ColorMutation.searchFrame(added.get(0));
    	if(cm!=null) {
	    	added.forEach((f) -> f.mutationsProperty().remove(ColorMutation.searchFrame(f))); // each frame's own copy
	    	activeMutation.copyFrom(cm);
    	} else {
    		activeMutation.setDefault();
    	}
    	// Each added frame ends up holding the shared instance, so the sliders now drive them all.
    	added.forEach((f) -> f.mutationsProperty().add(activeMutation));
    }

    @Override
    protected void onRemoveSelectedFrames(List<? extends MutableFrame> removed) {
		
		// Remove active mutation from removed selection
		removed.forEach((f) -> {
			ColorMutation cm = ColorMutation.searchFrame(f);
			// Only frames still holding the shared instance are detached. Each gets an independent
			// copy of the current values, or no ColorMutation at all when the values are the
			// defaults, since those change nothing.
			if(cm == activeMutation) {
				f.mutationsProperty().remove(cm);
				if(!activeMutation.isDefault()) {
					f.mutationsProperty().add(new ColorMutation(activeMutation));
				}
			}
		});

		// Turn off multi value selection if empty or current is not multi value
    	if(multiValueSelection.get() && (selection.isEmpty()||!isMultiValueSelection())) {
    		multiValueSelection.setValue(false);
    	}
    }
	
}
