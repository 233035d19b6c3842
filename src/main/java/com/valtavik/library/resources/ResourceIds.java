/*
 * Groups fixed integer resource ids as compile-time constants in nested classes: view colours and
 * icons, margin sizes, and one content layout.
 */
package com.valtavik.library.resources;

public final class ResourceIds {
	public static final class ViewIds {
		public static final int dividerColor = 2131230786;
		public static final int panelColor = 2131230802;
		public static final int accentColor = 2131230895;
		public static final int buttonIcon = 2131230721;
		public static final int buttonBackground = 2131230777;
	}

	public static final class DimenIds {
		public static final int marginSmall = 2131165276;
		public static final int marginMedium = 2131165277;
		public static final int marginLarge = 2131165278;
		public static final int marginXLarge = 2131165279;
	}

	public static final class LayoutIds {
		public static final int contentLayout = 2131427558;
	}
}
