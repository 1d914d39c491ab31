package com.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;
import com.garsavio.android.elementtree.tasks.UIHilightTask;
import com.garsavio.testing.AgentClient;
import com.garsavio.testing.AgentFixture;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Input replayed through the agent on the sign-in screen, and highlighting. */
public class AgentInputTest extends AgentFixture {

	@Test
	public void replayClickOnSignInSignsIn() throws Exception {
		agent.result("ReplayAction", idOf("eTxt_account"), "setmember", "text", StartFixture.ACCOUNT);
		agent.result("ReplayAction", idOf("eTxt_password"), "setmember", "text", StartFixture.PASSWORD);
		assertNull(agent.result("ReplayClick", idOf("btn_login"), "", false));
		app.waitFor(() -> app.isAt(StartFixture.MAIN), "the main screen after the replayed tap");
	}

	@Test
	public void replayClickXYTapsThePoint() throws Exception {
		Properties eye = (Properties) agent.result("GetProperties", idOf("iv_password_eye"), false);
		int x = (Integer) eye.get("X") + (Integer) eye.get("Width") / 2;
		int y = (Integer) eye.get("Y") + (Integer) eye.get("Height") / 2;
		agent.result("ReplayClickXY", x, y);
		AgentClient.idle(50);
		assertTrue(view(R.id.iv_password_eye).isSelected());
	}

	@Test
	public void replayDragMovesFromOneElementToTheOther() throws Exception {
		// what the screen's window receives
		final List<MotionEvent> touches = new ArrayList<MotionEvent>();
		final Window.Callback callback = screen.getWindow().getCallback();
		screen.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
				new Class[] { Window.Callback.class }, (proxy, method, args) -> {
					if (method.getName().equals("dispatchTouchEvent"))
						touches.add(MotionEvent.obtain((MotionEvent) args[0]));
					return method.invoke(callback, args);
				}));
		Properties from = (Properties) agent.result("GetProperties", idOf("eTxt_account"), false);
		Properties to = (Properties) agent.result("GetProperties", idOf("eTxt_password"), false);
		agent.result("ReplayDrag", from.get("Id"), to.get("Id"));
		assertEquals(12, touches.size());
		MotionEvent down = touches.get(0);
		MotionEvent up = touches.get(11);
		assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
		assertEquals((Integer) from.get("X") + (Integer) from.get("Width") / 2f, down.getRawX(), 1f);
		assertEquals((Integer) from.get("Y") + (Integer) from.get("Height") / 2f, down.getRawY(), 1f);
		assertEquals(MotionEvent.ACTION_UP, up.getAction());
		assertEquals((Integer) to.get("X") + (Integer) to.get("Width") / 2f, up.getRawX(), 1f);
		assertEquals((Integer) to.get("Y") + (Integer) to.get("Height") / 2f, up.getRawY(), 1f);
	}

	@Test
	public void hilightFramesTheElementForAWhile() throws Exception {
		ViewGroup window = (ViewGroup) screen.getWindow().getDecorView();
		assertNull(agent.result("Hilight", idOf("btn_login"), 1000));
		long shown = waitFor(window, true, 3000);
		long gone = waitFor(window, false, 3000);
		assertTrue("shown for " + (gone - shown) + " ms", gone - shown >= 300);
	}

	/** Runs the UI until the window does or does not hold a highlight frame; returns when. */
	private static long waitFor(ViewGroup window, boolean framed, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			AgentClient.idle(10);
			if (hasFrame(window) == framed)
				return System.currentTimeMillis();
		}
		throw new AssertionError(framed ? "no highlight" : "the highlight stays");
	}

	private static boolean hasFrame(ViewGroup window) {
		for (int i = 0; i < window.getChildCount(); i++)
			if (window.getChildAt(i) instanceof UIHilightTask.HilightView)
				return true;
		return false;
	}
}
