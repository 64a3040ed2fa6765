/*
 * Stand-in for the ru.noties.debug logging library (not served by any registry): only the members
 * this app calls. Debug.i hands each message to the output given to init.
 */
package ru.noties.debug;

import ru.noties.debug.out.DebugOutput;

public class Debug {

    private static DebugOutput output;

    public static synchronized void init(DebugOutput debugOutput) {
        output = debugOutput;
    }

    public static synchronized void i(String message) {
        if (output != null) {
            output.log(message);
        }
    }
}
