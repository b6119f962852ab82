// Stand-in for the umeng social SDK's sign-in handler (com.umeng.socialize.sso.UMSsoHandler): it is
// registered with the config but starts no sign-in.
package com.umeng.socialize.sso;

import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SocializeConfig;

public class UMSsoHandler {
	protected final Context context;

	public UMSsoHandler(Context context) {
		this.context = context;
	}

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().addHandler(this);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
