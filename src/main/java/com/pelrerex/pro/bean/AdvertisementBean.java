/*
 * Holds one advertisement entry and converts it to and from a JSON object string:
 * getAdvertisementBeanJson writes the fields by hand, and getAdvertisementFromJson reads them back
 * with org.json's lenient opt getters.
 */
package com.pelrerex.pro.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementBean {
	/**
	 * Instance field holding the runtime class's simple name, so it also appears in toString
	 * output.
	 */
	protected final String TAG = getClass().getSimpleName();
	public int channelId;
	public String creatTime;
    public String updateTime;
    public String content;
    public int id;
    public int contentStatus;
    public String imageHref;
    public String imageUrl;
    public int sortNum;
    
    @Override
    public String toString() {
    	return "AdvertisementBean [TAG=" + TAG + ", channelId=" + channelId
				+ ", creatTime=" + creatTime + ", updateTime=" + updateTime
				+ ", content=" + content + ", id=" + id + ", contentStatus="
				+ contentStatus + ", imageHref=" + imageHref + ", imageUrl="
				+ imageUrl + ", sortNum=" + sortNum + "]";
    }
    
    /**
     * A null bean gives an empty string. String fields pass through String.valueOf before quoting,
     * so a null imageUrl is written as the text "null" and reads back as that four-letter string,
     * not as null.
     */
    public static String getAdvertisementBeanJson(AdvertisementBean advertisementBean){
		StringBuilder sb = new StringBuilder();
		if(advertisementBean != null){
			sb.append("{");
			sb.append("\"channelId\": "+advertisementBean.channelId+",");
			sb.append("\"creatTime\": "+JSONObject.quote(String.valueOf(advertisementBean.creatTime))+",");
			sb.append("\"content\": "+JSONObject.quote(String.valueOf(advertisementBean.content))+",");
			sb.append("\"id\":"+advertisementBean.id+",");
			sb.append("\"contentStatus\":"+advertisementBean.contentStatus+",");
			sb.append("\"imageHref\":"+JSONObject.quote(String.valueOf(advertisementBean.imageHref))+",");
			sb.append("\"imageUrl\":"+JSONObject.quote(String.valueOf(advertisementBean.imageUrl))+",");
			sb.append("\"sortNum\":"+advertisementBean.sortNum+",");
			sb.append("\"updateTime\":"+JSONObject.quote(String.valueOf(advertisementBean.updateTime)));
			sb.append("}");
		}
		return sb.toString();
	}
	
	public static AdvertisementBean getAdvertisementFromJson(String json){
		AdvertisementBean bean = null;
		// Null or empty input returns null without any parsing.
		if(!TextUtils.isEmpty(json)){
			try {
				// The bean is created before parsing, so malformed JSON still returns a bean with
				// default field values after the stack trace is printed.
				bean = new AdvertisementBean();
				JSONObject jsonObject = new JSONObject(json);
				// Missing keys do not throw: optInt yields 0 and optString yields an empty string.
				bean.channelId=jsonObject.optInt("channelId");
				bean.creatTime=jsonObject.optString("creatTime");
				bean.content=jsonObject.optString("content");
				bean.id=jsonObject.optInt("id");
				bean.contentStatus=jsonObject.optInt("contentStatus");
				bean.imageHref=jsonObject.optString("imageHref");
				bean.imageUrl=jsonObject.optString("imageUrl");
				bean.sortNum=jsonObject.optInt("sortNum");
				bean.updateTime=jsonObject.optString("updateTime");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bean;
	}
}
