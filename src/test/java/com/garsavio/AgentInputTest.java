package com.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.garsavio.android.elementtree.tasks.UIHilightTask;
import com.garsavio.testing.AgentClient;
import com.garsavio.testing.AgentFixture;

import org.junit.Test;

import java.util.Properties;

/** Input replayed through the agent, and highlighting. */
public class AgentInputTest extends AgentFixture {

	@Test
	public void replayClickTapsOrHoldsTheButton() throws Exception {
		int button = idOf("button");
		assertNull(agent.result("ReplayClick", button, "", false));
		AgentClient.idle(50);
		assertEquals(1, screen.clicks);
		assertEquals(0, screen.longClicks);
		agent.result("ReplayClick", button, "center", true);
		AgentClient.idle(50);
		assertEquals(1, screen.longClicks);
		assertEquals(1, screen.clicks);
	}

	@Test
	public void replayClickXYTapsThePoint() throws Exception {
		Properties check = (Properties) agent.result("GetProperties", idOf("check"), false);
		int x = (Integer) check.get("X") + 10;
		int y = (Integer) check.get("Y") + (Integer) check.get("Height") / 2;
		agent.result("ReplayClickXY", x, y);
		AgentClient.idle(50);
		assertTrue(((CheckBox) view("check")).isChecked());
	}

	@Test
	public void replayDragMovesFromOneElementToTheOther() throws Exception {
		Properties button = (Properties) agent.result("GetProperties", idOf("button"), false);
		agent.result("ReplayDrag", idOf("pad"), button.get("Id"));
		assertEquals(12, screen.padTouches.size());
		MotionEvent down = screen.padTouches.get(0);
		MotionEvent up = screen.padTouches.get(11);
		assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
		assertEquals(150f, down.getX(), 1f);
		assertEquals(150f, down.getY(), 1f);
		assertEquals(MotionEvent.ACTION_UP, up.getAction());
		assertEquals((Integer) button.get("X") + (Integer) button.get("Width") / 2f, up.getRawX(), 1f);
		assertEquals((Integer) button.get("Y") + (Integer) button.get("Height") / 2f, up.getRawY(), 1f);
	}

	@Test
	public void hilightFramesTheElementForAWhile() throws Exception {
		ViewGroup window = (ViewGroup) screen.getWindow().getDecorView();
		assertNull(agent.result("Hilight", idOf("button"), 1000));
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
		for (int i = 0; i < window.getChildCount(); i++) {
			View child = window.getChildAt(i);
			if (child instanceof UIHilightTask.HilightView)
				return true;
		}
		return false;
	}
}
