/*
 * Base for a worker thread fed through a bounded queue of ten Messages: other threads call
 * postMessage, while the subclass's run calls pollMessage, which returns null at once when the
 * queue is empty. stopWork posts MSG_EXIT and joins, so run must leave its loop on that code and
 * call markJobOver.
 */
package com.rentebex.xlib;

import android.os.Message;

import java.util.concurrent.ArrayBlockingQueue;

public class XSampleNonBlockedThread extends Thread {
	public static final int QUEUE_SIZE = 10;
	public static final int MSG_EXIT = -2;
	
	protected java.util.concurrent.ArrayBlockingQueue<Message> messageQueue ;
	private boolean jobOver = false;
	private boolean stopRequested = false;
	
	public void postMessage(Message msg){
		try {
			// put blocks the caller while the queue holds ten messages.
			messageQueue.put(msg);
		} catch (Exception e) {
			
		}
	}
	public void stopWork(){
		if(!this.isJobOver()){
			stopRequested = true;
			
			Message msg = Message.obtain();
				msg.what = MSG_EXIT;
				msg.arg1 = 0;
				msg.arg2 = 0;
			postMessage(msg);
			//join it
			try {
				join();
			} catch (Exception e) {
			
			}
		}
	}
	
	protected void markJobOver(){
		jobOver = true;
	}
	public boolean isJobOver(){
		return jobOver;
	}
	
	protected Message pollMessage(){
		Message msg = null;
		try {
			msg = messageQueue.poll();
		} catch (Exception e) {
		}
		return msg;
	}
	
	public XSampleNonBlockedThread(){
		 messageQueue = new ArrayBlockingQueue<Message>(QUEUE_SIZE);
	}
}
