/*
 * Singleton TCP client that keeps one socket on a worker thread and reports through an Android
 * Handler. connect records host and port and starts a ConnectedThread, which opens the socket,
 * posts XTCP_CLIENT_CONNECTION, then loops: it writes at most one queued Message, reads with a 100
 * ms timeout, and posts each chunk read as XTCP_CLIENT_RECEIVED. write copies caller bytes into a
 * queued message; disconnect stops and joins the worker. The connected flag and notifyHandler are
 * shared across threads under lock.
 */
package com.rentebex.xlib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class XTcpClient {
	private static final String logTag = XTcpClient.class.getSimpleName();
	
	public static final int XTCP_CLIENT_CONNECTION = 1;
	public static final int XTCP_CLIENT_RECEIVED = 2;
	
	/**
	 * Guards connected and notifyHandler, which both the caller's thread and the worker read and
	 * write.
	 */
	private Object lock = new Object();

	protected Handler notifyHandler = null;
	public void registerNotifyHandler(Handler h){
		synchronized (lock) {
			notifyHandler = h;
		}
	}
	
	public Handler getNotifyHandler(){
		synchronized (lock) {
			return notifyHandler;
		}
	}
		
	private class ConnectedThread extends XSampleNonBlockedThread {
		  private Socket socket = null;
		  private InputStream inputStream =null;
		  private  OutputStream outputStream =null;
		  
		  public ConnectedThread(){
			 
		  }
        public void run() {
        	XLog.i(logTag, "BEGIN mConnectedThread");

        	// Connect to target
        	boolean connect = false;
        	{
        	
        		try {
        		    // The Socket constructor blocks until connected or failed; running it here
        		    // keeps connect from blocking its caller.
        		    socket = new Socket(hostname, port);
        		    connect = true;
        			  
				} catch (UnknownHostException e) {
					XLog.e("++-++", "3:" + e);
					connect = false;
				} catch (IOException e) {
					XLog.e("++-++", "4:" + e);
					connect = false;
				}
        	}
        	synchronized (lock) {
        		connected = connect;
        	}
        	
        	if(notifyHandler != null){
        		// arg1 is 1 on success or -1 on failure, arg2 carries the port and obj the
        		// hostname; a failed connect sends no further connection message.
        		notifyHandler.obtainMessage(XTCP_CLIENT_CONNECTION,connect? 1 : -1,port,hostname).sendToTarget();
			}
        	XLog.i(logTag, "Coonect to " + hostname + " at port " + port + " " + connected);
        	
        	if(connect){
        		try {
        			socket.setKeepAlive(true);
            	    // Nagle's algorithm is disabled
        			socket.setTcpNoDelay(true);
        			// A 100 ms read timeout makes read return through SocketTimeoutException, so
        			// the loop returns to the queue, and sees MSG_EXIT or new writes, at least
        			// that often.
        			socket.setSoTimeout(100);
        		} catch (SocketException e) {
        		    XLog.e(logTag, "Client set timeout fail!" + e);
        		}
        		
        		// Get the socket input and output stream
                try {
                	inputStream = socket.getInputStream();
                	outputStream = socket.getOutputStream();
                } catch (IOException e) {
                	XLog.e(logTag, "temp sockets not created");
                }
        		 
                // Keep listening to the InputStream when connected
                byte[] buffer = new byte[1024];
                int bytes = 0;
                while (true) {
                	// service thread
                	Message msg = pollMessage();
                	if(msg != null){
                    	if(XSampleNonBlockedThread.MSG_EXIT == msg.what){
                			XLog.e(logTag, "EXIT");
                			break;
                		}
                    	if(!writeQueuedMessage(msg) ){
                    		XLog.e(logTag, "Write failed");
                    		break;
                    	}
                    }
                    try {
                    	bytes = inputStream.read(buffer,0,1024); 
					} catch (SocketTimeoutException e) {
						bytes = 0;
					} catch (IOException e) {
						// A broken connection ends the loop as end of stream does.
						bytes = -1;
					}
                    if( bytes < 0){
                    	XLog.v(logTag, "bytes<0");
                    	break;
                    }
					// The handler is read under lock through the singleton, which is this same
					// instance because the constructor is private.
					Handler hdlr = XTcpClient.defaultTcpClient().getNotifyHandler();
					
					if(hdlr != null){
						if(bytes>0) {
							XLog.i(logTag, "ConnectedThread rcv:"+bytes);
							
							// Each chunk is copied out because the 1024-byte buffer is overwritten
							// by the next read.
							byte[] data_array = new byte[bytes];
							System.arraycopy(buffer, 0, data_array, 0, bytes);
						
							hdlr.obtainMessage(XTCP_CLIENT_RECEIVED, 0, 0, data_array).sendToTarget();
						}
					}	
					
                }
        	}
        	XLog.e(logTag, "Connected read is over");
        	try {
        		if (inputStream != null){
        			inputStream.close();
        			inputStream = null;
        		}
        		if (outputStream != null){
        			outputStream.close();
        			outputStream = null;
        		}
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        	try {
                if (socket != null) {
                	socket.close();
                	socket = null;
                }
            } catch (IOException e) {
            	XLog.e(logTag, "close() of connect socket failed");
            }

        	// Connected is read and cleared together under lock, so the closing message goes out
        	// only when the socket had been connected.
        	boolean notify = false;
        	synchronized (lock) {
				notify = connected;
				connected = false;
			}
        	
        	//send the connection msg again
        	if(notifyHandler != null && notify){
        		// arg1 0 marks a close after a successful connection, distinct from the -1 of a
        		// failed connect.
        		notifyHandler.obtainMessage(XTCP_CLIENT_CONNECTION, 0, port,hostname).sendToTarget();
			}
        	
        	// Once set, stopWork on this thread neither posts MSG_EXIT nor joins.
        	markJobOver();
        	XLog.e(logTag, "tcp client job is over!!!!!");
        }

        /**
         * what 1 carries bytes to send; any other code, or a null payload, is skipped and returns
         * true so the loop keeps running, while false ends it.
         */
        private boolean writeQueuedMessage(Message msg){//thread body
        	switch (msg.what) {
			case 1:
			   {
        			byte[] bytes = (byte[]) (msg.obj);
        			if(bytes != null && outputStream != null){
        				boolean written = writeBytes(bytes,0, bytes.length);
        				Log.v(logTag, "coreWrite:" + written);
  				   		return written;
        			   }
        		}
			break;
			
			default:
				break;
			}
        	return true;
        }
        
        public boolean writeBytes(byte[] buffer, final int start,final int count) {
        	boolean bConnected = false;
        	synchronized (lock) {
        		bConnected = connected;
			}
        	if(bConnected){
	            try {          
	            	outputStream.write(buffer,start,count);
	                return true;
	   	 		} catch (IOException e) {
	   	            XLog.e(logTag, "Exception during write" + e);
	   	        }
        	}
    		return false;
    	}
    }// class ConnectedThread end
	
	private boolean connected = false;
	private ConnectedThread  connectedThread = null;
	
	private static XTcpClient  instance = null;
	
	private XTcpClient(){
	}
	
	public static XTcpClient defaultTcpClient(){
		if(instance == null){
			instance = new XTcpClient();
		}
		return instance;
	}
	
	private String hostname = null;
	private int port = 0;
	
	public void connect(String host, int p){
		boolean bConnected;
		synchronized (lock) {
			bConnected = connected;
		}
		if(bConnected){
			// A repeat request for the same host and port while connected only re-sends the
			// success message; a different target disconnects first. host must be non-null here.
			if(hostname != null && port != 0 
					&& host.equals(hostname) && p == port){
				Log.v(logTag, "Already connected before");
				if(notifyHandler != null){
	        		notifyHandler.obtainMessage(XTCP_CLIENT_CONNECTION,1,port,hostname).sendToTarget();
				}
				return;
			}else
				disconnect();
		}
		
		//begin to connect, once a worker whose connect is still pending has stopped
		if(connectedThread != null) connectedThread.stopWork();
		// Set before start so the worker reads them; Thread.start makes these writes visible to
		// the new thread.
		this.hostname = host;
		this.port = p;
		connectedThread = new ConnectedThread();
		connectedThread.start();
		
	}
	
	public void disconnect(){
		boolean bConnected;
		synchronized (lock) {
			bConnected = connected;
		}
		// Returns early unless the socket is marked connected, so it does nothing while a connect
		// is still pending.
		if(!bConnected){
			XLog.e(logTag, "already disconnect!");
			return;
		}
		
		// stopWork joins, so this blocks until the worker has closed the socket and sent its
		// closing message; clearing hostname and port after the join keeps them intact for that
		// message.
		connectedThread.stopWork();
		connectedThread = null;
		synchronized (lock) {
			connected = false;
		}
		this.hostname = null;
		this.port = 0;
		
	}
	
	public boolean write(byte[] data, int start, int count){//invoked by client thread
		boolean bConnected;
		synchronized (lock) {
			bConnected = connected;
		}
		if(bConnected && connectedThread != null && data!= null && count > 0){
			// The slice is clamped to the array: count 10, start 3 and 8 bytes gives min(10, 5) =
			// 5 bytes. True means queued, not sent; posting blocks while the queue is full.
			int bytesToSend = Math.min(count, data.length-start);
			if(bytesToSend > 0 ){
				byte[] tempBytes = new byte[bytesToSend];
				if(tempBytes != null){
					System.arraycopy(data, start, tempBytes, 0, bytesToSend);
					Message msg = Message.obtain();
					msg.what = 1;
					msg.arg1 = 0;
					msg.arg2 = 0;
					msg.obj = tempBytes;
					connectedThread.postMessage(msg);
					return true;
				}
			}
		}
		return false;
	}
	
	
	public String getHostname(){
		return hostname;
	}
	public int getPort(){
		return port;
	}
}
