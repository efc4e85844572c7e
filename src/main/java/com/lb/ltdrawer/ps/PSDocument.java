/*
 * Reads the identity of the server's active document by sending two scripts through a PSMessenger.
 * One script returns the document ID followed by its art-layer IDs, and the other returns the
 * document name followed by its art-layer names. A temporary event listener parses each reply into
 * a private instance while the calling thread polls for about a second. The replies only arrive if
 * processEvents runs on another thread during that wait. The result is kept only when both replies
 * parsed and there is one name for each layer ID.
 */
package com.lb.ltdrawer.ps;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class PSDocument {

    public static final String EventDocumentClosed = "closedDocument";
    public static final String EventDocumentChanged = "documentChanged";
    public static final String EventCurrentDocumentChanged = "currentDocumentChanged";
    public static final String EventNewDocumentViewCreated = "newDocumentViewCreated";
    public static final String EventActiveViewChanged = "activeViewChanged";

    private String documentName;
    private String[] layerNames;
    private int documentID = 0;
    private int[] layerIDs = new int[0];

    private PSDocument() {
        documentName = null;
        layerNames = new String[0];
    }

    public int getDocumentID() {
        return documentID;
    }

    /**
     * Returns a copy so callers can't alter the stored IDs; getLayerNames does the same for names.
     */
    public int[] getLayerIDs() {
        return Arrays.copyOf(layerIDs, layerIDs.length);
    }

    public String getDocumentName() {
        return documentName;
    }

    public String[] getLayerNames() {
        return Arrays.copyOf(layerNames, layerNames.length);
    }

    public static PSDocument getActive(PSMessenger messenger) throws IOException {
        StringBuilder js_ids = new StringBuilder();
        // Slot 0 stays 0 when no document is open, so the reply is then just "0" and the parsing
        // below leaves documentID at 0.
        js_ids.append("var docIDs = [0];");
        js_ids.append("if (app.documents.length)");
        js_ids.append("{");
        js_ids.append("  docIDs[0] = activeDocument.id;");
        js_ids.append("  for (var i = 0; i < activeDocument.artLayers.length; i++) {");
        js_ids.append("    docIDs.push(activeDocument.artLayers[i].id);");
        js_ids.append("  }");
        js_ids.append("}");
        // The last expression is the script's result. The carriage return separates the event name
        // from the data, and the array joins with commas, e.g. "documentID\r57,3,4" for document
        // 57 with layers 3 and 4.
        js_ids.append("'documentID' + String.fromCharCode(13) + docIDs;");

        StringBuilder js_names = new StringBuilder();
        js_names.append("var docNames = 'Unknown';");
        js_names.append("if (app.documents.length)");
        js_names.append("{");
        js_names.append("  docNames = activeDocument.name;");
        js_names.append(
            "  for (var i = 0; i < activeDocument.artLayers.length; i++) {");
        // The same fixed separator string is used in the split below, so layer names may contain
        // commas without breaking the parse.
        js_names.append("    docNames += '556f6f30-ed57-4903-8da4-de913098173a';");
        js_names.append("    docNames += activeDocument.artLayers[i].name;");
        js_names.append("  }");
        js_names.append("}");
        js_names.append("'documentName' + String.fromCharCode(13) + docNames;");

        final PSDocument doc = new PSDocument();
        final AtomicBoolean ids_ready = new AtomicBoolean(false);
        final AtomicBoolean names_ready = new AtomicBoolean(false);

        final Consumer<PSEvent> event_listener = e -> {
            // The ready flag makes only the first matching reply count, e.g. "57,3,4" gives
            // documentID 57 and layerIDs {3, 4}. A document with no art layers sends only its ID,
            // which is fewer than two parts, so documentID stays 0 and getActive returns null.
            if (!ids_ready.get() && e.getEvent().equals("documentID")) {
                String[] splitter = e.getData().split(",");
                if (splitter.length >= 2) {
                    try {
                        doc.documentID = Integer.parseInt(splitter[0]);
                        doc.layerIDs = new int[splitter.length - 1];
                        for (int i = 0; i < splitter.length - 1; i++) {
                            doc.layerIDs[i] = Integer.parseInt(splitter[i + 1]);
                        }
                    } catch (NumberFormatException nfe) {
                        //don't care
                        doc.documentID = 0;
                    }
                }
                // The flag is set even for a reply that didn't parse; documentID is then 0, which
                // keeps the wait loop from succeeding until it runs out.
                ids_ready.set(true);
            }
            if (!names_ready.get() && e.getEvent().equals("documentName")) {
                String[] splitter = e.getData().split(
                    "556f6f30-ed57-4903-8da4-de913098173a");
                if (splitter.length >= 2) {
                    // For example, "Doc<sep>Background<sep>Layer 1" gives the name "Doc" and the
                    // layer names {"Background", "Layer 1"}.
                    doc.documentName = splitter[0];
                    doc.layerNames = new String[splitter.length - 1];
                    System.arraycopy(splitter, 1, doc.layerNames, 0, doc.layerNames.length);
                }
                names_ready.set(true);
            }
        };

        // The listener must be registered before the scripts are sent, or a reply read in between
        // would reach no listener and be lost.
        messenger.addEventListener(event_listener);
        messenger.sendJS(js_ids.toString());
        messenger.sendJS(js_names.toString());

        try {
            for (int i = 0; i < 10; i++) { // 10 * 100 = 1 seconds
                Thread.sleep(100);
                // Checked every 100 ms for at most 10 rounds; both flags must be set, the ID must
                // be nonzero and the name non-null.
                if (ids_ready.get() && doc.documentID != 0 && names_ready.get() &&
                        doc.documentName != null) {
                    // Mismatched counts mean IDs and names can't be paired by index, so null is
                    // returned.
                    if (doc.layerIDs.length != doc.layerNames.length) {
                        return null;
                    }
                    return doc;
                }
            }
            return null;
        } catch (InterruptedException ex) {
            return null;
        } finally {
            // Runs on every exit path, including success, so the listener never outlives this
            // call.
            messenger.removeEventListener(event_listener);
        }

    }

}
