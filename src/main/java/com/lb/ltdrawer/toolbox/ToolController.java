package com.lb.ltdrawer.toolbox;

import com.lb.beans.ObservableArrayList;
import com.lb.image.MutableFrame;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;

/**
 * This is a base class for any toolbox tool controller.
 */
public abstract class ToolController implements ListChangeListener<MutableFrame> {

	protected ObservableArrayList<MutableFrame> selection;
	protected ObservableArrayList<MutableFrame> frames;
	
	protected BooleanProperty visibleProperty = new SimpleBooleanProperty();
	
	protected ToolController() {
		selection = new ObservableArrayList<>();
	}
	
	/**
	 * @return
	 * 	A property that defines whether toolbox is visible.
	 */
	public BooleanProperty visibleProperty() {
		return visibleProperty;
	}
	
	/**
	 * Binds toolbox to a list of selected frames.
	 * @param selection
	 * 	A list of frames.
	 * 	This method is usually invoked only once, at initialization, but other invocations will overwrite the previous list.
	 */
	public void bindSelection(final ObservableArrayList<MutableFrame> selection) {
		this.selection = selection;
		visibleProperty.addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				if (!this.selection.isEmpty()) {
					this.onAddSelectedFrames(this.selection);
				}
				this.selection.addListener(this);
			} else {
				this.selection.removeListener(this);
				if (!this.selection.isEmpty()) {
					this.onRemoveSelectedFrames(this.selection);
				}
			}
		});
	}
	
	/**
	 * Binds toolbox to the entire working set.
	 * @param frames
	 * 	A list of frames.
	 * 	This method is usually invoked only once, at initialization, but other invocations will overwrite the previous list.
	 */
	public void bindFrames(ObservableArrayList<MutableFrame> frames) {
		this.frames = frames;
		frames.addListener((Change<? extends MutableFrame> c) -> {
			while (c.next()) {
				if (c.wasPermutated() || c.wasUpdated()) {
					continue;
				}
				if (!c.getAddedSubList().isEmpty()) {
					this.onAddFrames(c.getAddedSubList());
				}
				if (!c.getRemoved().isEmpty()) {
					this.onRemoveFrames(c.getRemoved());
				}
			}
		});
	}
	
	/**
	 * Overwritten method from {@link ListChangeListener}.
	 * This method preliminary analyzes frames being added and removed from toolbox selection list change event and invokes more convenient:
	 * {@link #onAddSelectedFrames(List)} and {@link #onRemoveSelectedFrames(List)}.
	 */
	@Override
	public void onChanged(ListChangeListener.Change<? extends MutableFrame> c) {
		while (c.next()) {
			if (c.wasPermutated() || c.wasUpdated()) {
				continue;
			}
			if (!c.getAddedSubList().isEmpty()) {
				this.onAddSelectedFrames(c.getAddedSubList());
			}
			if (!c.getRemoved().isEmpty()) {
				this.onRemoveSelectedFrames(c.getRemoved());
			}
		}
	}
	
	/**
	 * This method is invoked when new frames are added to this toolbox context.
	 * @param addedFrames
	 * 	new frames added to this toolbox
	 */
	protected abstract void onAddFrames(List<? extends MutableFrame> addedFrames);
	
	/**
	 * This method is invoked when frames are removed from this toolbox context.
	 * @param removedFrames
	 * 	frames removed from this toolbox
	 */
	protected abstract void onRemoveFrames(List<? extends MutableFrame> removedFrames);
	
	/**
	 * This method is invoked when new frames are selected in toolbox context.
	 * @param addedFrames
	 * 	newly selected frames
	 */
	protected abstract void onAddSelectedFrames(List<? extends MutableFrame> addedFrames);
	
	/**
	 * This method is invoked when new frames are deselected in toolbox context.
	 * @param removedFrames
	 * 	frames removed from toolbox selection
	 */
	protected abstract void onRemoveSelectedFrames(List<? extends MutableFrame> removedFrames);

}
