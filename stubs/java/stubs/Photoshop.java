/*
 * Stand-in for Photoshop's remote connection (Photoshop is not on this machine). It listens on
 * loopback at port 49494, takes the password of the setting ps.password, and speaks the framing
 * PSMessenger reads and writes: length, status, then the message encrypted with the project's
 * EncryptDecrypt (version, transaction id, type, content). It holds one document made from the
 * image file of the setting ps.image, with one layer, and answers the JavaScript that
 * PSDocument.getActive, PSImage.request, subscribeToEvent and unsubscribeFromEvent send: the
 * document's ids and names as replies, and a thumbnail of the document or the layer at the
 * requested size as an image message. A message that does not decrypt with the password gets
 * an error status instead.
 *
 * Start: java -Dps.password=... -Dps.image=FILE stubs.Photoshop
 */
package stubs;

import com.lb.ltdrawer.ps.EncryptDecrypt;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Photoshop implements Runnable {

	public static final int PORT = 49494;
	public static final int DOCUMENT_ID = 1001, LAYER_ID = 2;
	public static final String LAYER_NAME = "Layer 1";
	static final String NAME_SEPARATOR = "556f6f30-ed57-4903-8da4-de913098173a";

	private final ServerSocket server;
	private final String password;
	private final BufferedImage image;
	private final String documentName;

	public Photoshop(String password, File imageFile) throws IOException {
		this.password = password;
		this.image = ImageIO.read(imageFile);
		this.documentName = imageFile.getName();
		server = new ServerSocket(PORT, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "photoshop stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while(!server.isClosed()) {
			try {
				Socket client = server.accept();
				Thread thread = new Thread(() -> serve(client));
				thread.setDaemon(true);
				thread.start();
			} catch(IOException e) {
				if(!server.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void serve(Socket client) {
		try(Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			EncryptDecrypt crypt = new EncryptDecrypt(password);
			while(true) {
				int length = in.readInt();
				in.readInt(); // status
				byte[] message = new byte[length - 4];
				in.readFully(message);
				byte[] plain;
				try {
					plain = crypt.decrypt(message);
				} catch(Exception wrongPassword) {
					send(out, null, 1, 0, 1, "Password incorrect".getBytes(StandardCharsets.UTF_8));
					continue;
				}
				int id = readInt(plain, 4);
				String js = new String(plain, 12, plain.length - 12, StandardCharsets.UTF_8);
				answer(out, crypt, id, js);
			}
		} catch(IOException e) {
			// the client closed the connection
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void answer(DataOutputStream out, EncryptDecrypt crypt, int id, String js) throws Exception {
		if(js.contains("networkEventSubscribe") || js.contains("networkEventUnsubscribe")) {
			reply(out, crypt, id, "subscribeSuccess", "YES");
		} else if(js.contains("docIDs")) {
			reply(out, crypt, id, "documentID", DOCUMENT_ID + "," + LAYER_ID);
		} else if(js.contains("docNames")) {
			reply(out, crypt, id, "documentName", documentName + NAME_SEPARATOR + LAYER_NAME);
		} else if(js.contains("ThumbnailToNetworkClient")) {
			int layer = js.contains("'layerID'") ? integer(js, "layerID") : -1;
			if(integer(js, "documentID") != DOCUMENT_ID || (layer != -1 && layer != LAYER_ID)) {
				reply(out, crypt, id, "Image Request Sent", "ERROR : no such document or layer");
				return;
			}
			reply(out, crypt, id, "Image Request Sent", "OK");
			send(out, crypt, 0, id, 3, thumbnail(integer(js, "width"), integer(js, "height"), integer(js, "format")));
		} else {
			reply(out, crypt, id, "error", "unknown script");
		}
	}

	private static int integer(String js, String key) {
		Matcher m = Pattern.compile("'" + key + "' \\),(-?\\d+)\\)").matcher(js);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	/**
	 * The image scaled to the requested size, as JPEG (format 1) or as an RGB pixmap (format 2).
	 */
	byte[] thumbnail(int width, int height, int format) throws IOException {
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(format);
		if(format == 1) {
			ImageIO.write(scaled, "jpg", bytes);
			return bytes.toByteArray();
		}
		DataOutputStream pixmap = new DataOutputStream(bytes);
		pixmap.writeInt(width);
		pixmap.writeInt(height);
		pixmap.writeInt(width * 3);
		pixmap.write(new byte[]{1, 3, 8});
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				int rgb = scaled.getRGB(x, y);
				pixmap.write(new byte[]{(byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb});
			}
		}
		return bytes.toByteArray();
	}

	private void reply(DataOutputStream out, EncryptDecrypt crypt, int id, String event, String data) throws Exception {
		send(out, crypt, 0, id, 2, (event + "\r" + data).getBytes(StandardCharsets.UTF_8));
	}

	private synchronized void send(DataOutputStream out, EncryptDecrypt crypt, int status, int id, int type, byte[] content) throws Exception {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(message);
		header.writeInt(1);
		header.writeInt(id);
		header.writeInt(type);
		header.write(content);
		byte[] bytes = crypt == null ? message.toByteArray() : crypt.encrypt(message.toByteArray());
		out.writeInt(4 + bytes.length);
		out.writeInt(status);
		out.write(bytes);
		out.flush();
	}

	private static int readInt(byte[] b, int offset) {
		return (b[offset] << 24) | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | (b[offset + 3] & 0xFF);
	}

	public static void main(String[] args) throws Exception {
		new Photoshop(System.getProperty("ps.password", "password"), new File(System.getProperty("ps.image")));
		System.out.println("Photoshop stand-in on 127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}
}
