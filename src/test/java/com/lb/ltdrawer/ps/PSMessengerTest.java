/*
 * Runs a local server built from a password and a two-colour PNG, then connects PSMessengers to it
 * on localhost. A background thread runs processEvents for each messenger. A wrong password must
 * yield no active document. The right one must subscribe to an event and read the document's id,
 * name and layers. It then requests thumbnails of the layer as a pixmap and of the whole document
 * as JPEG, and checks their sizes and colours.
 */
package com.lb.ltdrawer.ps;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Photoshop;

class PSMessengerTest {

	@TempDir
	File dir;

	@Test
	void callerReadsTheActiveDocumentAndItsThumbnails() throws Exception {
		File png = new File(dir, "poster.png");
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		// Red on the left half and blue on the right, so a scaled copy keeps the split: at 10x5,
		// x=1 is red and x=8 is blue.
		for(int y = 0; y < 20; y++)
			for(int x = 0; x < 40; x++)
				img.setRGB(x, y, x < 20 ? 0xFF0000 : 0x0000FF);
		ImageIO.write(img, "png", png);
		Photoshop photoshop = new Photoshop("secret", png);
		try {
			PSMessenger wrong = new PSMessenger("localhost", "guess");
			Thread wrongEvents = pump(wrong);
			// With a wrong password, getActive must return null rather than throw.
			assertNull(PSDocument.getActive(wrong));
			wrongEvents.interrupt();
			wrong.close();

			PSMessenger messenger = new PSMessenger("localhost", "secret");
			List<PSEvent> events = new CopyOnWriteArrayList<>();
			messenger.addEventListener(events::add);
			Thread pump = pump(messenger);
			messenger.subscribeToEvent(PSDocument.EventDocumentChanged);
			PSDocument doc = PSDocument.getActive(messenger);
			assertNotNull(doc);
			// The test expects the subscribe answer to reach the listener by the time getActive
			// has returned.
			assertEquals("subscribeSuccess", events.get(0).getEvent());
			assertEquals("YES", events.get(0).getData());
			assertEquals(Photoshop.DOCUMENT_ID, doc.getDocumentID());
			assertEquals("poster.png", doc.getDocumentName());
			assertArrayEquals(new int[]{Photoshop.LAYER_ID}, doc.getLayerIDs());
			assertArrayEquals(new String[]{Photoshop.LAYER_NAME}, doc.getLayerNames());

			PSImage layer = PSImage.request(messenger, doc.getDocumentID(), doc.getLayerIDs()[0], PSImage.TYPE_PIXMAP, 10, 5);
			assertEquals(10, layer.getBitmap().getWidth());
			assertEquals(5, layer.getBitmap().getHeight());
			assertEquals(0xFF0000, layer.getBitmap().getRGB(1, 1) & 0xFFFFFF);
			assertEquals(0x0000FF, layer.getBitmap().getRGB(8, 3) & 0xFFFFFF);
			// A layer id of -1 asks for the whole document.
			PSImage document = PSImage.request(messenger, doc.getDocumentID(), -1, PSImage.TYPE_JPEG, 20, 10);
			assertEquals(20, document.getBitmap().getWidth());
			// JPEG is lossy, so only the red channel of a left-half pixel is checked against a
			// threshold.
			assertTrue((document.getBitmap().getRGB(2, 5) >> 16 & 0xFF) > 200);
			// A layer id the document lacks gives null instead of an image.
			assertNull(PSImage.request(messenger, doc.getDocumentID(), 99, PSImage.TYPE_PIXMAP, 10, 5));
			messenger.unsubscribeFromEvent(PSDocument.EventDocumentChanged);
			pump.interrupt();
			messenger.close();
		} finally {
			photoshop.close();
		}
	}

	/** runs processEvents on a thread, as the caller does */
	static Thread pump(PSMessenger messenger) {
		Thread t = new Thread(() -> {
			try {
				// The loop ends on interrupt or when processEvents throws, as it may once the
				// messenger is closed.
				while(!Thread.currentThread().isInterrupted())
					messenger.processEvents();
			} catch(Exception closed) {
			}
		});
		// As a daemon, a thread blocked in processEvents cannot keep the JVM running after the
		// test.
		t.setDaemon(true);
		t.start();
		return t;
	}
}
