package com.pelrerex.pro.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.utils.DialogUtil;

import java.io.File;
import java.io.FileOutputStream;

import com.pelrerex.steward.R;

/**
 * Crops the picked photo (extra "path") to its centre square and saves it as a small JPEG. The
 * result extra "result" is the file's path under the external storage root, as
 * UserInfoActivity reads it.
 */
public class ImageCropActivity extends BaseActivity {
	/** Side of the saved avatar, in pixels. */
	private static final int AVATAR_SIZE = 300;
	private static final String CROP_FILE_NAME = "/avatar_crop.jpg";

	private ImageView ivImage;
	private Button btnOk;
	private Bitmap square;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_crop);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivImage = (ImageView) findViewById(R.id.iv_image);
		btnOk = (Button) findViewById(R.id.btn_ok);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnOk.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		tvTitle.setText(R.string.scr_crop_photo);
		String path = getIntent().getStringExtra("path");
		square = cropSquare(path);
		if (square == null) {
			btnOk.setEnabled(false);
			DialogUtil.showTips(mContext, R.string.scr_crop_fail);
		} else {
			ivImage.setImageBitmap(square);
		}
	}

	/** The centre square of the image at path, scaled to AVATAR_SIZE; null when it can't be read. */
	static Bitmap cropSquare(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int side = Math.min(opts.outWidth, opts.outHeight);
		if (side <= 0) {
			return null;
		}
		// Decode at a power-of-two reduction that keeps the square at least AVATAR_SIZE.
		int sample = 1;
		while (side / (sample * 2) >= AVATAR_SIZE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		if (bmp == null) {
			return null;
		}
		side = Math.min(bmp.getWidth(), bmp.getHeight());
		Bitmap crop = Bitmap.createBitmap(bmp, (bmp.getWidth() - side) / 2, (bmp.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(crop, AVATAR_SIZE, AVATAR_SIZE, true);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnOk) {
			File file = new File(Environment.getExternalStorageDirectory() + CROP_FILE_NAME);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				square.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				Intent data = new Intent();
				data.putExtra("result", CROP_FILE_NAME);
				setResult(RESULT_OK, data);
				exit();
			} catch (Exception e) {
				LogUtil.log(TAG + " save crop fail:" + e);
				DialogUtil.showTips(mContext, R.string.scr_crop_fail);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
