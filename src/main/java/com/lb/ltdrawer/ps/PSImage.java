/*
 * Fetches a rendered thumbnail of a document or of one of its layers from the server and decodes
 * the image bytes that come back. request sends a script that triggers the thumbnail action,
 * registers an image listener on the PSMessenger, and polls for about a second.
 * PSMessenger.processEvents, run on another thread, reads the image message and calls decodeJPEG
 * or decodePIXMAP according to its format byte. It then hands the result to that listener. A
 * PSImage holds the request parameters and the decoded bitmap.
 */
package com.lb.ltdrawer.ps;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

public class PSImage {

    public static final String EventImageChangedAppearance = "imageChangedAppearance";
    public static final String EventImageChangedColor = "imageChangedColor";
    public static final String EventImageChangedFlatData = "imageChangedFlatData";
    public static final String EventImageChangedFlattened = "imageChangedFlattened";
    public static final String EventImageChangedGlobalLight = "imageChangedGlobalLight";
    public static final String EventImageChangedLayers = "imageChangedLayers";
    public static final String EventImageChangedLayerOrder =
        "imageChangedLayerOrder";
    public static final String EventImageChangedSelection =
        "imageChangedSelection";
    public static final String EventImageChangedSize = "imageChangedSize";
    public static final String EventImageChanged = "imageChanged";
    public static final String EventLayerAdded = "layerAdded";
    public static final String EventLayerChanged = "layerChanged";
    public static final String EventLayerChangedBlending =
        "layerChangedBlending";
    public static final String EventLayerChangedFX = "layerChangedFX";
    public static final String EventLayerChangedGeneratedContent =
        "layerChangedGeneratedContent";
    public static final String EventLayerChangedMerged = "layerChangedMerged";
    public static final String EventLayerChangedPath = "layerChangedPath";
    public static final String EventLayerChangedPixels = "layerChangedPixels";
    public static final String EventLayerChangedPlacedContent =
        "layerChangedPlacedContent";
    public static final String EventLayerChangedPosition = "layerChangedPosition";
    public static final String EventLayerChangedProperties =
        "layerChangedProperties";
    public static final String EventLayerChangedProtection =
        "layerChangedProtection";
    public static final String EventLayerChangedRasterize =
        "layerChangedRasterize";
    public static final String EventLayerChangedText = "layerChangedText";
    public static final String EventLayerChangedTimeContent =
        "layerChangedTimeContent";
    public static final String EventLayerChangedTransform =
        "layerChangedTransform";
    public static final String EventLayerChangedUserMask = "layerChangedUserMask";
    public static final String EventLayerChangedVisibility =
        "layerChangedVisibility";
    public static final String EventLayerChanged3DLight = "layerChanged3DLight";
    public static final String EventLayerChanged3DMaterial =
        "layerChanged3DMaterial";
    public static final String EventLayerChanged3DMesh = "layerChanged3DMesh";
    public static final String EventLayerChanged3DGroup = "layerChanged3DGroup";
    public static final String EventLayerRemoved = "layerRemoved";
    public static final String EventLayerChangedAppearance =
        "layerChangedAppearance";

    /**
     * Format codes sent in the request and matched against the first body byte of an image message
     * in PSMessenger.processEvents.
     */
    public static final int TYPE_JPEG = 1;
    public static final int TYPE_PIXMAP = 2;

    public int documentID, layerID, type, width, height;

    /**
     * Set to the ID that sendJS returned for the request that produced this image.
     */
    private int transactionID;
    protected BufferedImage bitmap;

    private PSImage(int docID, int layID, int type, int width, int height) {
        documentID = docID;
        layerID = layID;
        this.type = type;
        this.width = width;
        this.height = height;
        transactionID = 0;
        bitmap = null;
    }

    public BufferedImage getBitmap() {
        return bitmap;
    }

    public int getDocumentID() {
        return documentID;
    }

    public int getLayerID() {
        return layerID;
    }

    /**
     * static synchronized locks on the class, so request calls run one at a time. The listener
     * below accepts whichever image arrives first without checking document or layer, so the lock
     * keeps this method to one such listener at a time.
     */
    public synchronized static PSImage request(PSMessenger messenger, int docID, int layID, int type,
                                               int width, int height) throws IOException {
        // A zero document ID, or a width or height of 1 or less, returns null before anything is
        // sent.
        if (docID == 0 || width <= 1 || height <= 1) {
            return null;
        }
        StringBuilder js = new StringBuilder();
        js.append("try { if (documents.length) {");
        // A layID of -1 selects the whole-document thumbnail action and omits the layerID key
        // below.
        if (layID == -1) {
            js.append("var idNS = stringIDToTypeID( 'sendDocumentThumbnailToNetworkClient' );");
        } else {
            js.append("var idNS = stringIDToTypeID( 'sendLayerThumbnailToNetworkClient' );");
        }
        js.append("var desc = new ActionDescriptor();");
        js.append("desc.putInteger( stringIDToTypeID( 'documentID' ),").append(docID).append(");");
        if (layID != -1) {
            js.append("desc.putInteger( stringIDToTypeID( 'layerID' ),").append(layID).append(");");
        }
        js.append("desc.putInteger( stringIDToTypeID( 'width' ),").append(width).append(");");
        js.append("desc.putInteger( stringIDToTypeID( 'height' ),").append(height).append(");");
        js.append("desc.putInteger( stringIDToTypeID( 'format' ),").append(type).append(");");
        js.append("executeAction( idNS, desc, DialogModes.NO );");
        // The last expression is the script's reply, sent back as an "Image Request Sent" event.
        // Script errors are caught and reported in the same form, but this method listens only for
        // images, so a failed request ends in a timeout and null.
        js.append("'Image Request Sent' + String.fromCharCode(13) + 'OK';");
        js.append("}");
        js.append("} catch(e) { 'Image Request Sent' + String.fromCharCode(13) + 'ERROR : ' + e.toString(); }");

        final PSImage image = new PSImage(docID, layID, type, width, height);
        final AtomicBoolean ready = new AtomicBoolean(false);
        // Any image message reaching processEvents completes the request. An unknown format
        // delivers null, which yields a PSImage whose bitmap is null.
        Consumer<BufferedImage> listener = img -> {
            image.bitmap = img;
            ready.set(true);
        };

        // Registered before sendJS so that an image read right after sending is not missed.
        messenger.addImageListener(listener);
        final int transactionID = messenger.sendJS(js.toString());
        try {
            // Ten polls 100 ms apart give about a second; an interruption also yields null.
            for (int i = 0; i < 10; i++) { // 10 * 100 = 1 seconds
                Thread.sleep(100);
                if (ready.get()) {
                    image.transactionID = transactionID;
                    return image;
                }
            }
            return null;
        } catch (InterruptedException ex) {
            return null;
        } finally {
            // Removed on every exit, so an image arriving late reaches no listener from this call.
            messenger.removeImageListener(listener);
        }
    }

    /**
     * Decodes from offset to the end of the array with ImageIO; ImageIO.read returns null when no
     * installed reader recognizes the bytes.
     */
    protected static BufferedImage decodeJPEG(byte[] msg, int offset) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(msg, offset, msg.length - offset);
        return ImageIO.read(bais);
    }

    protected static BufferedImage decodePIXMAP(byte[] msg, int offset) throws IOException {
        // The header is 15 bytes: three big-endian 4-byte ints (width, height, row stride), then
        // one byte each for color mode, channel count and bits per channel.
        if (offset < 0 || msg.length - offset < 15) {
            throw new IOException("Bad pixmap header");
        }
        // The first byte needs no mask, because shifting by 24 discards its sign-extension bits;
        // only the lower three bytes need & 0xFF.
        int width = (msg[offset++] << 24) + ((msg[offset++] & 0xFF) << 16)
                + ((msg[offset++] & 0xFF) << 8) + (msg[offset++] & 0xFF);
        int height = (msg[offset++] << 24) + ((msg[offset++] & 0xFF) << 16)
                + ((msg[offset++] & 0xFF) << 8) + (msg[offset++] & 0xFF);
        int rowBytes = (msg[offset++] << 24) + ((msg[offset++] & 0xFF) << 16)
                + ((msg[offset++] & 0xFF) << 8) + (msg[offset++] & 0xFF);

        // Only mode 1 with 1, 3 or 4 channels of 8 bits is accepted; anything else throws before
        // any pixel is read.
        byte colorMode = msg[offset++];
        if (colorMode != 1) {
            throw new IOException("Bad color mode");
        }
        byte channelCount = msg[offset++];
        if (channelCount != 1 && channelCount != 3 && channelCount != 4) {
            throw new IOException("Bad channel count");
        }
        byte bitsPerChannel = msg[offset++];
        if (bitsPerChannel != 8) {
            throw new IOException("Bad bits per pixel");
        }

        if (width <= 0 || height <= 0) {
            throw new IOException("Bad pixmap size");
        }
        // Computed in long so that a large width or rowBytes can't overflow these checks. Once
        // rowBytes >= pixelBytes passes, width * channelCount fits in an int, so the int
        // arithmetic for extra below is exact.
        long pixelBytes = (long) width * channelCount;
        if (rowBytes < pixelBytes) {
            throw new IOException("Bad row bytes");
        }
        // The last row needs no padding, so required is rowBytes times (height - 1) plus one
        // unpadded row. For example, width 3 with 3 channels and rowBytes 12 gives pixelBytes 9
        // and extra 3; at height 2, required is 12 + 9 = 21 bytes.
        long required = (long) rowBytes * (height - 1) + pixelBytes;
        if (required > msg.length - offset) {
            throw new IOException("Pixmap data too short");
        }

        int extra = rowBytes - (width * channelCount);
        BufferedImage bitmap = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);

        int by = 0;
        for (int y = 0; y < height; y++) {
            int bx = 0;
            for (int x = 0; x < width; x++) {
                int color = 0;
                // One channel is gray: the same byte fills all three color bytes, with full alpha.
                if (channelCount == 1) {
                    color = pack8888(msg[offset] & 0xFF, msg[offset] & 0xFF, msg[offset] & 0xFF, 0xFF);
                    offset++;
                } else if (channelCount == 3) {
                    // Source bytes are in R, G, B order. Bytes 10, 20, 30 become pack8888(30, 20,
                    // 10, 255) = 0xFF0A141E, which setRGB reads as red 10, green 20, blue 30.
                    color = pack8888(msg[offset + 2] & 0xFF, msg[offset + 1] & 0xFF, msg[offset] &
                            0xFF, 0xFF);
                    offset += 3;
                } else {
                    // Four channels are read as A, R, G, B: the first byte of each pixel lands in
                    // the top (alpha) byte of the int.
                    color = pack8888(msg[offset + 3] & 0xFF, msg[offset + 2] & 0xFF, msg[offset + 1] &
                            0xFF, msg[offset] & 0xFF);
                    offset += 4;
                }
                bitmap.setRGB(bx, by, color);
                bx++;
            }
            // Skips the row padding so that offset begins the next row at a stride boundary.
            offset += extra;
            by++;
        }
        return bitmap;
    }

    /**
     * The first argument goes to bits 0-7 and the last to bits 24-31. In the ARGB int that setRGB
     * expects, the arguments therefore land in blue, green, red, alpha order, whatever their
     * parameter names say.
     */
    private static int pack8888(int r, int g, int b, int a) {
        return r | (g << 8) | (b << 16) | (a << 24);
    }

}
