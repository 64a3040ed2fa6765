/*
 * Stand-in for the com.flipkart.chatheads library (not served by any registry): only the members
 * this app calls. The heads stay where they were put.
 */
package com.flipkart.chatheads.ui;

public class MinimizedArrangement extends ChatHeadArrangement {
}
