/*
 * Creates non-daemon threads all named t- plus the given name, at the given priority.
 */
package com.quavador.lite;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
	private int priority = Thread.NORM_PRIORITY;
	private String threadName;

	public NamedThreadFactory(String name,int priority) {
		threadName ="t-" + name;
		this.priority=priority;
	}
	@Override
	public final Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, threadName);
		// New threads inherit daemon status and priority from the calling thread, so both are
		// reset.
		if (thread.isDaemon()){
			thread.setDaemon(false);
		}
		
		if (thread.getPriority() != priority){
			thread.setPriority(priority);
		}
		return thread;
	}
}
