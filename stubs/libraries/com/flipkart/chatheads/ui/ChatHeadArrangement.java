/*
 * Stand-in for the com.flipkart.chatheads library (not served by any registry): only the members
 * this app calls. How the heads are laid out.
 */
package com.flipkart.chatheads.ui;

public abstract class ChatHeadArrangement {
}
