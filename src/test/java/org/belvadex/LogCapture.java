/*
 * Attaches itself to the Log4j root logger on construction and records the formatted text of each
 * event until close detaches it; matching filters the records by substring.
 */
package org.belvadex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** Keeps every message logged while it is open. */
final class LogCapture extends AbstractAppender implements AutoCloseable {
    /**
     * A copy-on-write list lets logging threads append while a test reads.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();

    LogCapture() {
        // No filter or layout, and ignoreExceptions set. It is started before being attached so it
        // accepts events at once.
        super("capture", null, null, true, Property.EMPTY_ARRAY);
        start();
        ((Logger) LogManager.getRootLogger()).addAppender(this);
    }

    @Override
    public void append(LogEvent event) {
        messages.add(event.getMessage().getFormattedMessage());
    }

    List<String> matching(String text) {
        // Returns every kept message containing the text, in the order logged.
        return messages.stream().filter(m -> m.contains(text)).toList();
    }

    @Override
    public void close() {
        ((Logger) LogManager.getRootLogger()).removeAppender(this);
        stop();
    }
}
