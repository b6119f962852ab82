// Stand-in for the SlidingMenu library's SlidingFragmentActivity, which no registry serves: a
// FragmentActivity whose content sits above a SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu slidingMenu;
	private boolean attached = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View v) {
		slidingMenu.setContent(v);
		attach();
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View v) {
		slidingMenu.setMenu(v);
		attach();
	}

	private void attach() {
		if (!attached) {
			attached = true;
			super.setContentView(slidingMenu);
		}
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}
}
