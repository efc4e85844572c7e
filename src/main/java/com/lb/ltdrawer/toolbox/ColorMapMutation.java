package com.lb.ltdrawer.toolbox;

import com.lb.image.MutableFrame;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.beans.InvalidationListener;

/**
 * A named map from 0xRRGGBB colour to colour. Unmapped colours stay as they are.
 */
public class ColorMapMutation implements MutableFrame.Mutation {

	/**
	 * The colours of a mutation that maps every colour; compared by identity.
	 */
	public static final Set<Integer> ALL_COLORS = Collections.unmodifiableSet(new HashSet<>());

	private String name;

	private Map<Integer, Integer> map = new TreeMap<>();

	private List<InvalidationListener> listeners = new ArrayList<>();

	public ColorMapMutation(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Set<Integer> getColors() {
		return Collections.unmodifiableSet(map.keySet());
	}

	public int getMapped(int rgb) {
		return map.getOrDefault(rgb, rgb);
	}

	public void setMapping(int rgb_orig, int rgb_mapped) {
		map.put(rgb_orig, rgb_mapped);
		invalidate();
	}

	/**
	 * Takes the mappings of another map in place of this one's.
	 */
	public void setMap(ColorMapMutation cmm) {
		map.clear();
		for (int rgb : cmm.getColors()) {
			map.put(rgb, cmm.getMapped(rgb));
		}
		invalidate();
	}

	@Override
	public BufferedImage apply(BufferedImage src) {
		BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < src.getHeight(); y++) {
			for (int x = 0; x < src.getWidth(); x++) {
				dest.setRGB(x, y, getMapped(src.getRGB(x, y) & 0xFFFFFF));
			}
		}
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

	private void invalidate() {
		new ArrayList<>(listeners).forEach((l) -> l.invalidated(this));
	}

	/**
	 * @return
	 * 	The colour map of the frame, or null.
	 */
	public static ColorMapMutation searchFrame(MutableFrame f) {
		for (MutableFrame.Mutation m : f.mutationsProperty()) {
			if (m instanceof ColorMapMutation) {
				return (ColorMapMutation) m;
			}
		}
		return null;
	}

	/**
	 * @return
	 * 	The distinct colours of the frame's original image.
	 */
	public static Set<Integer> getFrameRGBs(MutableFrame f) {
		Set<Integer> colors = new HashSet<>();
		BufferedImage img = f.getOriginalImage();
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				colors.add(img.getRGB(x, y) & 0xFFFFFF);
			}
		}
		return colors;
	}
}
