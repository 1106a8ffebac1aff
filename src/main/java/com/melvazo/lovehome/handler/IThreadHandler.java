/*
 * A single task that ThreadPool runs; action may throw any Throwable, which the pool logs.
 */
package com.melvazo.lovehome.handler;

public  interface IThreadHandler {
	/**
	 * 线程处理操作接口
	 */
	public void action() throws Throwable;
}
