package com.lb.ltdrawer.timeline;

import com.lb.image.MutableFrame;

import java.io.IOException;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;

public class FrameEditor {
    @FXML
    private ImageView imageView;
    @FXML private TextField timestampField;
    @FXML private TextField dtField;
    @FXML private ToggleButton linkLeftButton;
    @FXML private ToggleButton linkRightButton;

    private BooleanProperty modified;

    private List<MutableFrame> frames;
    private List<Node> viewContainer;
    private int idx;
    private Node editorView;
    private Node originalView;

    FrameEditor(List<MutableFrame> frames, List<Node> viewContainer){
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("frame_editor.fxml"));
            loader.setController(this);
            editorView = loader.load();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.exit(-1);
        }

        this.modified = new SimpleBooleanProperty(false);
        this.frames = frames;
        this.viewContainer = viewContainer;
        idx = -1;
    }

    BooleanProperty modifiedProperty() {
        return modified;
    }

    @FXML
    public void initialize() {

        // Allow only digits
        timestampField.setTextFormatter(new TextFormatter<String>(c -> {
            String text = c.getControlNewText();
            if (text.matches("[0-9]*")) {
                return c;
            } else {
                return null;
            }
        }));
        dtField.setTextFormatter(new TextFormatter<String>(c -> {
            String text = c.getControlNewText();
            if (text.matches("[0-9]*")) {
                return c;
            } else {
                return null;
            }
        }));

        // Disable the left link if shifting the preceding frames would move the first frame below 0.
        timestampField.textProperty().addListener((val, oldVal, newVal) -> {
            if (newVal.isEmpty()) {
                return;
            }
            long t = Long.parseLong(newVal);
            long dt = t - frames.get(idx).getTimestamp();

            if (frames.get(0).getTimestamp() + dt < 0) {
                linkLeftButton.setDisable(true);
            }
            else {
                linkLeftButton.setDisable(false);
            }
        });

        // Keyboard bindings
        timestampField.setOnAction(e -> finishEditing());
        dtField.setOnAction(e -> finishEditing());
    }

    // Start editing the idx-th frame
    void editFrameAt(int idx){
        finishEditing();
        this.idx = idx;

        MutableFrame frame = frames.get(idx);
        imageView.setImage(SwingFXUtils.toFXImage(frame.getOriginalImage(), null));

        timestampField.setText(frame.getTimestamp() + "");
        if (idx < frames.size() -1) {
            dtField.setText( "" + (frames.get(idx + 1).getTimestamp() - frames.get(idx).getTimestamp()));
        } else {
            dtField.setText("");
        }
        linkLeftButton.setVisible(idx > 0);
        linkRightButton.setVisible(idx < frames.size() - 1);

        linkLeftButton.setSelected(false);
        linkRightButton.setSelected(false);
        originalView = viewContainer.get(idx);
        viewContainer.set(idx, editorView);
    }

    // If we're editing a frame, finish it. Do nothing otherwise
    void finishEditing()
    {
        if (idx == -1) { // we're not editing any frame, so do nothing
            return;
        }

        // remove frame editor from the view container, re-add the original view
        viewContainer.set(idx, originalView);

        // An emptied time field leaves the frame's time as it was
        long t = timestampField.getText().isEmpty() ? frames.get(idx).getTimestamp() : Long.parseLong(timestampField.getText());
        // The last frame has no step to a next frame, so its dt field is empty
        long dt = dtField.getText().isEmpty() ? 0 : Long.parseLong(dtField.getText());
        long tshift = t - frames.get(idx).getTimestamp();

        // If time step is zero, we don't change anything
        if (dt == 0 && idx < frames.size() - 1) {
            return;
        }
        // If the left link is selected, the first frame must not be shifted below 0.
        if (linkLeftButton.isVisible() && !linkLeftButton.isDisabled() && linkLeftButton.isSelected()) {
            if (frames.get(0).getTimestamp() + tshift < 0) {
                return;
            }
        } else {
            // Check if the user has requested a value that is ok.
            if (idx > 0) { // We're not dealing with the first frame
                if (t < frames.get(idx - 1).getTimestamp()) {
                    return;
                }
            }
        }
        if ((!linkRightButton.isVisible() || !linkRightButton.isSelected()) && idx < frames.size() - 1) { // We're not dealing with the last frame
            if (t > frames.get(idx + 1).getTimestamp()) {
                return;
            }
        }

        //-------------------------- -------------------------- --------------------------
        // by this point, we're free of illegal values and we can actually change the timestamps
        if (linkLeftButton.isVisible() && !linkLeftButton.isDisabled() && linkLeftButton.isSelected()) {
            for (int i = 0; i < idx; ++i) {
                frames.get(i).setTimestamp(frames.get(i).getTimestamp() + tshift);
            }
        }

        if (linkRightButton.isVisible() && linkRightButton.isSelected()) {
            for (int i = idx + 1; i < frames.size(); ++i) {
                frames.get(i).setTimestamp(frames.get(i).getTimestamp() + tshift);
            }
        }
        frames.get(idx).setTimestamp(t);

        // Indicating there was a change in the timeline
        modified.setValue(true);

        // check for shifts in frames after the idx-th frame.
        if (idx < frames.size() - 1) {
            if (frames.get(idx + 1).getTimestamp() - frames.get(idx).getTimestamp() == dt) {
                return;
            }
        } else { // We're at the last frame, so we have nowhere to shift frames.
            return;
        }

        // The step to the next frame changed, so respace the following frames by dt
        for (int i = idx + 1; i < frames.size(); ++i) {
            t += dt;
            frames.get(i).setTimestamp(t);
        }
    }

    void cancelEditing()
    {
        if (idx == -1) { // we're not editing any frame
            return;
        }
        viewContainer.set(idx,originalView);
        idx = -1;
    }
}
