/*
 * Makes frames of a given type: from an image and a timestamp, as a black frame, or as the frames
 * of a GIF. A GIF frame that covers part of the picture is drawn at its offset over the frame
 * before it, and each timestamp is the sum of the delays before it, in ms.
 */
package com.lb.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

public interface FrameFactory<T extends Frame> {

	public T newFrame(BufferedImage image, long timestamp);

	/**
	 * Returns null when T has no public (BufferedImage, long) constructor.
	 */
	public static <T extends Frame> T blackFrame(int width, int height, Class<T> type) {
		return construct(type, new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), 0);
	}

	public static <T extends Frame> List<T> readGIF(ImageReader reader, Class<T> type) throws IOException {
		IIOMetadataNode screen = node(reader.getStreamMetadata(), "LogicalScreenDescriptor");
		BufferedImage canvas = new BufferedImage(Integer.parseInt(screen.getAttribute("logicalScreenWidth")),
				Integer.parseInt(screen.getAttribute("logicalScreenHeight")), BufferedImage.TYPE_INT_ARGB);
		List<T> frames = new ArrayList<>();
		long timestamp = 0;
		int count = reader.getNumImages(true);
		for(int i = 0; i < count; i++) {
			IIOMetadata metadata = reader.getImageMetadata(i);
			IIOMetadataNode descriptor = node(metadata, "ImageDescriptor");
			Graphics2D g = canvas.createGraphics();
			g.drawImage(reader.read(i), Integer.parseInt(descriptor.getAttribute("imageLeftPosition")),
					Integer.parseInt(descriptor.getAttribute("imageTopPosition")), null);
			g.dispose();
			BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
			image.setData(canvas.getData());
			frames.add(construct(type, image, timestamp));
			IIOMetadataNode control = node(metadata, "GraphicControlExtension");
			if(control != null)
				timestamp += 10L * Integer.parseInt(control.getAttribute("delayTime"));
		}
		return frames;
	}

	private static IIOMetadataNode node(IIOMetadata metadata, String name) {
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(metadata.getNativeMetadataFormatName());
		return root.getElementsByTagName(name).getLength() == 0 ? null : (IIOMetadataNode) root.getElementsByTagName(name).item(0);
	}

	private static <T extends Frame> T construct(Class<T> type, BufferedImage image, long timestamp) {
		try {
			return type.getConstructor(BufferedImage.class, long.class).newInstance(image, timestamp);
		} catch(ReflectiveOperationException e) {
			return null;
		}
	}
}
