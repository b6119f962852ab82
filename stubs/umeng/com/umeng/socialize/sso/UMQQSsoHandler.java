// Stand-in for the umeng social SDK's QQ handler (com.umeng.socialize.sso.UMQQSsoHandler).
package com.umeng.socialize.sso;

import android.content.Context;

public class UMQQSsoHandler extends UMSsoHandler {
	public UMQQSsoHandler(Context context, String appId, String appKey) {
		super(context);
	}
}
