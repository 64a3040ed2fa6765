/*
 * Stand-in for the ru.noties.debug logging library: appends each message, and a line break, to
 * the file of its SimpleFileStrategy. With isDebug false it writes nothing.
 */
package ru.noties.debug.out;

import java.io.FileWriter;
import java.io.IOException;

public class FileDebugOutput implements DebugOutput {

    public static class UnableToObtainFileException extends Exception {
        UnableToObtainFileException(Throwable cause) {
            super(cause);
        }
    }

    private final boolean isDebug;
    private final SimpleFileStrategy strategy;

    private FileDebugOutput(boolean isDebug, SimpleFileStrategy strategy) {
        this.isDebug = isDebug;
        this.strategy = strategy;
    }

    /**
     * Checks at once that the file can be opened for writing.
     */
    public static FileDebugOutput newInstance(boolean isDebug, boolean append, SimpleFileStrategy strategy) throws UnableToObtainFileException {
        try {
            new FileWriter(strategy.file(), append).close();
        } catch (IOException e) {
            throw new UnableToObtainFileException(e);
        }
        return new FileDebugOutput(isDebug, strategy);
    }

    @Override
    public synchronized void log(String message) {
        if (!isDebug) {
            return;
        }
        try (FileWriter writer = new FileWriter(strategy.file(), true)) {
            writer.write(message);
            writer.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
