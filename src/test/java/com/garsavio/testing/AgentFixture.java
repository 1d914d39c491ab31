package com.garsavio.testing;

import android.app.Activity;
import android.view.View;

import com.bradarel.testing.StartFixture;
import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.GarsavioHook;
import com.garsavio.android.elementtree.RootElement;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import stubserver.AgentCompanionService;

/**
 * Runs the program from StartActivity to its sign-in screen against the stub server, starts the
 * agent there as the instrumenting tool does (new GarsavioHook() in the app, the companion
 * service stand-in handing out the port), waits until the agent follows the screen and connects a
 * client to it on 127.0.0.1. The agent runs until the process ends, so its tests get a
 * Robolectric sandbox of their own (the otherwise unused instrumented package makes it so) and it
 * stays out of other tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InjectedInputShadow.class, instrumentedPackages = "com.garsavio.testing.sandbox")
public abstract class AgentFixture {

	protected StartFixture app;
	protected Activity screen;
	protected AgentClient agent;

	@Before
	public void startAgent() throws Exception {
		System.setProperty("garsavio.bindAddress", "127.0.0.1");
		app = StartFixture.start();
		app.launch();
		screen = app.waitForScreen(StartFixture.LOGIN);
		AgentCompanionService companion = AgentCompanionService.get();
		companion.install(app.app);
		new GarsavioHook();
		app.waitFor(() -> {
			RootElement root = GarsavioAndroidAutomation.getRootElement();
			return root != null && root.getActivity() == screen && companion.portOf(screen.getPackageName()) != null
					&& companion.statusesOf(screen.getPackageName()).contains("running");
		}, "the agent on the sign-in screen");
		agent = new AgentClient(companion.portOf(screen.getPackageName()));
	}

	@After
	public void closeClient() throws IOException {
		if (agent != null)
			agent.close();
		if (app != null)
			app.close();
	}

	/** The properties of every element, root first (GetFullHierachy). */
	protected ArrayList<Properties> hierarchy() throws IOException {
		return (ArrayList<Properties>) agent.result("GetFullHierachy");
	}

	/** The screen's view with this resource id. */
	protected View view(int id) {
		return screen.findViewById(id);
	}

	/** The element id of the view with this resource name. */
	protected int idOf(String name) throws IOException {
		ArrayList<Properties> all = hierarchy();
		for (Properties element : all)
			if (name.equals(element.get("Name")))
				return (Integer) element.get("Id");
		throw new AssertionError("No element " + name + " in " + all);
	}
}
