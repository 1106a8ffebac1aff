/*
 * Lazily created shared pool that runs IThreadHandler tasks on background threads. execute wraps
 * each handler in a Runnable that logs anything it throws. shutdown stops the executor and clears
 * the instance, so the next getInstance builds a new pool.
 */
package com.melvazo.lovehome.handler;

import android.util.Log;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
	private static final String TAG = "ThreadPool";
	
	//最大线程数量
	private static final int    MAX_POOL_SIZE = 6;  //6个线程
	private static final int    MIN_POOL_SIZE = 1;  //最小线程数
	private ThreadPoolExecutor  mPool = null;
	private static ThreadPool   mInstance = null;
	
	/**
	 * 构造函数
	 */
	public ThreadPool() {
		try{
			// Keeps between one and six threads; idle threads above one end after 60 seconds.
			mPool = new ThreadPoolExecutor(MIN_POOL_SIZE,
					MAX_POOL_SIZE, 60, TimeUnit.SECONDS,
					new SynchronousQueue<Runnable>());
			
			// A SynchronousQueue holds no waiting tasks, so when six threads are busy the seventh
			// task runs on the caller's thread and execute blocks until it ends.
			mPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		} catch (Exception ex) {
		}
	}
	
	/**
	 * 获取控制对像
	 * @return 类的实例
	 */
	static public ThreadPool getInstance() {
		if (mInstance == null)
		{
			mInstance = new ThreadPool();
		}
		return mInstance;
	}
	
	/**
	 * 关闭线程池
	 */
	public void shutdown() {
		try {
			mPool.shutdown();
			mPool = null;
		} catch ( Exception ex ) {
		}
		mInstance = null;
	}
	
	/**
	 * 执行一个操作线程
	 * @param handler 操作类对像,实现了IThreadHandler接口
	 * @return 执行成功或失败
	 */
	public boolean execute(final IThreadHandler handler) {
		boolean bRet = false;
		
		Runnable work = new Runnable() {
			@Override
			public void run() {
				try {
					handler.action();
					mPool.remove(this);
				} catch (Throwable t) {
					Log.e(TAG, "execute failed!");
				}
			}
		};
		try {
			mPool.execute(work);
			// After shutdown mPool is null, so this returns false.
			bRet = true;
		} catch (Exception ex) {
		}
		
		return bRet;
	}
}
