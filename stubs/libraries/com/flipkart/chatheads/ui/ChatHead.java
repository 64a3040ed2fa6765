/*
 * Stand-in for the com.flipkart.chatheads library (not served by any registry): only the members
 * this app calls. One head: an image with its key.
 */
package com.flipkart.chatheads.ui;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;

public class ChatHead extends ImageView {

    private final Serializable key;

    ChatHead(Context context, Serializable key) {
        super(context);
        this.key = key;
    }

    public Serializable getKey() {
        return key;
    }
}
