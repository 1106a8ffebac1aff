package com.melvazo.lovehome.handler;

/**
 * UploadFileHandlerImpl calls these on a pool thread, so view updates must be posted to the UI
 * thread.
 */
public interface OnTransmissionListener {
	
	/**
	 * 开始传输
	 * @param Datasize   数据大小
	 */
	public abstract void onStarted(int Datasize);
	
	/**
	 * 实时传输进度(百分比)
	 * @param percent : 百分比(0--100)
	 */
	public abstract void onProgress(int percent);
	
	/**
	 * 传输完毕
	 * @param strResult : 返回主体对象参数
	 */
	public abstract void onCompleted(String strResult);
	
	/**
	 * 传输失败
	 * @param errno
	 * @param error
	 */
	public abstract void onFailed(int errno, String error);

}
