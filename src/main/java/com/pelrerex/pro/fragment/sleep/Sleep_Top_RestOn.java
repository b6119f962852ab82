/*
 * Drives the sleep screen's top panel for a device served by OnlyRODeviceServerImpi, where the
 * music checkbox is the one control. User changes to the checkbox are sent to the device; when a
 * request fails, musicCB posts Result_Toggle and the handler flips the box back. Changes made by
 * code are wrapped in setTag("ron") and setTag(null) so the listener recognises them and does not
 * send them again. Music state queries come back to the handler as GetSleepHelper and go to
 * initDeviceModel.
 */
package com.pelrerex.pro.fragment.sleep;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SleepTipsHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

public class Sleep_Top_RestOn extends Sleep_Top {

    /**
     * Handler message codes: Result_Toggle restores the checkbox after a failed request, and
     * GetSleepHelper carries the result of a music state query.
     */
    private final byte Result_Toggle = 1;
    private final byte GetSleepHelper = 2;

    /**
     * Last state chosen by the user, which musicCB reads to work out the state to restore.
     */
    private boolean isChecked;
    boolean isSleepLocal;

    private SleepCallBack musicCB;
    private Handler handler;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    private OnlyRODeviceServerImpi deviceServer;

    public Sleep_Top_RestOn(View v, MainActivity activity, short DeviceType, SleepAnimUtill sleepAnimUtill, SleepCallBack cb) {
        super(v, activity, DeviceType, sleepAnimUtill, cb);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case Result_Toggle: {
                        // arg2 is the opposite of the requested state, set in musicCB, so a failed
                        // request to check the box leaves it unchecked.
                        boolean b = msg.arg2 > 0;
                        cbMusic.setTag("ron");
                        cbMusic.setChecked(b);
                        cbMusic.setTag(null);
                        break;
                    }
                    case GetSleepHelper:
                        initDeviceModel(msg.arg1 == 1);
                        break;
                }
            }
        };
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.log("sleep_top_reston onCheckedChangeListener-----------tag:" +
                        buttonView.getTag() + ",isChecked:" + isChecked);
                // A "ron" tag means the change came from code and must not be sent; the callers
                // clear the tag again afterwards, because setChecked fires this listener only when
                // the state actually changes.
                if (buttonView.getTag() != null && buttonView.getTag().toString().equals("ron")) {
                    buttonView.setTag(null);
                } else {
                    Sleep_Top_RestOn.this.isChecked = isChecked;
                    if (deviceServer != null) {
                        // Checking sends action 0 with a third argument of 1; unchecking sends 2
                        // with 0.
                        deviceServer.actionSleepHelper(isChecked ? (byte) 0 : (byte) 2, (byte) -1, isChecked ? (byte) 1 : (byte) 0, musicCB);
                    }
                }
            }
        };

        musicCB = new SleepCallBack() {
            @Override
            public void sleepCallBack(int result, Object obj) {
                // Result 0 leaves the box as the user set it, and any other result posts a revert.
                // Example: the user checks the box, so isChecked is true, arg2 becomes 0, and the
                // handler unchecks it.
                switch (result) {
                    case 0:
                        break;
                    default:
                        handler.obtainMessage(Result_Toggle, toggleBtn.getId(), isChecked ? 0 : 1, obj).sendToTarget();
                        break;
                }
            }
        };
        deviceServer = (OnlyRODeviceServerImpi) SleepApplication.getScreenManager().getDeviceServer();
        initView(v);
    }

    @Override
    public void beginGetRealData(boolean beginGetRealData) {
        // Only a start request acts: it switches the panel to sleeping and asks the device whether
        // music is playing, passing the answer through the handler.
        if (beginGetRealData) {
            beginSleep(true);
            deviceServer.isMusicPlaying(new SleepCallBack() {
                @Override
                public void sleepCallBack(int result, Object obj) {
                    handler.obtainMessage(GetSleepHelper, result, 0).sendToTarget();

                }
            });
        }
    }

    @Override
    public void beginSleep(boolean isSleep) {
        isSleepLocal = isSleep;
        if (isSleep) {
            tv_tip.setText(getTips());
        } else {
            tv_tip.setText(SleepTipsHelper.getRandomSleepTip());
            // On stop, the music controls are hidden and the box is unchecked without sending a
            // request.
            setPlayMusicVisiable(false);
            cbMusic.setTag("ron");
            cbMusic.setChecked(false);
            cbMusic.setTag(null);
        }
    }

    private void initView(View v) {
        toggleBtn.setVisibility(View.INVISIBLE);
        cbMusic.setOnCheckedChangeListener(onCheckedChangeListener);
        setPlayMusicVisiable(false);
        showEvronment(false);
    }


    public void initDeviceModel(boolean isPlay) {

    }

    @Override
    public void onDestroyView() {
        // Stops the real-data stream only when the collect state reports 1.
        if (deviceServer != null) {
            if (deviceServer.getCollectState() == 1) {
                deviceServer.lookRealData(false, (short) 1, null);
            }
        }
    }

    @Override
    public String getStringAddress() {
        return null;
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public void judgeException(int result) {
        // Only result 101 is handled. With a bound BLE device it shows the unconnected label and
        // reports a connection exception to the activity; otherwise it shows the not-bound text.
        // Other codes are ignored.
        switch (result) {
            case 101:
                if (GlobalInfo.userInfo.bleDevice != null) {
                    showMsgStart.setVisibility(View.VISIBLE);
                    ivSleepLabel.setImageResource(R.drawable.btn_unconnect_text);
                    main.addConnectException();
                } else {
                    showMsgStart.setVisibility(View.VISIBLE);
                    showMsgStart.setText(R.string.not_bind_device);
                }
                break;
        }
    }


    @Override
    public void sleepHelperChange(boolean lightState, boolean musiceState) {
        // Applies the music state reported by the device under the "ron" tag so it is not sent
        // back; the light state is ignored.
        cbMusic.setTag("ron");
        cbMusic.setChecked(musiceState);
        cbMusic.setTag(null);
    }

    @Override
    public void QuaryDeviceWorkModel(boolean b) {
        deviceServer.isMusicPlaying(new SleepCallBack() {
            @Override
            public void sleepCallBack(int result, Object obj) {
                handler.obtainMessage(GetSleepHelper, result, 0).sendToTarget();

            }
        });
    }

    @Override
    public void onClickSleepSuccess() {

    }
}
