/*
 * Uploads one local file with form fields on a ThreadPool thread and reports through an
 * OnTransmissionListener. Call init, then setOnTransmissionListener, then execute. The inherited
 * action runs onStart, which blocks on the upload, then onDone or onError, and finally onFinish.
 * onFinish clears every field, so a later run needs init and a listener again.
 */
package com.melvazo.lovehome.handler;

import android.util.Log;

import java.util.Map;

public class UploadFileHandlerImpl extends TransmissionHandlerBase {

	private static final String TAG = "UploadFileHandlerImpl";
	
	/// 上传地址
	private String mHttpUrl = null;
	/// 本地上传文件名
	private String mLocName = null;
	/// 请求参数
	private Map<String, String> mHttpHeader = null;
	/// 处理事件回调句柄
	private OnTransmissionListener mListener = null;
	/// 提交到线程池的处理对象
	private UploadFileHandlerImpl mUploadFileHandler = null ;
	/// 上传进度
	private int mPercent = 0;
	private int mTotalSum = 0;
	/// 回应数据
	private String mStrResponse = null ;
	
	/**
	 * 初始化上传参数(执行之前调用)
	 * @param httpUrl	 url地址
	 * @param locName 本地文件名
	 * @param header 请求参数
	 */
	public void init(String httpUrl, String locName, Map<String, String> header) {
		mHttpUrl = httpUrl;
		mLocName = locName;
		mHttpHeader = header;
		// execute submits this stored reference, so init must come first.
		mUploadFileHandler = this ;
	}

	/**
	 * 开始执行操作
	 */
	public void execute() {		
		try {
			ThreadPool.getInstance().execute(mUploadFileHandler);
		} catch (Throwable t) {
			onError(-2, "execute transmission action failed!");
		}
	}

	@Override
	protected int onStart() {
		int iRet = -1;
		
		// A null or empty URL sends nothing, which leaves the response null and the result -1.
		if (mHttpUrl != null && mHttpUrl.length() > 0) {
			try {
				GetJsonUtils getJsonUtils = new GetJsonUtils() ;
				// Null means non-200, an empty body or a failed build; an empty string, a failed send.
				mStrResponse = getJsonUtils.getRemoteJson(mHttpUrl, mHttpHeader, mLocName);
			} catch (Exception ex) {
				setError(ex.toString());
				if (!isCancel()) {
					Log.e(TAG, "getRemoteJson failed!");
				}
			}
		}
		
		// This is set on every path, but the base class still calls onDone only when this method
		// returns 0.
		setDone(true);
		// An empty string from a failed send counts as a failure, like null.
		if(mStrResponse != null && mStrResponse.length() > 0) {
			iRet = 0;
			onPercent(100);
		} else if (getError() == null){
			Log.e(TAG, "error unknow");
		}
		
		return iRet;
	}
	
	protected boolean onPercent(int percent) {
		// Only rising values reach the listener, so a repeat of 100 is dropped.
		if (percent > mPercent) {
			mPercent = percent;
			if (mListener != null) {
				mListener.onProgress(percent);
			}
		}
		return true;
	}
	
	@Override
	protected int onDone() {
		if(mListener != null) {
			mListener.onCompleted(mStrResponse);
		}
		return 0;
	}

	@Override
	protected int onCancel() {
		// Only sets the flag; an upload already under way is not interrupted.
		this.setCancel(true);
		return 0;
	}
	
	@Override
	protected int onError(int errno, String error) {
		if(mListener != null) {
			mListener.onFailed(errno, error);
		}
		return 0;
	}

	@Override
	protected int onFinish() {
		if(mHttpHeader != null) {
			// Clears the caller's own map, so a map passed to init is empty after the run.
			mHttpHeader.clear();
		}
		mHttpUrl = null;
		mLocName = null;
		mHttpHeader = null;
		mListener = null;
		mUploadFileHandler = null ;
		mStrResponse = null ;
		mPercent = 0;
		mTotalSum = 0;
		return 0;
	}

	public void setOnTransmissionListener(OnTransmissionListener l) {
		mListener = l;
	}

}
