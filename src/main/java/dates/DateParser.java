package dates;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads the ISO 8601 dates the API sends (with or without time and offset).
 */
public class DateParser {
    private static final DateParser INSTANCE = new DateParser();

    private final DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

    public static DateParser get() {
        return INSTANCE;
    }

    public DateTime parse(String date) {
        return formatter.parseDateTime(date);
    }
}
