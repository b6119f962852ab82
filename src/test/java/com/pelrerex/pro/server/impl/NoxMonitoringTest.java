package com.pelrerex.pro.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.Nox;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.stub.cloud.DeviceCloud;
import com.renledex.socket.PackageUtils;
import com.renledex.socket.SleepSocket;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Monitoring with a Nox through the device cloud, as SleepFragment drives it: the server is chosen
 * from the bound devices, connects and logs in, starts and stops the night.
 */
@RunWith(RobolectricTestRunner.class)
public class NoxMonitoringTest {

	private AppDeviceServerImpi phone;

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
		phone = PhoneMonitoringTest.phoneServer();
		// a logged-in user: device link states are kept only then
		GlobalInfo.userInfo.userId = 11;
		GlobalInfo.userInfo.nox = new Nox();
		GlobalInfo.userInfo.nox.deviceId = "NOX12345678901";
		GlobalInfo.userInfo.setPassword("secret");
	}

	@After
	public void tearDown() {
		SleepApplication.getScreenManager().getDeviceServer().closeServer();
		GlobalInfo.userInfo.nox = null;
		GlobalInfo.userInfo.bleDevice = null;
	}

	/** Runs one request and waits for its answer code. */
	static abstract class Ask {
		abstract void ask(SleepCallBack cb);

		int answer() throws Exception {
			final Integer[] code = new Integer[1];
			ask(new SleepCallBack() {
				public void sleepCallBack(int result, Object obj) {
					if (code[0] == null) {
						code[0] = result;
					}
				}
			});
			assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return code[0] != null;
				}
			}));
			return code[0];
		}
	}

	static void connect(final DeviceServer server) throws Exception {
		assertEquals(0, new Ask() {
			void ask(SleepCallBack cb) {
				server.ConnAndLogin(WebUrlConfig.getSocketAddress(), WebUrlConfig.getSocketPort(), GlobalInfo.userInfo.nox.deviceId, cb);
			}
		}.answer());
		assertEquals(65, server.getConnState());
	}

	static int realtime(final DeviceServer server, final boolean begin) throws Exception {
		return new Ask() {
			void ask(SleepCallBack cb) {
				server.realtimeAction(begin, cb);
			}
		}.answer();
	}

	@Test
	public void noxAloneMonitorsWithThePhone() throws Exception {
		LoginHelper.initDeviceServer();
		DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		assertTrue(server instanceof OnlyNoxServer);
		connect(server);

		assertEquals(0, realtime(server, true));
		assertEquals(1, server.getCollectState());
		assertTrue(phone.getAppRealTimeServer().getCollectState());

		assertEquals(0, realtime(server, false));
		assertEquals(0, server.getCollectState());
		assertFalse(phone.getAppRealTimeServer().getCollectState());
	}

	/** The device server of a user with the Nox and a bed sensor bound. */
	private static DeviceServer noxWithBedSensor() {
		GlobalInfo.userInfo.bleDevice = new BleDevice();
		GlobalInfo.userInfo.bleDevice.deviceType = 1;
		GlobalInfo.userInfo.bleDevice.deviceId = "RON12345678901";
		LoginHelper.initDeviceServer();
		return SleepApplication.getScreenManager().getDeviceServer();
	}

	@Test
	public void noxWithBedSensorMonitorsThroughTheCloud() throws Exception {
		DeviceServer server = noxWithBedSensor();
		assertEquals(LightAndRODeviceServer.class, server.getClass());
		connect(server);

		assertEquals(0, realtime(server, true));
		assertEquals(0, realtime(server, false));
		// the phone stays out of it
		assertFalse(phone.getAppRealTimeServer().getCollectState());
	}

	@Test
	public void collectStateKeepsTheNightsBeginTime() throws Exception {
		final LightAndRODeviceServer server = (LightAndRODeviceServer) noxWithBedSensor();
		// the cloud's answer: result, device id, type, collect state 1 and the begin time
		final byte[] reply = ByteBuffer.allocate(23).putShort((short) 0).put(new byte[14]).putShort((short) 1)
				.put((byte) 1).putInt(1709564400).array();
		server.socket = new SleepSocket() {
			public boolean getConned() {
				return true;
			}

			public short putMsg2Server(byte[] msg, short msgType, short noticeType, byte postMethod, SocketCallBack cb) {
				FrameBean answer = new FrameBean();
				answer.setMsgContent(reply);
				cb.callBack(answer);
				return 0;
			}
		};
		assertEquals(0, new Ask() {
			void ask(SleepCallBack cb) {
				server.getCollectState(cb);
			}
		}.answer());
		assertEquals(1, server.getCollectState());
		assertEquals(1709564400, server.getBeginCollectTime());
	}

	@Test
	public void cloudAnswerCutOverTwoReadsArrives() throws Exception {
		// a cloud whose answer reaches the phone in two pieces, as TCP may deliver it
		final ServerSocket cloud = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(new Runnable() {
			public void run() {
				try {
					Socket s = cloud.accept();
					InputStream in = s.getInputStream();
					ByteArrayOutputStream frame = new ByteArrayOutputStream();
					byte[] f;
					do {
						frame.write(in.read());
						f = frame.toByteArray();
					} while (f.length < 23 || !new String(f, f.length - 4, 4, "US-ASCII").equals("$_@-"));
					FrameBean req = PackageUtils.byte2Package(f);
					FrameBean answer = PackageUtils.createPackage(new byte[20], req.getMsgType(), (short) 0, PackageUtils.RESPONSE,
							req.getFrameXuhao()).get(0);
					byte[] b = FrameBean.FrameBean2Byte(answer);
					OutputStream out = s.getOutputStream();
					out.write(Arrays.copyOf(b, 20));
					out.flush();
					Thread.sleep(300);
					out.write(Arrays.copyOfRange(b, 20, b.length));
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		final SleepSocket socket = new SleepSocket();
		socket.createSocket("127.0.0.1", cloud.getLocalPort());
		final FrameBean[] answer = new FrameBean[1];
		final boolean[] answered = new boolean[1];
		socket.putMsg2Server(new byte[16], (short) 0x0401, (short) 0, PackageUtils.REQUEST, new SocketCallBack() {
			public void callBack(FrameBean bean) {
				answer[0] = bean;
				answered[0] = true;
			}
		});
		try {
			assertTrue(AppHosts.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return answered[0];
				}
			}));
			assertNotNull(answer[0]);
			assertEquals(20, answer[0].getMsgContent().length);
		} finally {
			socket.closeConnLong(socket.AppBreakSocket);
			cloud.close();
		}
	}

	@Test
	public void cloudMayHandOutAPortAbove32767() throws Exception {
		final DeviceCloud cloud = new DeviceCloud();
		int port = 40000;
		while (true) {
			try {
				cloud.start(port);
				break;
			} catch (BindException e) {
				port++;
			}
		}
		try {
			final CreatSocketServer lookup = new CreatSocketServer("127.0.0.1", port);
			assertEquals(0, new Ask() {
				void ask(SleepCallBack cb) {
					lookup.getSleepSocketAddres((byte) 1, GlobalInfo.userInfo.nox.deviceId, cb);
				}
			}.answer());
			// the long link goes to the port the cloud named
			assertEquals(port, SleepConfig.Long_SOCKETPORT);
		} finally {
			cloud.stop();
		}
	}
}
