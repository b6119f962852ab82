/*
 * Lists nearby Wi-Fi networks, strongest signal first, and returns the one the user picks to the
 * caller. removeHideWiFiAndSort filters and sorts the scan results. It runs first on the results
 * the system already holds in initUI, then again on each scan broadcast caught by wifiReceiver,
 * which initUI registers and onDestroy unregisters. Tapping a network finishes with RESULT_OK,
 * carrying "ssid" and "safeWayIdx". The last row opens AddNetworkActivity, and its OK result is
 * passed through unchanged.
 */
package com.pelrerex.pro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.steward.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WifiListActivity extends BaseActivity{
	/**
	 * Request code for AddNetworkActivity; onActivityResult forwards only its RESULT_OK.
	 */
	private static final int REQCODE_ADD_WIFI=100;
	private ListView listView;
	private WiFiAdapter wifiAdapter;
	private WifiManager wifiManager;
	private LayoutInflater inflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifilist);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView)findViewById(R.id.iv_left);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		listView=(ListView)findViewById(R.id.list);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		listView.setOnItemClickListener(itemClickListener);
	}
	
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row type decides the action, because the last row has no ScanResult and getItem
			// would index past the list for it.
			int itemType=wifiAdapter.getItemViewType(position);
			switch (itemType) {
			case WiFiAdapter.ITEM_TYPE_SR:
				ScanResult sr=wifiAdapter.getItem(position);
				Intent data=new Intent();
				data.putExtra("ssid", sr.SSID);
				// safeWayIdx is 1 for a network whose capabilities mention WPA or WEP, and 0
				// otherwise.
				data.putExtra("safeWayIdx", getSafeWayIdx(sr));
				setResult(RESULT_OK, data);
				exit();
				break;
			case WiFiAdapter.ITEM_TYPE_MENU:
				startActivity4Result(AddNetworkActivity.class, REQCODE_ADD_WIFI);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		
		tvTitle.setText(R.string.title_select_wifi);

		wifiManager= (WifiManager) getSystemService(Context.WIFI_SERVICE);
		inflater=getLayoutInflater();
		
		// Scanning needs Wi-Fi on, so it is switched on first if it is off.
		if(!wifiManager.isWifiEnabled()){
			wifiManager.setWifiEnabled(true);
		}
		// The first list is whatever results the system already holds; the fresh scan started
		// below replaces it through wifiReceiver.
		List<ScanResult>list=removeHideWiFiAndSort(wifiManager.getScanResults());
		wifiAdapter=new WiFiAdapter(list);
		listView.setAdapter(wifiAdapter);
		// Registered before startScan so the results broadcast from this scan is received.
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();
	}
	
	/**
	 * Edits the given list in place. It drops networks with an empty SSID and any SSID containing
	 * "Pelrerex Nox", then sorts them. A null list is returned as null, and the adapter counts it
	 * as empty.
	 */
	private List<ScanResult> removeHideWiFiAndSort(List<ScanResult> list){
		int size= list==null?0:list.size();
		LogUtil.log(TAG+" removeHideWiFiAndSort size:"+size);
		if(size>0){
			// Removing through the iterator avoids the ConcurrentModificationException that
			// list.remove inside the loop would raise.
			Iterator<ScanResult> iter= list.iterator();
			while(iter.hasNext()){
				ScanResult sr=iter.next();
				if(TextUtils.isEmpty(sr.SSID) || sr.SSID.indexOf("Pelrerex Nox")!=-1){
					iter.remove();
				}
			}
			Collections.sort(list, comparator);
			return list;
		}
		return list;
	}
	
	/**
	 * Sorts by level, highest first; level is in dBm, so -40 comes before -70. Equal levels return
	 * 0 and keep their order, because Collections.sort is stable.
	 */
	private Comparator<ScanResult> comparator=new Comparator<ScanResult>() {
		@Override
		public int compare(ScanResult sRes1, ScanResult sRes2) {
			if(sRes1.level<sRes2.level){
				return 1;
			}else if(sRes1.level>sRes2.level){
				return -1;
			}
			return 0;
		}
	};
	
	@Override
	public void onSleepClick(View v) {
		if(v==ivLeft){
			exit();
		}
	}

	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Each scan broadcast rebuilds the filtered list and swaps it into the adapter before
        	// the redraw.
        	List<ScanResult>list=removeHideWiFiAndSort(wifiManager.getScanResults());
        	wifiAdapter.setData(list);
        	wifiAdapter.notifyDataSetChanged();
        }
    };
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Pairs with the registerReceiver call in initUI.
    	unregisterReceiver(wifiReceiver);
    }
	
	/**
	 * Shows one row per ScanResult plus a final menu row; both use the same layout and differ only
	 * in text, icon and icon right margin.
	 */
	class WiFiAdapter extends BaseAdapter{
		static final int ITEM_TYPE_SR=0;
		static final int ITEM_TYPE_MENU=1;
		private List<ScanResult> list;
		int itemRightMargin=0;
		int menuRightMargin=0;
		
		WiFiAdapter(List<ScanResult> list){
			this.list=list;
			this.itemRightMargin=mContext.getResources().getDimensionPixelSize(R.dimen.activity_margin);
			menuRightMargin=mContext.getResources().getDimensionPixelSize(R.dimen.dp30);
		}
		
		public void setData(List<ScanResult> list){
			this.list=list;
		}
		
		// scan results plus the trailing "other network" entry
		@Override
		public int getCount() {
			// A null or empty list still gives one row, the menu; 3 results give 4 rows, with
			// position 3 as the menu.
			return (list==null?0:list.size())+1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return position==getCount()-1?ITEM_TYPE_MENU:ITEM_TYPE_SR;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public ScanResult getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView=inflater.inflate(R.layout.list_wifi_item, null);
				holder=new ViewHolder();
				holder.tvName=(TextView)convertView.findViewById(R.id.tv_name);
				holder.ivIcon=(ImageView) convertView.findViewById(R.id.iv_icon);
				convertView.setTag(holder);
			}else {
				holder=(ViewHolder)convertView.getTag();
			}
			int itemType=getItemViewType(position);
			// A recycled view may have held either row type, so each branch sets the right margin
			// and the params are set back to apply it.
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)holder.ivIcon.getLayoutParams();
			switch (itemType) {
			case ITEM_TYPE_SR:
				ScanResult item=getItem(position);
				holder.tvName.setText(item.SSID);
				// level is a negative dBm value and its absolute value picks the icon: -85 gives
				// 85, which is above 80, and -45 gives 45, the lowest band.
				setWifiIcon(holder.ivIcon, Math.abs(item.level), isEncrypted(item.capabilities));
				params.rightMargin=itemRightMargin;
				break;
			case ITEM_TYPE_MENU:
				holder.tvName.setText(R.string.other_network);
				holder.ivIcon.setImageResource(R.drawable.right_icon_r);
				params.rightMargin=menuRightMargin;
				break;
			default:
				break;
			}
			holder.ivIcon.setLayoutParams(params);
			return convertView;
		}
		
		private boolean isEncrypted(String capabilities){
			if(!TextUtils.isEmpty(capabilities)){
				String s=capabilities.toLowerCase();
				// Same case-insensitive test as getSafeWayIdx, so the icon and the returned index
				// agree; "[WPA2-PSK-CCMP][ESS]" counts as encrypted and "[ESS]" does not.
				if(s.contains("wpa") || s.contains("wep")){
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Encrypted networks use icons 3, 2 and 1 for values above 80, above 60 and up to 60; open
		 * networks use icons 4, 5 and 6 for the same bands.
		 */
		private void setWifiIcon(ImageView ivIcon, int level, boolean isEncrypted){
			if (isEncrypted) {
			    if (level > 80) {
			    	ivIcon.setImageResource(R.drawable.icon_wifi3);
			    } else if (level > 60) {
			    	ivIcon.setImageResource(R.drawable.icon_wifi2);
			    } else {
			    	ivIcon.setImageResource(R.drawable.icon_wifi1);
			    }

			} else {
			    if (level>80) {
			    	ivIcon.setImageResource(R.drawable.icon_wifi4);
			    } else if (level>60) {
			    	ivIcon.setImageResource(R.drawable.icon_wifi5);
			    } else {
			    	ivIcon.setImageResource(R.drawable.icon_wifi6);
			    }
			}
		}
		
		class ViewHolder{
			TextView tvName;
			ImageView ivIcon;
		}

	}
	
	/**
	 * 获取wifi加密方式序号
	 * @param sr
	 * @return 0-wifi无加密，1-wifi有加密
	 */
	private int getSafeWayIdx(ScanResult sr){
		int safeWayIdx=0;//0-wifi无加密，1-wifi有加密
		String capabilities = sr.capabilities;
		// Null or empty capabilities leave the index at 0.
		if(!TextUtils.isEmpty(capabilities)){
			capabilities=capabilities.toLowerCase();
			if(capabilities.contains("wpa") || capabilities.contains("wep")){
				safeWayIdx=1;
			}
		}
		return safeWayIdx;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other outcome, such as leaving the add-network screen without OK, keeps this list
		// open.
		if(requestCode==REQCODE_ADD_WIFI && resultCode==RESULT_OK){
			setResult(RESULT_OK, data);
			exit();
		}
	}
	
}
