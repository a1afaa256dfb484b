// Stand-in for the SlidingMenu library's SlidingMenu (no registry serves it), written from this
// app's callers only: a layout that holds the screen's content and, as its last child, a side
// menu that toggle(boolean) slides in over the content and out again. The menu starts
// invisible (not gone), so it is laid out and its width is known for the slide.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the menu when it is hidden and hides it when it is shown, sliding it if animate. */
	public void toggle(boolean animate) {
		final View menu = getChildAt(getChildCount() - 1);
		menu.animate().cancel();
		if (menu.getVisibility() != View.VISIBLE) {
			menu.setVisibility(View.VISIBLE);
			menu.setTranslationX(animate ? -menu.getWidth() : 0);
			menu.animate().translationX(0).setDuration(animate ? 250 : 0);
		} else {
			menu.animate().translationX(-menu.getWidth()).setDuration(animate ? 250 : 0)
					.withEndAction(new Runnable() {
						public void run() {
							menu.setVisibility(View.INVISIBLE);
						}
					});
		}
	}
}
