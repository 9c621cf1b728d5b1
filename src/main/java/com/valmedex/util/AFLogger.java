/*
 * Formats and prints log lines to a per-logger PrintStream, or to System.err when none is set, and
 * drops messages that repeat too often. Each logging call first compares its level with the
 * logger's filter level and then hands off to log0. log0 builds a repeat key and asks the
 * RepeatedMessageDetector how often that key has been seen. It then either returns false or prints
 * the line with an optional date, prefix, source and mute marker, followed by any stack trace. The
 * static generic* methods all go through one shared logger whose filter follows
 * setDefaultFilterLevel, and every detector reads its times from the static timeProvider.
 */
package com.valmedex.util;

import com.valmedex.pub.SystemTimeProvider;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * AFLogger is a class useful for logging implementation standing on system.err
 */
public class AFLogger {

    /**
     * Marker that splits a message: the text before its first occurrence is the repeat key, the
     * rest can vary freely, and the marker is removed before printing. Example: "Disk full@_@_@
     * /tmp" counts under "Disk full" and prints "Disk full /tmp".
     */
    public static final String RD = "@_@_@";

    /**
     * Logs through the shared static logger; a null message is dropped, and the caller is not told
     * whether the line was printed.
     */
    public static void genericLog(Level level, String source, String logMsg) {
        afloggerLogger.log(level, source, logMsg);
    }

    /**
     * Gets its source text from Utility.getCallingMethod(0) before delegating, so that lookup
     * happens even when the level is filtered out.
     */
    public static void genericLogMethod(Level level, String logMsg) {
        String source = Utility.getCallingMethod(0);
        afloggerLogger.log(level, source, logMsg);
    }

    public static void genericLog(Level level, String source, String logMsg, Throwable e) {
        afloggerLogger.log(level, source, logMsg, e);
    }

    public static void genericLogMethod(Level level, String logMsg, Throwable e) {
        String source = Utility.getCallingMethod(0);
        afloggerLogger.log(level, source, logMsg, e);
    }

    /**
     * Logs the throwable at WARNING with the fixed text "exception", followed by its stack trace.
     */
    public static void genericExceptionLog(Throwable e) {
        String source = Utility.getCallingMethod(0);
        afloggerLogger.log(Level.WARNING, source, "exception", e);
    }

    /**
     * Must stay declared before afloggerLogger: static initializers run in text order and the
     * constructor copies this value, so swapping the two would give the shared logger a null
     * filter level.
     */
    private static Level defaultFilterLevel = Level.CONFIG;
    private static AFLogger afloggerLogger = new AFLogger("AFLogger");

    /**
     * Changes the filter of the shared logger and of loggers constructed afterwards; existing
     * instances keep the level they copied. The announcement is logged at INFO, so it is not
     * printed when the new level is above INFO.
     */
    public static void setDefaultFilterLevel(Level defaultFilterLevel) {
        AFLogger.defaultFilterLevel = defaultFilterLevel;
        afloggerLogger.setFilterLevel(defaultFilterLevel);
        afloggerLogger.log("Default logging level filter = " + defaultFilterLevel);
    }

    /**
     * Read by every RepeatInfo for its timestamps, so replacing it shifts the repeat windows of
     * all loggers at once.
     */
    protected static SystemTimeProvider timeProvider = SystemTimeProvider.Default.get();

    @Deprecated
    public static void setTimeProvider(SystemTimeProvider timeProvider) {
        AFLogger.timeProvider = timeProvider;
    }

    protected final String loggerId;
    protected PrintStream pStream;
    protected Level filterLevel;
    protected Level defaultLevel = Level.INFO;
    /**
     * When true, the occurrence that exactly reaches the repeat limit gets muteString() appended,
     * marking that the repeats after it are suppressed.
     */
    protected boolean logMute = true;
    protected String prefix = null;
    /**
     * Maximum key length for messages without the RD marker. Longer messages are keyed on this
     * many leading characters, source and ": " included, so two long lines that differ only after
     * that point count as the same message.
     */
    protected int longLineLimitForRepeat = 200;
    protected RepeatedMessageDetector repeatedMessageDetector = new RepeatedMessageDetector();
    protected DateFormat dateFormat = null;

    /**
     * Counts how often each key text has been seen and reports how far that count is past
     * repeatLimit. Its public methods are synchronized on the detector, so one instance can be
     * shared between loggers through the setter.
     */
    public static class RepeatedMessageDetector {


        // The limit of repetitions for one line
        public int repeatLimit = 10;

        // The number of seconds no repeat of this message
        public int noRepeatSeconds = 60 * 60;

        /**
         * Keyed by the exact key text; entries leave the map only through clearExpired.
         */
        private final Map<String, RepeatInfo> repeatInfoMap = new HashMap<>();

        /// How often old expired items are removed
        public int testCountToRunClearExpired = 500;

        /**
         * Counts calls to isTooMuchRepeated; the first sweep runs when its old value exceeds
         * testCountToRunClearExpired, which is call 502 with the default of 500.
         */
        private int testCount = 0;

        /**
         * Returns -1 for a key not seen before, which is stored with a count of 1, and otherwise
         * the result of RepeatInfo.newMatch. log0 prints when the result is 0 or below and
         * suppresses the line when it is above 0.
         */
        public synchronized int isTooMuchRepeated(String text) {

            if (testCount++ > testCountToRunClearExpired) {
                clearExpired();
            }

            RepeatInfo info = repeatInfoMap.get(text);
            if (info == null) {
                info = new RepeatInfo(text);
                repeatInfoMap.put(text, info);
                return -1;
            } else {
                return info.newMatch();

            }
        }

        /**
         * Drops entries whose last match is older than noRepeatSeconds, removing through the
         * iterator so the map is not changed behind the loop.
         */
        public synchronized void clearExpired() {

            Iterator<Map.Entry<String, RepeatInfo>> iter = repeatInfoMap.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<String, RepeatInfo> entry = iter.next();
                if (entry.getValue().isExpired()) {
                    iter.remove();
                }

            }
        }

        /**
         * Non-static, so each call reads the enclosing detector's current repeatLimit and
         * noRepeatSeconds; changing those public fields also affects entries already stored.
         */
        private class RepeatInfo {

            final String text;

            int repeatCount = 1;

            long lastMatchTime = timeProvider.currentTimeMillis();

            RepeatInfo(String text) {
                this.text = text;
            }

            // Returns the repeat count minus the limit: negative below the limit, 0 when just reached
            int newMatch() {

                long now = timeProvider.currentTimeMillis();

                // A gap longer than the window restarts the count. With the defaults, a key last
                // seen more than 3600 s ago goes back to 1 and returns -9. The 1000L factor makes
                // the product a long.
                if (now - lastMatchTime > noRepeatSeconds * 1000L) {
                    repeatCount = 0;
                }

                repeatCount++;
                lastMatchTime = now;

                // With repeatLimit 10, the 2nd occurrence returns -8, the 10th returns 0 and is
                // printed with the mute marker, and the 11th returns 1 and is suppressed.
                return repeatCount - repeatLimit;
            }

            /**
             * Uses the same window test as newMatch, so an entry can be removed exactly when its
             * next match would restart the count.
             */
            boolean isExpired() {
                return timeProvider.currentTimeMillis() - lastMatchTime > noRepeatSeconds * 1000L;
            }

        }
    }

    public AFLogger(String loggerId) {
        this(loggerId, (PrintStream) null, null);
    }

    public AFLogger(String loggerId, String prefix) {
        this(loggerId, (PrintStream) null, prefix);
    }

    /**
     * Copies defaultFilterLevel at construction. A null pStream makes printStream() fall back to
     * System.err.
     */
    public AFLogger(String loggerId, PrintStream pStream, String prefix) {
        this.loggerId = loggerId;
        this.pStream = pStream;
        this.filterLevel = defaultFilterLevel;
        this.prefix = prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Resolved on each call, so setting the stream back to null sends output to System.err again.
     */
    public PrintStream printStream() {
        PrintStream _ps = pStream;
        return _ps != null ? _ps : System.err;
    }

    /**
     * Returns the previous stream, which may be null, so the caller can restore it later.
     */
    public PrintStream setPStream(PrintStream pStream) {
        PrintStream old = this.pStream;
        this.pStream = pStream;
        return old;
    }

    public void setFilterLevel(Level level) {
        this.filterLevel = level;
    }

    public void setDefaultLevel(Level defaultLevel) {
        this.defaultLevel = defaultLevel;
    }

    public void setLongLineLimitForRepeat(int longLineLimitForRepeat) {
        this.longLineLimitForRepeat = longLineLimitForRepeat;
    }

    public void setLogMute(boolean logMute) {
        this.logMute = logMute;
    }

    public void setRepeatedMessageDetector(RepeatedMessageDetector repeatedMessageDetector) {
        this.repeatedMessageDetector = repeatedMessageDetector;
    }

    public RepeatedMessageDetector getRepeatedMessageDetector() {
        return repeatedMessageDetector;
    }

    public void setDateTimeFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Checks the filter before looking up the calling method, so filtered calls skip that lookup.
     */
    public boolean logMethod(Level level, String logMsg) {
        if (isFiltered(level)) {
            return false;
        }
        String source = Utility.getCallingMethod(0);
        return log0(level, source, logMsg, null);
    }

    public boolean logMethod(String logMsg) {

        if (isFiltered(defaultLevel)) {
            return false;
        }
        String source = Utility.getCallingMethod(0);
        return log0(defaultLevel, source, logMsg, null);
    }

    public boolean logMethod(Level level, String logMsg, Throwable exception) {
        if (isFiltered(level)) {
            return false;
        }
        String source = Utility.getCallingMethod(0);
        return log0(level, source, logMsg, exception);
    }

    /**
     * Logs at defaultLevel, which is INFO unless setDefaultLevel changes it.
     */
    public boolean log(String logMsg) {
        return log(defaultLevel, logMsg);
    }

    /**
     * A null message or a filtered level returns false without touching the repeat detector.
     */
    public boolean log(Level level, String source, String logMsg) {
        if ((logMsg != null) && !isFiltered(level)) {
            return log0(level, source, logMsg, null);
        }
        return false;
    }

    public boolean log(Level level, String source, String logMsg, Throwable exception) {
        if ((logMsg != null) && !isFiltered(level)) {
            return log0(level, source, logMsg, exception);
        }
        return false;
    }

    public boolean log(Level level, String logMsg) {
        if ((logMsg != null) && !isFiltered(level)) {
            return log0(level, null, logMsg, null);
        }
        return false;
    }

    public boolean log(Level level, String logMsg, Throwable exception) {
        if ((logMsg != null) && !isFiltered(level)) {
            return log0(level, null, logMsg, exception);
        }
        return false;
    }

    public boolean logf(Level level, String format, Object... args) {
        return logf(null, level, null, format, args);
    }

    public boolean logfMethod(Level level, String format, Object... args) {

        if (isFiltered(level)) {
            return false;
        }
        String source = Utility.getCallingMethod(0);
        return logf(source, level, null, format, args);
    }

    public boolean logf(Level level, Throwable exception, String format, Object... args) {
        return logf(null, level, exception, format, args);
    }

    public boolean logfMethod(Level level, Throwable exception, String format, Object... args) {

        if (isFiltered(level)) {
            return false;
        }
        String source = Utility.getCallingMethod(0);
        return logf(source, level, exception, format, args);
    }

    public boolean logf(String source, Level level, String format, Object... args) {
        return logf(source, level, null, format, args);
    }

    /**
     * Formats only after the filter check, so filtered calls skip String.format; any format
     * exception from String.format reaches the caller.
     */
    public boolean logf(String source, Level level, Throwable exception, String format, Object... args) {

        if ((format != null) && !isFiltered(level)) {
            String logMsg = String.format(format, args);
            return log0(level, source, logMsg, exception);
        }
        return false;
    }

    /**
     * Returns false when the detector suppresses the line and true once it is printed. The line is
     * built as date, prefix, "source: message", mute marker; sb stays null when none of these
     * apply, and the message is then printed as is.
     */
    private boolean log0(Level level, String source, String logMsg, Throwable exception) {
        PrintStream p = printStream();

        int rdIndex = logMsg.indexOf(RD);
        // Adds 2 for the ": " that follows a non-empty source, so this is the source's width in
        // the printed line.
        int sourceLength = (source != null && source.length() > 0) ? source.length() + 2 : 0;
        int logMsgLength = logMsg.length();

        StringBuilder sb = null;

        int repeatLevel;

        if (rdIndex >= 0) {
            // With the marker, the key is the source directly followed by the text before the
            // marker, with no ": " between them.
            String left = (sourceLength == 0) ?
                    logMsg.substring(0, rdIndex) :
                    source + logMsg.substring(0, rdIndex);

            // A marker at position 0 gives an empty key, so detection is skipped and the line is
            // printed.
            repeatLevel = (rdIndex > 0 && repeatedMessageDetector != null) ?
                    repeatedMessageDetector.isTooMuchRepeated(left) : -1;

            if (repeatLevel > 0) {
                return false;
            }

            // From here logMsg is the key text and the remainder without the marker; the source
            // block below puts the source before it.
            logMsg = logMsg.substring(0, rdIndex) + logMsg.substring(rdIndex + RD.length());

        } else {
            String left;

            if (sourceLength == 0) {
                // Example with the default limit of 200: a 250-character message with no source is
                // keyed on its first 200 characters.
                left = (logMsgLength <= longLineLimitForRepeat) ?
                        logMsg : logMsg.substring(0, longLineLimitForRepeat);
            } else {
                // With a 10-character source, sourceLength is 12, so up to 188 message characters
                // follow and the key is at most 200 long. When sourceLength reaches the limit, the
                // key is only the source and ": ".
                StringBuilder leftSB = new StringBuilder(Math.min(longLineLimitForRepeat, sourceLength + logMsgLength));
                leftSB.append(source).append(": ");
                if (sourceLength < longLineLimitForRepeat) {
                    leftSB.append(logMsg, 0, Math.min(logMsgLength, longLineLimitForRepeat - sourceLength ));
                }
                left = leftSB.toString();
            }

            repeatLevel = (repeatedMessageDetector != null) ?
                    repeatedMessageDetector.isTooMuchRepeated(left) : -1;

            if (repeatLevel > 0) {
                return false;
            }
        }

        // Puts the source in front of the message; in the marker case logMsg no longer holds the
        // marker at this point.
        if (source != null && source.length() > 0) {
            if (sb == null) {
                sb = new StringBuilder(40 + sourceLength + logMsgLength);
            }

            sb.append(source);
            sb.append(": ");
            sb.append(logMsg);
        }

        String prfx = getPrefix();
        if (prfx != null && prfx.length() > 0) {
            if (sb == null) {
                sb = new StringBuilder(logMsg);
            }
            // Inserting at 0 places the prefix before the source.
            sb.insert(0, prfx);
        }

        // Only the occurrence that returns exactly 0 is marked, because the later ones already
        // returned false above.
        if (repeatLevel == 0 && logMute) {
            if (sb == null) {
                sb = new StringBuilder(logMsg);
            }

            sb.append(muteString());

        }

        if (dateFormat != null) {
            if (sb == null) {
                sb = new StringBuilder(logMsg);
            }

            // Inserted last at position 0, so the date comes before the prefix. A new Date is used
            // for each line, not the timeProvider time.
            sb.insert(0, dateFormat.format(new Date()));
        }

        p.println(sb == null ? logMsg : sb.toString());

        if (exception != null) {
            // The stack trace goes to the same stream right after the line and is dropped together
            // with the line when it is suppressed.
            exception.printStackTrace(p);
        }
        return true;
    }

    /**
     * True when the level is below the filter: with the default CONFIG (700), FINE (500) is
     * filtered and INFO (800) passes.
     */
    public boolean isFiltered(Level level) {
        return level.intValue() < filterLevel.intValue();
    }

    /**
     * Subclasses can override this to change the marker added to the last printed repeat.
     */
    protected String muteString() {
        return " [MUTING]";
    }

    // Generic methods

    public void trace(String msg) {
        log(Level.FINEST, msg);
    }

    /**
     * Checks the filter first so the supplier is called only when FINEST would pass; if the
     * supplier returns null, log drops it and returns false.
     */
    public boolean trace(Supplier<String> msgSupplier) {

        if (isFiltered(Level.FINEST)) {
            return false;
        }

        return log(Level.FINEST, msgSupplier.get());
    }

    public void trace(String msg, Throwable exception) {
        log(Level.FINEST, msg, exception);
    }

    public void debug(String msg) {
        log(Level.FINE, msg);
    }

    public boolean debug(Supplier<String> msgSupplier) {

        if (isFiltered(Level.FINE)) {
            return false;
        }

        return log(Level.FINE, msgSupplier.get());
    }

    public void debug(String msg, Throwable exception) {
        log(Level.FINE, msg, exception);
    }

    public void info(String msg) {
        log(Level.INFO, msg);
    }

    public boolean info(Supplier<String> msgSupplier) {

        if (isFiltered(Level.INFO)) {
            return false;
        }

        return log(Level.INFO, msgSupplier.get());
    }

    public void info(String msg, Throwable exception) {
        log(Level.INFO, msg, exception);
    }

    public void warn(String msg) {
        log(Level.WARNING, msg);
    }

    public boolean warn(Supplier<String> msgSupplier) {

        if (isFiltered(Level.WARNING)) {
            return false;
        }

        return log(Level.WARNING, msgSupplier.get());
    }

    public void warn(String msg, Throwable exception) {
        log(Level.WARNING, msg, exception);
    }

    public void error(String msg) {
        log(Level.SEVERE, msg);
    }

    public boolean error(Supplier<String> msgSupplier) {

        if (isFiltered(Level.SEVERE)) {
            return false;
        }

        return log(Level.SEVERE, msgSupplier.get());
    }

    public void error(String msg, Throwable exception) {
        log(Level.SEVERE, msg, exception);
    }

    /**
     * Shows repeat suppression with the default limit of 10 and a date in front of each line.
     * "Messaggio 2" stays below the limit and is always printed.
     */
    public static void main(String[] args) throws Throwable {

        AFLogger log = new AFLogger("test");

        log.setDateTimeFormat(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss - "));

        log.log("Messaggio 1");
        log.log("Messaggio 2");

        log.log("Messaggio 1");
        log.log("Messaggio 1");
        log.log("Messaggio 1");

        log.log("Messaggio 2");

        log.log("Messaggio 1");
        log.log("Messaggio 1");
        log.log("Messaggio 1");

        log.log("Messaggio 2");

        log.log("Messaggio 1");
        log.log("Messaggio 1");

        // Keyed on "Messaggio 1" alone, so this continues the count of the plain messages above.
        // It is the tenth occurrence, prints as "Messaggio 1ABC [MUTING]", and the later
        // "Messaggio 1" lines up to the logMethod calls are suppressed.
        log.log("Messaggio 1" + RD + "ABC");
        log.log("Messaggio 2" + RD + "ABC");

        log.log("Messaggio 1" + RD + "CDE");
        log.log("Messaggio 1" + RD + "FGH");
        log.log("Messaggio 1" + RD + "ZFG");
        log.log("Messaggio 2" + RD + "qqq");
        log.log("Messaggio 1" + RD + "ABadl");

        log.log("Messaggio 1");
        log.log("Messaggio 1");

        // With a non-empty source these calls are keyed on "source: Messaggio 1" and counted apart
        // from the lines above: ten print, the tenth muted, and six are suppressed.
        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");

        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");

        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");
        log.logMethod("Messaggio 1");


        log.logf(Level.INFO, "Prova '%s' - %d","ciao", 124);
        log.logfMethod(Level.INFO, "Prova '%s' - %d", "ciao", 124);
    }
}
