/*
 * Shows the release notes for a pending app or Bluetooth device upgrade and runs that upgrade. The
 * launching intent's deviceType picks one of three shared version records, and every later branch
 * checks which record versionInfo holds. Starting or retrying runs UpgradeTask: it downloads the
 * package to external storage, then either hands an app package to the installer or sends a device
 * image over Bluetooth as a summary followed by chunks of at most 1024 bytes. The task reports
 * through publishProgress, whose first value marks progress or failure, and onProgressUpdate turns
 * that into screen and global-state changes. Leaving goes through goBack, which refuses while the
 * task runs and otherwise routes by the "from" extra.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.bluetooth.DataPacket;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.ui.help.UploadDeviceVersionTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.ExternalStorageUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.steward.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class UpgradeActivity extends BaseActivity {
	private View updateInfoLayout;
	private View updateProgressLayout;
	private TextView tvUpdateInfo;
	private TextView tvMsg;
	private ProgressBar proBar;
	private Button btnStartUpgrade;
	private Button btnIgnore;
	private Button btnRetry;
	private Button btnFeedback;
	/**
	 * Holds one of GlobalInfo's appVerInfo, restonVerInfo or pillowVerInfo objects by reference,
	 * so the == checks throughout tell which kind of upgrade is running, and writing updateType
	 * here changes that shared record.
	 */
	private VersionInfo versionInfo;
	/**
	 * Null until the first start. goBack reads its status to refuse leaving mid-upgrade, and each
	 * start or retry replaces it with a fresh task, since an AsyncTask runs only once.
	 */
	private UpgradeTask upgradeTask;
	/**
	 * Caller tag from the intent, which picks goBack's destination.
	 */
	private String from;
	private BleHelper bleHelper;
	/**
	 * When true, goBack goes to the auto-start screen whatever "from" holds.
	 */
	boolean isFromBind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		updateInfoLayout = findViewById(R.id.layout_updateinfo);
		updateProgressLayout = findViewById(R.id.layout_updateprogress);
		tvUpdateInfo = (TextView) findViewById(R.id.tv_updateinfo);
		tvMsg = (TextView) findViewById(R.id.tv_msg);
		proBar = (ProgressBar) findViewById(R.id.progress);
		btnStartUpgrade = (Button) findViewById(R.id.btn_upgrede);
		btnIgnore = (Button) findViewById(R.id.btn_ignore);
		btnRetry = (Button) findViewById(R.id.btn_retry);
		btnFeedback = (Button) findViewById(R.id.btn_feedback);
		tvUpdateInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnStartUpgrade.setOnClickListener(this);
		btnIgnore.setOnClickListener(this);
		btnRetry.setOnClickListener(this);
		btnFeedback.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		Intent intent = getIntent();
		from = intent.getStringExtra("from");
		isFromBind=intent.getBooleanExtra("isFromBind", false);
		// 1 selects the first device record and 3 the second. Anything else, including the -1
		// default, selects the app record and the app title.
		short type = intent.getShortExtra("deviceType", (short) -1);
		bleHelper = BleHelper.getInstance(this);
		String title;
		if (type == 1) {
			versionInfo = GlobalInfo.restonVerInfo;
			title = getString(R.string.upgrade_dev_title, versionInfo.newVerName);
		} else if (type == 3) {
			versionInfo = GlobalInfo.pillowVerInfo;
			title = getString(R.string.upgrade_dev_title, versionInfo.newVerName);
		} else {
			versionInfo = GlobalInfo.appVerInfo;
			title = getString(R.string.upgrade_app_title, versionInfo.newVerName);
		}
		LogUtil.log(TAG + " initUI from:" + from + ",type:" + type);
		String msg = versionInfo.updateInfo;
		tvTitle.setText(title);
		// Notes that look like a JSON array are shown one entry per line, so ["a","b"] becomes
		// "a\nb\n". If parsing fails, the raw text is kept.
		if (!TextUtils.isEmpty(msg) && msg.indexOf("[") != -1 && msg.indexOf("]") != -1) {
			try {
				String tmp = "";
				JSONArray jaMsg = new JSONArray(msg);
				int size = jaMsg.length();
				for (int i = 0; i < size; i++)
					tmp += jaMsg.optString(i) + "\n";
				msg = tmp;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		tvUpdateInfo.setText(msg);
		LogUtil.log(TAG + " versionInfo:" + versionInfo);

		// updateType 2 is a forced upgrade: the user can neither go back nor ignore it
		if (versionInfo.updateType == 2) {
			ivLeft.setVisibility(View.GONE);
			btnIgnore.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			goBack();
		} else if (v == btnStartUpgrade) {
			// The package needs external storage with at least 20 * 1024 * 1024 = 20,971,520 bytes
			// free before the task starts.
			if (!ExternalStorageUtil.isSDCardAvailable()) {
				Toast.makeText(mContext, R.string.cant_download_upgrade_package, Toast.LENGTH_SHORT).show();
			} else if (ExternalStorageUtil.getSDCardFreeSize() < 20 * 1024 * 1024) {
				Toast.makeText(mContext, R.string.sdcard_free_space_not_enough, Toast.LENGTH_SHORT).show();
			} else {
				upgradeTask = new UpgradeTask();
				upgradeTask.execute();
			}
		} else if (v == btnIgnore) {
			goBack();
		} else if (v == btnRetry) {
			// The retry button is also the OK button after a successful device upgrade. Its label
			// decides whether it restarts the task or leaves.
			String label = btnRetry.getText().toString();
			if (label.equals(getString(R.string.retry))) {
				if (!ExternalStorageUtil.isSDCardAvailable()) {
					Toast.makeText(mContext, R.string.cant_download_upgrade_package, Toast.LENGTH_SHORT).show();
				} else if (ExternalStorageUtil.getSDCardFreeSize() < 20 * 1024 * 1024) {
					Toast.makeText(mContext, R.string.sdcard_free_space_not_enough, Toast.LENGTH_SHORT).show();
				} else {
					String title;
					// A failure overwrote the title with an error text, so the normal title is
					// rebuilt before the task runs again.
					if (versionInfo == GlobalInfo.restonVerInfo || versionInfo == GlobalInfo.pillowVerInfo) {
						title = getString(R.string.upgrade_dev_title, versionInfo.newVerName);
					} else {
						title = getString(R.string.upgrade_app_title, versionInfo.newVerName);
					}
					tvTitle.setText(title);
					setProgressText(UpgradeTask.PROGRESS_UPGRADE, 0);
					upgradeTask = new UpgradeTask();
					upgradeTask.execute();
				}
			} else {
				goBack();
			}
		} else if (v == btnFeedback) {
			goBack();
		}
	}

	private void goBack() {
		// Any status other than FINISHED, whether pending or running, blocks leaving and shows a
		// tip instead.
		if (upgradeTask != null && upgradeTask.getStatus() != AsyncTask.Status.FINISHED) {
			 DialogUtil.showTips(mContext, R.string.upgrading_not_exit);
		} else {
			LogUtil.log(TAG + " goBack isFromBind:"+isFromBind+",from:" + from);
			if(isFromBind){
				go2SetAutoStart();
			}else if ("login1".equals(from)) {
				Intent intent = new Intent(mContext, Login1Activity.class);
				intent.putExtra("from", "upgrade");
				startActivity4I(intent);
				exit();
			} else if ("login2".equals(from)) {
				// For a forced upgrade (updateType 2) nothing happens and the user stays here. A
				// successful upgrade sets updateType to 0, which lifts this block.
				if (versionInfo.updateType != 2) {
					if (NetWorkUtil.isNetworkConnected(this)) {
						startActivity(DownHistoryActivity.class);
					} else {
						go2Main();
					}
				}
			} else if ("monitor".equals(from)) {
				if (versionInfo.updateType != 2) {
					go2Main();
				}
			}else if("createAccount".equals(from)){
				if(versionInfo.updateType != 2){
					go2SetAutoStart();
				}
			} else if("setMainAccount".equals(from)){
				if (NetWorkUtil.isNetworkConnected(this)) {
					startActivity(DownHistoryActivity.class);
				} else {
					startActivity(MainActivity.class);
				}
				// Removes this activity from the screen stack instead of calling exit().
				SleepApplication.getScreenManager().popActivity(this);
			} else if ("myDevice".equals(from)) {
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tabIndex", MainActivity.TAB_MYDEVICE);
				startActivity4I(intent);
			} else
				exit();
		}
	}

	/**
	 * Writes the progress message and moves the bar. The text resource depends on whether the app
	 * or a device is being upgraded.
	 */
	private void setProgressText(int type, int progress) {
		String pro = null;
		if (versionInfo == GlobalInfo.appVerInfo) {
			if (type == UpgradeTask.PROGRESS_UPGRADE) {
				pro = getString(R.string.download_upgrade_package, progress);
			}
		} else {
			if (type == UpgradeTask.PROGRESS_UPGRADE) {
				pro = getString(R.string.upgrade_dev_tips, progress);
			}
		}
		// Colours the characters after the first space and before the last space, which surround
		// the inserted number in the message.
		int sIdx = pro.indexOf(" ");
		int eIdx = pro.lastIndexOf(" ");
		SpannableString span = new SpannableString(pro);
		span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.userinfo_field)), sIdx + 1, eIdx,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvMsg.setText(span);
		proBar.setProgress(progress);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key takes the same path as the back icon and is consumed, so forced upgrades
		// and running tasks cannot be left this way either.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	private void go2Main() {
		startActivity(MainActivity.class);
		exit();
	}
	private void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void go2SetAutoStart(){
		Intent intent = new Intent(mContext, SetAutoStartActivity.class);
		// Passes this screen's extras on unchanged, so the next screen receives the same "from"
		// and flags.
		intent.putExtras(getIntent().getExtras());		
		startActivity4I(intent);
		exit();
	}
	/**
	 * Downloads and applies the upgrade off the main thread. Each progress call sends either
	 * {UPGRADE_FAIL} or {PROGRESS_UPGRADE, percent}, and onProgressUpdate reads them on the main
	 * thread. tmpFile is filled in the background and read later when the installer is launched.
	 */
	private final class UpgradeTask extends AsyncTask<Void, Integer, Void> {
		private File tmpFile;
		static final int PROGRESS_UPGRADE = 1;
		static final int UPGRADE_FAIL = -1;
		/**
		 * Receives the results of the reconnect started after a device transfer. It belongs to the
		 * task so that it can publish the final progress.
		 */
		private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(false) {
			public android.app.Activity getActivity() {
				return UpgradeActivity.this;
			};

			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
				case 256:
					// Acts only when the bar sits one below its maximum. The transfer publishes 99
					// before reconnecting, which matches when the maximum is 100. The full value
					// then runs the success branch.
					if (proBar.getProgress()==proBar.getMax()-1) {
						publishProgress(new Integer[] { PROGRESS_UPGRADE, proBar.getMax() });
					}
					break;
				default:
					break;
				}
			};
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Swaps the notes for the progress view and hides retry and feedback. It also resets
			// the retry label so that a later success can switch it to OK.
			updateInfoLayout.setVisibility(View.GONE);
			updateProgressLayout.setVisibility(View.VISIBLE);
			proBar.setVisibility(View.VISIBLE);
			proBar.setProgress(0);

			btnRetry.setVisibility(View.GONE);
			btnFeedback.setVisibility(View.GONE);
			btnRetry.setText(R.string.retry);
			// The upgrading flag is set only for device upgrades and is cleared again on failure
			// or on reaching 100.
			if (versionInfo == GlobalInfo.restonVerInfo || versionInfo == GlobalInfo.pillowVerInfo) {
				GlobalInfo.isBleDeviceUpgrading = true;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream is = null;
			FileOutputStream fos = null;
			InputStream in = null;
			try {
				publishProgress(PROGRESS_UPGRADE, 0);
				HttpURLConnection conn = HttpUtil.getConnection(versionInfo.fileUrl);
				// Connecting and reading each time out after 3 seconds, and a timeout ends up in
				// the IOException branch as a failure.
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(3000);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					int fileSize = conn.getContentLength();
					LogUtil.log(TAG + " download file size:" + fileSize);
					File dir = new File((Environment.getExternalStorageDirectory()) + "/" + "reston" + "/");
					if (!dir.exists())
						dir.mkdirs();
					String filename = "tmp.dat";
					// The file takes the last path segment of the URL, or tmp.dat if the URL has
					// no slash. An existing file of that name is deleted first.
					int idx = versionInfo.fileUrl.lastIndexOf("/");
					if (idx != -1)
						filename = versionInfo.fileUrl.substring(idx + 1);
					tmpFile = new File(dir, filename);
					if (tmpFile.exists())
						tmpFile.delete();
					fos = new FileOutputStream(tmpFile);
					// The buffer aims at about 50 reads, capped at 100 KiB. For example, 2,000,000
					// bytes gives 40,000, 10,000,000 gives 102,400, a 30-byte file gives 30, and
					// an unknown length (-1) gives 102,400.
					int bufSize = fileSize / 50;
					if (bufSize > 100 * 1024 || fileSize <= 0)
						bufSize = 100 * 1024;
					else if (bufSize <= 0)
						bufSize = fileSize;
					byte[] buffer = new byte[bufSize];
					int len;
					int total = 0;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						total += len;
						// Only app downloads with a known length report percent, for example
						// 1,000,000 of 2,000,000 gives 50. They pause 30 ms per read when there
						// are more than 50 reads and 40 ms otherwise.
						if (versionInfo == GlobalInfo.appVerInfo && fileSize > 0) {
							publishProgress(PROGRESS_UPGRADE, (int) ((float) total / fileSize * 100));
							if (fileSize / bufSize > 50)
								SystemClock.sleep(30);
							else
								SystemClock.sleep(40);
						}
					}
					fos.flush();
					fos.close();
					is.close();
					LogUtil.log(TAG + " write file total:" + total);
					// A short or empty download fails. With an unknown length, only an empty one
					// fails.
					if (total < fileSize || total == 0) {
						publishProgress(UPGRADE_FAIL);
						return null;
					}
					// Without a content length the size is known only now, and the app download
					// ends here.
					if (fileSize <= 0) {
						fileSize = total;
						if (versionInfo == GlobalInfo.appVerInfo)
							publishProgress(PROGRESS_UPGRADE, 100);
					}

					DataPacket.Version ver = null;
					if (versionInfo == GlobalInfo.restonVerInfo) {
						String deviceName = GlobalInfo.userInfo.bleDevice.deviceName;
						LogUtil.log(TAG + " upgrade deviceName:" + deviceName);
						// The summary's first version is built from the first two characters of
						// the bound device's name, each cast to a byte.
						ver = new DataPacket.Version((byte) deviceName.charAt(0), (byte) deviceName.charAt(1));
					} else if (versionInfo == GlobalInfo.pillowVerInfo) {
						String deviceName = GlobalInfo.userInfo.bleDevice.deviceName;
						LogUtil.log(TAG + " upgrade deviceName:" + deviceName);
						ver = new DataPacket.Version((byte) deviceName.charAt(0), (byte) deviceName.charAt(1));
					}
					if (versionInfo == GlobalInfo.restonVerInfo || versionInfo == GlobalInfo.pillowVerInfo) {
						// The new version must split on a dot into exactly two numbers, so "1.5"
						// gives major 1 and minor 5. Any other shape fails before anything is
						// sent.
						String[] devVerAry = String.valueOf(versionInfo.newVerCode).trim().split("\\.");
						if (devVerAry == null || devVerAry.length != 2) {
							publishProgress(UPGRADE_FAIL);
							return null;
						}
						int major = Integer.valueOf(devVerAry[0]);
						int minor = Integer.valueOf(devVerAry[1]);
						DataPacket.UpdateSummary summary = new DataPacket.UpdateSummary(ver, new DataPacket.Version((byte) (major & 0xff),
								(byte) (minor & 0xff)), fileSize, (int) (versionInfo.crcDes & 0xffffffff),
								(int) (versionInfo.crcBin & 0xffffffff));
						// Chunks are sent only after the device accepts the summary. Otherwise the
						// upgrade fails at once.
						if (bleHelper.sendUpdateSummary(summary, 1000, 4)) {
							int startIndex = 0;
							int length = (int) tmpFile.length();
							int remain = length;
							int timeOut = 3000;
							LogUtil.log(TAG + " sendUpdateSummary length:" + length);
							in = new FileInputStream(tmpFile);
							while (remain > 0) {
								// Chunks are 1024 bytes except the last. A 2500-byte file sends
								// 1024, 1024 and 452 bytes at offsets 0, 1024 and 2048, reporting
								// 40, 81 and 100 percent.
								byte[] buff = new byte[remain > 1024 ? 1024 : remain];
								in.read(buff);
								DataPacket.UpdateDetail detail = new DataPacket.UpdateDetail(startIndex, (short) (buff.length & 0xffff), buff);
								if (bleHelper.sendUpdateDetail(detail, timeOut, 5)) {
									startIndex += buff.length;
									remain -= buff.length;
									int progress = (int) ((float) (length - remain) / length * 100);
									if (progress == 100) {
										// After the last chunk the task waits 10 seconds. Then it
										// reports 100 directly, or reports 99 and reconnects
										// through socketHandler when the device server is an
										// OnlyRODeviceServerImpi.
										SystemClock.sleep(10 * 1000);
										 DeviceServer deviceServer = SleepApplication.getInstance()
										 .getDeviceServer();
										if (deviceServer != null
												&& deviceServer instanceof OnlyRODeviceServerImpi) {
											publishProgress(PROGRESS_UPGRADE, 99);
											LoginHelper.connAndLogin(socketHandler);
										} else {
											publishProgress(PROGRESS_UPGRADE, progress);
										}
									} else {
										publishProgress(PROGRESS_UPGRADE, progress);
									}

								} else {
									// A chunk the helper does not confirm stops the loop and
									// leaves remain above zero, which is reported as a failure
									// below.
									break;
								}
							}
							in.close();
							if (remain > 0) {
								publishProgress(UPGRADE_FAIL);
							}
							LogUtil.log(TAG + " sendUpdateDetail remain:" + remain);
						} else {
							publishProgress(UPGRADE_FAIL);
						}
					}
				} else {
					publishProgress(UPGRADE_FAIL);
				}
			} catch (IOException e) {
				e.printStackTrace();
				LogUtil.log(TAG + " upgrade fail-------:" + e.getMessage());
				publishProgress(UPGRADE_FAIL);
			} finally {
				// Runs on every path, including the early returns and exceptions. Streams still
				// null are skipped by closeQuietly.
				closeQuietly(is);
				closeQuietly(fos);
				closeQuietly(in);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int type = values[0];
			if (type == UPGRADE_FAIL) {
				// A device failure offers retry and a cancel button. An app failure offers only
				// retry.
				if (versionInfo == GlobalInfo.restonVerInfo || versionInfo == GlobalInfo.pillowVerInfo) {
					GlobalInfo.isBleDeviceUpgrading = false;
					tvTitle.setText(R.string.dev_upgrade_fail);
					tvMsg.setText(R.string.dev_upgrade_fail1);
					proBar.setVisibility(View.GONE);
					btnRetry.setVisibility(View.VISIBLE);
					btnFeedback.setVisibility(View.VISIBLE);
					btnFeedback.setText(R.string.cancel);
				} else {
					tvTitle.setText(R.string.app_upgrade_fail);
					tvMsg.setText(R.string.package_download_fail);
					proBar.setVisibility(View.GONE);
					btnRetry.setVisibility(View.VISIBLE);
					btnFeedback.setVisibility(View.GONE);
				}
			} else if (type == PROGRESS_UPGRADE) {
				setProgressText(type, values[1]);
				// 100 means success. Resetting updateType to 0 stops goBack from treating the
				// upgrade as forced.
				if (values[1] == 100) {
					versionInfo.updateType = 0;
					if (versionInfo == GlobalInfo.restonVerInfo || versionInfo == GlobalInfo.pillowVerInfo) {
						GlobalInfo.isBleDeviceUpgrading = false;
						tvMsg.setText(R.string.dev_upgrade_success);
						btnRetry.setVisibility(View.VISIBLE);
						btnRetry.setText(R.string.ok);
						btnFeedback.setVisibility(View.GONE);
						GlobalInfo.userInfo.bleDevice.versionCode = versionInfo.newVerCode;
						GlobalInfo.userInfo.bleDevice.versionName = versionInfo.newVerName;
						// The new version is copied into whichever shared record matches the bound
						// device's type, 1 or 3.
						if(GlobalInfo.userInfo.bleDevice.deviceType==1){
							GlobalInfo.restonVerInfo.curVerCode = versionInfo.newVerCode;
							GlobalInfo.restonVerInfo.curVerName = versionInfo.newVerName;
						}else if(GlobalInfo.userInfo.bleDevice.deviceType==3){
							GlobalInfo.pillowVerInfo.curVerCode = versionInfo.newVerCode;
							GlobalInfo.pillowVerInfo.curVerName = versionInfo.newVerName;
						}
						LogUtil.log(TAG + " upgrade ok ver:" + versionInfo + ",bleDevice:"
								+ GlobalInfo.userInfo.bleDevice+",pillowVerInfo:"+GlobalInfo.pillowVerInfo);
						HashMap<String, String> args = new HashMap<String, String>();
						args.put("deviceType", String.valueOf(GlobalInfo.userInfo.bleDevice.deviceType));
						args.put("deviceId", GlobalInfo.userInfo.bleDevice.deviceId);
						args.put("deviceVersion", String.valueOf(versionInfo.newVerName));
						// Reports the device's new version in the background.
						new UploadDeviceVersionTask(args).execute();
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Opens the downloaded package with the system installer, then clears the
						// app's activity stack.
						intent.setDataAndType(Uri.fromFile(tmpFile), "application/vnd.android.package-archive");
						startActivity(intent);
						SleepApplication.getScreenManager().popAllActivity();
					}
				}
			}
		}

	}
}
