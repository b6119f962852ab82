/*
 * Saves a comma-separated draw-order string in a private SharedPreferences file and turns it back
 * into a byte array. When needEvrion is false the saved value is ignored and "1,2,3" is used;
 * otherwise "1,2,3,4,5,6,7" is the default when nothing is saved.
 */
package com.pelrerex.pro.server.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelrerex.pro.server.GraphOrderServer;

public class DayGrphOrderServerImpi implements GraphOrderServer {
	private SharedPreferences orderSP;
	private String SPNAME = "orderSP";
	private String orderName = "orderName";
	private boolean needEvrion;

	public DayGrphOrderServerImpi(Context context,boolean flag) {
		orderSP = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		needEvrion=flag;
	}

	@Override
	public void saveOrder(String orderstr) {
		SharedPreferences.Editor edit = orderSP.edit();
		edit.putString(orderName, orderstr);
		// commit writes synchronously, so a following getOrderData sees the new value.
		edit.commit();
	}
	@Override
	public byte[] getOrderData() {
		byte[] orderData = null;
		String drawOrderString = orderSP.getString(orderName, "1,2,3,4,5,6,7");
		if(!needEvrion){
			drawOrderString = "1,2,3";
		}
		if (!TextUtils.isEmpty(drawOrderString)) {
			// For example, "3,1,2" gives {3,1,2}. An empty middle piece as in "1,,2" leaves 0 at
			// that index, while a non-numeric piece or a value over 127 makes parseByte throw
			// NumberFormatException.
			String[] drawOrders = drawOrderString.split(",");
			if (null != drawOrders && drawOrders.length > 0) {
				orderData = new byte[drawOrders.length];
				for (int i = 0; i < drawOrders.length; i++) {
					if(!TextUtils.isEmpty(drawOrders[i]))
					orderData[i] = Byte.parseByte(drawOrders[i]);
				}
			}
		}
		return orderData;
	}

	

}
