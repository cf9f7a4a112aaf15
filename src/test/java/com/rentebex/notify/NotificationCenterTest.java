/*
 * Registers Handler observers on the shared ConnectionNotificationCenter under owner objects,
 * sends notifications, and idles the main looper so the handlers run and record what they got. The
 * checks expect delivery in the order the owners were added.
 */
package com.rentebex.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The bus both centres are made of: each observer gets a Message of its own, a removed owner gets
 * none, and adding an owner again replaces its handler.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

	private final List<String> got = new ArrayList<String>();
	private final List<Message> messages = new ArrayList<Message>();

	private Handler observer(final String name) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg);
				// For notify(1011) with no extras this reads 1011,0,0,null,null: unset arguments
				// are 0, obj is null and the bundle has no "k".
				got.add(name + ":" + msg.what + "," + msg.arg1 + "," + msg.arg2 + "," + msg.obj + "," + msg.getData().getString("k"));
			}
		};
	}

	@Test
	public void everyObserverGetsItsOwnMessageUntilRemovedOrReplaced() {
		ConnectionNotificationCenter center = ConnectionNotificationCenter.defaultCenter();
		// defaultCenter is shared, so observers left by other tests are cleared first, and again
		// at the end.
		center.reset();
		Object screen = new Object();
		Object service = new Object();
		center.addObserver(screen, observer("screen"));
		center.addObserver(service, observer("service"));
		Bundle data = new Bundle();
		data.putString("k", "v");

		center.notify(1012, 1, 2, "AA", data);
		// Posted messages run only when the main looper is idled; without this, got stays empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("screen:1012,1,2,AA,v", "service:1012,1,2,AA,v"), got);
		assertNotSame(messages.get(0), messages.get(1));

		got.clear();
		center.removeObserver(service);
		center.addObserver(screen, observer("screen again"));
		center.notify(1011);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("screen again:1011,0,0,null,null"), got);
		center.reset();
	}
}
