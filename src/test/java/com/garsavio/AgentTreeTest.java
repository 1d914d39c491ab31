package com.garsavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavio.testing.AgentClient;
import com.garsavio.testing.AgentFixture;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/** The element tree of the screen on show, and what the agent tells of one element. */
public class AgentTreeTest extends AgentFixture {

	@Test
	public void treeCallsDescribeTheScreen() throws Exception {
		int root = (Integer) agent.result("GetRootId");
		ArrayList<Properties> all = hierarchy();
		Properties app = all.get(0);
		assertEquals(root, app.get("Id"));
		assertEquals(-1, app.get("Parent"));
		assertEquals("Application", app.get("Type"));
		assertEquals(AgentScreenName(), app.get("Activity"));

		// the screen's one window is the only child of the root
		ArrayList<Integer> windows = (ArrayList<Integer>) agent.result("GetChildrenIds", root);
		ArrayList<Properties> childs = (ArrayList<Properties>) agent.result("GetChilds", root);
		assertEquals(1, windows.size());
		assertEquals(windows.get(0), childs.get(0).get("Id"));
		assertEquals("DecorView", childs.get(0).get("Type"));

		Properties button = find(all, "button");
		assertEquals("Sign in", button.get("Text"));
		assertEquals("Button", button.get("Type"));
		ArrayList<Integer> siblings = (ArrayList<Integer>) agent.result("GetChildrenIds", button.get("Parent"));
		assertEquals(5, siblings.size());
		assertTrue(siblings.contains(button.get("Id")));
		assertNull(agent.result("GetChildrenIds", 99999));

		int x = (Integer) button.get("X") + (Integer) button.get("Width") / 2;
		int y = (Integer) button.get("Y") + (Integer) button.get("Height") / 2;
		Properties hit = (Properties) agent.result("FindFromPoint", x, y);
		assertEquals(button.get("Id"), hit.get("Id"));
	}

	@Test
	public void treeFollowsTheScreenAfterItChanges() throws Exception {
		Properties button = (Properties) agent.result("GetProperties", idOf("button"), false);
		int layout = (Integer) hierarchy().stream().filter(p -> p.get("Id").equals(button.get("Id"))).findFirst().get().get("Parent");
		TextView added = new TextView(screen);
		added.setText("Added");
		((ViewGroup) view("button").getParent()).addView(added);
		AgentClient.idle(100);
		ArrayList<Properties> childs = (ArrayList<Properties>) agent.result("GetChilds", layout);
		assertEquals(6, childs.size());
		assertEquals("Added", childs.get(5).get("Text"));
	}

	@Test
	public void getPropertiesPlainAndExtended() throws Exception {
		int button = idOf("button");
		Properties plain = (Properties) agent.result("GetProperties", button, false);
		assertEquals("Sign in", plain.get("Text"));
		assertEquals(true, plain.get("Enabled"));
		assertFalse(plain.containsKey("TextSize"));
		Properties extended = (Properties) agent.result("GetProperties", button, true);
		assertTrue(extended.get("TextSize") instanceof Double);
		assertEquals(1.0, extended.get("Alpha"));
		assertEquals("Sign in", extended.get("Text"));
		assertTrue(((Properties) agent.result("GetProperties", 99999, true)).isEmpty());
	}

	@Test
	public void getScreenshotGivesAPictureOfTheElement() throws Exception {
		byte[] png = (byte[]) agent.result("GetScreenshot", idOf("pad"), "png", 100);
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(300, picture.getWidth());
		assertEquals(300, picture.getHeight());
		assertNull(agent.result("GetScreenshot", 99999, "png", 100));
	}

	@Test
	public void ensureVisibleTellsWhetherTheElementIsShown() throws Exception {
		int check = idOf("check");
		assertEquals(true, agent.result("EnsureVisible", check));
		view("check").setVisibility(View.GONE);
		assertEquals(false, agent.result("EnsureVisible", check));
		assertEquals(false, agent.result("EnsureVisible", 99999));
	}

	private static String AgentScreenName() {
		return com.garsavio.testing.AgentScreen.class.getName();
	}

	private static Properties find(ArrayList<Properties> all, String description) {
		for (Properties element : all)
			if (description.equals(element.get("Description")))
				return element;
		throw new AssertionError("No element " + description);
	}
}
