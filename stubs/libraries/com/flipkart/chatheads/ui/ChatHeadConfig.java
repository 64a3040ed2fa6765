/*
 * Stand-in for the com.flipkart.chatheads library (not served by any registry): only the members
 * this app calls. The size and first position of the heads.
 */
package com.flipkart.chatheads.ui;

import android.content.Context;

public class ChatHeadConfig {

    private int headWidth;
    private int headHeight;
    private int initialX;
    private int initialY;

    public ChatHeadConfig(Context context) {
    }

    public void setHeadWidth(int headWidth) {
        this.headWidth = headWidth;
    }

    public void setHeadHeight(int headHeight) {
        this.headHeight = headHeight;
    }

    public void setInitialPosition(int x, int y) {
        initialX = x;
        initialY = y;
    }

    int getHeadWidth() {
        return headWidth;
    }

    int getHeadHeight() {
        return headHeight;
    }

    int getInitialX() {
        return initialX;
    }

    int getInitialY() {
        return initialY;
    }
}
