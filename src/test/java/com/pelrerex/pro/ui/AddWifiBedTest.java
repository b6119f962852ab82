package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import com.pelrerex.pro.AppHosts;
import com.pelrerex.steward.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26: from My devices the double Wi-Fi bed is chosen, its instructions lead to the Bluetooth
 * scan, and a scanned bed shows in the list (Robolectric's Bluetooth has no bed to bind further).
 */
@RunWith(RobolectricTestRunner.class)
public class AddWifiBedTest {

	@Before
	public void setUp() throws Exception {
		AppHosts.use();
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
