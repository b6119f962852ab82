package com.pelrerex.pro.ui.help;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

/**
 * Shows exactly one of MainActivity's four report headers and binds the title and flip buttons
 * inside it.
 */
public class MainActivityHead {
	private final static String TAG = MainActivityHead.class.getSimpleName();
	private View dayReport, weekReport;
	private View dayReport_friend, weekReport_friend;
	private TextView title, friendName, week,month;
	private ImageView btnLeft, btnRight;
	private byte typeIndex;
	/**
	 * initHead binds a header only for values 1 through 6.
	 */
	public final byte UserDayReport=1, UserWeekReport=2, FriendDayReport=3,UserAloneDayReport=0x11;
	public final byte FriendWeekReport=4,FriendMonthReport=5, AloneFriendDayReport=6;
	
	private MainActivity activity;
	private OnClickListener onClick;
	
	public MainActivityHead(MainActivity activity,OnClickListener onClick){
		this.activity=activity;
		this.onClick=onClick;
		initView();
	}
	private void initView(){
		dayReport = activity.findViewById(R.id.include_head_report_day);
		weekReport = activity.findViewById(R.id.include_head_report_week);
		dayReport_friend = activity.findViewById(R.id.include_head_report_day_friend);
		weekReport_friend = activity.findViewById(R.id.include_head_report_week_friend);
	}
	
	/**
	 * Sets one header visible and hides the rest, then rebinds title, btnLeft and btnRight to it.
	 * Later title and arrow calls act on the header picked last. weekClicked needs the labels that
	 * only UserWeekReport binds.
	 */
	public void initHead(byte index) {
		typeIndex=index;
		View v = null;
		switch (index) {
		case UserDayReport://个人天报表
			v = dayReport;
			weekReport.setVisibility(View.GONE);
			dayReport_friend.setVisibility(View.GONE);
			dayReport.setVisibility(View.VISIBLE);
			weekReport_friend.setVisibility(View.GONE);
			break;
		case UserWeekReport://个人周月报表
			v = weekReport;
			weekReport.setVisibility(View.VISIBLE);
			dayReport_friend.setVisibility(View.GONE);
			weekReport_friend.setVisibility(View.GONE);
			dayReport.setVisibility(View.GONE);	
			initWeekTitle(v);
			break;
		case FriendDayReport://朋友天报表
			v = dayReport_friend;
			weekReport.setVisibility(View.GONE);
			weekReport_friend.setVisibility(View.GONE);
			dayReport_friend.setVisibility(View.VISIBLE);
			dayReport.setVisibility(View.GONE);
			friendName = (TextView) v.findViewById(R.id.tv_friend_name);
			friendName.setText(getFriendName());
			break;
		// Friend week and month share one layout and differ only in the label text.
		case FriendWeekReport:
		case FriendMonthReport:
			String str="";
			if(index==FriendWeekReport){
				str=activity.getResources().getString(R.string.ReportWeekTitle);
			}else{
				str=activity.getResources().getString(R.string.ReportMonthTitle);
			}
			v = weekReport_friend;
			weekReport.setVisibility(View.GONE);
			weekReport_friend.setVisibility(View.VISIBLE);
			dayReport_friend.setVisibility(View.GONE);
			dayReport.setVisibility(View.GONE);
			friendName = (TextView) v.findViewById(R.id.tv_friend_name);
			friendName.setText(getFriendName());
			TextView tv = (TextView) v.findViewById(R.id.tv_label);
			tv.setText(str);
			break;
		case AloneFriendDayReport:{
			v = dayReport_friend;
			weekReport.setVisibility(View.GONE);
			weekReport_friend.setVisibility(View.GONE);
			dayReport_friend.setVisibility(View.VISIBLE);
			dayReport.setVisibility(View.GONE);
			friendName = (TextView) v.findViewById(R.id.tv_friend_name);
			friendName.setText(getFriendName());
		}
		break;
		}
		title = (TextView) v.findViewById(R.id.tv_title);
		btnLeft = (ImageView) v.findViewById(R.id.btn_header_left);
		btnRight = (ImageView) v.findViewById(R.id.btn_header_right);
		
		// These two start with both arrows hidden; the other headers keep their earlier arrow
		// state.
		if(index==AloneFriendDayReport||index==UserWeekReport)
			changeFlipPager(false, false);
	}

	private void initWeekTitle(View v) {
		week=(TextView) v.findViewById(R.id.tv_reportWeek);
		week.setOnClickListener(onClick);
		month=(TextView) v.findViewById(R.id.tv_reportMonth);
		month.setOnClickListener(onClick);
	}
	/**
	 * Matches by userId against the current member ID, and a non-empty remark name wins over the
	 * nickname. Falls back to the user's own nickname when viewing themself; otherwise returns an
	 * empty string.
	 */
	private String getFriendName(){
		String friendName="";
		for(int i=0;i<GlobalInfo.friends.size();i++){
			UserInfo user=GlobalInfo.friends.get(i);
			if(user.userId==SleepApplication.getScreenManager().getCurrentUserMemberID()){
				friendName=TextUtils.isEmpty(user.remarkname)?user.nickname:user.remarkname;
				return friendName;
			}
		}
		if(GlobalInfo.userInfo.userId==SleepApplication.getScreenManager().getCurrentUserMemberID()){
			friendName=GlobalInfo.userInfo.nickname;
		}
		return friendName;
	}

	/**
	 * INVISIBLE rather than GONE keeps the buttons' space in the layout.
	 */
	public void changeFlipPager(boolean left, boolean right) {
		if (left) {
			btnLeft.setVisibility(View.VISIBLE);
		} else {
			btnLeft.setVisibility(View.INVISIBLE);
		}
		if (right) {
			btnRight.setVisibility(View.VISIBLE);
		} else {
			btnRight.setVisibility(View.INVISIBLE);
		}
	}
	public void setTitleVisiable(boolean visiable) {
		if (visiable)
			title.setVisibility(View.VISIBLE);
		else
			title.setVisibility(View.INVISIBLE);
	}
	/**
	 * On the week/month header, an empty title also hides both arrows.
	 */
	public void setTitileTxt(String txt) {
		title.setText(txt);
		if (typeIndex == UserWeekReport&&TextUtils.isEmpty(txt)) // 周月
			changeFlipPager(false, false);
	}
	
	/**
	 * true shows the week label white and dims month to white_50; false does the reverse.
	 */
	public void weekClicked(boolean week_click){
		if(week_click){
			week.setTextColor(activity.getResources().getColor(R.color.white));
			month.setTextColor(activity.getResources().getColor(R.color.white_50));
		}else{
			week.setTextColor(activity.getResources().getColor(R.color.white_50));
			month.setTextColor(activity.getResources().getColor(R.color.white));
		}
	}
}
