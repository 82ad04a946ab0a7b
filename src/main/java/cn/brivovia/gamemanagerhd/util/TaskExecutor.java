/*
 * Runs submitted Runnables on one lazily created shared thread pool; execute and execute2 both
 * pass tasks to getExecutor().
 */
package cn.brivovia.gamemanagerhd.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * 类描述： 多任务执行器
 */
public class TaskExecutor {
	//核心池大小
	private static int corePoolSize = 5;
	//最大线程池大小
	private static int maximumPoolSize = 64;
	//保活时间
	private static long keepAliveSeconds = 20;
	
	private static ExecutorService executor = null;
	public static ExecutorService getExecutor() {
		if (executor == null) {
			// Extra threads start only when the queue refuses a task, and an unbounded
			// LinkedBlockingQueue never does. So at most five threads run, and the keep-alive time
			// never takes effect.
			executor = new ThreadPoolExecutor(corePoolSize,maximumPoolSize,keepAliveSeconds,TimeUnit.SECONDS
					, new LinkedBlockingQueue<Runnable>() 
					, Executors.defaultThreadFactory());
		}
		return executor;
	}
	
	/***
	 * 开始执行任务
	 * @param task
	 */
	public static void execute2(Runnable task) {
		getExecutor().execute(task);
	}

	public static void execute(Runnable task) {
		execute2(task);
	}
}
