/*
 * Stand-in for the ru.noties.debug logging library: the log file is <dir>/<folder>/<name>, with the
 * name asked of the LogFileNameStrategy each time the file is opened.
 */
package ru.noties.debug.out;

import java.io.File;

/**
 * Resolves the log file as one folder, made when the instance is created if it is missing, plus a
 * name the name strategy gives on every call.
 */
public class SimpleFileStrategy {

    public interface LogFileNameStrategy {
        String create();
    }

    public static class InitializationException extends Exception {
        InitializationException(String message) {
            super(message);
        }
    }

    private final File folder;
    private final LogFileNameStrategy nameStrategy;

    private SimpleFileStrategy(File folder, LogFileNameStrategy nameStrategy) {
        this.folder = folder;
        this.nameStrategy = nameStrategy;
    }

    public static SimpleFileStrategy newInstance(File dir, String folderName, LogFileNameStrategy nameStrategy) throws InitializationException {
        if (dir == null) {
            throw new InitializationException("No directory for the logs");
        }
        File folder = new File(dir, folderName);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new InitializationException("Cannot create " + folder);
        }
        return new SimpleFileStrategy(folder, nameStrategy);
    }

    File file() {
        return new File(folder, nameStrategy.create());
    }
}
