package ilog.views.maps.format;

import java.io.IOException;

/**
 * Signals that the data read by a map reader does not follow the expected
 * format, for example a file with a wrong magic number or a truncated record.
 */
public class IlvMapFormatException extends IOException {

    /**
     * Creates a map format exception with no message.
     */
    public IlvMapFormatException() {
        super();
    }

    /**
     * Creates a map format exception.
     * @param message The message describing the format error.
     */
    public IlvMapFormatException(String message) {
        // As an IOException, this is also caught by callers that handle read errors in general.
        super(message);
    }
}
