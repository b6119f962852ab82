package com.pelrerex.pro.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelrerex.pro.view.wheelview.ArrayWheelAdapter;
import com.pelrerex.pro.view.wheelview.OnWheelChangedListener;
import com.pelrerex.pro.view.wheelview.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The auto-start screen's time wheels and on/off switch, set up and read back as
 * AutoStartActivity does: labels in an ArrayWheelAdapter, the chosen value taken from the label of
 * the index the changing listener gets, and the switch's state from its listener.
 */
@RunWith(RobolectricTestRunner.class)
// The app's SleepApplication does not build yet; a plain Application stands in for now.
public class TimeWheelAndSwitchTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final String[] hourItems = new String[24];
	private final String[] minuteItems = new String[60];
	private byte hour = -1;
	private byte minute = -1;
	private int apmCurrent = -1;
	private byte enable = -1;

	private WheelView wvHour, wvMinute, wvAPM;

	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (wheel == wvHour) {
				hour = Byte.valueOf(hourItems[newValue]);
			} else if (wheel == wvMinute) {
				minute = Byte.valueOf(minuteItems[newValue]);
			} else if (wheel == wvAPM) {
				apmCurrent = newValue;
			}
		}
	};

	private WheelView wheel(String[] items, boolean cyclic) {
		WheelView wv = new WheelView(context);
		wv.addChangingListener(changedListener);
		wv.setAdapter(new ArrayWheelAdapter<String>(items));
		wv.setCyclic(cyclic);
		// five items of 50 px each
		wv.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
		wv.layout(0, 0, 100, 250);
		return wv;
	}

	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	private void setUpWheels() {
		for (int i = 0; i < minuteItems.length; i++) {
			if (i < hourItems.length) {
				hourItems[i] = String.format("%02d", i);
			}
			minuteItems[i] = String.format("%02d", i);
		}
		wvHour = wheel(hourItems, true);
		wvMinute = wheel(minuteItems, true);
		wvAPM = wheel(new String[] { "AM", "PM" }, false);
	}

	@Test
	public void storedTimeIsShownAndDraggingPicksANewOne() {
		setUpWheels();
		wvHour.setCurrentItem(22);
		wvMinute.setCurrentItem(30);
		assertEquals(22, hour);
		assertEquals(30, minute);

		// up by two items: 22 -> 23 -> 00 on the cyclic hour wheel
		drag(wvHour, 150, 50);
		assertEquals(0, wvHour.getCurrentItem());
		assertEquals(0, hour);
		// down by one item: 30 -> 29
		drag(wvMinute, 100, 150);
		assertEquals(29, minute);
	}

	@Test
	public void wheelThatDoesNotGoRoundStopsAtItsEnds() {
		setUpWheels();
		wvAPM.setCurrentItem(1);
		assertEquals(1, apmCurrent);
		drag(wvAPM, 200, 0);
		assertEquals(1, wvAPM.getCurrentItem());
		wvAPM.setCurrentItem(2);
		assertEquals(1, wvAPM.getCurrentItem());
		drag(wvAPM, 0, 200);
		assertEquals(0, wvAPM.getCurrentItem());
		assertEquals(0, apmCurrent);
	}

	@Test
	public void switchShowsStoredStateAndATapTurnsItOver() {
		final View body = new View(context);
		final View tvTips = new View(context);
		final SlipButton sbAutoStart = new SlipButton(context);
		sbAutoStart.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
			@Override
			public void onCheckChanged(SlipButton slipButton, boolean checkState) {
				if (slipButton == sbAutoStart) {
					enable = checkState ? (byte) 1 : 0;
					body.setVisibility(checkState ? View.VISIBLE : View.GONE);
					tvTips.setVisibility(checkState ? View.GONE : View.VISIBLE);
				}
			}
		});
		sbAutoStart.setChecked(true);
		assertEquals(1, enable);
		assertEquals(View.VISIBLE, body.getVisibility());
		assertEquals(View.GONE, tvTips.getVisibility());

		long t = SystemClock.uptimeMillis();
		sbAutoStart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		sbAutoStart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(0, enable);
		assertEquals(View.GONE, body.getVisibility());
		assertEquals(View.VISIBLE, tvTips.getVisibility());
	}
}
