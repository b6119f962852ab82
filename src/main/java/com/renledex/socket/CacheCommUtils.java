/*
 * Keeps pending socket requests keyed by message id, each stamped in whole seconds when putCache
 * stores it. getCache hands an entry over by removing it, while a background thread started by
 * startWork scans every 5 seconds and evicts entries older than 8 seconds, calling their callback
 * with null. finishCache stops that thread and calls back every remaining entry with null but
 * leaves them in the map; the next startWork clears them without callbacks.
 */
package com.renledex.socket;

import android.os.SystemClock;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheCommUtils {
	private static final String TAG = CacheCommUtils.class.getSimpleName();
	private volatile boolean activeIsRun = false;
	public boolean isWorking() {
		return activeIsRun;
	}


	
	/**
	 * 清除缓存的线程
	 */
	private volatile Thread removeCacheThread;
	/**
	 * 清除过期缓存的Runnable
	 */
	private Runnable removeCachRun = new Runnable() {
		public void run() {
			// The identity check makes an older thread exit once finishCache or a later startWork
			// has replaced or cleared removeCacheThread.
			while(activeIsRun && Thread.currentThread()==removeCacheThread){
				Set<Map.Entry<Integer, CacheBean>> set = hashmap.entrySet(); 
				Iterator<Map.Entry<Integer, CacheBean>> it = set.iterator(); 
				while (it.hasNext()) { 
					Map.Entry<Integer, CacheBean> entry = it.next(); 
					Integer key = entry.getKey(); 
					CacheBean bean= hashmap.get(key);
					Date now=new Date();
					int nowtime=(int) (now.getTime()/1000);
					// remove(key, bean) succeeds only if the key still maps to this exact bean, so
					// an entry already taken by getCache or replaced by putCache gets no timeout
					// callback. Example: stored at second 100, kept at 108 because 8 is not above
					// 8, evicted at 109 or later; with the 5-second pause a timeout fires about 9
					// to 14 seconds after putCache.
					if(bean!=null && (nowtime-bean.getHappenTime()>8) && hashmap.remove(key, bean)){
						LogUtil.log(TAG+" removeCachRun timeout------bean:"+bean);
						if(bean.cb!=null){
							bean.cb.callBack(null);
						}
						
					}
				}

				// SystemClock.sleep ignores interrupts, so the interrupt in finishCache does not
				// wake the thread; it stops after this pause, when the loop condition is checked
				// again.
				SystemClock.sleep(5000);
			}
		}
	};
	/**
	 * 网络请求的缓存
	 */
	private  ConcurrentHashMap<Integer,CacheBean>  hashmap = new ConcurrentHashMap<Integer,CacheBean>();

	
	
	/**
	 * 开始运行
	 */
	public  void startWork(){
		if(!isWorking()){
			// Drops leftovers from an earlier run without calling their callbacks.
			clearCache();
			LogUtil.log(TAG+" startWork--------------");
			activeIsRun=true;
			removeCacheThread= new Thread(removeCachRun);
			removeCacheThread.start();
		}
	}
	
	public void finishCache() {
		activeIsRun=false;
		if (removeCacheThread != null) {
			try {
				removeCacheThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		removeCacheThread=null;
		removeAllCach();
	}
	
	/**
	 * 添加缓存
	 */
	public void putCache(int MsgId,short markFirst,short markSecond,SocketCallBack cb) {
		Date now = new Date();
		
		int happenTime = (int) (now.getTime()/1000);
		CacheBean cache = new CacheBean(markFirst, markSecond, happenTime, cb);
		// Putting the same MsgId again replaces the older bean, whose callback then never fires
		// from this class.
		hashmap.put(MsgId, cache);
	}
	/**
	 * 获取缓存
	 * @param serierNum
	 * @return
	 */
	public CacheBean getCache(int serierNum ){
		CacheBean ch = null;
		boolean contain = hashmap.containsKey(serierNum);
		if (contain) {
			// remove returns null if the timeout thread evicted the entry after the containsKey
			// check, so callers must handle null either way.
			ch = hashmap.remove(serierNum);
		}
		return ch;
	}
	/**
	 * 判断时是否有此缓存
	 * @param serirealNum
	 * @return
	 */
	public boolean cacheIsExit(int serirealNum ){
		return hashmap.containsKey(serirealNum);
	}
	/**
	 * 清除所有的缓存
	 */
	public void clearCache() {
		hashmap.clear();
	}
	/**
	 * 以空结果回调所有缓存的请求
	 */
	public void removeAllCach() {
		Set<Map.Entry<Integer, CacheBean>> set = hashmap.entrySet(); 
		Iterator<Map.Entry<Integer, CacheBean>> it = set.iterator(); 
		while (it.hasNext()) { 
			Map.Entry<Integer, CacheBean> entry = it.next(); 
			Integer key = entry.getKey(); 
			// The map is read again because the timeout thread may have removed the key since the
			// iterator saw it; a null bean is skipped.
			CacheBean bean= hashmap.get(key);
			if(bean!=null && bean.cb!=null){
				bean.cb.callBack(null);
			}
		}
	}
	

	/**
	 * Holds the two codes given to putCache, the callback and the second at which the request was
	 * stored.
	 */
	public static  class CacheBean{
		private SocketCallBack cb;
		
		private short MsgCode;
		private short NoticeCode;
		private int happenTime;
		
		
	
		public CacheBean(short markFirst ,short markSecond, int happenTime, SocketCallBack cb) {
			super();
			this.cb = cb;
			MsgCode = markFirst;
			NoticeCode = markSecond;
			this.happenTime = happenTime;
		}
		
		public short getNoticeCode() {
			return NoticeCode;
		}

		public void setNoticeCode(short noticeCode) {
			NoticeCode = noticeCode;
		}

		public short getMsgCode() {
			return MsgCode;
		}

		public void setMsgCode(short msgCode) {
			MsgCode = msgCode;
		}

		public int getHappenTime() {
			return happenTime;
		}
		public void setHappenTime(int happenTime) {
			this.happenTime = happenTime;
		}
		public SocketCallBack getCb() {
			return cb;
		}
		public void setCb(SocketCallBack cb) {
			this.cb = cb;
		}

		@Override
		public String toString() {
			return "CacheBean [MsgCode=" + MsgCode + ", NoticeCode="
					+ NoticeCode + ", happenTime=" + happenTime + ",date:"+LogUtil.DATE_FORMAT.format(new Date(happenTime*1000L))+"]";
		}
		

	}

}
