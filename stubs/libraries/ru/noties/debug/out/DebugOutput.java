/*
 * Stand-in for the ru.noties.debug logging library: where Debug writes its messages.
 */
package ru.noties.debug.out;

public interface DebugOutput {
    void log(String message);
}
