/*
 * Stand-in for the ru.noties.debug logging library: hands each message to every output it holds,
 * skipping a null one.
 */
package ru.noties.debug.out;

public class DebugOutputFacade implements DebugOutput {

    private final DebugOutput[] outputs;

    private DebugOutputFacade(DebugOutput[] outputs) {
        this.outputs = outputs;
    }

    public static DebugOutput newInstance(DebugOutput... outputs) {
        return new DebugOutputFacade(outputs);
    }

    @Override
    public void log(String message) {
        for (DebugOutput output : outputs) {
            if (output != null) {
                output.log(message);
            }
        }
    }
}
