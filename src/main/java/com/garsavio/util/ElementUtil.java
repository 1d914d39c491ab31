package com.garsavio.util;

import com.garsavio.android.AndroidElement;

import java.util.ArrayList;
import java.util.List;

public class ElementUtil {

	/**
	 * The elements that draw the given one: the element itself when it has a view, otherwise
	 * (the application) its children that have views, i.e. its windows.
	 */
	public static List toElementList(AndroidElement element) {
		List list = new ArrayList();
		if (element.getView() != null) {
			list.add(element);
		} else {
			for (Object child : element.getChildren())
				if (((AndroidElement) child).getView() != null)
					list.add(child);
		}
		return list;
	}
}
