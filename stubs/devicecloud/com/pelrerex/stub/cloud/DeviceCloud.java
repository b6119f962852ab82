package com.pelrerex.stub.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;

import com.renledex.socket.PackageUtils;
import com.renledex.socket.bean.FrameBean;

/**
 * Stand-in for the device cloud (the vendor's TCP server, which can't be had): a plain server on
 * 127.0.0.1 that answers the app's frames so that its Nox and Wi-Fi bed code runs. It uses the
 * app's own frame codec (PackageUtils, FrameBean). The address lookup (0x0404) is answered with
 * this server's own address and port, the login (512) with success and a gallery number, and every
 * other request or post with a response frame that carries the request's sequence and msgType and a
 * result code 0, padded with zero bytes; the update query (516), whose answer is read to its end,
 * gets result 0 and "no app update" with no device versions. No device stands behind it.
 */
public class DeviceCloud {

	private static final byte[] END = "$_@-".getBytes();
	private static final short QUERY_ADDRESS = 0x0404, LOGIN = 512, UPDATE_INFO = 516;
	private ServerSocket server;
	private final java.util.Set<Socket> links = java.util.Collections.synchronizedSet(new java.util.HashSet<Socket>());
	private int gallery = 1;
	/** The frames the app has sent, oldest first. */
	public final List<FrameBean> received = java.util.Collections.synchronizedList(new java.util.ArrayList<FrameBean>());

	/** Starts on 127.0.0.1 (port 0: any free port); returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						links.add(s);
						new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}).start();
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	/** Ends every open link, as the cloud does when it restarts. */
	public void closeLinks() throws IOException {
		synchronized (links) {
			for (Socket s : links) {
				s.close();
			}
			links.clear();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = new DeviceCloud().start(args.length > 0 ? Integer.parseInt(args[0]) : 8202);
		System.out.println("device cloud stand-in on 127.0.0.1:" + port);
		Thread.sleep(Long.MAX_VALUE);
	}

	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				frame.write(b);
				byte[] f = frame.toByteArray();
				if (f.length >= 23 && endsWithMarker(f)) {
					frame.reset();
					FrameBean req = PackageUtils.byte2Package(f);
					answer(req, out);
					if (req.getMsgType() == QUERY_ADDRESS) {
						// the address lookup is a one-shot link: the app goes on to the address given
						return;
					}
				}
			}
		} catch (IOException e) {
			// the app closed the link
		} finally {
			links.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static boolean endsWithMarker(byte[] f) {
		for (int i = 0; i < END.length; i++) {
			if (f[f.length - END.length + i] != END[i]) {
				return false;
			}
		}
		return true;
	}

	private void answer(FrameBean req, OutputStream out) throws IOException {
		System.out.println("[cloud] " + req);
		received.add(req);
		// requests and posts (start/stop notices, heartbeats) wait for an answer of their sequence
		if (req.getType() != PackageUtils.REQUEST && req.getType() != PackageUtils.POST) {
			return;
		}
		ByteBuffer content = ByteBuffer.allocate(64);
		content.putShort((short) 0);
		if (req.getMsgType() == QUERY_ADDRESS) {
			content.put(new byte[] { 127, 0, 0, 1 });
			content.putShort((short) server.getLocalPort());
		}
		// the update answer's length tells how many (device, version) pairs follow: none
		byte[] body = req.getMsgType() == UPDATE_INFO ? new byte[3] : content.array();
		int g = req.getMsgType() == LOGIN ? gallery++ : req.getGallery();
		List<FrameBean> frames = PackageUtils.createPackage(body, req.getMsgType(), req.getDeviceType(),
				PackageUtils.RESPONSE, req.getFrameXuhao());
		for (FrameBean f : frames) {
			f.setGallery(g);
			out.write(FrameBean.FrameBean2Byte(f));
		}
		out.flush();
	}
}
