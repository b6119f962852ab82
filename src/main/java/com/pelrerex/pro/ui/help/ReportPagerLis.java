package com.pelrerex.pro.ui.help;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

import com.pelrerex.pro.fragment.MonthBrowseFragment;
import com.pelrerex.pro.fragment.MonthCommFragment;
import com.pelrerex.pro.fragment.WeekBrowseFragment;
import com.pelrerex.pro.fragment.WeekCommFragment;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.steward.R;

/**
 * Listens on the two-page day/week report pager. It turns reportMark and the page into the
 * activity's fragment mark, then broadcasts it.
 */
public class ReportPagerLis implements OnPageChangeListener {
	private MainActivity context;
	private byte reportMark;
	private int index;
	private ViewPager pager;
	public int getIndex() {
		return index;
	}
	public ReportPagerLis(MainActivity context,byte reportMark,ViewPager pager) {
		this.context=context;
		this.reportMark=reportMark;
		this.pager=pager;
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}
	
	@Override
	public void onPageSelected(int position) {
		index = position;
		Intent in=new Intent();
		
		// Page 0 gives base marks 1, 17 and 32 for reportMark 1, 2 and 3; page 1 adds one, e.g.
		// reportMark 2 on page 1 gives 18. Other reportMark values keep the previous mark.
		switch (position) {
		case 0://日报
			context.ivIndicator.setImageResource(R.drawable.icon_tab_l);
			switch (reportMark) {
			case 1:
				context.setReport_Fragment_Mark((byte) 1);
				break;
			case 2:
				context.setReport_Fragment_Mark(WeekBrowseFragment.FragmentIndex);
				break;	
			case 3:
				context.setReport_Fragment_Mark(MonthBrowseFragment.FragmentIndex);
				break;

			default:
				break;
			}
			break;
		case 1:
			context.ivIndicator.setImageResource(R.drawable.icon_tab_r);
			switch (reportMark) {
			case 1:
				context.setReport_Fragment_Mark((byte) 2);
				break;
			case 2:
				context.setReport_Fragment_Mark(WeekCommFragment.FragmentIndex);
				break;
			case 3:
				context.setReport_Fragment_Mark(MonthCommFragment.FragmentIndex);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		
		// Only reportMark 1 sets an action; other broadcasts go out with none.
		switch (reportMark) {
		case 1:
			in.setAction("actionReceiver");
			break;
		default:
			break;
		}
		
		// Read back from the activity, so the extras carry the mark just set.
		in.putExtra("FragmentIndexLabel", context.getReport_Fragment_Mark());
		in.putExtra("FragmentStartTime", context.getCurrentShowUITime());
		context.sendBroadcast(in);
	}
}
