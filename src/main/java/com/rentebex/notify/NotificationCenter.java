package com.rentebex.notify;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * In-process bus: each observer (an owner object) has one Handler, and every notify sends each
 * handler a Message of its own. Adding an owner again replaces its handler.
 */
public class NotificationCenter {

	private final LinkedHashMap<Object, Handler> observers = new LinkedHashMap<Object, Handler>();

	public void addObserver(Object owner, Handler handler) {
		synchronized (observers) {
			observers.put(owner, handler);
		}
	}

	public void removeObserver(Object owner) {
		synchronized (observers) {
			observers.remove(owner);
		}
	}

	public void reset() {
		synchronized (observers) {
			observers.clear();
		}
	}

	public void notify(int what) {
		notify(what, 0, 0, null, null);
	}

	public void notify(int what, int arg1, int arg2) {
		notify(what, arg1, arg2, null, null);
	}

	public void notify(int what, int arg1, int arg2, Object obj) {
		notify(what, arg1, arg2, obj, null);
	}

	public void notify(int what, int arg1, int arg2, Object obj, Bundle data) {
		ArrayList<Handler> handlers;
		synchronized (observers) {
			handlers = new ArrayList<Handler>(observers.values());
		}
		for (Handler handler : handlers) {
			Message msg = handler.obtainMessage(what, arg1, arg2, obj);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
