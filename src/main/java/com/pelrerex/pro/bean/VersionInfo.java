/*
 * Serializable holder for the current and pending version codes, names and update details. clear
 * resets everything, while clearCurVerInfo resets only the current pair.
 */
package com.pelrerex.pro.bean;

import java.io.Serializable;

public class VersionInfo implements Serializable{
    public float curVerCode; // 当前版本号
    public String curVerName; // 当前版本名称
    public float newVerCode; // 待下载的新版本代号
    public String newVerName; // 待下载的新版本名称
    
    public String updateInfo;
    public String fileUrl;
    
    public int updateType;
    public long crcBin;
    public long crcDes;
    
    private static final long serialVersionUID = 1L;
    
    public void clear(){
    	curVerCode=0;
    	curVerName=null;
    	newVerCode=0;
    	newVerName=null;
    	updateInfo=null;
    	fileUrl=null;
    	// Unlike the other numeric fields, updateType resets to -1, not 0.
    	updateType=-1;
    	crcBin=0;
    	crcDes=0;
    }
    
    public void clearCurVerInfo(){
    	curVerCode=0;
    	curVerName=null;
    }
    
    public String toString(){
    	return "curVerCode:"+curVerCode+",newVerCode:"+newVerCode+",newVerName:"+newVerName+",updateType:"+updateType;
    }
}
