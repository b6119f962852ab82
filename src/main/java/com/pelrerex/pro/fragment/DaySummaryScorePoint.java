/*
 * Drives the score-breakdown panel of a day summary: a list of point deductions, the score with
 * its level artwork, and a short comment box. The constructor binds the views, fills the list from
 * the advice entries and keeps the list invisible. startAnim(true) fades the list in and starts a
 * handler-driven chain that slides it down one row height per step, with the list's tag holding
 * the current step index. When the index passes the last entry, the comment box grows open and a
 * one-time guide may appear. setScoreViewGone breaks the chain by clearing that tag and the
 * pending step messages, then hides everything.
 */
package com.pelrerex.pro.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.PointsBean;
import com.pelrerex.pro.server.AnalysisServer;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.server.impl.SleepAdviceVo;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.guide.ScoreDetailGuide;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.ViewWrapper;
import com.pelrerex.steward.R;

import java.util.List;

public class DaySummaryScorePoint {
	private static final String TAG = DaySummaryScorePoint.class.getSimpleName();
	
	private TextView simpleCommText;
	
	private TextView tv_score;
	private ListView listview;
	private Context context;
	private List<PointsBean> pointList;
	private MainActivity main;
	private int resultScore;
	private View simpleComm;//扣分建议
	private ImageButton selfComm;
	
	/**
	 * Natural height of one item_points row, measured in the constructor; each slide step moves
	 * the list by exactly this much.
	 */
	private int itemHeight;
	private int currentScore;
	private DisplayImageOptions options;
	
	/**
	 * Layout height given to the list by setListViewHeight; the slide chain starts from minus this
	 * value, so the list begins shifted up by its full height.
	 */
	private int listviewHeight;
	
	/**
	 * Static, so it is shared by every instance; it is set true by startAnim(true) and false by
	 * setScoreViewGone.
	 */
	public static boolean ScorePointShowing  = false;
	
	public DaySummaryScorePoint(View v, Context context, AnalysisServer.CommentAdvice comm, 
			int resultScore, final MainActivity main) {
		this.main = main;
		bg_level=(ImageView) v.findViewById(R.id.img_anysis);
		this.resultScore = resultScore;
		simpleComm = v.findViewById(R.id.ll_score_anysis_tips);
		simpleComm.setVisibility(View.GONE);
		simpleCommText =(TextView) v.findViewById(R.id.ll_score_anysis_comm);
		listview = (ListView) v.findViewById(R.id.list_Points);
		selfComm = (ImageButton) v.findViewById(R.id.btn_score_self_comm);
		tv_score = (TextView) v.findViewById(R.id.tv_score);
		this.context = context;
		
		// The list is kept by reference, so the adapter, click listener and slide chain all read
		// this same list; a null list gives zero rows and makes the chain finish at its first
		// step.
		this.pointList = comm.adviceVos;
		
		LogUtil.log(TAG + " DaySummaryScorePoint commStr:" + comm.commentStr + ",resultScore:" + resultScore);
		if(TextUtils.isEmpty(comm.commentStr)){
			simpleCommText.setText(R.string.label_no_points);
		}else{
			simpleCommText.setText(comm.commentStr);
		}
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(onItem);
		
		// Must run after setAdapter, because the height is computed from the adapter's rows; the
		// stored height then feeds the slide offsets.
		setListViewHeight();
		
		currentScore = resultScore;//设个默认值，防止listview没有的情况
		updateUIByScore();
		
		// A throwaway row is inflated and measured with unspecified specs (0, 0) to get its
		// natural height without attaching it to any parent.
		View temp = LayoutInflater.from(context).inflate(R.layout.item_points, null);
		temp.measure(0, 0);
		itemHeight = temp.getMeasuredHeight();
		// Invisible rather than gone, so the list keeps its laid-out size until the fade in
		// startAnim reveals it.
		listview.setVisibility(View.INVISIBLE);
		listview.setFocusable(false);
		// Placeholder, empty-URL and failure images are all the default score icon, and loaded
		// images are cached in memory and on disk.
		options=new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.icon_score_default)
		.showImageForEmptyUri(R.drawable.icon_score_default)
		.showImageOnFail(R.drawable.icon_score_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
	}
	
	/**
	 * Clearing the tag and removing queued step messages means the end listener of a slide still
	 * running sees a non-Integer tag and posts no further step. Hiding is posted as message 3
	 * rather than done inline, so it runs after messages already queued ahead of it.
	 */
	public void setScoreViewGone(){
		listview.setAdapter(null);
		listview.invalidate();
		handler.removeMessages(0);
		listview.setTag(null);
		handler.sendEmptyMessageDelayed(3, 0);
		ScorePointShowing = false;
	}
	
	private void anim_Alpha() {
		AlphaAnimation anim = new AlphaAnimation(0, 1.0f);
		anim.setDuration(1000);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
					listview.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		
		listview.startAnimation(anim);
	}
	
	/**
	 * Does nothing when animAble is false. Otherwise the fade and the step-0 message start
	 * together, so the first slide begins while the list is still fading in; message 0 carries the
	 * step index as its obj.
	 */
	public void startAnim(boolean animAble){
		if(animAble){
			anim_Alpha();
			handler.obtainMessage(0, 0).sendToTarget();
			ScorePointShowing = true;
			if(main.getWhoseReport() == MainActivity.MY_REPORT){
				selfComm.setVisibility(View.VISIBLE);
			}
			
		}
		
	}
	
	/**
	 * True from the start of the comment box's grow animation until that animation ends; exposed
	 * through isNotCanBack.
	 */
	private boolean notCanBack;
    
    public boolean isNotCanBack() {
    	
		return notCanBack;
	}

	private ImageView bg_level;
	
	private Animation.AnimationListener listAnimLis = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// Only an Integer tag continues the chain. A null tag, set when the view is hidden,
			// stops it after the current step; row clicks are ignored while the chain runs.
			if(listview.getTag()  instanceof Integer){
				int index = (Integer) listview.getTag();
				
				// Re-applies resultScore on each step, so the shown number and level artwork stay
				// at the final score throughout the chain.
				currentScore = resultScore;
				Message msg = handler.obtainMessage(0, index + 1);
				// The next step runs 200 ms after this slide ends, leaving a pause between rows.
				handler.sendMessageDelayed(msg, 200);
				updateUIByScore();
			}
		}
	};
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 0:
				int index = (Integer) msg.obj;
				if(pointList != null && index < pointList.size()){
					// Trace with listviewHeight 300 and itemHeight 100 (three rows): step 0 slides
					// from -300 to -200, step 1 from -200 to -100, step 2 from -100 to 0, where
					// the list rests in its own place; step 3 fails the size check and finishes
					// the chain.
					int startY = -listviewHeight + itemHeight * index;
					int endY =  startY + itemHeight;
					startTranslateAnim(startY, endY, index);
				}
				else{
					// Reached once the index equals the list size, or at once for a null list. The
					// comment box is set gone before its grow animation, and clearing the tag lets
					// row clicks through again.
					simpleComm.setVisibility(View.GONE);
					listview.setEnabled(true);				
					if(main.getWhoseReport() == MainActivity.MY_REPORT){
						selfComm.setVisibility(View.VISIBLE);
					}
					startSimpleCommAnim();
					if(pointList == null){
						currentScore = resultScore;
						updateUIByScore();
					}
					listview.setTag(null);
				}
				break;				
			// Posted 800 ms after a row click; clearing the tag lets that same row open its dialog
			// again.
			case 1:
				listview.setTag(null);
				break;
			// Posted by setScoreViewGone.
			case 3:
				listview.setVisibility(View.GONE);
				bg_level.setVisibility(View.GONE);
				simpleComm.setVisibility(View.GONE);
				selfComm.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			
			if(arg0.getTag() instanceof Integer){
				return;
			}
			// Outside the chain the tag holds the last clicked position as a String. A second
			// click on that row before message 1 clears the tag is ignored, while a click on a
			// different row opens its dialog at once.
			if(arg0.getTag() == null || !arg0.getTag().toString().equals(String.valueOf(arg2))){
				arg0.setTag(String.valueOf(arg2));
				// The position indexes pointList directly, since the adapter shows one row per
				// list entry in the same order.
				SleepAdviceVo tempComm = pointList.get(arg2).advice;
				DialogUtil.createCommDialog(context, tempComm,pointList.get(arg2).map);
				handler.sendEmptyMessageDelayed(1, 800);
			}
		}
	};
	
	/**
	 * fillAfter keeps the list at endY after each 300 ms slide, so the next step starts where this
	 * one stopped. The Integer tag set here is what the end listener and the click guard check
	 * for.
	 */
	private void startTranslateAnim(float startY, float endY, int index){
		TranslateAnimation anim = new TranslateAnimation(0, 0, startY, endY);
		anim.setDuration(300);
		anim.setFillAfter(true);
		anim.setAnimationListener(listAnimLis);
		
		listview.startAnimation(anim);
		listview.setTag(index);
		
	}
	
	/**
	 * Binds one deduction per row: the label is the advice title and the score is shown with a
	 * minus sign, so a point of 5 reads -5. A null advice leaves the label, icon URL and name
	 * null.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder holder = null;
			if(arg1 == null){
				arg1 = LayoutInflater.from(context).inflate(R.layout.item_points, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) arg1.findViewById(R.id.img_item_point);
				holder.label = (TextView) arg1.findViewById(R.id.tv_item_point_label);
				holder.score = (TextView) arg1.findViewById(R.id.tv_item_point_score);
				holder.space = arg1.findViewById(R.id.item_line);
				
				arg1.setTag(holder);
			}else{
				holder = (ViewHolder) arg1.getTag();
			}
			
			PointsBean item = pointList.get(arg0);
			String labelStr = null;
			String iconUrl = null;
			String adviceName = null;
			SleepAdviceVo advice = item.advice;
			if(advice != null){
				labelStr = advice.getTitle();
				iconUrl = advice.getIconUrl();
				adviceName = advice.getName();
			}
			
			holder.label.setText(labelStr);
			holder.score.setText("-" + item.point );
			
			// Only the last row hides its divider line.
			if(arg0 == getCount() - 1){
				holder.space.setVisibility(View.INVISIBLE);
			}else{
				holder.space.setVisibility(View.VISIBLE);
			}
			
			// A non-empty URL is loaded through ImageLoader with the default-icon options;
			// otherwise a built-in image is picked from the advice name.
			if(!TextUtils.isEmpty(iconUrl)){
				LogUtil.log(TAG + " adviceIconUrl:" + iconUrl);
				ImageLoader.getInstance().displayImage(iconUrl, holder.icon, options);//显示网络图片
			}else{
				int resId = AnalysisServerImpi.getAdviceResId(adviceName);
				holder.icon.setImageResource(resId);
			}
			return arg1;
		}
		
		
		
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
		@Override
		public Object getItem(int arg0) {
			// Returns the position itself, not the list entry.
			return arg0;
		}
		
		@Override
		public int getCount() {
			return pointList == null ? 0 : pointList.size() ;
		}
	};
	
	class ViewHolder{
		ImageView icon;
		TextView label;
		TextView score;
		View space;
	}
	
	/**
	 * Sets the list's layout height to the value ActivityUtil computes from its rows and keeps
	 * that value in listviewHeight.
	 */
	private void setListViewHeight() {
		int height = ActivityUtil.getListViewHeightBasedOnChildren(listview);
		ViewGroup.LayoutParams parms = listview.getLayoutParams();
		parms.height = height;
		listview.setLayoutParams(parms);
		
		listviewHeight = height;
	}
	
	/**
	 * Grows the comment box from height 0 to its measured height over one second, by animating a
	 * "height" property through ViewWrapper.
	 */
	private void startSimpleCommAnim(){//简单建议
		ViewGroup.LayoutParams params = simpleComm.getLayoutParams();
		params.height = 0;
		simpleComm.setLayoutParams(params);
		
		ActivityUtil.measureView(simpleComm);
		
		ViewWrapper view = new ViewWrapper(simpleComm);
		ObjectAnimator anim = ObjectAnimator.ofInt(view, "height", simpleComm.getMeasuredHeight()).setDuration(1000);
		anim.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				notCanBack = true;
				simpleComm.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				if(main.getWhoseReport() == MainActivity.MY_REPORT){
					// On the user's own report the guide is shown while the "scoreDetailGuide"
					// preference is missing or true; nothing in this class writes that key.
					SharedPreferences guideSh = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
					boolean scoreDetailGuideShow = guideSh.getBoolean("scoreDetailGuide", true);
					if (scoreDetailGuideShow) {
						ScoreDetailGuide scoreDetailGuide = new ScoreDetailGuide(context);
						scoreDetailGuide.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								notCanBack = false;
							}
						});
						scoreDetailGuide.show();
					}
					
				}
				notCanBack = false;
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
		anim.start();
	}
	
	
	/**
	 * Sleep levels 1 to 4 from SleepUtil pick matching background and button artwork; any other
	 * level updates only the number and keeps the previous images.
	 */
	private void updateUIByScore() {
		tv_score.setText(String.valueOf(currentScore));
		int sleepLevel = SleepUtil.getSleepLevel(currentScore);
		switch (sleepLevel) {
		case 4:
			bg_level.setImageResource(R.drawable.bg_score_superb);
			selfComm.setBackgroundResource(R.drawable.btn_evaluate_superb);
			break;
		case 3:
			bg_level.setImageResource(R.drawable.bg_score_good);
			selfComm.setBackgroundResource(R.drawable.btn_evaluate_good);
			break;
		case 2:
			bg_level.setImageResource(R.drawable.bg_score_average);
			selfComm.setBackgroundResource(R.drawable.btn_evaluate_average);
			break;
		case 1:
			bg_level.setImageResource(R.drawable.bg_score_bad);
			selfComm.setBackgroundResource(R.drawable.btn_evaluate_bad);
			break;
		default:
			break;
		}
	}
	
}
