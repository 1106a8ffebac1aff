package com.melvazo.lovehome.handler;

/**
 * Runs one transfer: onStart, then at most one of onCancel, onDone or onError (onError also when
 * onDone throws), then onFinish. The flags are reset afterwards.
 */
public abstract class TransmissionHandlerBase implements IThreadHandler {
	private static final String TAG = "TransmissionHandlerBase";
	
	/// 运行
	private volatile boolean mRunning = false;
	/// 完成
	private boolean mDone 	= false;
	/// 取消
	private volatile boolean mCancel = false;
	/// 错误
	private int    mErrno = 0;
	private String mError = null;
	
	/**
	 * 事件执行起始
	 * @return 0:正常
	 */
	protected abstract int onStart();
	/**
	 * 事件执行完成
	 * @return 0:正常
	 */
	protected abstract int onDone();
	/**
	 * 事件执行取消
	 * @return 0:正常
	 */
	protected abstract int onCancel();
	/**
	 * 事件执行出错(可能中间出错,可能取得还没完成即返回)
	 * @param errno 错误号
	 * @param error 错误字串
	 * @return 0:正常
	 */
	protected abstract int onError(int errno, String error);
	/**
	 * 结束时事件
	 * @return 0:正常
	 */
	protected abstract int onFinish();
	
	public final int getErrno() {
		return mErrno;
	}
	
	protected final void setErrno(int e) {
		this.mErrno = e;
	}
	
	public final String getError() {
		return mError;
	}
	
	protected final void setError(String s) {
		this.mError = s;
	}
	
	public final boolean isRunning() {
		return mRunning;
	}
	
	public final void setRunning(boolean b) {
		this.mRunning = b;
	}
	
	protected final boolean isDone() {
		return mDone;
	}
	
	protected final void setDone(boolean b) {
		this.mDone = b;
	}
	
	public final boolean isCancel() {
		return mCancel;
	}
	
	public final void setCancel(boolean b) {
		this.mCancel = b;
	}
	
	@Override	
	public void action() throws Throwable {
		// Reset before running is set, so a cancel asked for once the run shows is kept.
		setCancel(false);
		setRunning(true);
		setDone(false);
		
		// Stays -1 if onStart throws, which leads to onError with errno -1.
		int iStatus = -1;
		try {
			iStatus = onStart();
		} catch (Exception ex) {
		}
		
		// Cancel is checked first and overrides the start status.
		if (isCancel()) {
			try {
				onCancel();
			} catch (Exception ex) {
			}
		} else if (iStatus == 0) {
			// Status 0 alone calls no hook; onDone also needs onStart to have set the done flag.
			if (isDone()) {
				try {
					onDone();
				} catch (Exception ex) {	
					onError(-1, ex.toString());
				}
			}
		} else {
			try {
				onError(iStatus, getError());
			} catch (Exception ex) {
			}
		}
		
		// Not wrapped like the other hooks. If it throws, the flags stay set and the exception
		// leaves action.
		onFinish();
		
		setCancel(false);
		setDone(false);
		setRunning(false);
	}
}
