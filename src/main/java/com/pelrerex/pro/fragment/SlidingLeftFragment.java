/*
 * Builds the main screen's side menu. It shows the signed-in user's avatar and nickname, a
 * horizontal strip of family members and followed friends, and entries that switch tabs on the
 * host MainActivity or open other screens. One click listener decides what to do by comparing the
 * clicked view with the stored view fields, so each of those views must be looked up in
 * onCreateView before any click arrives. The strip's data is rebuilt from GlobalInfo.members
 * followed by GlobalInfo.friends on resume and after certain results. A background check for new
 * reports reaches the badge through a Handler, and a broadcast receiver registered in onResume and
 * unregistered in onPause lights the friend-request button.
 */
package com.pelrerex.pro.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.dao.ReportNewUtils;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.ui.FriendReportActivity;
import com.pelrerex.pro.ui.LightSelectModelActivity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.NewFriendsActivity;
import com.pelrerex.pro.ui.RegistMemberActivity;
import com.pelrerex.pro.ui.SearchFriendActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.UserInfoActivity;
import com.pelrerex.pro.ui.WebViewUI;
import com.pelrerex.pro.utils.DialogCreatUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.HorizontalListView;
import com.pelrerex.steward.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/***
 * 主界面侧滑菜单
 ***/
public class SlidingLeftFragment extends Fragment{
	private static final String TAG=SlidingLeftFragment.class.getSimpleName();
	/**
	 * Request code for UserInfoActivity; onActivityResult refreshes the nickname for any result,
	 * but reloads the avatar only on RESULT_OK.
	 */
	private static final int REQCODE_EDIT_USER = 0;
	/**
	 * Request code used by both the search screen and the WebViewUI launch; a RESULT_OK for it
	 * rebuilds the strip's list.
	 */
	public static final int REQCODE_MEMBER = 1;
	private ImageView ivAvatar;
	private TextView tvName;
	private HorizontalListView listView;
	private AttentionFriendAdapter adapter;

    private View vSleepRealtime, vSleepReport,vSleepHelper,vMyDevice,vSetting;
	/**
	 * Last member or friend tapped in the strip; the item click listener sets it before its
	 * userGroup picks the detail screen.
	 */
	public UserInfo currentUser;
    /**
     * Host activity, cast in onCreateView; attaching this fragment to any other activity type
     * makes the cast throw ClassCastException.
     */
    private MainActivity mainActivity;
    private ImageView reportNew;
    private ImageView firmwareNew;
    private ImageView appNew;
    private TextView rankFriends;
    private TextView lightSet;
    private View spaceLightSet;

	private Button mFriendsRequestNotification;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View root=inflater.inflate(R.layout.fragment_left, container,false);
        mainActivity=((MainActivity)getActivity());

		ivAvatar=(ImageView)root.findViewById(R.id.iv_userPic_sldingFragment);
		tvName=(TextView)root.findViewById(R.id.tv_name);
		listView=(HorizontalListView)root.findViewById(R.id.rv_attentionFriend);
		vSleepRealtime=root.findViewById(R.id.sleep_realtime);
        vSleepReport=root.findViewById(R.id.sleep_report);
        vSleepHelper=root.findViewById(R.id.sleep_helper);
        vMyDevice=root.findViewById(R.id.mydevice);

		lightSet=(TextView)root.findViewById(R.id.tv_light_set);
        spaceLightSet=root.findViewById(R.id.space_light_set);
		vSetting=root.findViewById(R.id.setting);

		mFriendsRequestNotification = (Button)root.findViewById(R.id.btn_notice);
		mFriendsRequestNotification.setOnClickListener(clickListener);
        reportNew=(ImageView)root.findViewById(R.id.iv_report_new);
        firmwareNew=(ImageView)root.findViewById(R.id.iv_firmware_new);
        appNew=(ImageView)root.findViewById(R.id.iv_app_new);
        rankFriends=(TextView)root.findViewById(R.id.tv_rank_friends);
        rankFriends.setOnClickListener(clickListener);

		ivAvatar.setOnClickListener(clickListener);
        vSleepRealtime.setOnClickListener(clickListener);
        vSleepReport.setOnClickListener(clickListener);
        vSleepHelper.setOnClickListener(clickListener);
        vMyDevice.setOnClickListener(clickListener);
        vSetting.setOnClickListener(clickListener);
        lightSet.setOnClickListener(clickListener);
		// Members come first, then friends, and the adapter puts an extra cell in front. Example:
		// 2 members and 3 friends give 6 cells, with 0 for add, 1–2 for members and 3–5 for
		// friends.
		ArrayList<UserInfo> list = new ArrayList<UserInfo>();
		list.addAll(GlobalInfo.members);
		list.addAll(GlobalInfo.friends);
		adapter=new AttentionFriendAdapter(list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

        tvName.setText(GlobalInfo.userInfo.nickname);
        // The badge shows only when the known new version code is strictly greater than the
        // installed one; equal codes hide it.
        if (GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode) {
            appNew.setVisibility(View.VISIBLE);
        } else {
            appNew.setVisibility(View.GONE);
        }
        // Starts the asynchronous report check; the badge changes later, when handler receives the
        // result.
        judgeReportNew();
        return root;
	}




    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        // Balances the registration made in registBrocast during onResume, so each resume/pause
        // pair registers and unregisters once.
        mainActivity.unregisterReceiver(mReceiver);
    }


	/**
	 * Reloads the user's avatar and redraws the strip cells; it does nothing while ivAvatar is
	 * null, that is, before onCreateView has run and created the adapter.
	 */
	public void notifyMemberIcon(){
        if(ivAvatar!=null) {
            ImageLoader imageLoader=ImageLoader.getInstance();
            imageLoader.displayImage(GlobalInfo.userInfo.picUrl, ivAvatar, SleepApplication.getScreenManager().getImageOption());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        // Each resume refreshes the strip, then the light-set entry, then the receiver, then the
        // friend-request badge from preferences.
        notifyFriendsChange();
        goneLightSet();
        registBrocast();
		refressImMsgNotifi();
    }

    private void registBrocast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROCAST_GET_NEW_MESSAGE");
        // Registered on the host activity rather than on the fragment, so this relies on
        // mainActivity having been set in onCreateView.
        mainActivity.registerReceiver(mReceiver, filter);
    }

    /**
     * 光感设备时显示小夜灯设置，否则隐藏
     */

    private void goneLightSet(){
        // A null server hides the entry as well, and the spacer always follows the entry's
        // visibility.
        DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
        if(server!=null&&(server instanceof LightAndRODeviceServer)){
            lightSet.setVisibility(View.VISIBLE);
            spaceLightSet.setVisibility(View.VISIBLE);
        }else{
            lightSet.setVisibility(View.GONE);
            spaceLightSet.setVisibility(View.GONE);
        }
    }

    private void notifyFriendsChange(){
        // A new list is built each time, so later changes to the GlobalInfo lists stay invisible
        // to the adapter until the next rebuild.
        ArrayList<UserInfo> list = new ArrayList<UserInfo>();
        list.addAll(GlobalInfo.members);
        list.addAll(GlobalInfo.friends);
        adapter.setData(list);
        adapter.notifyDataSetChanged();
    }

    public void initFirmwareUpdateIconStatus() {
        DeviceServer deviceServer = SleepApplication.getScreenManager().getDeviceServer();
        // The badge shows only when a device server exists and reports an update for its current
        // device state; otherwise it is hidden.
        if (null != deviceServer && deviceServer.deviceHasUpdate(deviceServer.getDeviceState()))
        {
            firmwareNew.setVisibility(View.VISIBLE);
        } else
        {
            firmwareNew.setVisibility(View.GONE);
        }
    }

	public void setAvatarGray(){
    }

    public void setAvatarNormal(){
    }

	private final AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Cell 0 is the add-friend cell and opens the search screen. Any other position maps
			// to list index position-1 through getItem.
			if(position==0){
				Intent intent=new Intent(getActivity(),SearchFriendActivity.class);
				startActivityForResult(intent,REQCODE_MEMBER);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			} else {
				currentUser=adapter.getItem(position);
				if(currentUser.userGroup==2) {//详情页是健康守护家庭成员
					LogUtil.log(TAG+" regist mem msize:"+GlobalInfo.members.size()+",fsize:"+GlobalInfo.friends.size());
					Intent intent=new Intent(getActivity(),RegistMemberActivity.class);
					intent.putExtra("user",currentUser);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				}else if(currentUser.userGroup==1){//详情页是关注的好友
					Intent intent=new Intent(getActivity(), FriendReportActivity.class);
					intent.putExtra("userId",currentUser.userId);
					startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				}
			}
		}
	};

	/** 定义一个分割线模型 */
	private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
		Paint paint = new Paint();

		@Override
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
			// Each child gets a green strip that starts at its right edge plus its right margin
			// and spans the parent's height inside its padding. The 50 px width matches the right
			// offset reserved in getItemOffsets, so the strip fills that gap.
			Drawable mDivider = new ColorDrawable(Color.GREEN);
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();//获得子View的个数
			for (int i = 0; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				final int left = child.getRight() + params.rightMargin;
				final int right = left + 50;  //50为分割线的宽度
				mDivider.setBounds(left, top, right, bottom);
				mDivider.draw(c);
			}
		}
		@Override
		public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
			super.onDrawOver(c, parent, state);
		}
		//// 设置item的上下左右偏移量
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
			outRect.set(0, 0, 50, 0); //四个参数按顺序分别是左上右下偏移量
		}
	};

	/**
	 * Takes the size straight from the specs, so the list takes the full offered width and height
	 * whatever its content. Position 0 is fetched for measuring, so it needs at least one item.
	 */
	class MyLayoutManager extends LinearLayoutManager {
		public MyLayoutManager(Context context) {
			super(context);
		}
		@Override
		public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
							  int widthSpec, int heightSpec) {
			View view = recycler.getViewForPosition(0);
			measureChild(view, widthSpec, heightSpec);
			int measuredWidth = View.MeasureSpec.getSize(widthSpec);
			int measuredHeight = View.MeasureSpec.getSize(heightSpec);
			setMeasuredDimension(measuredWidth, measuredHeight);
		}
	}

	/**
	 * Adapter whose position 0 is a fixed add-friend cell and whose positions 1..n show list
	 * entries 0..n-1.
	 */
	private class AttentionFriendAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private ArrayList<UserInfo> list;
		AttentionFriendAdapter(ArrayList<UserInfo> list) {
			inflater=LayoutInflater.from(getActivity());
			this.list=list;
		}
		@Override
		public int getCount() {
			// A null list still yields one cell, the add cell; 5 users yield 6.
			return list==null?1:list.size()+1;
		}

		@Override
		public UserInfo getItem(int position) {
			// Shifts the position back by one, so position 3 returns list.get(2). With only the
			// add cell (count 1) it returns null. Position 0 would index -1, so both callers
			// handle position 0 themselves first.
			return getCount()>1?list.get(position-1):null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				// Inflated without a parent, so the item layout's root layout params are not
				// resolved against the list.
				convertView=inflater.inflate(R.layout.item_atten_friends,null);
				holder=new ViewHolder();
				holder.ivPhoto=(ImageView)convertView.findViewById(R.id.iv_atten_friend_pic);
				holder.tvName=(TextView)convertView.findViewById(R.id.tv_atten_friend_name);
				holder.ivTag=(ImageView)convertView.findViewById(R.id.iv_atten_friend_tag);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			// Every branch sets the image, the label and the tag visibility explicitly, so a
			// recycled cell never keeps the previous row's state.
			if(position==0){
				holder.ivPhoto.setImageResource(R.drawable.iv_add_friend);
				holder.tvName.setText(R.string.attention_friends);
				holder.ivTag.setVisibility(View.INVISIBLE);
			}else {
				UserInfo user=getItem(position);
				// An empty or null picUrl uses default_icon; otherwise the image loader fetches
				// the picture asynchronously.
				if(!TextUtils.isEmpty(user.picUrl)){
					mainActivity.imageLoader.displayImage(user.picUrl, holder.ivPhoto,SleepApplication.getScreenManager().getImageOption());
				}else{
					holder.ivPhoto.setImageResource(R.drawable.default_icon);
				}
				// The tag icon marks family members (userGroup 2) only.
				if(user.userGroup==2){
					holder.ivTag.setVisibility(View.VISIBLE);
				} else {
					holder.ivTag.setVisibility(View.INVISIBLE);
				}
				holder.tvName.setText(user.getDisplayName());
			}
			return convertView;
		}

		/**
		 * Swaps only the reference; each caller follows with notifyDataSetChanged so the strip
		 * redraws.
		 */
		private void setData(ArrayList<UserInfo> list){
			this.list = list;
		}

		class ViewHolder {
			private ImageView ivPhoto;
			private TextView tvName;
			private ImageView ivTag;
		}
	}

    /**
     *
     * @param showNew=true 新报告在侧滑栏显示new
     * @param showNew false 隐藏new
     */
	public void showReportNew(boolean showNew){
        if(showNew){
            reportNew.setVisibility(View.VISIBLE);
        }else{
            reportNew.setVisibility(View.GONE);
        }
    }

	private final View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Matching is by reference identity with the fields filled in onCreateView.
			if(v==vSleepRealtime) {
                mainActivity.showTab(MainActivity.TAB_SLEEP_REALTIME);
            }else if(v==ivAvatar){
                Intent intent=new Intent(SlidingLeftFragment.this.getActivity(),UserInfoActivity.class);
                intent.putExtra("from","userInfo");
                startActivityForResult(intent, REQCODE_EDIT_USER);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }else if(v==vSleepReport){
                // Marks the current member's report as seen before the badge is hidden and the
                // report tab is shown.
                ReportNewUtils report=new ReportNewUtils(mainActivity);
                report.lookOver(SleepApplication.getScreenManager().getCurrentUserMemberID());
                showReportNew(false);
                mainActivity.showTab(MainActivity.TAB_SLEEP_REPORT);
            }else if(v==vSleepHelper){
                mainActivity.showTab(MainActivity.TAB_SLEEP_HELPER);
            }else if(v==vMyDevice){
                mainActivity.showTab(MainActivity.TAB_MYDEVICE);
            }else if(v==lightSet){
                DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
                // While the device server's collect state equals 1, a single-button dialog with
                // the NoxIsCollecting text replaces the settings screen. A null server lets the
                // screen open.
                if(null != server && (server.getCollectState() == 1)){
                    DialogCreatUtil util = new DialogCreatUtil();
                    util.showSingleBtnDialog(null, getString(R.string.NoxIsCollecting),mainActivity);
                }else {
                    //小夜灯设置按钮单击处理
                    Intent lightSetIn = new Intent(mainActivity,LightSelectModelActivity.class);
                    startActivity(lightSetIn);
                }
            }else if(v==vSetting){
                mainActivity.showTab(MainActivity.TAB_SETTING);
            }else if(v==rankFriends){
				// Shares REQCODE_MEMBER, so a RESULT_OK from this screen also rebuilds the strip.
				Intent in=new Intent(getActivity(),WebViewUI.class);
				startActivityForResult(in,REQCODE_MEMBER);
			}else if(v==mFriendsRequestNotification){
				Intent in=new Intent(getActivity(),NewFriendsActivity.class);
				startActivity(in);
			}
		}
	};
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQCODE_MEMBER){
			if(resultCode== Activity.RESULT_OK){
				ArrayList<UserInfo> list = new ArrayList<UserInfo>();
				list.addAll(GlobalInfo.members);
				list.addAll(GlobalInfo.friends);
				LogUtil.log(TAG+" onActivityResult msize:"+GlobalInfo.members.size()+",fsize:"+GlobalInfo.friends.size());
				adapter.setData(list);
				adapter.notifyDataSetChanged();
			}
		}else if(requestCode==REQCODE_EDIT_USER){
            // The nickname is refreshed for every result code. The avatar here and
            // mainActivity.ivLeft are reloaded only on RESULT_OK with a non-empty picUrl.
            tvName.setText(GlobalInfo.userInfo.nickname);
			if(resultCode== Activity.RESULT_OK){
				if(!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)){
					DisplayImageOptions options =SleepApplication.getScreenManager().getImageOption();
					mainActivity.imageLoader.displayImage(GlobalInfo.userInfo.picUrl, ivAvatar, options);
					mainActivity.imageLoader.displayImage(GlobalInfo.userInfo.picUrl, mainActivity.ivLeft, options);
				}
			}
		}
    }

    //后台判断是否有新报告
    public void judgeReportNew(){
        // judgeNew runs off the main thread. Its result travels as message what 0 with a Boolean
        // obj, and handler applies it to the badge.
        new Thread(){
            @Override
            public void run() {
                super.run();
                ReportNewUtils utils=new ReportNewUtils(getActivity());
                boolean b=utils.judgeNew(SleepApplication.getScreenManager().getCurrentUserMemberID());
                handler.obtainMessage(0, b).sendToTarget();
            }
        }.start();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("BROCAST_GET_NEW_MESSAGE")){
				mFriendsRequestNotification.setBackgroundResource(R.drawable.selector_icon_notice);
			}

		}
	};

    /**
     * A Handler built with no arguments uses the Looper of the thread constructing the fragment,
     * so handleMessage runs there rather than on the worker thread.
     */
    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Unboxes the Boolean placed by judgeReportNew; only what 0 is handled.
                    boolean b=(Boolean)msg.obj;
                    showReportNew(b);
                    break;
            }
        }
    };

	private  void refressImMsgNotifi() {
		// Reads the "newFriend_attention" flag from the "login" preferences, defaulting to false.
		// The receiver can only switch the badge on, so it goes off only when a resume reads false
		// here.
		boolean  isNewFriend =  SleepApplication.getInstance()
				.getSharedPreferences("login", Context.MODE_PRIVATE)
				.getBoolean("newFriend_attention", false);
		if(isNewFriend){
			mFriendsRequestNotification.setBackgroundResource(R.drawable.selector_icon_notice);
		}else{
			mFriendsRequestNotification.setBackgroundResource(R.drawable.selector_icon_no_notice);
		}

	}
}
