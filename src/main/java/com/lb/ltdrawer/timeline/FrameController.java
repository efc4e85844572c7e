/*
 * Backs one frame tile in the timeline strip: the timeline controller constructs it with a frame
 * and the time gap to the previous frame, then FXMLLoader injects the fields and calls initialize,
 * which shows the frame's original image enlarged and its timestamp, refreshing the label whenever
 * the timestamp changes.
 */
package com.lb.ltdrawer.timeline;

import com.lb.image.Frame;
import com.lb.image.MutableFrame;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

/**
 * Controller of a single frame view in the timeline.
 */
public class FrameController
{
	@FXML private Parent rootNode;
	@FXML private ImageView imageView;
	@FXML private Label timestampLabel;
	
	private MutableFrame frame;
	private LongProperty dtProperty = new SimpleLongProperty(0);
	
	public FrameController(MutableFrame frame, long dt)
	{
		this.frame = frame;
		dtProperty.set(dt);
	}
	
	
	/** initialize the views */
	@FXML public void initialize() 
	{
		// request focus on mouse-click
		rootNode.setOnMouseClicked(e -> {
			((Node) e.getSource()).requestFocus();
		});
		
		// show the pixel-scaled original image
		BufferedImage bi = pixelScale(frame.getOriginalImage(), (int) imageView.getImage().getWidth(), (int) imageView.getImage().getHeight());
		imageView.setImage(SwingFXUtils.toFXImage(bi, null));
		
		// show timestamp
		timestampLabel.setText(formatTimestamp(frame.getTimestamp()) + " ms");
		frame.timestampProperty().addListener((val, oldVal, newVal) -> timestampLabel.setText(formatTimestamp(frame.getTimestamp()) + " ms"));
	}
	

	/** returns the wrapped Frame instance */
	public Frame getFrame() { return frame; }

	private String formatTimestamp(long timestamp)
	{
        String s = String.valueOf(timestamp);
        // Inserts a point before the last three digits, e.g. 12345 becomes "12.345", while 345
        // stays "345".
        if (s.length() > 3) s = s.substring(0, s.length()-3) + "." + s.substring(s.length()-3, s.length());
		return s;
	}
	
	
	/**
	 * Scales an image to the given size using nearest-neighbour interpolation.
	 */
	private BufferedImage pixelScale(BufferedImage src, int w, int h)
	{
		BufferedImage img = new BufferedImage(w, h, src.getType());
		Graphics2D g = img.createGraphics();
		// Nearest-neighbour keeps each LED pixel a sharp block instead of blending neighbours.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		// Stretches the whole source onto the whole target, so aspect ratio follows w and h.
		g.drawImage(src, 0, 0, w, h, 0, 0, src.getWidth(), src.getHeight(), null);
		g.dispose();
		return img;
	}
}
