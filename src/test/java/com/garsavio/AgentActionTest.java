package com.garsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Process;
import android.widget.EditText;

import com.bradarel.R;
import com.garsavio.rpc.RpcErrorResponse;
import com.garsavio.testing.AgentClient;
import com.garsavio.testing.AgentFixture;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/** ReplayAction on a view and on the application, and CloseApp. */
public class AgentActionTest extends AgentFixture {

	@Test
	public void utilActionsWorkOnTheCurrentActivity() throws Exception {
		int root = (Integer) agent.result("GetRootId");
		agent.result("ReplayAction", root, "util", "setorientation", "landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());

		File cached = new File(screen.getCacheDir(), "page.bin");
		assertTrue(cached.createNewFile());
		agent.result("ReplayAction", root, "util", "clearappcache");
		assertFalse(cached.exists());

		// deletedir works below external storage only
		File storage = Environment.getExternalStorageDirectory();
		File inside = new File(storage, "exports/old");
		File outside = new File(storage.getParentFile(), "kept");
		assertTrue(inside.mkdirs() && (outside.isDirectory() || outside.mkdirs()));
		agent.result("ReplayAction", root, "util", "deletedir", "exports");
		agent.result("ReplayAction", root, "util", "deletedir", "../kept");
		assertFalse(inside.getParentFile().exists());
		assertTrue(outside.exists());
	}

	@Test
	public void membersAndMethodsOfAViewAndOfTheApplication() throws Exception {
		int account = idOf("eTxt_account");
		EditText field = (EditText) view(R.id.eTxt_account);
		assertEquals("alice", agent.result("ReplayAction", account, "setmember", "text", "alice"));
		assertEquals("alice", field.getText().toString());
		assertEquals("alice", agent.result("ReplayAction", account, "getmember", "mText"));
		assertEquals(5, agent.result("ReplayAction", account, "callmethod", "length"));
		assertNull(agent.result("ReplayAction", account, "callmethod", "setEnabled", false));
		assertFalse(field.isEnabled());

		// on the application they go to the activity on show
		int root = (Integer) agent.result("GetRootId");
		assertEquals("activity.LoginActivity", agent.result("ReplayAction", root, "callmethod", "getLocalClassName"));
		assertTrue(agent.call("ReplayAction", root, "callmethod", "noSuchMethod") instanceof RpcErrorResponse);
	}

	@Test
	public void closeAppAnswersThenEndsTheProcess() throws Exception {
		assertNull(agent.result("CloseApp"));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		long end = System.currentTimeMillis() + 5000;
		while (!ShadowProcess.wasKilled(Process.myPid()) && System.currentTimeMillis() < end)
			AgentClient.idle(50);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
