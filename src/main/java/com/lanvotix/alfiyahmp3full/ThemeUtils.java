/*
 * Every lookup goes through Theme.resolveAttribute, and 0 stands for "not found". A theme that
 * really gives 0, which is fully transparent, is therefore indistinguishable from a missing
 * attribute.
 */
package com.lanvotix.alfiyahmp3full;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resource ids from a context's theme. */
final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The colour the theme gives the attribute, or 0 when it gives none. */
  static int resolveColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    // true follows references, so a colour given through another attribute arrives as a literal
    // where possible.
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return 0;
    }
    if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      // A literal colour is held in data.
      return value.data;
    }
    // Otherwise the value names a colour resource, which may be a state list; its default colour
    // is returned.
    return value.resourceId != 0 ? context.getColorStateList(value.resourceId).getDefaultColor() : 0;
  }

  /** The resource id (such as a style) the theme gives the attribute, or 0 when it gives none. */
  static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // false leaves a reference unresolved, so data holds the referenced resource id itself.
    return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
  }

  static Context wrapTheme(Context context, int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** The primary text colour of the given (themed) context. */
  static int getTextColor(Context themed) {
    return resolveColor(themed, android.R.attr.textColorPrimary);
  }

  /** The active colour at half its opacity, for controls that are off. */
  static int getInactiveColor(Context themed, int activeColor) {
    // The RGB bits are kept and the alpha is halved, rounding down. For example, 0xFF2196F3 has
    // alpha 255, which becomes 127 (0x7F), giving 0x7F2196F3.
    return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
  }
}
