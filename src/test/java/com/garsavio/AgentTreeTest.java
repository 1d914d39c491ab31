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

import com.bradarel.R;
import com.bradarel.testing.StartFixture;
import com.garsavio.testing.AgentClient;
import com.garsavio.testing.AgentFixture;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/** The element tree of the sign-in screen, and what the agent tells of one element. */
public class AgentTreeTest extends AgentFixture {

	@Test
	public void treeCallsDescribeTheScreen() throws Exception {
		int root = (Integer) agent.result("GetRootId");
		ArrayList<Properties> all = hierarchy();
		Properties application = all.get(0);
		assertEquals(root, application.get("Id"));
		assertEquals(-1, application.get("Parent"));
		assertEquals("Application", application.get("Type"));
		assertEquals(StartFixture.LOGIN, application.get("Activity"));

		// the screen's one window is the only child of the root
		ArrayList<Integer> windows = (ArrayList<Integer>) agent.result("GetChildrenIds", root);
		ArrayList<Properties> childs = (ArrayList<Properties>) agent.result("GetChilds", root);
		assertEquals(1, windows.size());
		assertEquals(windows.get(0), childs.get(0).get("Id"));
		assertEquals("DecorView", childs.get(0).get("Type"));

		Properties button = find(all, "btn_login");
		assertEquals(screen.getString(R.string.login_button), button.get("Text"));
		assertTrue(((String) button.get("Type")).endsWith("Button"));
		ArrayList<Integer> siblings = (ArrayList<Integer>) agent.result("GetChildrenIds", button.get("Parent"));
		assertTrue(siblings.contains(button.get("Id")));
		assertNull(agent.result("GetChildrenIds", 99999));

		int x = (Integer) button.get("X") + (Integer) button.get("Width") / 2;
		int y = (Integer) button.get("Y") + (Integer) button.get("Height") / 2;
		Properties hit = (Properties) agent.result("FindFromPoint", x, y);
		assertEquals(button.get("Id"), hit.get("Id"));
	}

	@Test
	public void treeFollowsTheScreenAfterItChanges() throws Exception {
		ArrayList<Properties> all = hierarchy();
		int parent = (Integer) find(all, "btn_login").get("Parent");
		int before = ((ArrayList) agent.result("GetChilds", parent)).size();
		TextView added = new TextView(screen);
		added.setText("Added");
		((ViewGroup) view(R.id.btn_login).getParent()).addView(added);
		AgentClient.idle(100);
		ArrayList<Properties> childs = (ArrayList<Properties>) agent.result("GetChilds", parent);
		assertEquals(before + 1, childs.size());
		assertEquals("Added", childs.get(before).get("Text"));
	}

	@Test
	public void getPropertiesPlainAndExtended() throws Exception {
		int account = idOf("eTxt_account");
		Properties plain = (Properties) agent.result("GetProperties", account, false);
		assertEquals(screen.getString(R.string.login_account_hint), plain.get("Hint"));
		assertEquals(true, plain.get("Enabled"));
		assertFalse(plain.containsKey("TextSize"));
		Properties extended = (Properties) agent.result("GetProperties", account, true);
		assertTrue(extended.get("TextSize") instanceof Double);
		assertEquals(1.0, extended.get("Alpha"));
		assertEquals(plain.get("Hint"), extended.get("Hint"));
		assertTrue(((Properties) agent.result("GetProperties", 99999, true)).isEmpty());
	}

	@Test
	public void getScreenshotGivesAPictureOfTheElement() throws Exception {
		int login = idOf("btn_login");
		Properties button = (Properties) agent.result("GetProperties", login, false);
		byte[] png = (byte[]) agent.result("GetScreenshot", login, "png", 100);
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(button.get("Width"), picture.getWidth());
		assertEquals(button.get("Height"), picture.getHeight());
		assertNull(agent.result("GetScreenshot", 99999, "png", 100));
	}

	@Test
	public void ensureVisibleTellsWhetherTheElementIsShown() throws Exception {
		int login = idOf("btn_login");
		assertEquals(true, agent.result("EnsureVisible", login));
		view(R.id.btn_login).setVisibility(View.GONE);
		assertEquals(false, agent.result("EnsureVisible", login));
		assertEquals(false, agent.result("EnsureVisible", 99999));
	}

	private static Properties find(ArrayList<Properties> all, String name) {
		for (Properties element : all)
			if (name.equals(element.get("Name")))
				return element;
		throw new AssertionError("No element " + name);
	}
}
