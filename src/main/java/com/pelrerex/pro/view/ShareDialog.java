package com.pelrerex.pro.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.steward.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Shares the report text through one of the platforms MainActivity set up on the share
 * service (WeChat Moments and QQ in Simplified Chinese, else Facebook, Twitter and WeChat
 * Moments), and tells whether it was shared.
 */
public class ShareDialog extends Dialog {

	public ShareDialog(final Activity activity, final UMSocialService controller) {
		super(activity, android.R.style.Theme_Holo_Light_Dialog);
		setTitle(R.string.share_title);
		final SHARE_MEDIA[] medias;
		String[] names;
		if (SleepUtil.isSimpleChinese(activity)) {
			medias = new SHARE_MEDIA[] { SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ };
			names = new String[] { activity.getString(R.string.share_weixin_circle),
					activity.getString(R.string.share_qq) };
		} else {
			medias = new SHARE_MEDIA[] { SHARE_MEDIA.FACEBOOK, SHARE_MEDIA.TWITTER,
					SHARE_MEDIA.WEIXIN_CIRCLE };
			names = new String[] { activity.getString(R.string.share_facebook),
					activity.getString(R.string.share_twitter),
					activity.getString(R.string.share_weixin_circle) };
		}
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				controller.setShareContent(activity.getString(R.string.share_content));
				controller.postShare(activity, medias[position], new SocializeListeners.SnsPostListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(SHARE_MEDIA media, int eCode, SocializeEntity entity) {
						Toast.makeText(activity, eCode == StatusCode.ST_CODE_SUCCESSED ? R.string.share_success
								: R.string.share_fail, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		setContentView(list);
	}
}
