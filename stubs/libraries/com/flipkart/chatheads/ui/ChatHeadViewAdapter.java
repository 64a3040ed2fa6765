/*
 * Stand-in for the com.flipkart.chatheads library (not served by any registry): only the members
 * this app calls. What the container shows for each key.
 */
package com.flipkart.chatheads.ui;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

public interface ChatHeadViewAdapter {
    FragmentManager getFragmentManager();

    Drawable getChatHeadDrawable(Object key);

    View getTitleView(Object key, ChatHead chatHead);

    Drawable getPointerDrawable();

    Fragment instantiateFragment(Object key, ChatHead chatHead);
}
