/*
 * Stand-in for the com.flipkart.chatheads library (not served by any registry): only the members
 * this app calls. A layer over the screen that shows one
 * head a key, with the adapter's drawable, and reports a tap on it.
 */
package com.flipkart.chatheads.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatHeadContainer extends FrameLayout {

    public interface OnItemSelectedListener {
        void onChatHeadRollOver(Object key, ChatHead chatHead);

        boolean onChatHeadSelected(Object key, ChatHead chatHead);

        void onChatHeadRollOut(Object key, ChatHead chatHead);
    }

    private final Map<Serializable, ChatHead> heads = new LinkedHashMap<>();
    private ChatHeadViewAdapter viewAdapter;
    private ChatHeadConfig config;
    private ChatHeadListener listener;
    private OnItemSelectedListener itemSelectedListener;
    private ChatHeadArrangement arrangement;

    public ChatHeadContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(ChatHeadViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
    }

    public void setConfig(ChatHeadConfig config) {
        this.config = config;
    }

    public void setListener(ChatHeadListener listener) {
        this.listener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    public void setArrangement(Class<? extends ChatHeadArrangement> arrangementType, Bundle extras) {
        // extras is ignored and the arrangement does nothing here; in the library the new
        // arrangement is activated with the Bundle and lays the heads out.
        ChatHeadArrangement old = arrangement;
        try {
            arrangement = arrangementType.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        if (listener != null) {
            listener.onChatHeadArrangementChanged(old, arrangement);
        }
    }

    /**
     * A key already shown keeps its head.
     */
    public ChatHead addChatHead(final Serializable key, boolean isSticky, boolean animated) {
        ChatHead head = heads.get(key);
        if (head != null) {
            return head;
        }
        // isSticky and animated are ignored here, and the head stays fixed at the configured
        // position; in the library, heads can be dragged and move with spring animation.
        final ChatHead newHead = new ChatHead(getContext(), key);
        newHead.setImageDrawable(viewAdapter.getChatHeadDrawable(key));
        LayoutParams params = new LayoutParams(config.getHeadWidth(), config.getHeadHeight());
        params.leftMargin = config.getInitialX();
        params.topMargin = config.getInitialY();
        newHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemSelectedListener != null) {
                    itemSelectedListener.onChatHeadSelected(key, newHead);
                }
            }
        });
        addView(newHead, params);
        heads.put(key, newHead);
        if (listener != null) {
            listener.onChatHeadAdded(key);
        }
        return newHead;
    }
}
