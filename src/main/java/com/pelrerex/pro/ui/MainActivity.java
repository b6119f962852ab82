/*
 * Runs the app's main screen as a sliding-menu activity. It swaps the realtime sleep, report,
 * sleep helper, device and settings fragments into one frame, drives the shared header buttons,
 * and shows popup calendars for picking a day, week or month. onCreate leaves for the splash
 * screen when the application has no device server; otherwise it builds the menu and views, and
 * initIntent (run again by onNewIntent) picks the first fragment from the WhoseReport and tabIndex
 * extras. Paging and date choices reach fragments as broadcasts carrying a SelectTime extra, not
 * as direct calls. Receivers for screen, network, Bluetooth and custom device actions add or
 * remove ids in a static exception-icon list and toggle the device server's online flags;
 * screen-off or the home key schedules a delayed task that closes the device connection.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.renledex.socket.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bitmaputil.RoundedBitmapDisplayer;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.fragment.BaseFragment;
import com.pelrerex.pro.fragment.DayReportFragment;
import com.pelrerex.pro.fragment.DaySummaryScorePoint;
import com.pelrerex.pro.fragment.LoopFragment;
import com.pelrerex.pro.fragment.MonthBrowseFragment;
import com.pelrerex.pro.fragment.MonthCommFragment;
import com.pelrerex.pro.fragment.MyDeviceFragment;
import com.pelrerex.pro.fragment.RealSleepAndDayReportFragment;
import com.pelrerex.pro.fragment.SettingFragment;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.fragment.SleepHelperFragment;
import com.pelrerex.pro.fragment.SlidingLeftFragment;
import com.pelrerex.pro.fragment.WeekBrowseFragment;
import com.pelrerex.pro.fragment.WeekCommFragment;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.guide.LeftMenuGuide;
import com.pelrerex.pro.ui.help.AutoStartHelper;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.ExceptList;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.ui.help.MainActivityHead;
import com.pelrerex.pro.ui.help.RamRecallUtil;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.ui.help.SleepRemindHelper;
import com.pelrerex.pro.utils.AdvertisementUtil;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.pro.utils.DialogCreatUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.FragCallBack;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.ImageLoadUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeFormatTask;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;
import com.pelrerex.pro.utils.UpLoadTimeZone;
import com.pelrerex.pro.utils.ViewHolder;
import com.pelrerex.pro.view.ShareDialog;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.calendar.Cell;
import com.pelrerex.pro.view.calendar.PopCalendarView;
import com.pelrerex.steward.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.facebook.controller.UMFacebookHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Most handlers fetch the device server again through
 * SleepApplication.getScreenManager().getDeviceServer() instead of using the deviceServer field,
 * so they act on whichever server is current when they run.
 */
public class MainActivity extends SlidingFragmentActivity {

	private static final String TAG=MainActivity.class.getSimpleName();
	
	/**
	 * Tab indices passed to showTab and read from the byte extra "tabIndex"; initIntent falls back
	 * to TAB_SLEEP_REALTIME when that extra is absent.
	 */
	public static final byte TAB_SLEEP_REPORT=0;
	public static final byte TAB_SLEEP_HELPER=1;
	public static final byte TAB_MYDEVICE=2;
	public static final byte TAB_SETTING=3;
	public static final byte TAB_SLEEP_REALTIME=4;
	
	/**
	 * Key of the byte extra that initIntent switches on: MY_REPORT for the user's own data, or
	 * Report_Day, Report_week, Report_month or AloneReport_Day for another user's report.
	 */
	public static final String WHOSE_REPORT="WhoseReport";
	/**
	 * Key of the int extra whose value initAloneDayFragment passes to
	 * DayReportFragment.setFindSleepTime; it reads 0 when the extra is missing.
	 */
	public static final String AloneReportDayTime="AloneReportDayTime";
	
	/**
	 * MY_REPORT is also used as an ivRight tag: initMainHead then hides the right button, and
	 * onClickListener does nothing for it.
	 */
	public static final byte MY_REPORT=-1;
	public static final byte AloneReport_Day=17;
	
	/**
	 * Values of Report_Mark and of btnReport's tag. They choose which receiver the previous/next
	 * broadcasts go to, which popup dateOnClick builds and what btnReport does when clicked.
	 */
	public static final byte Report_Day = 1;	//日报告
	public static final byte Report_week = 2;	//周报告（浏览）
	public static final byte Report_month = 3;	//月报告
	
	/**
	 * Tags for ivRight set with setTag(byte constant), which boxes them as Byte; onClickListener
	 * casts the tag back to Byte, so any new tag must also be a byte.
	 */
	public static final byte RightBtn_AynData = 6;
	public static final byte RightBtn_Shareed = 7;
	public static final byte RightBtn_addDevice = 8;
	public static final byte RightBtn_app_monitor = 9;

	public static final byte Exception_DeviceNoConn = 4;			//设备无连接
	public static final byte Exception_DeviceLowPower = 5;		//设备低电量
	
	/**
	 * Static list of exception icon drawable ids. addException and removeException edit it and
	 * then notify excepAdapter. Being static, it is shared by every instance of this activity in
	 * the process and outlives any one of them.
	 */
	public static final ArrayList<Integer> exceptDrawable = new ArrayList<Integer>();
	
	/**
	 * Broadcast action handled by screenReceiver. Byte extra "LineCb_AddOrRemove" equal to 0
	 * removes the id in int extra "LineCB_Res"; any other value adds it.
	 */
	public static final String RemoveOrAddExceptionAction="RemoveOrAddExceptionAction";

	/**
	 * Day data last handed in through setDayDataBean; read back by fragments through
	 * getDayDataBean.
	 */
	private DayServer.DataBean dayDataBean;
	private DeviceServer deviceServer;
	/**
	 * Current report kind. It starts as Report_week, but initSleepFragment and
	 * initAloneDayFragment switch it to Report_Day through changeMainHeadDrawable.
	 */
	private byte Report_Mark = Report_week;
	/**
	 * Index of the shown report page, copied from the FragmentIndex of the week or month
	 * browse/comment fragment class that was chosen last.
	 */
	private byte Reprot_Fragment_Mark=TAB_SLEEP_REPORT;
	
	/**
	 * Two header bars that changeHeaderAnim and SleepAnimLis swap between.
	 */
	public View header_main;
	public View header_score;
	
	private FrameLayout frameLayout;
	private RadioGroup reportBottom;
	/**
	 * Registered by the visible fragment. changeHeaderAnim(true) and the score-point branch of
	 * onKeyDown call it without a null check, so a fragment must register before those paths run.
	 */
	private FragCallBack fragCallback;

	private RadioButton reportBottomLeft;
	private RadioButton reportBottomRight;
	
	public ImageLoader imageLoader;
	
	/**
	 * Builds and retitles the header; created in initViews before initIntent uses it.
	 */
	private MainActivityHead headUtil;
	public ImageView ivLeft;
	public ImageView left_back;
	private ImageButton ivRight;
	public ImageView ivIndicator;
	
	private ImageButton btnReport;
	private TextView popTitle;
	/**
	 * Start time, in seconds, of the page the user is viewing; createDayPop treats values below
	 * 100 as "none". initReport sets it back to 0 whenever the report kind changes.
	 */
	private int currentShowUITime=0;

	/**
	 * Holds whichever popup dateOnClick built last, day calendar or week/month grid. The listeners
	 * inside both popups read this field when clicked and dismiss the popup it then holds.
	 */
	private PopupWindow datePop;
	private PopCalendarView calendarview;
	private TextView pop_showTime;

	/**
	 * True when the open grid lists weeks rather than months. createPop sets it;
	 * CalendarAdapter.setShowDateYear and getWeekWithedData read it.
	 */
	private boolean isWeek=false;

	private CalendarAdapter weekAdapter;
	
	public void setCurrentShowUITime(int currentShowUITime) {
		this.currentShowUITime = currentShowUITime;
	}

	public void setFragCallBack(FragCallBack callBack){
		this.fragCallback=callBack;
	}
	
	public int getCurrentShowUITime() {
		return currentShowUITime;
	}

	/**
	 * Signature suits an android:onClick handler from a layout; it goes back only when the
	 * registered fragment callback says it can.
	 */
	public void fragBack(View v){
		if(fragCallback!=null&&fragCallback.canGoBack()){
			fragCallback.goBack();
		}
	}
	
	public byte getReport_Fragment_Mark() {
		return Reprot_Fragment_Mark;
	}

	public void setReport_Fragment_Mark(byte report_Fragment_Mark) {
		Reprot_Fragment_Mark = report_Fragment_Mark;
	}
	 
	/**
	 * Report kind last passed to initReport; -1 makes the next initReport reset currentShowUITime.
	 * showTab sets it to -1 on any tab other than TAB_SLEEP_REPORT.
	 */
	private int preReportMark=-1;
	 
	public byte getReportMark() {
		return Report_Mark;
	}

	/**
	 * Horizontally moving strip of exception icons, given excepAdapter by showExceptions(true).
	 */
	private Gallery excepList;
	
	public ExceptList excepAdapter;

	/**
	 * Sliding menu from SlidingFragmentActivity; obtained in initMenu and used by every open,
	 * close and toggle call below.
	 */
	private SlidingMenu sm;
	
	private SlidingLeftFragment slidingLeft;
	
	/**
	 * Class of the report fragment chosen last by the week/month init methods, returned by
	 * getFragClass; the frame itself always holds a LoopFragment configured with a broadcast
	 * action.
	 */
	private Class<?> fragClass;
	
	/**
	 * Builds the week or month picker. count 12 means months; any other count means weeks. The
	 * popup is 320dp wide and 300dp tall for weeks or 120dp tall for months. For example,
	 * dateOnClick(Report_week) calls createPop(year, 53), and setShowDateYear then replaces 53
	 * with TimeUtill.GetWeeksInYear(year).
	 */
	public void createPop(int year,int count){
		
		if(count==12){
			isWeek=false;
		}else {
			isWeek=true;
		}
		
		View v=LayoutInflater.from(this).inflate(R.layout.calendar_month, null);
		
		int width=DensityUtil.dip2px(SleepApplication.getScreenManager(), 320);
		if(isWeek){
			int height=DensityUtil.dip2px(SleepApplication.getScreenManager(), 300);
			datePop=new PopupWindow(v, width, height,true);
		}else{
			int height=DensityUtil.dip2px(SleepApplication.getScreenManager(), 120);
			datePop=new PopupWindow(v, width, height,true);
		}
		
		GridView grid=(GridView)v.findViewById(R.id.gridView);
		weekAdapter=new CalendarAdapter(count);
		grid.setAdapter(weekAdapter);
		popTitle=(TextView)v.findViewById(R.id.tv_showTime);
		
		// The pre-draw listener removes itself on the first pass and returns true, so drawing
		// continues unchanged.
		v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				v.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
		
		// Codes of weeks or months that have stored data; the list may be null, which the log
		// prints as -1.
		List<Integer> list = getWeekWithedData(year);
		LogUtil.log(TAG+" createPop listsize:"+(list == null? -1 : list.size()));
		updateWeekCalendar(year, list);
		
		
	}
	
	/**
	 * 改变年份是更新日历控件
	 */
	public void updateWeekCalendar(int year, List<Integer> data) {
		// Does nothing until createPop has created weekAdapter and popTitle. setShowDateYear also
		// recomputes the cell count, so in week mode a new year can change how many cells the grid
		// shows.
		if (weekAdapter != null) {
			weekAdapter.setData(data);
			weekAdapter.setShowDateYear(year);
			weekAdapter.notifyDataSetChanged();
			popTitle.setText(String.valueOf(year));
		}
	}
	
	/**
	 * 本地获取数据
	 */
	public List<Integer> getWeekWithedData(int year) {
		// Reads from SummaryDao for the logged-in user; isWeek chooses week codes or month codes,
		// which CalendarAdapter compares against year*100 + 1-based index.
		List<Integer> list = null;
		SummaryDao dao = new SummaryDao();
		if(isWeek){
		list = dao.getWeekWithData(year,GlobalInfo.userInfo.userId);
		}else{
			list = dao.getMonthWithData(year, GlobalInfo.userInfo.userId);
		}
		return list;
	}
	
	/**
	 * GridView adapter for the picker. Each cell is a numbered button whose text turns white when
	 * data contains the cell's code and whose background is highlighted when the code equals
	 * current.
	 */
	public class CalendarAdapter extends BaseAdapter{
		private List<Integer> data;
		/**
		 * The constructor's count is replaced by setShowDateYear, which updateWeekCalendar always
		 * calls.
		 */
		private int count=0;
		/**
		 * Code of the highlighted cell; -1 matches no code built from a nonnegative year.
		 */
		private int current=-1;
		private int year;
		
		public CalendarAdapter(int count){
			this.count=count;
		}
		
		public void setData(List<Integer> data) {
			this.data = data;
		}

		
		public void setCurrent(int current) {
			this.current = current;
		}
		
		public void setShowDateYear(int year){
			this.year=year;
			if(isWeek){
				count=TimeUtill.GetWeeksInYear(year);
			}else{
				count=12;
			}
		}
		
		public int getShowDateYear(){
			return year;
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Recycles convertView. Text colour, tag and background are set again on every call,
			// so a reused view does not keep the previous cell's state.
			if(v==null){
				v=LayoutInflater.from(MainActivity.this).inflate(R.layout.item_calendar_week,null);
			}
			
			Button button=(Button)ViewHolder.get(v, R.id.btn_item_weekC);
			button.setTextColor(getResources().getColor(R.color.darkgray));
			button.setText(String.valueOf(position+1));
			
			// A cell's code is year*100 + its 1-based position; position 4 in year Y gives
			// Y*100+5, week (or month) 5 of that year. The button's tag carries the code.
			int weekCode = year*100+(position+1);
			
			button.setTag(Integer.valueOf(weekCode));

			//设置日历上的数据
			if(data!=null){
				// data.get(i)==weekCode compares an Integer with an int, so the Integer is unboxed
				// and the values are compared; a null element would throw here.
				for (int i = 0; i < data.size(); i++) {
					if(data.get(i)==weekCode){
						button.setTextColor(getResources().getColor(R.color.white));
						break;
					}
				}
			}
			
			ImageView bg=(ImageView)ViewHolder.get(v, R.id.iv_item_calendar);
			if(current==weekCode){
				bg.setImageResource(R.drawable.good_d);
			}else{
				bg.setImageResource(R.drawable.translate_bg);
			}
			return v;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return count;
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// With no device server the activity closes any server, pops every activity and goes to
		// the splash screen without building views or registering anything.
		deviceServer= SleepApplication.getScreenManager().getDeviceServer();
		LogUtil.log(TAG+" onCreate--------11----server:"+deviceServer+"userId:"+GlobalInfo.userInfo.userId);
		if(deviceServer==null){
			releaseResource();
			start2SplashAcitivty();
			finish();
		}else{
			LogUtil.log(TAG+" onCreate-----22-------");
			// Order matters: initMenu calls setContentView, which must come before initViews looks
			// up views, and both must come before initIntent uses headUtil, ivLeft and
			// frameLayout.
			SleepApplication.getScreenManager().pushActivity(this);
			initShareSDKInfo();	
			initMenu();
			initViews();
			whoseReport=getIntent().getByteExtra(WHOSE_REPORT, MY_REPORT);
			// The sleep helper service and the receivers for screen, power, home key, exception
			// and connectivity actions are started or registered only in this branch.
			if(getWhoseReport() == MY_REPORT){//如果是自己的报告，才需要去初始化
				Intent service = new Intent(this, SleepHelperService.class);
				startService(service);
				IntentFilter filter =new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_OFF);  
				filter.addAction(Intent.ACTION_SCREEN_ON);  
				filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);  
				filter.addAction("com.medicatech.pelrerex.RestOn_LowPower");
				filter.addAction("com.medicatech.pelrerex.RestOn_FullPower");
				filter.addAction("Pelrerex_Screen_off");
				filter.addAction(RemoveOrAddExceptionAction);
				registerReceiver(screenReceiver, filter);
				// Bluetooth state changes are watched only when the server is an
				// OnlyRODeviceServerImpi.
				if(deviceServer == null || deviceServer instanceof OnlyRODeviceServerImpi){
					IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED); 
					registerReceiver(btReceiver, btFilter);
				}
				IntentFilter Net_filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(netStateReceiver, Net_filter); 
			}
			initIntent(getIntent());
			new HistoryDataServer(1).downHistoryLost();
			new AdvertisementUtil(null).getAdvertisementFromWeb(this);
			// The time zone receiver and the 12/24-hour observer are registered for every report
			// type; onDestroy unregisters them in its first try block.
			IntentFilter timeZoneFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
			registerReceiver(timeZoneReceiver, timeZoneFilter);
			new UpLoadTimeZone().uploadTimeZone();
			getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.TIME_12_24), true, timeFormatObserver);
			// Starts a TimeFormatTask with 24 or 12 taken from the current system setting;
			// timeFormatObserver repeats this on every change of that setting.
			new TimeFormatTask(TimeUtill.HourIs24()? 24 : 12).start();
			GlobalInfo.getInfo(this);
		}
	}
	
	/**
	 * -1 until initSleepFragment or showTab sets it, so the first showTab with any valid tab
	 * always passes its curTab!=tabIndex test.
	 */
	private int curTab=-1;
	protected byte whoseReport=MY_REPORT;
	
	public int getCurTab() {
		return curTab;
	}

	public byte getWhoseReport() {
		return whoseReport;
	}

	/**
	 * Picks the first screen from the intent extras. Own report with tab TAB_SLEEP_REALTIME (the
	 * default) builds the realtime/day fragment directly; any other tab goes through showTab.
	 * Friend report cases hide the avatar and show the back arrow. MY_REPORT and AloneReport_Day
	 * return early, so only the other cases reach the closeLeftMenu check at the end.
	 */
	private void initIntent(Intent intent){
		whoseReport=intent.getByteExtra(WHOSE_REPORT, MY_REPORT);
		//tab方式
		int tabIndex=intent.getByteExtra("tabIndex", TAB_SLEEP_REALTIME);
		String from = intent.getStringExtra("from");
		LogUtil.log(TAG+" initIntent whoseReport:"+whoseReport+",tabIndex:"+tabIndex+",curTab:"+curTab+",from:"+from);
		switch (whoseReport) {
		case MY_REPORT:
			if(tabIndex==TAB_SLEEP_REALTIME){
				ivLeft.setVisibility(View.VISIBLE);
				left_back.setVisibility(View.INVISIBLE);
				headUtil.initHead(headUtil.UserDayReport);
				initSleepFragment(true);
				// Opening the own realtime screen from a friend report reopens the side menu;
				// friend report cases close it at the end of this method.
				if("from_friend_report".equals(from)){
					showLeftMenu();
				}
			}else{
				showTab(tabIndex);
			}
			return;
		case Report_Day:
			ivLeft.setVisibility(View.INVISIBLE);
			left_back.setVisibility(View.VISIBLE);
			headUtil.initHead(headUtil.FriendDayReport);
			initSleepFragment(false);
			break;
		case Report_week:
			ivLeft.setVisibility(View.INVISIBLE);
			left_back.setVisibility(View.VISIBLE);
			headUtil.initHead(headUtil.FriendWeekReport);
			initWeekReportFragment_Browse();
			break;
		case Report_month:
			ivLeft.setVisibility(View.INVISIBLE);
			left_back.setVisibility(View.VISIBLE);
			headUtil.initHead(headUtil.FriendMonthReport);
			initMonthReportFragment_Browse();
			break;
		case AloneReport_Day:
			ivLeft.setVisibility(View.INVISIBLE);
			left_back.setVisibility(View.VISIBLE);
			headUtil.initHead(headUtil.AloneFriendDayReport);
			initAloneDayFragment();
			return;
		default:
			break;
		}
		
		if("from_friend_report".equals(from)){
			closeLeftMenu();
		}
	}

	/**
	 * Reloads the user's avatar into ivLeft and tells the side menu to do the same, using a
	 * rounded displayer whose border follows the argument; callers pass true when offline. It acts
	 * only for the own report while resumed, so a network change while paused does nothing here.
	 * Images are cached on disc but not in memory.
	 */
	public void setMemberIcon2BlockWhite(boolean borderIsBlack){
		//本地头像显示
		if(whoseReport==MY_REPORT&&lifeIsOnResume){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_icon)
		.showImageForEmptyUri(R.drawable.default_icon)
		.showImageOnFail(R.drawable.default_icon)
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(borderIsBlack))
		.build();	
		SleepApplication.getScreenManager().setImageOption(options);
		// With an empty picture URL the avatar is left as it is and the side menu is not notified.
		if(!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)){
			imageLoader.displayImage(GlobalInfo.userInfo.picUrl,ivLeft,options);
			slidingLeft.notifyMemberIcon();
		}
		}
	}
	
	private boolean lifeIsOnResume=false;
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Cancels any disconnectTask posted by app2Home, so returning within the delay keeps the
		// device connection open.
		handler.removeCallbacks(disconnectTask);
		lifeIsOnResume=true;
		app2Background = false;
		// The border argument is true when there is no network.
		setMemberIcon2BlockWhite(!NetWorkUtil.isNetworkConnected(this));
		LogUtil.log(TAG+" onResume----------");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		lifeIsOnResume=false;
		app2Background = true;
		LogUtil.log(TAG+" onPause----------");
	}

	private boolean isRefuseOpenBt;
	/**
	 * Public static flag, true between onPause and onResume of this activity.
	 */
	public static boolean app2Background = false;
	
	/**
	 * 3 * 60 * 1000 = 180000 ms, three minutes.
	 */
	private static final int DISCONNECT_DELAY=3 * 60 * 1000;
	/**
	 * Handles only message code 1001, which starts ImageLoadUtil.LoadImage; other codes are
	 * ignored.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				new ImageLoadUtil().LoadImage();
				break;
			}
		}
	};
	/**
	 * Set by addException and never cleared in this class, so the low-power dialog appears at most
	 * once per activity instance.
	 */
	private boolean isLowPowerTipsShow=false;
	/**
	 * Runs after the app has stayed in the background for the app2Home delay. A Nox-only server is
	 * closed; a light-and-RO server is closed and every activity popped. Any other server is
	 * closed only when no firmware upgrade is running and smart stop is off or the sleep helper
	 * has finished; the battery icons are then cleared and SleepFragment.showCanExit set.
	 */
	private Runnable disconnectTask=new Runnable() {
		@Override
		public void run() {
			DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
			LogUtil.log(TAG+" disconnectTask restonUpgrad:"+GlobalInfo.isBleDeviceUpgrading+",smartStop:"+GlobalInfo.sleepConfig.isSmartStop()+",over:"+SleepHelperService.isSleepHelperOver()+",server:"+server);
			if(server!=null&&server instanceof OnlyNoxServer){
				server.closeServer();
			}else if(server!=null&&server instanceof LightAndRODeviceServer){
				server.closeServer();
				SleepApplication.getScreenManager().popAllActivity();
			}else{
				if(!GlobalInfo.isBleDeviceUpgrading&&(!GlobalInfo.sleepConfig.isSmartStop()||SleepHelperService.isSleepHelperOver())){
					LogUtil.log(TAG+" disconnectTask disconnect Ble-------------");
					SleepApplication.getScreenManager().getDeviceServer().closeServer();
					removeBleBatteryException();
					SleepFragment.showCanExit = true;
				}
			}
		}
	};
	
	/**
	 * Maps each exception icon to its explanation dialog. The no-link icons pick their text from
	 * the bound device's type and from whether a nox is bound; unknown ids do nothing.
	 */
	private ExceptList.ExceptionIconClickListener exceptionIconClickListener=new ExceptList.ExceptionIconClickListener() {
		@Override
		public void onExceptionIconClick(View view, int iconRes) {
			switch (iconRes) {
			case R.drawable.bg_low_power:
				DialogUtil.showException(MainActivity.this, R.string.exception_low_power_title,
						R.string.exception_low_power_content, view);
				break;
			case R.drawable.bg_no_wify:
				DialogUtil.showException(MainActivity.this, R.string.exception_no_network_title,
						R.string.exception_no_network_content, view);
				break;
			case R.drawable.bg_reston_no_link:
				// deviceType 1 gets the text with or without nox; any other type, or no bound BLE
				// device, gets the wifi device text.
				if (GlobalInfo.userInfo.bleDevice != null&&GlobalInfo.userInfo.bleDevice.deviceType == 1) {
					if (GlobalInfo.userInfo.nox == null) {
						DialogUtil.showException(MainActivity.this, R.string.exception_reston_not_connect_title,
								R.string.exception_reston_not_connect_content_without_nox, view);
					} else {
						DialogUtil.showException(MainActivity.this, R.string.exception_reston_not_connect_title,
								R.string.exception_reston_not_connect_content_with_nox, view);
					}
				} else {//wifi设备也用这个
					DialogUtil.showException(MainActivity.this, R.string.exception_wifireston_not_connect_title,
							R.string.exception_wifireston_not_connect_content, view);
				}
				break;			
			case R.drawable.btn_lowpillow:
				DialogUtil.showException(MainActivity.this, 
						StringUtil.getNameString(R.string.exception_pillow_lowpower_title,StringUtil.Product_name_pillow), 
						StringUtil.getNameString(R.string.exception_pillow_lowpower_content,StringUtil.Product_name_pillow), 
						view);
				break;
			case R.drawable.btn_pillow_nolink:
				// deviceType 3 gets the pillow text with or without nox; any other type, or no
				// bound BLE device, gets the bed text.
				if (GlobalInfo.userInfo.bleDevice != null&&GlobalInfo.userInfo.bleDevice.deviceType == 3) {
					if (GlobalInfo.userInfo.nox == null) {
						DialogUtil.showException(MainActivity.this, StringUtil.getNameString(R.string.exception_pillow_not_connect_title,StringUtil.Product_name_pillow),
								StringUtil.getNameString(R.string.exception_pillow_not_connect_content_without_nox,StringUtil.Product_name_pillow*100), view);
					} else {
						DialogUtil.showException(MainActivity.this, StringUtil.getNameString(R.string.exception_pillow_not_connect_title,StringUtil.Product_name_pillow),
								StringUtil.getNameString(R.string.exception_pillow_not_connect_content_with_nox, StringUtil.Product_name_pillow*100), view);
					}
				}else{
					DialogUtil.showException(MainActivity.this, StringUtil.getNameString(R.string.exception_bed_noConn_title,StringUtil.Product_name_bed),
							StringUtil.getNameString(R.string.exception_bed_noConn_content,StringUtil.Product_name_bed*100), view);
				}
				break;
			case R.drawable.bg_luna_nolink:
				DialogUtil.showException(MainActivity.this, R.string.Except_NoxNoConn,
						R.string.Except_NoxNoConnContent, view);
				break;
			default:
				break;
			}
		}
	};	

	/**
	 * Configures the share controller used by ShareDialog and by onActivityResult, so it must run
	 * before either. A simplified Chinese locale registers WeChat moments and QQ; other locales
	 * register Facebook, Twitter app support and WeChat moments.
	 */
	private void initShareSDKInfo(){
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		mController.getConfig().closeToast();
		// Turns on the share SDK's own logging.
		Log.LOG = true;
		LogUtil.log(TAG+" sdk ver:"+"4.3.0150716");
		if(SleepUtil.isSimpleChinese(this)){
			// 微信 
			String appId = getString(R.string.weixin_appid);
			String appSecret =getString(R.string.WeiXin_AppSecret);
			UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
			wxCircleHandler.setToCircle(true);
			wxCircleHandler.addToSocialSDK();
			
			//QQ
			appId = "YOUR_QQ_APP_ID";
			appSecret = "YOUR_QQ_APP_KEY";
			UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appId, appSecret);
			qqSsoHandler.addToSocialSDK();	
		}else{
			UMFacebookHandler mFacebookHandler = new UMFacebookHandler(this);
			mFacebookHandler.addToSocialSDK();
			mController.getConfig().supportAppPlatform(this, SHARE_MEDIA.TWITTER,"com.umeng.share", true);
			String appId = getString(R.string.weixin_appid);
			String appSecret =getString(R.string.WeiXin_AppSecret);
			UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
			wxCircleHandler.setToCircle(true);
			wxCircleHandler.addToSocialSDK();
		}
	
	}
		
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		LogUtil.log(TAG+" onNewIntent light:"+GlobalInfo.screenLight+",server:"+SleepApplication.getScreenManager().getDeviceServer());
		
		if(GlobalInfo.screenLight != 0)
			SleepUtil.setScreenBrightness(this, GlobalInfo.screenLight);
		
		setIntent(intent);
		initIntent(intent);
	}

	private UMSocialService mController;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		LogUtil.log(TAG+" onActivityResult req:"+requestCode+",res:"+resultCode+",ssoHandler:"+ssoHandler);
		if(requestCode == BleHelper.REQCODE_OPEN_BT){//bt
			if(SleepUtil.isSamsungNote3()&&resultCode == RESULT_CANCELED){
				setRefuseOpenBT(false);
				SleepFragment.TryTimes = 0;
			}else if(resultCode == RESULT_OK ){
				setRefuseOpenBT(false);
				SleepFragment.TryTimes = 0;
			}else{
				setRefuseOpenBT(true);
				SleepApplication.getScreenManager().getDeviceServer().setConnState(DeviceServer.ConnState_OFF);
			}
		}
	}	
	
	
	/**
	 * ivRight starts tagged RightBtn_Shareed. reportBottom's tag must be set because onGroupCheck
	 * parses it with Integer.parseInt.
	 */
	private void initViews() {
		headUtil = new MainActivityHead(this, onClickListener);
		headUtil.initHead(headUtil.UserDayReport);
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		left_back = (ImageView) findViewById(R.id.iv_left_back);
		left_back.setOnClickListener(onClickListener);
		ivRight = (ImageButton) findViewById(R.id.iv_right);
		ivRight.setTag(RightBtn_Shareed);
		ivRight.setOnClickListener(onClickListener);
		excepList = (Gallery) findViewById(R.id.exceptList);
		btnReport = (ImageButton) findViewById(R.id.btn_report_week);
		btnReport.setOnClickListener(onClickListener);
		ivIndicator = (ImageView) findViewById(R.id.iv_indicator);
		frameLayout = (FrameLayout) findViewById(R.id.frag_frame);
		ivLeft.setOnClickListener(onClickListener);
		header_main = findViewById(R.id.layout_header);
		header_score = findViewById(R.id.layout_score_analy);
		
		View btnShare = findViewById(R.id.btn_share);
		btnShare.setOnClickListener(onClickListener);
		
		reportBottom = (RadioGroup) findViewById(R.id.rg_report);
		reportBottomLeft = (RadioButton) findViewById(R.id.rb_left_report);
		reportBottomRight = (RadioButton) findViewById(R.id.rb_right_report);
		//设置按钮点击标志
		reportBottom.setTag(Report_week);
	}

	/**
	 * Layout click handler for the day popup's arrows: ib_forword moves the calendar one month
	 * back and ib_next one month forward, only when Report_Mark is Report_Day. -100 is passed
	 * unchanged as the timezone argument of MonthAdd and setPop_showTime.
	 */
	public void CalendarForwordClick(View v) {
		if (v.getId() == R.id.ib_forword) {

			switch (Report_Mark) {
			case Report_Day:
				if (calendarview != null) {
					calendarview.setTimeInMillis(
							TimeUtill.MonthAdd(calendarview.getDate().getTimeInMillis(), -1, -100, calendarview.getDate().get(Calendar.DST_OFFSET)),
							false);
					setPop_showTime(calendarview.getDate().getTimeInMillis(), -100);
				}
				break;
			case Report_month:

				break;
			case Report_week:

				break;
			default:

				break;
			}
		} else if (v.getId() == R.id.ib_next) {
			switch (Report_Mark) {
			case Report_Day:
				if (calendarview != null) {
					calendarview.setTimeInMillis(
							TimeUtill.MonthAdd(calendarview.getDate().getTimeInMillis(), 1, -100, calendarview.getDate().get(Calendar.DST_OFFSET)),
							false);
					setPop_showTime(calendarview.getDate().getTimeInMillis(), -100);
				}
				break;
			case Report_month:

				break;
			case Report_week:

				break;
			default:

				break;
			}

		}
	}
	
	/**
	 * 设置pop的日期显示
	 * @param time 原始时间 ms
	 * @param timezone 时区
	 */
	public void setPop_showTime(long time, float timezone) {
		// Only Report_Day writes a title: "year/month name" for simplified Chinese, otherwise
		// "month name year". The float timezone is truncated to int for getCalendar, and getDst's
		// offset is added before fields are read. pop_showTime exists only after createDayPop has
		// run.
		Calendar c;
		switch (Report_Mark) {
		case Report_Day:
			c = TimeUtill.getCalendar((int)timezone);
			c.setTimeInMillis(time + TimeUtill.getDst(timezone));
			int year = c.get(Calendar.YEAR);
			StringBuffer sb = new StringBuffer();
			if (SleepUtil.isSimpleChinese(this)) {
				sb.append(year);sb.append("/");
				sb.append(TimeUtill.getMonthName(this, c.get(Calendar.MONTH)));
			}else{
				sb.append(TimeUtill.getMonthName(this, c.get(Calendar.MONTH)));
				sb.append(" ");
				sb.append(year);
			}
			pop_showTime.setText(sb.toString());
			break;
		case Report_month:
			break;
		case Report_week:
			break;
		}
		
	}
	
	/**
	 * Sets ivRight's tag and icon, hides the flip arrows, then adjusts button visibility. The
	 * app-monitor and sync tags start the moving exception strip. AloneReport_Day is rewritten to
	 * the share tag, so a click opens the share dialog.
	 */
	public void initMainHead(boolean showReportBtn,byte ivRightTag){
		ivRight.setTag(ivRightTag);
		changeFlipPager(false, false);
		switch (ivRightTag) {
		case RightBtn_Shareed:
			setRightBtnVisible(true);
			ivRight.setBackgroundResource(R.drawable.share_bg);
			excepList.setVisibility(View.GONE);
			btnReport.setVisibility(View.GONE);
			break;
		case MY_REPORT:
			setRightBtnVisible(false);
			btnReport.setVisibility(View.GONE);
			break;
		case RightBtn_addDevice:
			setRightBtnVisible(true);
			ivRight.setBackgroundResource(R.drawable.iv_add_bg);
			btnReport.setVisibility(View.GONE);
			break;
		case RightBtn_app_monitor:
			ivRight.setBackgroundResource(R.drawable.image_problem_bg);
			btnReport.setVisibility(View.GONE);
			showExceptions(true);
			break;
		case RightBtn_AynData:
			ivRight.setBackgroundResource(R.drawable.bg_syn_history);
			btnReport.setVisibility(View.GONE);
			showExceptions(true);
			break;		
		case AloneReport_Day:
			setRightBtnVisible(true);			
			ivRight.setTag(RightBtn_Shareed);
			ivRight.setBackgroundResource(R.drawable.share_bg);
			excepList.setVisibility(View.GONE);
			btnReport.setVisibility(View.GONE);
			changeFlipPager(false, false);
			break;
		default:
			break;
		}
		
		// Decision order: alone day report, other friend reports (week and month), friend day
		// report, own report on the realtime tab, anything else. For example, whoseReport
		// Report_week hides both buttons, even after RightBtn_Shareed showed the right one above.
		if(showReportBtn){
			if(whoseReport==AloneReport_Day){
				setRightBtnVisible(true);
				btnReport.setVisibility(View.INVISIBLE);
				excepList.setVisibility(View.GONE);
			}else if(whoseReport!=MY_REPORT&&whoseReport!=Report_Day){
				btnReport.setVisibility(View.GONE);
				setRightBtnVisible(false);
			}else if(whoseReport==Report_Day){
				setRightBtnVisible(false);
				btnReport.setVisibility(View.VISIBLE);
				excepList.setVisibility(View.GONE);
			}else if(curTab==TAB_SLEEP_REALTIME){
				btnReport.setVisibility(View.VISIBLE);
			}else{
				btnReport.setVisibility(View.GONE);
			}
		}else{
			// Without the report button, the sync button is hidden while the server's collect
			// state is 1.
			DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
			if(server != null && ivRightTag == RightBtn_AynData && server.getCollectState()==1){
				setRightBtnVisible(false);
			}
		}	
	}

	/**
	 * Sets curTab to realtime, titles the header, picks the right button from the server for the
	 * own report or the sync tag for a friend's, hides the report radios and installs
	 * RealSleepAndDayReportFragment. It ends with Report_Mark = Report_Day through
	 * changeMainHeadDrawable; needSleepFragment is false for friend day reports.
	 */
	private void initSleepFragment(boolean needSleepFragment){
		LogUtil.log(TAG+" initSleepFragment need:"+needSleepFragment+",friendReportIndex:"+whoseReport);
		curTab=TAB_SLEEP_REALTIME;
		changeMainHeadText(getResources().getString(R.string.sleep));
		if(whoseReport==MY_REPORT){
			setRightAppMonitor();
		}else{
			initMainHead(true,RightBtn_AynData);
		}
		
		reportBottom.setVisibility(View.GONE);
		frameLayout.setVisibility(View.VISIBLE);
		frameLayout.removeAllViews();
		RealSleepAndDayReportFragment frag = new RealSleepAndDayReportFragment();
		frag.setNeedSleepFragment(needSleepFragment);
		changeShowFragment(frag);
		changeMainHeadDrawable(R.drawable.calendar_bg, Report_Day);
	}

	/**
	 * App-only and Nox-only servers get the monitor icon; any other server, or none (instanceof is
	 * false for null), gets the sync icon.
	 */
	public void setRightAppMonitor(){
		DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		if (server instanceof AppDeviceServerImpi || server instanceof OnlyNoxServer) {
			initMainHead(false,RightBtn_app_monitor);
		} else {
			initMainHead(false,RightBtn_AynData);
		}
	}

	/**
	 * Shows one friend day report. The time comes from the current intent's AloneReportDayTime
	 * extra and is 0 when absent.
	 */
	private void initAloneDayFragment(){
		changeMainHeadText(getResources().getString(R.string.sleep));
		initMainHead(true,AloneReport_Day);
		reportBottom.setVisibility(View.GONE);
		frameLayout.setVisibility(View.VISIBLE);
		frameLayout.removeAllViews();
		DayReportFragment frag = new DayReportFragment();
		frag.setCreateNewReportCB(null);
		int time=getIntent().getIntExtra(AloneReportDayTime, 0);
		frag.setFindSleepTime(time);
		changeShowFragment(frag);
		changeMainHeadDrawable(R.drawable.calendar_bg, Report_Day);
	}
	
	/**
	 * Week browse is the left radio button. If the right button is checked, setChecked(true) fires
	 * onGroupCheck; since Report_Mark is already Report_week, that re-enters this method once, and
	 * the second pass finds the left button already checked.
	 */
	private void initWeekReportFragment_Browse(){
		initMainHead(true,RightBtn_Shareed);
		if(whoseReport==MY_REPORT){
			headUtil.weekClicked(true);
		}
		Reprot_Fragment_Mark = WeekBrowseFragment.FragmentIndex;
		Report_Mark = Report_week;
		changeMainHeadDrawable(R.drawable.bg_report_month,Report_week);
		fragClass=WeekBrowseFragment.class;
		initReport(Report_week, "ActionWeekReceiver_Browse");
		reportBottomLeft.setChecked(true);
		reportBottom.setOnCheckedChangeListener(onGroupCheck);
		
		reportBottomLeft.setText(getResources().getString(R.string.week_browse));
		reportBottomRight.setText(getResources().getString(R.string.week_comment));
	}
	
	/**
	 * Week comment view; leaves the radio group and btnReport's icon unchanged.
	 */
	private void initWeekReportFragment_Right(){
		initMainHead(true,RightBtn_Shareed);
		Reprot_Fragment_Mark = WeekCommFragment.FragmentIndex;
		Report_Mark = Report_week;
		fragClass=WeekCommFragment.class;
		initReport(Report_week, "ActionWeekReceiver_comm");
	}

	/**
	 * Month comment view; leaves Report_Mark as it is, which is Report_month when reached from
	 * onGroupCheck.
	 */
	private void initMonthReportFragment_Right(){
		initMainHead(true,RightBtn_Shareed);
		Reprot_Fragment_Mark = MonthCommFragment.FragmentIndex;
		fragClass=MonthCommFragment.class;
		initReport(Report_month, "ActionMonthReceiver_Comm");
	}
			
	/**
	 * Month browse counterpart of initWeekReportFragment_Browse, with the same radio re-entry when
	 * the right button is checked.
	 */
	private void initMonthReportFragment_Browse(){
		initMainHead(true,RightBtn_Shareed);
		Reprot_Fragment_Mark = MonthBrowseFragment.FragmentIndex;
		Report_Mark = Report_month;
		changeMainHeadDrawable(R.drawable.bg_report_week,Report_month);
		fragClass=MonthBrowseFragment.class;
		initReport(Report_month, "ActionMonthReceiver_Browse");
		reportBottomLeft.setChecked(true);
		reportBottom.setOnCheckedChangeListener(onGroupCheck);
		
		reportBottomLeft.setText(getResources().getString(R.string.week_browse));
		reportBottomRight.setText(getResources().getString(R.string.week_comment));
	}

	/**
	 * Resets the shown time only when the report kind changes: week to month sets
	 * currentShowUITime to 0, week to week keeps it. A fresh LoopFragment is given the broadcast
	 * action the chosen page listens for.
	 */
	private void initReport(int reprot_mark,String action){
		LogUtil.log(TAG+" initReport report:"+reprot_mark+",action:"+action);
		if(preReportMark!=reprot_mark){
			setCurrentShowUITime(0);
		}
		preReportMark=reprot_mark;
		reportBottom.setVisibility(View.VISIBLE);
		frameLayout.setVisibility(View.VISIBLE);
		frameLayout.removeAllViews();
		LoopFragment frag = new LoopFragment();
		frag.setAction(action);
		getSupportFragmentManager().beginTransaction().replace(R.id.frag_frame, frag).commit();
	}
	
	/**
	 * Hides the report radios for non-report tabs; initReport shows them again.
	 */
	private void initNoReport(){
		reportBottom.setVisibility(View.GONE);
		frameLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 开始移动异常图标
	 */
	public void showExceptions(boolean isBegin){
		// The adapter is created once and reused; startMove receives the gallery on every call.
		// The false branch requires an earlier true call, since it dereferences excepAdapter
		// before dropping it.
		if(isBegin){
			if(excepAdapter==null){
				excepAdapter=new ExceptList(this);
				excepAdapter.setExceptionIconClickListener(exceptionIconClickListener);
				excepList.setAdapter(excepAdapter);
			}
			excepList.setVisibility(View.VISIBLE);
			excepAdapter.startMove(excepList);
		}else{
			excepAdapter.onDestory();
			excepAdapter=null;
		}
	}
	
	/**
	 * Fade listener: the view becomes visible when the animation starts and visible or gone when
	 * it ends. When the faded view is header_main, the end starts a one-second fade-in of
	 * header_score with a listener that leaves it visible.
	 */
	class SleepAnimLis implements Animation.AnimationListener {
		private View img;
		private boolean go2Vis;
		
		SleepAnimLis(View img,boolean go2Vis){
			this.img = img;
			this.go2Vis = go2Vis;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if(go2Vis)
				img.setVisibility(View.VISIBLE);
			else 
				img.setVisibility(View.GONE);
			
			if(img==header_main){
				header_score.setVisibility(View.INVISIBLE);
				AlphaAnimation main_score_anim = createAlphaAnimation(0, 1.0f);
				main_score_anim.setAnimationListener(new SleepAnimLis(header_score, true));
				header_score.startAnimation(main_score_anim);				
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {		
		}

		@Override
		public void onAnimationStart(Animation animation) {			
			img.setVisibility(View.VISIBLE);
		}
		
	}	
	
	/**
	 * 质量得分头与报告头转换动画
	 * @param isChange2Main
	 */
	public void changeHeaderAnim(boolean isChange2Main){
		// true switches headers at once and tells the fragment; false fades header_main out over 1
		// s and then header_score in over 1 s, 2 s in all, without calling the fragment.
		if(isChange2Main){
			header_main.setVisibility(View.VISIBLE);
			header_score.setVisibility(View.GONE);
			fragCallback.changeMainHeader(true);				
		}else{
			AlphaAnimation main_head_anim = createAlphaAnimation(1.0f, 0);
			main_head_anim.setAnimationListener(new SleepAnimLis(header_main, false));
			header_main.startAnimation(main_head_anim);			
		}
	}
	
	private AlphaAnimation createAlphaAnimation(float from,float to){
		AlphaAnimation alph = new AlphaAnimation(from,to);
		alph.setDuration(1000);
		return alph;		
	}
	
	/**
	 * Broadcasts SelectTime -1 to the page for the current report kind:
	 * RealSleepAndDayReportFragment for days, LoopFragment for weeks and months. OnClickNex sends
	 * +1 the same way.
	 */
	public void OnClickBefore(View v) {
		int data = -1;
		String action = "";
		switch (Report_Mark) {
		case Report_Day:
			action = "RealSleepAndDayReportFragment";
			break;
		case Report_month:
		case Report_week:
			action = "LoopFragment";
			break;
		}
		Intent in = new Intent(action);
		in.putExtra("SelectTime", data);
		sendBroadcast(in);
	}

	public void changeFlipPager(boolean leftVisiable,boolean rightVisiable){
		headUtil.changeFlipPager(leftVisiable, rightVisiable);
	}
	
	public void OnClickNex(View v) {
		int data = 1;
		String action = "";
		switch (Report_Mark) {
		case Report_Day:
			action = "RealSleepAndDayReportFragment";
			break;
		case Report_month:
		case Report_week:
			action = "LoopFragment";
			break;
		}
		Intent in = new Intent(action);
		in.putExtra("SelectTime", data);
		sendBroadcast(in);
	}

	/**
	 * Builds the popup for the given kind and shows it horizontally centred, statusBarHeight +
	 * 85dp from the top. The status bar height is read from the top of the window's visible
	 * display frame. Setting a background drawable lets PopupWindow close on outside touches.
	 */
	public void dateOnClick(int report_Mark) {
		switch (report_Mark) {
		case Report_Day:
			createDayPop();
			break;
		case Report_month:
			Calendar calendar1 = Calendar.getInstance();
			int year1 = calendar1.get(Calendar.YEAR);
			createPop(year1,12);
			break;
		case Report_week:
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			createPop(year,53);
			break;
		}		
		
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;

		datePop.setTouchable(true);
		datePop.setOutsideTouchable(true);
		datePop.setBackgroundDrawable(new BitmapDrawable(getResources(),(Bitmap) null));
		datePop.showAtLocation(frameLayout, Gravity.TOP | Gravity.CENTER, 0,(statusBarHeight + DensityUtil.dip2px(this, 85)));

	}

	/**
	 * Times are in seconds. A page time below 100 means none, so now is used; otherwise 6 hours
	 * are subtracted, e.g. 100000 becomes 100000 - 21600 = 78400. "Today" broadcasts SelectTime
	 * 1000, the same value showTab sends when the realtime tab is reselected, and is hidden for
	 * friend day reports.
	 */
	private void createDayPop() {
		View v = LayoutInflater.from(this).inflate(R.layout.calendar_day, null);
		calendarview = (PopCalendarView) v.findViewById(R.id.calendar);
		pop_showTime = (TextView) v.findViewById(R.id.tv_showTime);
		int time = getCurrentShowUITime();
		if (time < 100) {
			time = (int) (new Date().getTime() / 1000);
		} else {
			time = time - (6 * 3600);
		}
		View today=v.findViewById(R.id.tv_goToday);
		today.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int data = 1000;
				String action = "RealSleepAndDayReportFragment";
				Intent in = new Intent(action);
				in.putExtra("SelectTime", data);
				sendBroadcast(in);	
				datePop.dismiss();
			}
		});
		if(whoseReport==Report_Day){
			today.setVisibility(View.INVISIBLE);
		}
		calendarview.setActiveCalendar(TimeUtill.second2Millis(time));
		calendarview.setTimeInMillis(TimeUtill.second2Millis(time), false);
		setPop_showTime(TimeUtill.second2Millis(time), -100);

		// The popup is created after the today listener; that listener reads the datePop field
		// only when clicked.
		datePop = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);

		calendarview.setOnCellTouchListener(new PopCalendarView.OnCellTouchListener() {
			@Override
			public void onTouch(Cell cell) {
				// Cells scoring 0 only show a toast; any other cell broadcasts its start time and
				// closes the popup.
				if (cell.getScore() == 0) {
					Toast.makeText(
							MainActivity.this,
							MainActivity.this.getResources().getString(
									R.string.sorry_noDate), Toast.LENGTH_SHORT).show();
				} else {
					int data = cell.getOneStart();
					String action = "RealSleepAndDayReportFragment";
					Intent in = new Intent(action);
					in.putExtra("SelectTime", data);
					sendBroadcast(in);
					datePop.dismiss();
				}
			}
		});
	}

	private void initMenu() {
		// Android requires requestWindowFeature before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_main);
		//设置滑动侧边栏
		setBehindContentView(R.layout.frame_menu);
		sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setShadowWidth(50);
		sm.setBehindOffset(DensityUtil.dip2px(this, 50));
		sm.setFadeDegree(0.35f);
		// TOUCHMODE_NONE above means swiping the content never opens the menu; it opens through
		// ivLeft's toggle or showLeftMenu.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		sm.setOnOpenedListener(menuOpenedListener);
		sm.setOnClosedListener(closeListener);
		//设置侧边栏fragment
		slidingLeft = new SlidingLeftFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.menu, slidingLeft).commit();
		
		imageLoader = ImageLoader.getInstance();
	}
	
	/**
	 * false shows the content or menu without animation.
	 */
	public void closeLeftMenu(){
		sm.showContent(false);
	}
	
	public void showLeftMenu(){
		sm.showMenu(false);
	}

	/**
	 * Shared click handler for the header. ivRight's action comes from its Byte tag; btnReport's
	 * comes from Report_Mark; the back arrow acts only for friend reports.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == ivLeft) {
				sm.toggle();
			} else if (v == ivRight) {
				// The cast unboxes the tag, so a tag that is not a Byte would throw
				// ClassCastException.
				byte tag = (Byte) v.getTag();
				switch (tag) {
				case MY_REPORT:
					break;
				case RightBtn_Shareed:
					ShareDialog shareDialog = new ShareDialog(MainActivity.this, mController);
					shareDialog.show();
					break;
				case RightBtn_AynData: 
					Intent in = new Intent("Action_SleepFragmentReceiver");
					in.putExtra("ActionIndex", (byte) 1);
					sendBroadcast(in);
					break;
				case RightBtn_app_monitor: 
					
					break;
				case RightBtn_addDevice:
					DeviceServer deviceServer2 = SleepApplication.getScreenManager().getDeviceServer();
					// Adding a device is refused with a tip while the server's collect state is 1.
					if(deviceServer2!=null&&deviceServer2.getCollectState()==1){
						TipsDialog dialog=new TipsDialog(MainActivity.this);
						dialog.setInfo(0, R.string.tips_add_device);
						dialog.show();
					}else{
						Intent intent = new Intent(MainActivity.this,SelectDeviceActivity.class);
						intent.putExtra("from", "myDevice");
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
					}
					break;
				default:
					break;
				}
			}else if (v.getId() == R.id.btn_share) {
				ShareDialog shareDialog = new ShareDialog(MainActivity.this, mController);
				shareDialog.show();
			}else if (v.getId() == R.id.tv_reportWeek) {
				initWeekReportFragment_Browse();
			}else if (v.getId() == R.id.tv_reportMonth) {
				initMonthReportFragment_Browse();	
				headUtil.weekClicked(false);
			}else if (v.getId() == R.id.btn_report_week) {
				// btnReport switches week to month and month to week, or opens the day calendar in
				// day mode.
				switch (Report_Mark) {
				case Report_week:
					initMonthReportFragment_Browse();	
					break;
				case Report_Day:
					dateOnClick(Report_Day);
					break;
				case Report_month:
					initWeekReportFragment_Browse();
					break;
				default:
					break;
				}
			}else if (v.getId()==R.id.iv_left_back) {
				LogUtil.log(TAG+" leftBack whoseReport:"+whoseReport+",slidingLeft.currentUser:"+slidingLeft.currentUser);
				if(whoseReport!=MY_REPORT){
					if(whoseReport!=MainActivity.AloneReport_Day)
						back2FriendReportActivity();
					else
						finish();
				}
			}
		}
	};

	public void setHeaderViewEnable(boolean enable){
		ivLeft.setEnabled(enable);
	}
	
	/**
	 * Needs the side menu's current user; without one the app restarts from the splash screen.
	 */
	public void back2FriendReportActivity(){
		if(slidingLeft.currentUser!=null){
			Intent in=new Intent(this, FriendReportActivity.class);
			in.putExtra("userId", slidingLeft.currentUser.userId);
			startActivity(in);
		}else{
			RamRecallUtil.go2SplashActivity();
		}
	}
	
	/**
	 * Commits asynchronously, so the new fragment is attached after this method returns.
	 */
	private void changeShowFragment(Fragment fra) {
		getSupportFragmentManager().beginTransaction().replace(R.id.frag_frame,fra).commit();
	}

	public void changeMainHeadText(String headStr) {
		headUtil.setTitileTxt(headStr);
	}

	/**
	 * Keeps btnReport's tag and Report_Mark in step; click routing and the previous/next
	 * broadcasts read Report_Mark.
	 */
	public void changeMainHeadDrawable(int drawable, byte tag) {
		btnReport.setBackgroundResource(drawable);
		btnReport.setTag(tag);
		Report_Mark = tag;
	}
	
	/**
	 * Rebuilds the screen only when the tab changes. Reselecting the realtime tab broadcasts
	 * SelectTime 1000; reselecting any other tab just closes the menu. initNoReport runs first,
	 * and the report tab shows the radios again through initReport.
	 */
	public void showTab(int tabIndex){
		LogUtil.log(TAG+" showTab tab:"+tabIndex);
		if(curTab!=tabIndex){
			this.curTab=tabIndex;
			if(curTab!=TAB_SLEEP_REPORT)
				preReportMark=-1;
			initNoReport();
			switch (tabIndex) {
			case TAB_SLEEP_REPORT:
				headUtil.initHead(headUtil.UserWeekReport);
				initWeekReportFragment_Browse();	
				ivRight.setBackgroundResource(R.drawable.share_bg);
				ivRight.setTag(RightBtn_Shareed);
				break;
			case TAB_SLEEP_HELPER:
				headUtil.initHead(headUtil.UserDayReport);
				headUtil.changeFlipPager(false, false);
				changeMainHeadText(getResources().getString(R.string.sleep_helper));
				excepList.setVisibility(View.GONE);
				btnReport.setVisibility(View.GONE);
				setRightBtnVisible(false);
				changeShowFragment(new SleepHelperFragment());
				break;
			case TAB_MYDEVICE:
				headUtil.initHead(headUtil.UserDayReport);
				headUtil.changeFlipPager(false, false);
				initMainHead(false,RightBtn_addDevice);
				header_score.setVisibility(View.GONE);
				changeMainHeadText(getResources().getString(R.string.mydevice));
				// The add-device button is shown only while no BLE device is bound.
				if(GlobalInfo.userInfo.bleDevice!=null){
					setRightBtnVisible(false);
				}else{
					setRightBtnVisible(true);
				}
				excepList.setVisibility(View.GONE);
				changeShowFragment(new MyDeviceFragment());
				break;
			case TAB_SETTING:
				headUtil.initHead(headUtil.UserDayReport);
				headUtil.changeFlipPager(false, false);
				initMainHead(false,MY_REPORT);
				header_score.setVisibility(View.GONE);
				changeMainHeadText(getResources().getString(R.string.setting));
				excepList.setVisibility(View.GONE);
				changeShowFragment(new SettingFragment());
				break;
				
			case TAB_SLEEP_REALTIME:
					headUtil.initHead(headUtil.UserDayReport);
					initSleepFragment(true);			
				break;
			}
		}else if(curTab==TAB_SLEEP_REALTIME){
			Intent in=new Intent();
			in.setAction("RealSleepAndDayReportFragment");
			in.putExtra("SelectTime", 1000);
			sendBroadcast(in);
		}	
		sm.showContent();
	}

	public void setRightBtnVisible(boolean b) {
		ivRight.setVisibility(b?View.VISIBLE:View.INVISIBLE);
	}

	public DayServer.DataBean getDayDataBean() {
		return dayDataBean;
	}

	/**
	 * Both the bean and its getSumm() must be non-null; the fragment is given the summary's start
	 * time.
	 */
	public void setDayDataBean(DayServer.DataBean dayDataBean,BaseFragment fragment) {
		this.dayDataBean = dayDataBean;
		fragment.setShowUITime(dayDataBean.getSumm().getStartTime());
	}
	
	/**
	 * Closes any server, pops every activity including this one, then tells the analytics SDK the
	 * process is ending.
	 */
	private void releaseResource(){
		LogUtil.log(TAG+" releaseResource-----------------");
		TraceLog.ThreadRemarkAction((short) 2005, TimeUtill.getCurrentTimeInt());
		DeviceServer deviceServer = SleepApplication.getScreenManager()
				.getDeviceServer();
		if (deviceServer != null) {
			deviceServer.closeServer();
		}

		SleepApplication.getScreenManager().popAllActivity();
		
		MobclickAgent.onKillProcess(MainActivity.this);
	}
	
	@Override
	protected void onDestroy() {
		// Set before the unregister calls and before super.onDestroy.
		GlobalInfo.isDestroy =true;
		// These unregister calls are wrapped because onCreate can finish early, or open a friend's
		// report, without registering them. Unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		try {
			unregisterReceiver(timeZoneReceiver);
			getContentResolver().unregisterContentObserver(timeFormatObserver);
		}catch (Exception e){
		}
		// Kept apart from the first try block, so a failure here cannot skip unregistering the
		// time zone receiver and observer.
		try{
			unregisterReceiver(netStateReceiver);
			unregisterReceiver(screenReceiver);
			unregisterReceiver(btReceiver);
		}catch (Exception ex) {}
		super.onDestroy();
	}

	protected void exit() {
		SleepApplication.getScreenManager().popAllActivityExceptOne(null);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.log(TAG+" onKeyDown keyCode---"+keyCode+",friendReportIndex:"+whoseReport);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(whoseReport!=MY_REPORT){
				back2FriendReportActivity();
				return true;
			}else if(!sm.isMenuShowing()){			
				if(curTab!=TAB_SLEEP_REALTIME){
					showTab(TAB_SLEEP_REALTIME);//返回到同步数据
				}else{					
					if(DaySummaryScorePoint.ScorePointShowing){
						fragCallback.goBack();
						DaySummaryScorePoint.ScorePointShowing=false;
					}else{
						final DialogCreatUtil util=new DialogCreatUtil();
						util.showDialogWith2Btn(0, R.string.exit_app,
								R.string.cancel, R.string.ok, "ExitTag",
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										switch (v.getId()) {
										case R.id.tv_ok:
											util.cancel2BtnDialog();
											releaseResource();
											break;
										case R.id.tv_close:
											util.cancel2BtnDialog();
											break;
										}
									}
								}, this);
					}
			    }
			    return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public Class<?> getFragClass() {
		return fragClass;
	}

	/**
	 * Device types 1 and 4 get the reston no-link icon, every other type the pillow no-link icon;
	 * nothing is added when no device is bound.
	 */
	public void addConnectException(){
		if(GlobalInfo.userInfo.bleDevice!=null){
			//添加设备未连接异常
			if(GlobalInfo.userInfo.bleDevice.deviceType==1||
					GlobalInfo.userInfo.bleDevice.deviceType==4){
				addException(R.drawable.bg_reston_no_link);
			}else{
				addException(R.drawable.btn_pillow_nolink);
			}
		}
	}
	
	/**
	 * Only device types 1 and 3 have a low-power icon; other types add nothing.
	 */
	public void addBleBatteryException(){
		if(GlobalInfo.userInfo.bleDevice!=null){
			//添加设备,低电量异常
			if(GlobalInfo.userInfo.bleDevice.deviceType==1)
				addException(R.drawable.bg_low_power);
			else if(GlobalInfo.userInfo.bleDevice.deviceType==3)
				addException(R.drawable.btn_lowpillow);
		}
	}
	
	public void removeConnectException(){
		//移除异常
		removeException(R.drawable.bg_reston_no_link);
		removeException(R.drawable.btn_pillow_nolink);
	}
	
	public void removeBleBatteryException(){
		//移除异常
		removeException(R.drawable.bg_low_power);
		removeException(R.drawable.btn_lowpillow);
	}
	
	/**
	 * Connection icons are removed instead of added while a nox is bound and either the network is
	 * down or no BLE device is bound. Low-power icons open a one-time dialog on the UI thread. A
	 * new id first updates the server's online flags, then is added, and the adapter refresh is
	 * posted to the UI thread.
	 */
	public void addException(final int resId){
		if(((resId==R.drawable.bg_reston_no_link)||(resId==R.drawable.btn_pillow_nolink))&&
				(GlobalInfo.userInfo.nox!=null)&&(!NetWorkUtil.isNetworkConnected(this)||(GlobalInfo.userInfo.bleDevice==null))){
			// Integer.valueOf makes this remove(Object), removing by value; passing the int would
			// call remove(int index).
			exceptDrawable.remove(Integer.valueOf(resId));
			if(excepAdapter!=null){
				excepAdapter.notifyDataSetChanged();
			}
			return;
		}
		if(!isLowPowerTipsShow&&(resId==R.drawable.bg_low_power || resId==R.drawable.btn_lowpillow)){
			isLowPowerTipsShow=true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TipsDialog lowPowerDialog=new TipsDialog(MainActivity.this);
					String msg="";
					if(resId==R.drawable.bg_low_power){
						msg=getString(R.string.tips_device_low_power_, 
								StringUtil.getNameString(R.string.reston, StringUtil.Product_name_reston));
					}else if(resId==R.drawable.btn_lowpillow){
						msg=getString(R.string.tips_device_low_power_, getString(R.string.pillow));
					}
					lowPowerDialog.setInfo(0, msg);
					lowPowerDialog.show();
				}
			});
		}	
		// contains autoboxes resId, so duplicates are skipped and the list holds each id at most
		// once.
		if(!exceptDrawable.contains(resId)){
			if(resId==R.drawable.bg_luna_nolink){
				SleepApplication.getScreenManager().getDeviceServer().setNoxOnline(false);
			}else if(resId ==R.drawable.bg_reston_no_link
					|| resId == R.drawable.btn_pillow_nolink){
				SleepApplication.getScreenManager().getDeviceServer().setRestOnLine(false);
			}
			exceptDrawable.add(resId);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(excepAdapter!=null){
						excepAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	public void removeException(int resId){
		// Boxing into Integer makes remove below remove(Object) rather than remove(int index).
		Integer res=resId;
		if(exceptDrawable.contains(res)){
			exceptDrawable.remove(res);
			if(resId==R.drawable.bg_luna_nolink){
				SleepApplication.getScreenManager().getDeviceServer().setNoxOnline(true);
			}else if(resId ==R.drawable.bg_reston_no_link
					|| resId == R.drawable.btn_pillow_nolink){
				SleepApplication.getScreenManager().getDeviceServer().setRestOnLine(true);
			}			
			if(excepAdapter!=null){
				excepAdapter.notifyDataSetChanged();
			}
		}			
	}
	
	/**
	 * The branch comes from Report_Mark. The left radio always opens the browse page and the right
	 * one the comment page, for weeks or months.
	 */
	private RadioGroup.OnCheckedChangeListener onGroupCheck =new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			Integer reportMark=Integer.parseInt(group.getTag()+"");
			switch (Report_Mark) {
			case Report_week:
				if(checkedId==R.id.rb_left_report){
					initWeekReportFragment_Browse();
				}else{
					initWeekReportFragment_Right();
				}
				break;
			case Report_month:
				if(checkedId==R.id.rb_left_report){
					initMonthReportFragment_Browse();
				}else{
					initMonthReportFragment_Right();
				}
				break;
			}
		}
	};

	/**
	 * Restarts TimeFormatTask with the new 12/24-hour value each time the system setting changes.
	 */
	private ContentObserver timeFormatObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			boolean is24Hour = TimeUtill.HourIs24();
			LogUtil.log(TAG+" onChange>>>>>>>>>>>>>>>selfChange:"+selfChange+",is24Hour:"+is24Hour);
			new TimeFormatTask(is24Hour? 24 : 12).start();
		}
	};
	
	/**
	 * Uploads the time zone again whenever the system time zone changes.
	 */
	private BroadcastReceiver timeZoneReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.log(TAG+" timeZone changed------------------");
			new UpLoadTimeZone().uploadTimeZone();
		}
	};
	
	/**
	 * With a network up, it may log in, clears the no-network icon, restores the avatar border and
	 * pushes each locally changed setting (sleep reminder, auto start, clock, sleep helper) to the
	 * server. Login is skipped on wifi whose SSID has the prefix checked below, and on other
	 * networks when the bound BLE device type is 4, 6 or 8. With no network it adds the icon and
	 * sets the offline border.
	 */
	private BroadcastReceiver netStateReceiver=new BroadcastReceiver() {
		@Override	
		public void onReceive(Context context, Intent intent) {
			   ConnectivityManager connectMgr = (ConnectivityManager) context  
			        .getSystemService("connectivity");
			   NetworkInfo activeInfo = connectMgr.getActiveNetworkInfo();
			   if (activeInfo != null&&NetWorkUtil.isNetworkConnected(context)) {  
				   boolean loginFlag=true;
				   if(NetWorkUtil.isWifiConnected(context)){
					   WifiManager wifiManager=(WifiManager)getSystemService(Context.WIFI_SERVICE); 
					   WifiInfo wifiInfo=wifiManager.getConnectionInfo();
					   // WifiInfo.getSSID may return the name in double quotes, so quotes are
					   // stripped before the prefix test.
					   String ssid=wifiInfo.getSSID()==null?"":wifiInfo.getSSID().replace("\"", "");
					   if(ssid.startsWith("Pelrerex Nox")){
						   loginFlag=false;
					   }
				   }else{
					   if(GlobalInfo.userInfo.bleDevice!=null
							   &&(GlobalInfo.userInfo.bleDevice.deviceType==4
							   ||GlobalInfo.userInfo.bleDevice.deviceType==6
							   ||GlobalInfo.userInfo.bleDevice.deviceType==8)){
						   loginFlag=false;
					   }
				   }
				   DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
				   LogUtil.log(TAG+" netStateReceiver luna:"+GlobalInfo.userInfo.nox+",loginFlag:"+loginFlag+",server:"+server);
				   if(loginFlag&&
						   server!=null){
					   // Reconnects only a server that uses wifi and is not already in
					   // ConnState_Success.
					   if(server.serverIsWifiConn()&&!(server.getConnState()==DeviceServer.ConnState_Success)){				     
						   LoginHelper.connAndLogin(socketHandler);
					   }
				   }
				   removeException(R.drawable.bg_no_wify);
				   setMemberIcon2BlockWhite(false);
				   if(SleepRemindHelper.isConfigNeedSync()){
					   final BaseClock sleepRemind = SleepRemindHelper.getLocalConfig();
					   if(sleepRemind != null){
						   SleepRemindHelper.saveConfig2Server(sleepRemind, new SleepCallBack() {
							
							@Override
							public void sleepCallBack(int respond, Object object) {
								// The reminder is kept in memory only when the server answers 0.
								if(respond == 0){
									GlobalInfo.sleepConfig.sleepRemind = sleepRemind;
								}
							}
						});
					   }
				   }
				   if(AutoStartHelper.isConfigNeedSync() && GlobalInfo.userInfo.bleDevice!=null){
					   final BaseClock autoStart = AutoStartHelper.getLocalConfig();
					   if(autoStart != null){
						   AutoStartHelper.saveConfig2Server(autoStart, new SleepCallBack() {
							
							@Override
							public void sleepCallBack(int respond, Object object) {
								// Unlike the other three settings, auto start is copied into
								// memory whatever the response code.
								GlobalInfo.userInfo.bleDevice.autoStart = autoStart;
							}
						});
					   }
				   }
				   if(ClockHelper.isConfigNeedSync()){
					   SmartClock clock = ClockHelper.getLocalClock();
					   if(clock != null){
						   ClockHelper.saveClock2Server(clock, new SleepCallBack() {
							
							@Override
							public void sleepCallBack(int respond, Object object) {
								if(respond == 0){
									SmartClock clock = (SmartClock)object;
									GlobalInfo.clocks.clear();
									GlobalInfo.clocks.add(clock);
								}
							}
						});
					   }else{
						   // With no local clock but a positive saved id, the server's copy is
						   // deleted.
						   long clockId = ClockHelper.getLocalClockId();
						   if(clockId > 0){
							   ClockHelper.delClock(MainActivity.this, clockId, null);
						   }
					   }
				   }
				   if(SleepHelperService.isConfigNeedSync()){
					   
					   final SleepHelperConfig sleepHelperConfig = SleepHelperService.getLocalConfig();
					   if(sleepHelperConfig != null){
							SleepHelperService.saveConfig2Server(sleepHelperConfig, new SleepCallBack() {

								@Override
								public void sleepCallBack(int respond, Object object) {
									if(respond == 0){
										
										GlobalInfo.sleepConfig.musicId = sleepHelperConfig.musicId;
										GlobalInfo.sleepConfig.volume = sleepHelperConfig.volume;
										GlobalInfo.sleepConfig.continueTime = sleepHelperConfig.continueTime;
									}
								}
							});
					   }
				   }
			   } else {  
				   addException(R.drawable.bg_no_wify);
				   setMemberIcon2BlockWhite(true);
			   } 
		}
	};
	
	/**
	 * TURNING_OFF with an RO-only server adds the connection icon and closes the server. STATE_ON
	 * with an RO-only server clears the icons and, on the realtime tab when not connected, marks
	 * the server Connecting and retries login 3500 ms later.
	 */
	private final BroadcastReceiver btReceiver = new BroadcastReceiver() { 
	    public void onReceive(Context context, Intent intent) { 
	        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1); 
	        switch (state) { 
	        case BluetoothAdapter.STATE_TURNING_OFF:
	        	LogUtil.log("BT state_turn_off-------------");
				DeviceServer server=SleepApplication.getScreenManager().getDeviceServer();
				if(server!=null&&server instanceof OnlyRODeviceServerImpi){
					addConnectException();
					server.closeServer();
				}
	            break; 
	        case BluetoothAdapter.STATE_ON: 
				DeviceServer server2=SleepApplication.getScreenManager().getDeviceServer();
				if(server2==null)
					return;
				if(server2!=null
						&&(server2 instanceof OnlyRODeviceServerImpi)
						){
					removeConnectException();
					if(getCurTab()==MainActivity.TAB_SLEEP_REALTIME
							&&server2.getConnState()!=DeviceServer.ConnState_Success){
						server2.setConnState(DeviceServer.Connecting);
						LogUtil.log(TAG + " bt open--------------");
						socketHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								LoginHelper.connAndLogin(socketHandler);
							}
						}, 3500);
					}
				}
	            break; 
	
	        case BluetoothAdapter.STATE_TURNING_ON: 
	        	break; 
	        } 
	    } 
	}; 
	
	/**
	 * After its base handling, message 0 opens UpgradeActivity (deviceType passed as short 1) for
	 * an RO-only server that is not collecting (state not 1) and reports an update for its device
	 * state.
	 */
	private LoginHelper.SocketHandler socketHandler=new LoginHelper.SocketHandler(false) {
		@Override
		public Activity getActivity() {			 
			return MainActivity.this;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
				if(server!=null&&server instanceof OnlyRODeviceServerImpi
						&&server.getCollectState()!=1
						&&server.deviceHasUpdate(server.getDeviceState())){
					Intent intent = new Intent(MainActivity.this,UpgradeActivity.class);
					intent.putExtra("deviceType", (short) 1);
					startActivity(intent);
				}
				break;
			}
		}
	};
	
	/**
	 * Screen off, the custom screen-off action and the home key (CLOSE_SYSTEM_DIALOGS with reason
	 * "homekey") all call app2Home. Screen on calls screenTurnOn. The power actions add or clear
	 * icons, and RemoveOrAddExceptionAction edits the icon list.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		static final String SYSTEM_HOME_KEY="homekey";
		static final String SYSTEM_REASON="reason";
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)||"Pelrerex_Screen_off".equals(action)) {
				LogUtil.log(TAG+" onReceive screen OFF------------");
				app2Home();
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				LogUtil.log(TAG+" onReceive screen ON------------");
				screenTurnOn();			
			} else if ("com.medicatech.pelrerex.RestOn_LowPower".equals(action)) {
				addBleBatteryException();
			} else if("com.medicatech.pelrerex.RestOn_FullPower".equals(action)){
				removeBleBatteryException();
				removeConnectException();
			}else if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)){
				String reason = intent.getStringExtra(SYSTEM_REASON);
	            if(SYSTEM_HOME_KEY.equals(reason)){
	            	LogUtil.log(TAG+" onReceive home------------");
	            	app2Home();
	            }
			}else if(action.equals(RemoveOrAddExceptionAction)){
				byte addOrRemove=intent.getByteExtra("LineCb_AddOrRemove",(byte)0);
				int resId=intent.getIntExtra("LineCB_Res",0);
				if(addOrRemove==0){
					removeException(resId);
				}else{
					addException(resId);
				}
			}
		}
	};
		
	/**
	 * Only a server in ConnState_Success schedules a disconnect. Any pending task is removed
	 * first, so at most one is queued. RO-only and light-and-RO servers wait 180000 ms; Nox-only
	 * waits 45 * 60 * 1000 = 2700000 ms; other servers schedule nothing. onResume cancels it.
	 */
	private void app2Home(){
		DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		LogUtil.log(TAG+" app2Home server:"+server);
		if(server!=null&&server.getConnState()==DeviceServer.ConnState_Success){
			handler.removeCallbacks(disconnectTask);
			if(server instanceof OnlyRODeviceServerImpi){
				handler.postDelayed(disconnectTask, DISCONNECT_DELAY);
			}else if(server instanceof OnlyNoxServer){
				handler.postDelayed(disconnectTask, 45 * 60 * 1000);
			}else if(server instanceof LightAndRODeviceServer){
				handler.postDelayed(disconnectTask, DISCONNECT_DELAY);
			}
		}
	}
	
	/**
	 * For a Nox-only server only: after 3000 ms, if still not connected, it calls ConnAndLogin
	 * with the configured socket address and port and the bound nox's deviceId when one exists.
	 */
	private void screenTurnOn(){
		final DeviceServer server = SleepApplication.getScreenManager().getDeviceServer();
		if(server!=null&&server instanceof OnlyNoxServer){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(server.getConnState()!=DeviceServer.ConnState_Success){
						String deviceId="";
						if(GlobalInfo.userInfo.nox!=null){
							deviceId=GlobalInfo.userInfo.nox.deviceId;
						}
						server.ConnAndLogin(SleepConfig.SOCKETADRESS,SleepConfig.SOCKETPORT,deviceId,null);
					}
				}
			}, 3000);
		}
	}
	
	public boolean isRefuseOpenBT() {
		return isRefuseOpenBt;
	}

	public void setRefuseOpenBT(boolean isRefuseOpenBt) {
		this.isRefuseOpenBt = isRefuseOpenBt;
	}

	public void start2SplashAcitivty(){
		RamRecallUtil.go2SplashActivity(this);
		TraceLog.ThreadRemarkAction((short) 2004, TimeUtill.getCurrentTimeInt());
	}
	
	/**
	 * Refreshes the side menu's firmware icon. 200 ms later it shows the guide if the
	 * "leftMenuGuide" preference (default true) is set and the menu is still open, passing the
	 * total number of friends and members.
	 */
	private SlidingMenu.OnOpenedListener menuOpenedListener=new SlidingMenu.OnOpenedListener() {
		@Override
		public void onOpened() {
			slidingLeft.initFirmwareUpdateIconStatus();
			socketHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					boolean showGuide=getSharedPreferences("guide", MODE_PRIVATE).getBoolean("leftMenuGuide", true);
					if(showGuide
							&&sm.isMenuShowing()){
						leftMenuGuideDialog=new LeftMenuGuide(MainActivity.this, GlobalInfo.friends.size()+GlobalInfo.members.size(), null);//这里为了显示侧滑leftmenu的引导
						leftMenuGuideDialog.show();
					}
				}
			}, 200);
		}
	};
	private LeftMenuGuide leftMenuGuideDialog=null;
	/**
	 * Closing the menu dismisses the guide dialog if it is showing.
	 */
	private SlidingMenu.OnClosedListener closeListener=new SlidingMenu.OnClosedListener() {
		@Override
		public void onClosed() {
			if(leftMenuGuideDialog!=null
					&&leftMenuGuideDialog.isShowing()){
				leftMenuGuideDialog.dismiss();
			}
		}
	};
}
