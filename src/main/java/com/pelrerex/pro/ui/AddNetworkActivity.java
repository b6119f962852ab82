/*
 * Collects a network name and a security option from the user and hands both back to the calling
 * activity as its result. Views are looked up, click handlers attached, then the option list is
 * loaded from resources and its first entry shown. The chosen index lives in safeWayIdx and
 * changes through a popup option dialog. On confirm, an empty name shows a tip instead of
 * returning.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.view.PopupOptionDialog;
import com.pelrerex.steward.R;

public class AddNetworkActivity extends BaseActivity {
	private EditText etName;
	private Button btnOK;
	private View safeItem;
	private TextView tvSafeWay;
	/**
	 * Index into safeWay of the chosen option. It starts at 0, so the first array entry is the
	 * default. It is returned as a bare index, so the caller must read it against the same array
	 * order.
	 */
	private int safeWayIdx = 0;
	private String[] safeWay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_network);
		// findView must run before initListener and initUI, because both dereference the views it
		// assigns.
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft=(ImageView)findViewById(R.id.iv_left);
		tvTitle=(TextView)findViewById(R.id.tv_title);
		etName=(EditText)findViewById(R.id.et_name);
		safeItem=findViewById(R.id.v_safe_way);
		tvSafeWay=(TextView)findViewById(R.id.tv_safe_way);
		btnOK=(Button)findViewById(R.id.btn_ok);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		safeItem.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.add_network);
		// safeWay must be loaded before any click on safeItem, since the dialog items and the
		// label both index into it.
		safeWay=getResources().getStringArray(R.array.safe_way);
		tvSafeWay.setText(safeWay[safeWayIdx]);
		
	}
	
	@Override
	public void onSleepClick(View v){
		if(v==ivLeft){
			exit();
		}else if(v==btnOK){
			String ssid=etName.getText().toString();
			// Only an empty string is rejected; a name made of spaces passes and is returned
			// unchanged.
			if(TextUtils.isEmpty(ssid)){
				DialogUtil.showTips(mContext, R.string.tips_ssid_empty);
			}else{
				Intent intent=new Intent();
				intent.putExtra("ssid", ssid);
				intent.putExtra("safeWayIdx", safeWayIdx);
				// The result is set only on this path. Leaving through ivLeft never calls
				// setResult, so the caller gets Android's default RESULT_CANCELED.
				setResult(Activity.RESULT_OK, intent);
				exit();
			}
		}else if(v==safeItem){
			PopupOptionDialog optionDialog=new PopupOptionDialog(mContext);
			optionDialog.setMenuItems(safeWay);
			optionDialog.setOnItemClickListener(new PopupOptionDialog.OnItemClickListener(){

				@Override
				public void onItemClick(PopupOptionDialog dialog, int position) {
					// Picking the option already chosen changes nothing. The position indexes
					// safeWay safely because the dialog was built from that same array.
					if(safeWayIdx!=position){
						safeWayIdx=position;
						tvSafeWay.setText(safeWay[safeWayIdx]);
					}
				}
				
			});
			optionDialog.show();
		}
	}

}
