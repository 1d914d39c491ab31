package com.garsavio.android.utils;

/**
 * Where on an element a click lands: "" or "center" is the element's location (its centre);
 * "dx,dy" is that many pixels from it.
 */
public class ClickLocation {

	private final ScreenPoint location;
	private final String where;

	public ClickLocation(ScreenPoint location, String where) {
		this.location = location;
		this.where = where;
	}

	public ScreenPoint toScreenPoint() {
		String text = where == null ? "" : where.trim();
		if (text.length() == 0 || text.equalsIgnoreCase("center"))
			return new ScreenPoint(location.x, location.y);
		String[] parts = text.split("[,;]");
		if (parts.length != 2)
			throw new IllegalArgumentException("Invalid click location: " + where);
		return new ScreenPoint(location.x + Float.parseFloat(parts[0].trim()),
				location.y + Float.parseFloat(parts[1].trim()));
	}
}
