/*
 * Serializable base whose TAG field holds the runtime subclass's simple name.
 */
package com.pelrerex.pro.bean;

import java.io.Serializable;

/**
 * 请求响应基础bean
 */
public class BaseBean implements Serializable{
	public String TAG= getClass().getSimpleName();
	
}
