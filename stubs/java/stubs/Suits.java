/*
 * Stand-in for LED and EL-wire suits on this machine (no real suit is here). Each suit has a name
 * and a UID and listens on its own loopback address (127.0.0.2, 127.0.0.3, ...) at the device
 * port 9997. Once a second it advertises its name, RSSI, playback state and script checksum to
 * 127.0.0.1:9999, and it answers each request of the program with the request's id, the
 * from-device flag and the request's sequence number: polls, name writes and reads, playback
 * sync, play and stop, script and LED track uploads, line and frame previews, and checksums.
 * A request broadcast to the suits' subnet (127.0.0.255) is answered by each suit, to the host
 * address its last unicast request came from.
 *
 * Start: java stubs.Suits NAME:UIDHEX ... (default: two suits).
 */
package stubs;

import com.lb.fixture.RequestBlock;
import com.lb.fixture.RequestBlockException;
import com.lb.fixture.wifi.Advertisement;
import com.lb.fixture.wifi.PersistentStore;
import com.lb.fixture.wifi.Playback;
import com.lb.fixture.wifi.WiFiFixture;
import com.lb.fixture.wifi.WiFiLink;
import com.lb.fixture.wifi.WiFiPacket;
import com.lb.fixture.wifi.WiFiScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class Suits {

	public static final int ID_SCRIPT = 49;
	public static final int ID_CHECKSUM = 51;
	public static final int ID_LED = 65;

	public static class Suit implements Runnable {
		private final int uid;
		private final DatagramSocket socket;
		private final InetAddress adsTo;
		private volatile SocketAddress host;
		private volatile String name;
		private volatile long syncID = 0, stageTime = 0;
		private volatile boolean playing = false;
		private volatile long scriptLength = 0, scriptCRC = 0;
		private volatile byte[] previewLine, previewFrame, ledTrack;
		private ByteArrayOutputStream script = new ByteArrayOutputStream(), led = new ByteArrayOutputStream();
		private int seq = 0;

		public Suit(String name, int uid, InetAddress address, InetAddress adsTo) throws IOException {
			this.name = name;
			this.uid = uid;
			this.adsTo = adsTo;
			socket = new DatagramSocket(new InetSocketAddress(address, WiFiLink.DEV_APP_PORT));
			Thread thread = new Thread(this, "suit " + name);
			thread.setDaemon(true);
			thread.start();
			Thread ads = new Thread(() -> {
				while(!socket.isClosed()) {
					advertise();
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						return;
					}
				}
			}, "ads " + name);
			ads.setDaemon(true);
			ads.start();
		}

		public String getName() {return name;}
		public InetAddress getAddress() {return socket.getLocalAddress();}
		public boolean isPlaying() {return playing;}
		public long getSyncID() {return syncID;}
		/** the stage time (ms) of the last play request */
		public long getStageTime() {return stageTime;}
		public long getScriptLength() {return scriptLength;}
		public long getScriptCRC() {return scriptCRC;}
		/** the last previewed script line, as packed by the program */
		public byte[] getPreviewLine() {return previewLine;}
		/** the last previewed LED frame, as packed by the program */
		public byte[] getPreviewFrame() {return previewFrame;}
		/** the last uploaded LED track */
		public byte[] getLEDTrack() {return ledTrack;}

		public void close() {
			socket.close();
		}

		private byte[] state() {
			long sync = syncID;
			return new byte[]{(byte)sync, (byte)(sync >> 8), (byte)(sync >> 16), (byte)(sync >> 24), (byte)(playing ? 1 : 0)};
		}

		private byte[] tlv() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] n = name.getBytes(StandardCharsets.US_ASCII);
			tag(out, 241, Arrays.copyOf(n, Math.min(n.length, 255)));
			tag(out, 240, new byte[]{rssi()});
			tag(out, Playback.ID_PLAYBACK_STATE, state());
			tag(out, ID_CHECKSUM, checksum());
			return out.toByteArray();
		}

		private byte[] checksum() {
			return new byte[]{(byte)scriptLength, (byte)(scriptLength >> 8), (byte)(scriptLength >> 16), (byte)(scriptLength >> 24),
				(byte)scriptCRC, (byte)(scriptCRC >> 8), (byte)(scriptCRC >> 16), (byte)(scriptCRC >> 24)};
		}

		// the signal of a suit in the room wavers between -50 and -54 dB
		private byte rssi() {
			return (byte)(-50 - Math.floorMod(System.nanoTime() / 1000000000L + uid, 5));
		}

		private static void tag(ByteArrayOutputStream out, int tag, byte[] value) {
			out.write(tag);
			out.write(value.length);
			out.writeBytes(value);
		}

		private void advertise() {
			try {
				seq = WiFiPacket.nextSeq(seq);
				byte[] ad = new WiFiPacket<>(uid, seq, block(Advertisement.ID_ADS, 0, tlv())).getBytes();
				socket.send(new DatagramPacket(ad, ad.length, adsTo, WiFiScanner.PORT_UDP_BCAST));
			} catch(IOException | RequestBlockException e) {
				if(!socket.isClosed())
					e.printStackTrace();
			}
		}

		@Override
		public void run() {
			byte[] buf = new byte[WiFiPacket.MAX_SIZE + 1];
			while(!socket.isClosed()) {
				try {
					DatagramPacket pkt = new DatagramPacket(buf, buf.length);
					socket.receive(pkt);
					host = pkt.getSocketAddress();
					reply(new WiFiPacket<>(buf, 0, pkt.getLength(), RequestBlock::new), host);
				} catch(IOException | RequestBlockException e) {
					if(!socket.isClosed())
						e.printStackTrace();
				}
			}
		}

		void reply(WiFiPacket<RequestBlock> request, SocketAddress to) throws IOException, RequestBlockException {
			if(to == null)
				return;
			byte[] out = new Reply(uid, request.getSeq(), answer(request.getPayload())).getBytes();
			socket.send(new DatagramPacket(out, out.length, to));
		}

		synchronized RequestBlock answer(RequestBlock rq) throws RequestBlockException {
			byte[] data = rq.getData() == null ? new byte[0] : rq.getData();
			switch(rq.getId()) {
				case WiFiFixture.ID_GROUP_POLL:
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					tag(out, 240, new byte[]{rssi()});
					tag(out, Playback.ID_PLAYBACK_STATE, state());
					return block(rq.getId(), 0, out.toByteArray());
				case PersistentStore.ID_PROPERTY_WRITE:
					if(rq.getFlags() != 0)
						return block(rq.getId(), RequestBlock.FLAG_NAK, null);
					name = new String(data, StandardCharsets.US_ASCII);
					System.out.println(name + ": name written");
					return block(rq.getId(), 0, null);
				case PersistentStore.ID_PROPERTY_READ:
					if(rq.getFlags() != 0)
						return block(rq.getId(), RequestBlock.FLAG_NAK, null);
					return block(rq.getId(), 0, name.getBytes(StandardCharsets.US_ASCII));
				case Playback.ID_PLAYBACK_SYNC:
					syncID = le(data, 0);
					return block(rq.getId(), 0, state());
				case Playback.ID_PLAYBACK_PLAY:
					playing = true;
					stageTime = le(data, 4);
					System.out.println(name + ": play at stage time " + stageTime + " ms");
					return block(rq.getId(), 0, state());
				case Playback.ID_PLAYBACK_STOP:
					playing = false;
					System.out.println(name + ": stop");
					return block(rq.getId(), 0, state());
				case ID_CHECKSUM:
					return block(rq.getId(), 0, checksum());
				case ID_SCRIPT:
				case ID_LED:
					return chunk(rq, data);
				default:
					return block(rq.getId(), RequestBlock.FLAG_ERR, null);
			}
		}

		// a chunk is a 4-byte offset and its data; the initial flag starts a new upload, the final one ends
		// it. A previewed script line comes whole, after four zero bytes.
		private RequestBlock chunk(RequestBlock rq, byte[] data) throws RequestBlockException {
			boolean store = (rq.getFlags() & WiFiFixture.FLAG_TARGET_MASK) == WiFiFixture.FLAG_TARGET_FS;
			if(!store && rq.getId() == ID_SCRIPT) {
				previewLine = Arrays.copyOfRange(data, Math.min(4, data.length), data.length);
				System.out.println(name + ": preview line " + Arrays.toString(previewLine));
				return block(rq.getId(), 0, null);
			}
			ByteArrayOutputStream buffer = rq.getId() == ID_SCRIPT ? script : led;
			if((rq.getFlags() & WiFiFixture.FLAG_SPLIT_INITIAL) != 0)
				buffer.reset();
			if(data.length < 4 || le(data, 0) != buffer.size())
				return block(rq.getId(), RequestBlock.FLAG_ERR, null);
			buffer.write(data, 4, data.length - 4);
			if((rq.getFlags() & WiFiFixture.FLAG_SPLIT_FINAL) != 0) {
				byte[] bytes = buffer.toByteArray();
				if(!store) {
					previewFrame = bytes;
				} else if(rq.getId() == ID_SCRIPT) {
					CRC32 crc = new CRC32();
					crc.update(bytes);
					scriptLength = bytes.length;
					scriptCRC = crc.getValue();
					System.out.println(name + ": script stored, " + bytes.length + " bytes");
				} else {
					ledTrack = bytes;
					System.out.println(name + ": LED track stored, " + bytes.length + " bytes");
				}
			}
			return block(rq.getId(), 0, null);
		}
	}

	/** a reply carries the request's sequence number, in the broadcast range too */
	static class Reply extends WiFiPacket<RequestBlock> {
		Reply(int uid, int seq, RequestBlock payload) {
			super(uid, seq, payload, seq >= 2048);
		}
	}

	static long le(byte[] data, int offset) {
		if(data.length < offset + 4)
			return 0;
		return (data[offset] & 0xFFL) | (data[offset + 1] & 0xFFL) << 8 | (data[offset + 2] & 0xFFL) << 16 | (data[offset + 3] & 0xFFL) << 24;
	}

	/** a from-device block, which RequestBlock's own constructor does not make */
	static RequestBlock block(int id, int flags, byte[] data) throws RequestBlockException {
		int len = data == null ? 0 : data.length;
		byte[] packed = new byte[RequestBlock.HEADER_SIZE + len];
		packed[0] = (byte)id;
		packed[1] = (byte)(RequestBlock.FLAG_IN | flags);
		packed[2] = (byte)len;
		packed[3] = (byte)(len >> 8);
		if(len > 0)
			System.arraycopy(data, 0, packed, RequestBlock.HEADER_SIZE, len);
		return new RequestBlock(packed);
	}

	/**
	 * Starts suits named NAME:UIDHEX, the first at 127.0.0.2, advertising to 127.0.0.1.
	 */
	public static List<Suit> start(String... suits) throws IOException {
		return start(InetAddress.getByAddress(new byte[]{127, 0, 0, 2}), InetAddress.getLoopbackAddress(), suits);
	}

	/**
	 * Starts suits at first and the addresses after it, and a listener at their subnet's broadcast
	 * address that hands each broadcast request to every suit.
	 */
	public static List<Suit> start(InetAddress first, InetAddress adsTo, String... suits) throws IOException {
		List<Suit> started = new ArrayList<>();
		byte[] address = first.getAddress();
		for(int i = 0; i < suits.length; i++, address[3]++) {
			String[] nameUID = suits[i].split(":");
			started.add(new Suit(nameUID[0], Integer.parseUnsignedInt(nameUID[1], 16), InetAddress.getByAddress(address), adsTo));
		}
		address[3] = (byte)0xff; // as the program makes a broadcast address, without loading WiFiLink and its sockets
		DatagramSocket broadcasts = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(address), WiFiLink.DEV_APP_PORT));
		Thread thread = new Thread(() -> {
			byte[] buf = new byte[WiFiPacket.MAX_SIZE + 1];
			while(true) {
				try {
					DatagramPacket pkt = new DatagramPacket(buf, buf.length);
					broadcasts.receive(pkt);
					for(Suit suit : started)
						suit.reply(new WiFiPacket<>(buf, 0, pkt.getLength(), RequestBlock::new), suit.host);
				} catch(IOException | RequestBlockException e) {
					e.printStackTrace();
				}
			}
		}, "suits' broadcasts");
		thread.setDaemon(true);
		thread.start();
		return started;
	}

	public static void main(String[] args) throws Exception {
		for(Suit suit : start(args.length > 0 ? args : new String[]{"Suit-1:a0000001", "Suit-2:a0000002"}))
			System.out.println("suit " + suit.getName() + " at " + suit.getAddress().getHostAddress() + ":" + WiFiLink.DEV_APP_PORT);
		Thread.currentThread().join();
	}
}
