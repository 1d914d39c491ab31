package com.garsavio.testing;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain screen for the agent's tests: a title, a text field, a button that counts its clicks and long clicks,
 * a check box and a pad that records its touches. Each view is known by its description.
 */
public class AgentScreen extends Activity {

	public int clicks = 0;
	public int longClicks = 0;
	public final List<MotionEvent> padTouches = new ArrayList<MotionEvent>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("Agent screen");
		title.setContentDescription("title");
		EditText input = new EditText(this);
		input.setContentDescription("input");
		Button button = new Button(this);
		button.setText("Sign in");
		button.setContentDescription("button");
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicks++;
			}
		});
		button.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				longClicks++;
				return true;
			}
		});
		CheckBox check = new CheckBox(this);
		check.setText("Remember");
		check.setContentDescription("check");
		View pad = new View(this);
		pad.setBackgroundColor(Color.BLUE);
		pad.setContentDescription("pad");
		pad.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				padTouches.add(MotionEvent.obtain(event));
				return true;
			}
		});
		layout.addView(title);
		layout.addView(input);
		layout.addView(button);
		layout.addView(check);
		layout.addView(pad, new LinearLayout.LayoutParams(300, 300));
		setContentView(layout);
	}
}
