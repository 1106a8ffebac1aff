/*
 * Composes a new post of the type given in the "type" extra, optionally with a photo. The camera
 * button starts a capture into a timestamped JPEG (request 112), whose result starts a crop
 * (request 113), and the crop result overwrites that file with the cropped bitmap and previews it.
 * On submit, non-empty text goes to commitPost, which uploads the file through
 * UploadFileHandlerImpl if it exists and otherwise sends a plain form post. path and mPicPath are
 * kept in the saved state so the camera and crop results can still find the file after the
 * activity is recreated.
 */
package com.melvazo.lovehome;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melvazo.lovehome.base.BaseActivity;
import com.melvazo.lovehome.handler.OnTransmissionListener;
import com.melvazo.lovehome.handler.UploadFileHandlerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostingActivity extends BaseActivity implements View.OnClickListener {

	private EditText mComment;
	private TextView mSubmit;
	private String mType;
	private String path;

	/**
	 * Set only for photo uploads; onDestroy uses it to cancel a transfer that is still running.
	 */
	private UploadFileHandlerImpl mUploadFileHandler = null;

	private ImageView mPic = null;
	private Uri uri;

	private String picPath = null; // 用户选择的图片的路径

	private Bitmap bitmap = null;

	/**
	 * Target file of both the camera capture and the saved crop; commitPost uploads it when the
	 * file exists.
	 */
	private String mPicPath = null;

	private Bitmap mPicBm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_neighbour_submit);
		// Restores the paths the camera and crop results rely on if the activity was recreated
		// while the camera was open.
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("path");
			mPicPath = savedInstanceState.getString("mPicPath");
		}

		ImageView iv_back = (ImageView) findViewById(R.id.back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView icon = (TextView) findViewById(R.id.icon);
		icon.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				// The pattern gives names of the form IMG_yyyyMMdd_HHmmss.jpg, so captures taken
				// in different seconds get different files.
				Date date = new Date(System.currentTimeMillis());
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"'IMG'_yyyyMMdd_HHmmss");
				String time = dateFormat.format(date);
				path = "";
				Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED);
				path = Environment.getExternalStorageDirectory().getPath();
				if (!path.endsWith("/")) {
					path += "/";
				}

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				mPicPath = path + "/" + time + ".jpg";
				// EXTRA_OUTPUT makes the camera write the full photo to mPicPath instead of
				// returning it in the result intent.
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(mPicPath)));

				startActivityForResult(intent, 112);
			}
		});

		mPic = (ImageView) findViewById(R.id.imgs);

		mType = getIntent().getStringExtra("type");

		mComment = (EditText) findViewById(R.id.comment);
		mSubmit = (TextView) findViewById(R.id.submit);
		mSubmit.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", path);
		outState.putString("mPicPath", mPicPath);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a handler that reports isRunning is asked to cancel.
		if (mUploadFileHandler != null && mUploadFileHandler.isRunning()) {
			mUploadFileHandler.setCancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		String content;

		switch (v.getId()) {
		case R.id.submit:
			content = mComment.getText().toString();

			// 检测输入内容
			if (TextUtils.isEmpty(content)) {
				showToast("请输入发表内容");
				return;
			}
			// 提交帖子
			commitPost(content);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled camera or crop results are ignored, so mPicPath keeps pointing at whatever was
		// last written there.
		if (resultCode == RESULT_OK) {

			if (requestCode == 112) {
				/* 调用照相机等操作 */
				File file = new File(mPicPath);
				// The saved capture is handed to the cropper by file URI.
				Uri uri = Uri.fromFile(file);
				// 启动裁剪器
				startPhotoCrop(uri);

			} else if (requestCode == 113) {
				// The crop result carries the cropped bitmap in the "data" extra because
				// startPhotoCrop sets return-data.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// When the photo lies under the storage root, stop if that root no longer
					// exists.
					if (mPicPath.startsWith(path)) {
						File f = new File(path);
						if (!f.exists()) {
							return;
						}
					}
					// The full-size capture is deleted and replaced by the cropped JPEG at quality
					// 100, so commitPost uploads the cropped image.
					File focusFile = new File(mPicPath);
					if (focusFile.exists()) {
						focusFile.delete();
					}
					try {
						mPicBm = bundle.getParcelable("data");
						try (FileOutputStream fos = new FileOutputStream(
								focusFile)) {
							// flush runs only when compress reports success; try-with-resources
							// closes the stream in every case.
							if (mPicBm.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
								fos.flush();
							}
						}
						mPic.setImageBitmap(mPicBm);
					} catch (FileNotFoundException e) {
						Log.e("",
								"Bitmap compress failed! Exception = "
										+ e.toString());
					} catch (Exception e) {
						Log.e("",
								"Bitmap compress failed! Exception = "
										+ e.toString());
					}
				}
			}
		}
	}

	/**
	 * A postPath that is null, empty or names a missing file selects a text-only post. Both routes
	 * send type and content to the same submit endpoint with the token in the query, finish the
	 * activity on a success status, and otherwise toast the server's msg.
	 */
	private void commitPost( String content) {
		String postPath = mPicPath;
		if (postPath != null && !"".equals(postPath)) {
			File f = new File(postPath);
			if (!f.exists()) {
				postPath = "";
			}
		}

		if (postPath != null && !"".equals(postPath)) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("type", mType);
			param.put("content", content);

			mUploadFileHandler = new UploadFileHandlerImpl();
			mUploadFileHandler.init(WEB_ROOT + "neighbor/submit_neighbor?token="
					+ getToken(), postPath, param);

			// Each callback is moved onto the UI thread with runOnUiThread before it finishes the
			// activity or shows a toast.
			OnTransmissionListener l = new OnTransmissionListener() {

				@Override
				public void onStarted(int totalSum) {

				}

				@Override
				public void onCompleted(final String response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// An unparseable response is only logged and the screen stays
								// open.
								JSONObject json = new JSONObject(response);
								if (SUCCESS.equals(json.getString("status"))) {
									finish();
								} else {
									showToast(json.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}

				@Override
				public void onFailed(int errno, String msg) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast("网络连接失败");
						}
					});
				}

				@Override
				public void onProgress(int percent) {
				}
			};

			mUploadFileHandler.setOnTransmissionListener(l);
			mUploadFileHandler.execute();
		} else {
			Map<String, String> param = new HashMap<String, String>();
			param.put("type", mType);
			param.put("content", content);
			String url = WEB_ROOT + "neighbor/submit_neighbor?token="
					+ getToken();
			// Text-only route: AQuery sends param as a form post and returns parsed JSON, and a
			// null result is treated as a network failure.
			mAQuery.ajax(url, param, JSONObject.class,
					new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							if (json != null) {
								try {
									String retStatus = json.getString("status");
									if (SUCCESS.equals(retStatus)) {
										finish();
									} else { // 失败，
										String msg = json.getString("msg");
										showToast(msg);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							} else {
								showToast("网络连接失败");
							}
						}
					});
		}
	}

	/**
	 * Requests a 500 x 480 crop of uri, with the bitmap returned in the result extras instead of
	 * written to a file; the result arrives as request 113.
	 */
	public void startPhotoCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 500); // 输出图片宽高比
		intent.putExtra("aspectY", 480);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 480);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, 113);
	}

	/**
	 * Compresses bitmap to JPEG at quality 100 and encodes it as Base64 with the DEFAULT flag,
	 * which wraps lines; any exception is logged and null is returned.
	 */
	public String bitmapToBase64(Bitmap bitmap) {
		String base64String = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] buffer = baos.toByteArray();
			baos.close();
			System.out.println("图片的大小：" + buffer.length);
			base64String = Base64.encodeToString(buffer, Base64.DEFAULT);

		} catch (Exception e) {
			Log.e(e.getMessage(), "parse jsonData failed");
		}
		return base64String;

	}

	/**
	 * Shows a one-button notice dialog; confirming it clears picPath.
	 */
	private void alert() {
		Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("您选择的不是有效的图片")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						picPath = null;
					}
				}).create();
		dialog.show();
	}

}
