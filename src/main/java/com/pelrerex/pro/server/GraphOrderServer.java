/*
 * Declares reading order data as bytes and saving it from a string.
 */
package com.pelrerex.pro.server;

public interface GraphOrderServer {
	 byte[] getOrderData();
	 void saveOrder(String orderData);
}
