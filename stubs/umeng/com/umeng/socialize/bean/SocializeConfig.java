// Stand-in for the umeng social SDK's config (com.umeng.socialize.bean.SocializeConfig): keeps the
// sign-in handlers added to it; none of them ever starts a sign-in.
package com.umeng.socialize.bean;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

public class SocializeConfig {
	private static final SocializeConfig config = new SocializeConfig();
	private final List<UMSsoHandler> handlers = new ArrayList<UMSsoHandler>();
	private final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();
	private boolean toast = true;

	public static SocializeConfig getSocializeConfig() {
		return config;
	}

	public void closeToast() {
		toast = false;
	}

	public void supportAppPlatform(Context context, SHARE_MEDIA media, String descriptor, boolean sso) {
		if (!platforms.contains(media)) {
			platforms.add(media);
		}
	}

	public void addHandler(UMSsoHandler handler) {
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	// A handler answers a request code only while it has a sign-in running, which never happens here.
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
