package com.garsavio.android.ids;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The registered calculators of identifying values: each adds its value to an element's
 * properties, so a client can find the element again on a later run.
 */
public class IdCalculators {

	/** Adds an identifying value of the view to its properties. */
	public interface IdCalculator {
		void calculate(View view, Properties properties);
	}

	private static final List<IdCalculator> calculators = new ArrayList<IdCalculator>();

	public static synchronized void register(IdCalculator calculator) {
		calculators.add(calculator);
	}

	/** Removes every calculator of this class. */
	public static synchronized void remove(Class type) {
		for (Iterator<IdCalculator> it = calculators.iterator(); it.hasNext();)
			if (type.isInstance(it.next()))
				it.remove();
	}

	public static synchronized void apply(View view, Properties properties) {
		for (IdCalculator calculator : calculators)
			calculator.calculate(view, properties);
	}
}
