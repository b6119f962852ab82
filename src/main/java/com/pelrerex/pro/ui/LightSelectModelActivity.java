package com.pelrerex.pro.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.utils.DialogUtil;

import com.pelrerex.steward.R;

/**
 * The Nox night light: mode (steady or colour cycle), colour and brightness. Opens on the Nox's
 * current setting (queryLightModelSet), previews changes on the lamp (lightColorSet,
 * setLightIntenSity) and saves them as its day mode (dayModelSet).
 */
public class LightSelectModelActivity extends BaseActivity {
	/** The brightness target of setLightIntenSity and adjustLightOver: the Nox lamp. */
	private static final byte LIGHT_TARGET = 0x01;
	/** Colour bar: 0 is warm yellow (g 120), COLOR_MAX warm red (g 0), as the sleep-aid light. */
	private static final int COLOR_MAX = 120;

	private RadioGroup rgModel;
	private SeekBar sbColor;
	private SeekBar sbLight;
	private Button btnSave;
	private LightAndRODeviceServer noxServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_light_select_model);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		rgModel = (RadioGroup) findViewById(R.id.rg_model);
		sbColor = (SeekBar) findViewById(R.id.sb_color);
		sbLight = (SeekBar) findViewById(R.id.sb_light);
		btnSave = (Button) findViewById(R.id.btn_save);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		SeekBar.OnSeekBarChangeListener lis = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (noxServer == null) {
					return;
				}
				if (seekBar == sbColor) {
					noxServer.lightColorSet((byte) 255, green(), (byte) 0, (byte) 0, null);
				} else {
					noxServer.setLightIntenSity(LIGHT_TARGET, brightness(), null);
					noxServer.adjustLightOver(LIGHT_TARGET, null);
				}
			}
		};
		sbColor.setOnSeekBarChangeListener(lis);
		sbLight.setOnSeekBarChangeListener(lis);
	}

	@Override
	protected void initUI() {
		tvTitle.setText(R.string.scr_night_light);
		sbColor.setMax(COLOR_MAX);
		sbLight.setMax(100);
		sbLight.setProgress(50);
		rgModel.check(R.id.rb_model_steady);
		if (server instanceof LightAndRODeviceServer && ((LightAndRODeviceServer) server).isNoxOnline()) {
			noxServer = (LightAndRODeviceServer) server;
			noxServer.queryLightModelSet(new SocketCallBack() {
				@Override
				public void callBack(final FrameBean bean) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showModel(bean);
						}
					});
				}
			});
		} else {
			btnSave.setEnabled(false);
			DialogUtil.showTips(mContext, R.string.Ack_notice_LightNoLine);
		}
	}

	/**
	 * The answer holds the 2-byte result code, then what dayModelSet sends: brightness, mode, cycle,
	 * r, g, b, w.
	 */
	private void showModel(FrameBean bean) {
		byte[] c = bean == null ? null : bean.getMsgContent();
		LogUtil.log(TAG + " queryLightModel content:" + (c == null ? -1 : c.length));
		if (c == null || c.length < 9) {
			return;
		}
		sbLight.setProgress(Math.max(1, c[2] & 0xff));
		rgModel.check(c[3] == 1 ? R.id.rb_model_cycle : R.id.rb_model_steady);
		sbColor.setProgress(COLOR_MAX - Math.min(COLOR_MAX, c[6] & 0xff));
	}

	private byte green() {
		return (byte) (COLOR_MAX - sbColor.getProgress());
	}

	private byte brightness() {
		return (byte) Math.max(1, sbLight.getProgress());
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnSave && noxServer != null) {
			byte model = (byte) (rgModel.getCheckedRadioButtonId() == R.id.rb_model_cycle ? 1 : 0);
			showLoading(R.string.waiting);
			noxServer.dayModelSet(brightness(), model, model, (byte) 255, green(), (byte) 0, (byte) 0, new SleepCallBack() {
				@Override
				public void sleepCallBack(final int res, Object obj) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoading();
							if (res == 0) {
								exit();
							} else {
								DialogUtil.showTips(mContext, R.string.scr_save_light_fail);
							}
						}
					});
				}
			});
		}
	}
}
