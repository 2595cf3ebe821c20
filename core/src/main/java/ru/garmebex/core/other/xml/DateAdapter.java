/*
 * JAXB adapter between Date and its XML text. unmarshal tries the forms from the most specific to
 * the least and returns at the first one that parses. marshal always writes the ISO offset form,
 * which unmarshal reads back through its zoned branch.
 */
package ru.garmebex.core.other.xml;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Dates in XML are written as ISO-8601 text with the local offset, for example
 * 2024-05-01T10:15:30.123+03:00. Reading is lenient: besides that form (also with Z or a zone
 * id) it accepts a date-time or a date without offset, taken in the local zone, the same with a
 * space instead of T, dd.MM.yyyy with an optional time, and a number of milliseconds since 1970.
 */
public class DateAdapter extends XmlAdapter<String, Date> {

    /**
     * Local date-time forms, tried in order after the ISO forms with offset or zone.
     */
    private static final List<DateTimeFormatter> LOCAL_DATE_TIME_FORMATS = List.of(
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss][.SSS]"),
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm[:ss]")
    );

    /**
     * Tried only after every date-time form has failed, so "01.05.2024 10:00" keeps its time.
     */
    private static final List<DateTimeFormatter> LOCAL_DATE_FORMATS = List.of(
            DateTimeFormatter.ISO_LOCAL_DATE,
            DateTimeFormatter.ofPattern("dd.MM.yyyy")
    );

    @Override
    public Date unmarshal(String v) {
        if (v == null || v.isBlank()) {
            return null;
        }
        String text = v.trim();
        // Checked first, so an all-digit text such as 20240501 means 20240501 milliseconds after
        // 1970, not 1 May 2024. A negative number contains '-' and so goes on to fail every form;
        // too many digits make parseLong throw NumberFormatException.
        if (text.chars().allMatch(Character::isDigit)) {
            return new Date(Long.parseLong(text));
        }
        try {
            // Succeeds only when the text has an offset or a zone, e.g. 2024-05-01T10:15:30Z or
            // 2024-05-01T10:15:30+01:00[Europe/Paris].
            return Date.from(ZonedDateTime.parse(text, DateTimeFormatter.ISO_DATE_TIME).toInstant());
        } catch (DateTimeParseException ignored) {
            // no offset or zone in the text: try the local forms below
        }
        ZoneId zone = ZoneId.systemDefault();
        for (DateTimeFormatter format : LOCAL_DATE_TIME_FORMATS) {
            try {
                // A local time that falls in a daylight-saving gap is moved forward by the gap's
                // length.
                return Date.from(LocalDateTime.parse(text, format).atZone(zone).toInstant());
            } catch (DateTimeParseException ignored) {
                // try the next form
            }
        }
        for (DateTimeFormatter format : LOCAL_DATE_FORMATS) {
            try {
                // A date alone becomes the first instant of that day in the local zone, usually
                // midnight.
                return Date.from(LocalDate.parse(text, format).atStartOfDay(zone).toInstant());
            } catch (DateTimeParseException ignored) {
                // try the next form
            }
        }
        throw new IllegalArgumentException("unknown date format: " + text);
    }

    @Override
    public String marshal(Date v) {
        if (v == null) {
            return null;
        }
        // The fraction is printed only when it is non-zero, so a whole second gives
        // 2024-05-01T10:15:30+03:00, and a zero offset prints Z.
        return OffsetDateTime.ofInstant(v.toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

}
