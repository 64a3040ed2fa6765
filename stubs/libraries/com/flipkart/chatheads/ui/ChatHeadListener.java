/*
 * Stand-in for the com.flipkart.chatheads library (not served by any registry): only the members
 * this app calls.
 */
package com.flipkart.chatheads.ui;

public interface ChatHeadListener {
    void onChatHeadAdded(Object key);

    void onChatHeadRemoved(Object key, boolean reAdd);

    void onChatHeadAnimateStart(ChatHead chatHead);

    void onChatHeadAnimateEnd(ChatHead chatHead);

    void onChatHeadArrangementChanged(ChatHeadArrangement oldArrangement, ChatHeadArrangement newArrangement);
}
