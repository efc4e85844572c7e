package com.lb.ltdrawer.toolbox;

import java.util.Set;

/**
 * Represents a color mutation where the each color component keeps the same luminosity, but it's value is scaled.
 */
public class ColorScaleMutation extends ColorMapMutation {
	
	private double scale;
	
	private int maxColorVal;
	
	/**
	 * Construct a new scale mutation.
	 * @param name
	 * 	name of this mutation.
	 * @param colors
	 * 	total number of different colors the destination palette should have (up to 16777216)
	 */
	public ColorScaleMutation(String name, int colors) {
		super(name);
		if (colors > 256 * 256 * 256) {
			throw new IllegalArgumentException("colors > 16777216");
		}
		maxColorVal = (int) Math.cbrt(colors) - 1;
		scale = (double) (maxColorVal + 1) / 256;
	}

	@Override
	public Set<Integer> getColors() {
		return ColorMapMutation.ALL_COLORS;
	}

	@Override
	public int getMapped(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		
		r = (int) Math.round(r * scale);
		g = (int) Math.round(g * scale);
		b = (int) Math.round(b * scale);
		
		if (r == 1) {
			r = 2;
		}
		if (g == 1) {
			g = 2;
		}
		if (b == 1) {
			b = 2;
		}
		
		if (r > maxColorVal) {
			r = maxColorVal;
		}
		if (g > maxColorVal) {
			g = maxColorVal;
		}
		if (b > maxColorVal) {
			b = maxColorVal;
		}

		return (r << 16) | (g << 8) | b;
	}

	@Override
	public void setMapping(int rgb_orig, int rgb_mapped) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMap(ColorMapMutation cmm) {
		throw new UnsupportedOperationException();
	}

}
