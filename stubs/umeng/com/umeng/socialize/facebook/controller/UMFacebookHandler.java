// Stand-in for the umeng social SDK's Facebook handler (com.umeng.socialize.facebook.controller.UMFacebookHandler).
package com.umeng.socialize.facebook.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMFacebookHandler extends UMSsoHandler {
	public UMFacebookHandler(Context context) {
		super(context);
	}
}
