/*
 * Fetches the advertisement list from the server on a background thread, parses each entry into an
 * AdvertisementBean and publishes the result in the shared GlobalInfo.advertisementList. The list
 * is also saved in the "advertisement" SharedPreferences file: one JSON string per ad under the
 * 1-based keys "1".."n", plus the count under "num". getAdvertisement reads these entries back,
 * keeping only ads whose image is already on the SD card. When the server reports success with no
 * ads, the cached list is loaded, the local images deleted and the saved entries removed, so the
 * app is left with no ads.
 */
package com.pelrerex.pro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.bean.AdvertisementBean;
import com.pelrerex.pro.config.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告工具类
 * 
 * 
 */
public class AdvertisementUtil {

	protected final String TAG = getClass().getSimpleName();

	Handler handler;

	/**
	 * 初始化的handler
	 * 
	 * @param handler
	 */
	public AdvertisementUtil(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 从网络上获取广告
	 * 
	 * @param context
	 */
	public void getAdvertisementFromWeb(final Context context) {
		// The request and parsing run on a new thread, so the caller returns at once. Any network
		// or JSON exception is caught and only printed, and global state stays as it was at the
		// step that failed.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("size", "720x1280");// （中号 宽度,高度
													// 参数格式：929x1446）客户端手机的分辨率
					String res = HttpUtil.sendPost(WebUrlConfig.URL_LOAD_ADVERTISEMENT, params);
					LogUtil.log(TAG + " getAdvertisementFromWeb res:" + res);
					// A null or empty response stops here, before the cached list or the
					// preferences are touched.
					if (TextUtils.isEmpty(res)) {
						return;
					}
					JSONObject jsonO = new JSONObject(res);
					// A missing status defaults to -1, so only an explicit 0 counts as success.
					// Any other status leaves the ads and preferences unchanged.
					int status = jsonO.optInt("status", -1);
					ArrayList<AdvertisementBean> advertisementList = new ArrayList<AdvertisementBean>();
					if (status == 0) {
						JSONObject jsonData = jsonO.optJSONObject("data");
						GlobalInfo.AboutWebUrl = jsonData.optString("about");
						JSONArray jsonChannelAds = jsonData.optJSONArray("channelAds");
						// A missing "channelAds" array maps to -1, so it takes the same "no ads"
						// branch as an empty array.
						int len = (jsonChannelAds == null ? -1 : jsonChannelAds.length());
						if (len > 0) {
							for (int i = 0; i < len; i++) {
								AdvertisementBean advertisementBean = new AdvertisementBean();
								JSONObject jsonChannAd = (JSONObject) jsonChannelAds.get(i);
								advertisementBean.channelId = jsonChannAd.optInt("channelId");
								advertisementBean.creatTime = jsonChannAd.optString("creatTime");
								advertisementBean.content = jsonChannAd.optString("content");
								advertisementBean.id = jsonChannAd.optInt("id");
								advertisementBean.contentStatus = jsonChannAd.optInt("contentStatus");
								advertisementBean.imageHref = jsonChannAd.optString("imageHref");
								advertisementBean.imageUrl = jsonChannAd.optString("imageUrl");
								advertisementBean.sortNum = jsonChannAd.optInt("sortNum");
								advertisementBean.updateTime = jsonChannAd.optString("updateTime");
								advertisementList.add(advertisementBean);
							}

							// The global list must be assigned before saveAdvertisement, because
							// that method reads GlobalInfo.advertisementList rather than a
							// parameter.
							GlobalInfo.advertisementList = advertisementList;
							saveAdvertisement(context);
							ImageLoadUtil imageLoadUtil = new ImageLoadUtil();
							imageLoadUtil.loadImageWithoutThread();
						} else {
							// 需要先从sp中取出广告,为了对比图片是否还在SD卡上
							getAdvertisement(context);
							// 当一个广告都没有时把图片删除
							new ImageLoadUtil().deleteLocalAdsImage();
							// 当一个广告都没有时把sp清空
							SharedPreferences sp = context.getSharedPreferences("advertisement", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							// The keys removed are "1".."count", counted from the list
							// getAdvertisement just rebuilt. For example, count 3 removes "1", "2"
							// and "3", and then "num".
							int count = GlobalInfo.advertisementList.size();
							for (int i = 0; i < count; i++) {
								editor.remove(i + 1 + "");
							}
							editor.remove("num");// 广告的数目
							editor.commit();
							GlobalInfo.advertisementList.clear();

						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();

	}

	/**
	 * 将获取到的广告存放到sp
	 */
	public void saveAdvertisement(Context context) {
		// Writes ad i under key i+1. For example, three ads are stored under "1", "2" and "3",
		// with "num" set to 3.
		SharedPreferences sharedPreferences = context.getSharedPreferences("advertisement", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// With a null list, nothing is written or committed.
		if (GlobalInfo.advertisementList != null) {
			for (int i = 0; i < GlobalInfo.advertisementList.size(); i++) {
				AdvertisementBean advertisementBean = GlobalInfo.advertisementList.get(i);
				String advertisementJson = AdvertisementBean.getAdvertisementBeanJson(advertisementBean);
				editor.putString(i + 1 + "", advertisementJson);
			}
			editor.putInt("num", GlobalInfo.advertisementList.size());
			editor.commit();
		}
	}

	/**
	 * 从sp中获取广告列表
	 */
	public void getAdvertisement(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("advertisement", Context.MODE_PRIVATE);
		// With no "num" saved, the count is 0, and the result is an empty list rather than null.
		int num = sharedPreferences.getInt("num", 0);
		// Replaces the global list even when nothing is stored, so callers always see a fresh
		// list.
		GlobalInfo.advertisementList = new ArrayList<AdvertisementBean>();
		for (int i = 0; i < num; i++) {
			String advertisementString = sharedPreferences.getString(i + 1 + "", "");
			if (!advertisementString.isEmpty()) {
				AdvertisementBean advertisementBean = new AdvertisementBean();
				advertisementBean = AdvertisementBean.getAdvertisementFromJson(advertisementString);
				Bitmap bitmap = ImageLoadUtil.getBitmapFromSd(advertisementBean.imageUrl);
				// An ad is kept only if its image bitmap loads from SD. The rebuilt list can
				// therefore be shorter than "num".
				if (bitmap != null) {
					GlobalInfo.advertisementList.add(advertisementBean);
				}
			}
		}

	}
}
