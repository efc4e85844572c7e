/*
 * Shows one entry of a palette remap: a fixed original color and an editable mapped color, both
 * held as packed 0xRRGGBB ints in properties. Listeners added in initialize push each new value to
 * its swatch and label, or to its swatch and three R/G/B fields. In the other direction, pressing
 * Enter in any field or leaving it parses all three fields back into the mapped color. Text
 * formatters keep each field to a whole number from 0 to 255, and the editable flag enables or
 * disables the fields.
 */
package com.lb.ltdrawer.toolbox;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Controller for an item in Remap toolbox
 */
public class ColorMapItemController {
	
	@FXML
	private Rectangle origColorRectangle;
	
	@FXML
    private Label origColorLabel;
	
	@FXML
	private Rectangle mappedColorRectangle;
	
	@FXML
	private TextField mappedRTextField;
	
	@FXML
	private TextField mappedGTextField;
	
	@FXML
	private TextField mappedBTextField;
	
	private IntegerProperty originalColor;
	
	private IntegerProperty mappedColor;
	
	private BooleanProperty editable;
	
	public ColorMapItemController() {
		// Both colors start as white; the listeners from initialize react only to changes, so the
		// controls keep their FXML look until a different value is set.
		originalColor = new SimpleIntegerProperty(0x00_FF_FF_FF);
		mappedColor = new SimpleIntegerProperty(0x00_FF_FF_FF);
		editable = new SimpleBooleanProperty(true);
	}
	
	public IntegerProperty originalColorProperty() {
		return originalColor;
	}
	
	public IntegerProperty mappedColorProperty() {
		return mappedColor;
	}
	
	public BooleanProperty editableProperty() {
		return editable;
	}
	
	@FXML
    public void initialize() {
		originalColor.addListener((observable, oldValue, newValue) -> {
			// Unpacks the channels, e.g. 0x336699 gives 51:102:153 for the label and swatch.
			int r = newValue.intValue() >> 16;
			int g = (newValue.intValue() >> 8) & 0xFF;
			int b =  newValue.intValue() & 0xFF;
			origColorLabel.setText(String.format("%d:%d:%d", r, g, b));
			origColorRectangle.setFill(Color.rgb(r, g, b));
		});
		ChangeListener<? super Number> mappedColorListener = (observable, oldValue, newValue) -> {
			int r = newValue.intValue() >> 16;
			int g = (newValue.intValue() >> 8) & 0xFF;
			int b =  newValue.intValue() & 0xFF;
			mappedRTextField.setText("" + r);
			mappedGTextField.setText("" + g);
			mappedBTextField.setText("" + b);
			mappedColorRectangle.setFill(Color.rgb(r, g, b));
		};
		mappedColor.addListener(mappedColorListener);
		
		Consumer<Void> onMappingChanged = v -> {
			// Detached while committing so that setting the value doesn't write the fields back,
			// which would replace the user's text and pass it through the formatters again.
			mappedColor.removeListener(mappedColorListener);
			try {
					int r = Integer.parseInt(mappedRTextField.getText());
					int g = Integer.parseInt(mappedGTextField.getText());
					int b = Integer.parseInt(mappedBTextField.getText());
					// Packs the channels, e.g. 255, 128, 0 gives 0xFF8000.
					mappedColor.setValue(r << 16 | g << 8 | b);
					// Painted here because the listener that normally paints the swatch is
					// detached.
					mappedColorRectangle.setFill(Color.rgb(r, g, b));
			} catch (NumberFormatException ex) {
			}
			mappedColor.addListener(mappedColorListener);
		};
		
		mappedRTextField.setOnAction(event -> onMappingChanged.accept(null));
		mappedGTextField.setOnAction(event -> onMappingChanged.accept(null));
		mappedBTextField.setOnAction(event -> onMappingChanged.accept(null));
		// Losing focus commits too, so tabbing away applies the edit just as Enter does.
		mappedRTextField.focusedProperty().addListener(
				(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
					if (!newValue) {
						onMappingChanged.accept(null);
					}
				});
		mappedGTextField.focusedProperty().addListener(
				(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
					if (!newValue) {
						onMappingChanged.accept(null);
					}
				});
		mappedBTextField.focusedProperty().addListener(
				(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
					if (!newValue) {
						onMappingChanged.accept(null);
					}
				});
		
		// Returning null rejects the edit and leaves the text unchanged; since empty text fails to
		// parse, a field can never be cleared, only overwritten with another value in 0..255.
		mappedRTextField.setTextFormatter(new TextFormatter<String>(c -> {
			try {
				int v = Integer.parseInt(c.getControlNewText());
				if (v < 0 || v > 255) {
					return null;
				} else {
					return c;
				}
			} catch (NumberFormatException ex) {
				return null;
			}
		}));
		mappedGTextField.setTextFormatter(new TextFormatter<String>(c -> {
			try {
				int v = Integer.parseInt(c.getControlNewText());
				if (v < 0 || v > 255) {
					return null;
				} else {
					return c;
				}
			} catch (NumberFormatException ex) {
				return null;
			}
		}));
		mappedBTextField.setTextFormatter(new TextFormatter<String>(c -> {
			try {
				int v = Integer.parseInt(c.getControlNewText());
				if (v < 0 || v > 255) {
					return null;
				} else {
					return c;
				}
			} catch (NumberFormatException ex) {
				return null;
			}
		}));
		
		// Disabled whenever editable is false; being bound, the fields' disable state can only
		// change through editable.
		mappedRTextField.disableProperty().bind(editable.not());
		mappedGTextField.disableProperty().bind(editable.not());
		mappedBTextField.disableProperty().bind(editable.not());
	}

}
