/*
 * Holds one TCP connection to the server and carries scripts out and replies in. Each frame is a
 * 4-byte length, a 4-byte status and a payload encrypted by an EncryptDecrypt built from the
 * password. The payload starts with a 12-byte header of protocol version, transaction ID and
 * message type. sendJS writes a script frame and returns its ID, while processEvents reads one
 * frame per call. It turns script replies into PSEvent objects for event listeners and image
 * messages into BufferedImages for image listeners. PSDocument and PSImage register a listener,
 * send a script and wait, so processEvents has to keep running on another thread meanwhile.
 */
package com.lb.ltdrawer.ps;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.crypto.NoSuchPaddingException;

public class PSMessenger {

    private final int SERVER_PORT = 49494;
    private Socket socket;
    private DataOutputStream dos;
    private DataInputStream dis;
    private EncryptDecrypt mEncryptDecrypt = null;
    private static final int ILLEGAL_TYPE = 0;
    private static final int ERRORSTRING_TYPE = 1;
    private static final int JAVASCRIPT_TYPE = 2;
    private static final int IMAGE_TYPE = 3;
    private static final int PROFILE_TYPE = 4;
    private static final int DATA_TYPE = 5;
    private final int NO_COMM_ERROR = 0;
    private final int COMM_LENGTH = 4;
    private final int LENGTH_LENGTH = 4;
    private final int PROTOCOL_LENGTH = 12;
    private final int PROTOCOL_VERSION = 1;
    /**
     * In milliseconds; used as both the connect timeout and the read timeout, so a blocking read
     * in processEvents gives up after about a second.
     */
    private final int COMM_TIMEOUT = 1000;
    /**
     * The next ID that sendJS hands out, starting at 1 and rising by one per script.
     */
    private int transactionID = 1;

    /**
     * Copy-on-write lists, so dispatch in processEvents can run while other threads add or remove
     * listeners.
     */
    protected List<Consumer<PSEvent>> eventListeners = new CopyOnWriteArrayList<>();
    protected List<Consumer<BufferedImage>> imageListeners = new CopyOnWriteArrayList<>();

    public PSMessenger(String serverName, String serverPassword) throws IOException,
            InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException {
        InetSocketAddress socketAddress = new InetSocketAddress(serverName, SERVER_PORT);
        socket = new Socket();
        try {
            // Set before connecting so that every later read on the input stream times out after
            // COMM_TIMEOUT.
            socket.setSoTimeout(COMM_TIMEOUT);
            socket.connect(socketAddress, COMM_TIMEOUT);
            dos = new DataOutputStream(socket.getOutputStream());
            dis = new DataInputStream(socket.getInputStream());
            mEncryptDecrypt = new EncryptDecrypt(serverPassword);
        } catch (Exception e) {
            socket.close();
            throw e;
        }
    }

    /**
     * An IOException while closing is ignored. The fields are nulled, so this instance can't send
     * or read after close.
     */
    public void close() {
        try {
            dis.close();
            dos.close();
            socket.close();
        } catch (IOException ex) {
        }
        dis = null;
        dos = null;
        socket = null;
        mEncryptDecrypt = null;
    }

    protected int sendJS(String js) throws IOException {
        if (js == null) {
            return -1;
        }

        final int retID = transactionID;
        transactionID++;

        byte[] strBytes = js.getBytes("UTF-8");
        // The message is 12 header bytes, the UTF-8 script and one trailing line feed, so a
        // 5-character ASCII script gives an 18-byte plaintext.
        byte[] bytes = new byte[PROTOCOL_LENGTH + strBytes.length + 1];
        int idx = 0;

        //Sender version
        bytes[idx++] = 0;
        bytes[idx++] = 0;
        bytes[idx++] = 0;
        bytes[idx++] = PROTOCOL_VERSION;

        //Request ID
        bytes[idx++] = (byte) (retID >>> 24);
        bytes[idx++] = (byte) (retID >>> 16);
        bytes[idx++] = (byte) (retID >>> 8);
        bytes[idx++] = (byte) retID;

        //type
        bytes[idx++] = 0;
        bytes[idx++] = 0;
        bytes[idx++] = 0;
        bytes[idx++] = JAVASCRIPT_TYPE;

        for (int i = 0; i < strBytes.length; i++) {
            bytes[idx++] = strBytes[i];
        }
        //line feed byte
        bytes[idx++] = 0x0A;

        byte[] encryptedBytes;
        try {
            // Any failure while encrypting is reported as a plain IOException.
            encryptedBytes = mEncryptDecrypt.encrypt(bytes);
        } catch (Exception ex) {
            throw new IOException("Encrypting error.");
        }

        // +4 for the communication status code.
        int messageLength = COMM_LENGTH + encryptedBytes.length;

        // Send length and communication status.
        dos.writeInt(messageLength);
        // Together with the length written just above, this frames the message. The length counts
        // this status word plus the ciphertext but not itself, so 32 encrypted bytes go out as 36,
        // 0, then the 32 bytes.
        dos.writeInt(NO_COMM_ERROR);

        // Send message
        dos.write(encryptedBytes, 0, encryptedBytes.length);

        return retID;
    }

    public void processEvents() throws IOException {
        //Get the first 4 bytes. These are the length of our message.
        int msg_len, comm_status;
        // Only a timeout on this first read means there is no message; a timeout on a later read,
        // in the middle of a frame, propagates as an IOException.
        try {
            msg_len = dis.readInt();
        } catch (SocketTimeoutException ste) {
            //Nothing to read, for some reason. Not an error - just break for now.
            return;
        }

        // The status word follows the length. A length below 20 (LENGTH_LENGTH + COMM_LENGTH +
        // PROTOCOL_LENGTH) or a negative status throws, so no negative or tiny length reaches the
        // allocation below.
        comm_status = dis.readInt();
        //No negative lengths, and no invalid status codes.
        if (msg_len < LENGTH_LENGTH + COMM_LENGTH + PROTOCOL_LENGTH || comm_status < NO_COMM_ERROR) {
            throw new IOException("Bad length or com status!");
        }

        //Subtract the 4 bytes that were the comStatus code
        msg_len -= COMM_LENGTH;
        // msg_len now counts only the payload, matching how sendJS frames its own messages.
        byte[] msg = new byte[msg_len];
        try {
            dis.readFully(msg, 0, msg_len);
        } catch (IOException ex) {
            throw new IOException("Broken pipe.");
        }

        //If there were no errors, the payload is encrypted
        if (comm_status == NO_COMM_ERROR) { //no errors
            // Only payloads with status 0 are decrypted; under any other status the bytes are
            // parsed as they arrived.
            try {
                msg = mEncryptDecrypt.decrypt(msg);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }

        int idx = 0;
        // Big-endian, in the same header layout that sendJS writes.
        final int messageVersion =
            (msg[idx++] << 24) + ((msg[idx++] & 0xFF) << 16) +
                ((msg[idx++] & 0xFF) << 8) + (msg[idx++] & 0xFF);

        // Frames of another version are dropped. The whole frame has already been read, so the
        // stream stays aligned on the next frame.
        if (messageVersion != PROTOCOL_VERSION) {
            return;
        }
        final int messageID = (msg[idx++] << 24) + ((msg[idx++] & 0xFF) << 16) +
            ((msg[idx++] & 0xFF) << 8) + (msg[idx++] & 0xFF);

        if (messageID == transactionID) {
            return;
        }

        // Types other than JAVASCRIPT_TYPE and IMAGE_TYPE match no case in the switch and are
        // dropped.
        int msg_type = (msg[idx++] << 24) + ((msg[idx++] & 0xFF) << 16) +
            ((msg[idx++] & 0xFF) << 8) + (msg[idx++] & 0xFF);

        switch (msg_type) {
            case JAVASCRIPT_TYPE: {
                byte[] resp = new byte[msg.length - idx];
                System.arraycopy(msg, idx, resp, 0, resp.length);
                final String messageResult = new String(resp, "UTF-8");
                // A reply must split into exactly two parts, event name and data:
                // "documentID\r57,3,4" gives the event "documentID" with data "57,3,4". split
                // drops trailing empty strings, so a reply with empty data such as "name\r" counts
                // as one part and throws.
                String[] splitter = messageResult.split("\r");
                if (splitter.length == 2) {
                    // Listeners run on the thread calling processEvents, over a snapshot, so a
                    // listener that removes itself doesn't disturb this dispatch.
                    List<Consumer<PSEvent>> listeners = new ArrayList<>(eventListeners);
                    PSEvent event = new PSEvent(splitter[0], splitter[1]);
                    for (Consumer<PSEvent> listener : listeners) {
                        listener.accept(event);
                    }
                } else {
                    throw new IOException("Too many or no slash r in message");
                }
                break;
            }

            case IMAGE_TYPE: {
                BufferedImage image = null;
                // The first body byte is one of PSImage's format codes, and the image data follows
                // it. An unknown format leaves image null, and listeners still receive that null.
                byte format = msg[idx++];
                if (format == PSImage.TYPE_JPEG) {
                    image = PSImage.decodeJPEG(msg, idx);
                } else if (format == PSImage.TYPE_PIXMAP) {
                    image = PSImage.decodePIXMAP(msg, idx);
                }

                List<Consumer<BufferedImage>> listeners = new ArrayList<>(imageListeners);
                for (Consumer<BufferedImage> listener : listeners) {
                    listener.accept(image);
                }
                break;
            }
        }
    }

    public void subscribeToEvent(String event) throws IOException {
        StringBuilder js = new StringBuilder();
        js.append("var idNS = stringIDToTypeID( 'networkEventSubscribe' );");
        js.append("var desc1 = new ActionDescriptor();");
        // The event name is inserted as given between quotes in the script. Its reply arrives as a
        // "subscribeSuccess" event with the data "YES".
        js.append("desc1.putClass( stringIDToTypeID( 'eventIDAttr' ), stringIDToTypeID( '");
        js.append(event);
        js.append("' ) );");
        js.append("executeAction( idNS, desc1, DialogModes.NO );");
        js.append("'subscribeSuccess' + String.fromCharCode(13) + 'YES';");
        sendJS(js.toString());
    }

    public void unsubscribeFromEvent(String event) throws IOException {
        StringBuilder js = new StringBuilder();
        js.append("var idNS = stringIDToTypeID( 'networkEventUnsubscribe' );");
        js.append("var desc1 = new ActionDescriptor();");
        js.append("desc1.putClass( stringIDToTypeID( 'eventIDAttr' ), stringIDToTypeID( '");
        js.append(event);
        js.append("' ) );");
        js.append("executeAction( idNS, desc1, DialogModes.NO );");
        // The unsubscribe script answers with the same "subscribeSuccess" reply as subscribing.
        js.append("'subscribeSuccess' + String.fromCharCode(13) + 'YES';");
        sendJS(js.toString());
    }

    public void addEventListener(Consumer<PSEvent> listener) {
        // Locking makes the check-then-add atomic, so a listener is stored at most once and adding
        // it again does nothing.
        synchronized (eventListeners) {
            if (!eventListeners.contains(listener)) {
                eventListeners.add(listener);
            }
        }
    }

    public void removeEventListener(Consumer<PSEvent> listener) {
        // Removing a listener that isn't present does nothing.
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }

    public void addImageListener(Consumer<BufferedImage> listener) {
        // Follows the same once-only rule as event listeners, under the lock of the image list.
        synchronized (imageListeners) {
            if (!imageListeners.contains(listener)) {
                imageListeners.add(listener);
            }
        }
    }

    public void removeImageListener(Consumer<BufferedImage> listener) {
        synchronized (imageListeners) {
            imageListeners.remove(listener);
        }
    }

}
