package com.garsavio.testing;

import android.view.View;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.GarsavioHook;
import com.garsavio.android.elementtree.RootElement;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import stubserver.AgentCompanionService;

/**
 * Shows AgentScreen, starts the agent as the instrumenting tool does (new GarsavioHook() in the
 * app, the companion service stand-in handing out the port), waits until the agent follows the
 * screen and connects a client to it on 127.0.0.1. The agent runs until the process ends, so its
 * tests get a Robolectric sandbox of their own (the otherwise unused instrumented package makes
 * it so) and it stays out of other tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InjectedInputShadow.class, application = android.app.Application.class, instrumentedPackages = "com.garsavio.testing.sandbox")
public abstract class AgentFixture {

	protected AgentScreen screen;
	protected AgentClient agent;

	@Before
	public void startAgent() throws Exception {
		System.setProperty("garsavio.bindAddress", "127.0.0.1");
		screen = Robolectric.buildActivity(AgentScreen.class).setup().get();
		AgentCompanionService companion = AgentCompanionService.get();
		companion.install(screen.getApplication());
		new GarsavioHook();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			RootElement root = GarsavioAndroidAutomation.getRootElement();
			Integer port = companion.portOf(screen.getPackageName());
			if (port != null && root != null && root.getActivity() == screen
					&& companion.statusesOf(screen.getPackageName()).contains("running")) {
				try {
					agent = new AgentClient(port);
					return;
				} catch (IOException notYetListening) {
					// the channel opens right after the port is given
				}
			}
			AgentClient.idle(20);
		}
		throw new AssertionError("The agent did not start on the screen");
	}

	@After
	public void closeClient() throws IOException {
		if (agent != null)
			agent.close();
	}

	/** The properties of every element, root first (GetFullHierachy). */
	protected ArrayList<Properties> hierarchy() throws IOException {
		return (ArrayList<Properties>) agent.result("GetFullHierachy");
	}

	/** The screen's view with this description. */
	protected View view(String description) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.get(0);
	}

	/** The element id of the view with this description. */
	protected int idOf(String description) throws IOException {
		ArrayList<Properties> all = hierarchy();
		for (Properties element : all)
			if (description.equals(element.get("Description")))
				return (Integer) element.get("Id");
		throw new AssertionError("No element " + description + " in " + all);
	}
}
