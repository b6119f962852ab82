package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.pro.bluetooth.wifi.BleHelperWifiConfig;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Job 26: from My devices the double Wi-Fi bed is chosen, its instructions lead to the Bluetooth
 * scan, and a scanned bed shows in the list (Robolectric's Bluetooth has no bed to bind further).
 */
@RunWith(RobolectricTestRunner.class)
public class AddWifiBedTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
		// a new scan helper per test, on this test's Bluetooth adapter
		Field single = BleHelperWifiConfig.class.getDeclaredField("instance");
		single.setAccessible(true);
		single.set(null, null);
	}

	@Test
	public void scannedBedIsListed() throws Exception {
		DeviceAccount.login("addbed");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Intent in = new Intent().putExtra("from", "myDevice");
		SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class, in).setup().get();
		ListView types = (ListView) select.findViewById(R.id.list_add_devices);
		types.performItemClick(null, 2, 0);
		Intent next = shadowOf(select).getNextStartedActivity();
		assertEquals(AddBleDeviceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(8, next.getShortExtra("deviceType", (short) 0));

		AddBleDeviceActivity guide = Robolectric.buildActivity(AddBleDeviceActivity.class, next).setup().get();
		guide.findViewById(R.id.btn_next).performClick();
		next = shadowOf(guide).getNextStartedActivity();
		assertEquals(ScanDeviceActivity.class.getName(), next.getComponent().getClassName());

		ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class, next).setup().get();
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
			// a pillow is not a bed: it is left out
			cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:66"), -50, record("P300000000026"));
			cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -50, record("M100000000026"));
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = (ListView) scan.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void oneLetterNameNearbyLeavesTheScanGoing() throws Exception {
		DeviceAccount.login("addbed");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Intent in = new Intent().putExtra("from", "myDevice").putExtra("deviceType", (short) 8);
		ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class, in).setup().get();
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
			// some other device nearby whose manufacturer field holds one letter
			cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:77"), -50, record("L"));
			cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -50, record("M100000000026"));
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = (ListView) scan.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void bluetoothSwitchedOnAtTheAskScansForTheBed() throws Exception {
		DeviceAccount.login("addbed");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		Intent in = new Intent().putExtra("from", "myDevice").putExtra("deviceType", (short) 8);
		ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class, in).setup().get();
		Intent ask = shadowOf(scan).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// the user allows it
		shadowOf(adapter).setEnabled(true);
		shadowOf(scan).receiveResult(ask, android.app.Activity.RESULT_OK, null);
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
			cb.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -50, record("M100000000026"));
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = (ListView) scan.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
	}

	/** A scan record whose manufacturer field (type 0xFF) holds the device name. */
	private static byte[] record(String deviceName) {
		byte[] record = new byte[31];
		byte[] name = deviceName.getBytes();
		record[0] = (byte) (name.length + 1);
		record[1] = (byte) 0xFF;
		System.arraycopy(name, 0, record, 2, name.length);
		return record;
	}
}
