package com.garsavio.android.setup;

import com.garsavio.android.ids.DrawableIdCalculator;
import com.garsavio.android.ids.IdCalculators;
import com.garsavio.util.Log2;

/**
 * Sets the agent up before its first hook: the default id calculators.
 */
public class Bootstrap {

	public static void init() {
		IdCalculators.remove(DrawableIdCalculator.class);
		IdCalculators.register(DrawableIdCalculator.createDefault());
		Log2.log("Garsavio automation initialised", 2);
	}
}
