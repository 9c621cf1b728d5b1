/*
 * Supplies an implementation of JSupInterface whose nested tag reference classes answer every
 * query with a fixed default and discard every write, plus a static helper that opens files under
 * an application directory. TagRefDummy is the base: its navigation methods (array elements,
 * struct members, the array itself, the struct tag) return fresh instances of the same family. Its
 * value readers return zero, false, an empty string or GOOD quality. TagArrayRefDummy and
 * TagStructMemberRefDummy reuse all of that behaviour, and the latter adds member-specific
 * answers. File access needs setApplicationAppDir to be called before
 * getApplicationFileInputStream, since both share one static directory string.
 */
package com.valmedex.JSupPublic;

import com.valmedex.pub.FutureValue;
import com.valmedex.pub.Tools;
import com.valmedex.pub.UM;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Future;

public class ExternalCodeSupport implements JSupInterface {
    /**
     * Static directory prefix shared by every caller in the process. It stays null until
     * setApplicationAppDir runs, and getApplicationFileInputStream refuses to open anything while
     * it is null.
     */
    protected static String applicationAppDir;

    /**
     * Delegates straight to System.currentTimeMillis, giving milliseconds since the Unix epoch.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }



    /**
     * Every value reader returns a zero-like default, and every write, force, link and
     * onNextChange registration is ignored. The exceptions are onChange, removeOnChangeListener
     * and the two tag-class getters, which throw UnsupportedOperationException.
     */
    public static class TagRefDummy implements JSupInterface.TagRef {

        public TagRefDummy() {
        }

        /**
         * Each arrayElement overload ignores its indices and context and returns a new instance.
         * As a result no index is ever out of range, and two calls never return the same object.
         */
        @Override
        public TagRef arrayElement(int arrayRefIndex, JavaCodeExecutionContext context, int index) throws JException.TagException {
            return new TagRefDummy();
        }

        @Override
        public TagRef arrayElement(int arrayRefIndex, JavaCodeExecutionContext context, int firstIndex, int secondIndex) throws JException.TagException {
            return new TagRefDummy();
        }

        @Override
        public TagRef arrayElement(int arrayRefIndex, JavaCodeExecutionContext context, int firstIndex, int secondIndex, int thirdIndex) throws JException.TagException {
            return new TagRefDummy();
        }

        @Override
        public TagRef arrayElement(int index) throws JException.TagException {
            return new TagRefDummy();
        }

        @Override
        public TagRef arrayElement(int firstIndex, int secondIndex) throws JException.TagException {
            return new TagRefDummy();
        }

        @Override
        public TagRef arrayElement(int firstIndex, int secondIndex, int thirdIndex) throws JException.TagException {
            return new TagRefDummy();
        }

        @Override
        public TagRef arrayElement(int[] indexes) throws JException.TagException {
            return new TagRefDummy();
        }

        /**
         * The iterator reports no elements at once. Its next throws UnsupportedOperationException,
         * so code must check hasNext first, as a for-each loop does, and such a loop runs zero
         * times.
         */
        @Override
        public Iterable<int[]> arrayElementIndexes() throws JException.TagException {
            return new Tools.Iterators.IteratorToIterable<int[]>(new Iterator<int[]>() {

                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public int[] next() {
                    throw new UnsupportedOperationException("Not supported");
                }
            });
        }

        /**
         * Works the same way as arrayElementIndexes: an empty iteration whose next throws if
         * called without checking hasNext.
         */
        @Override
        public Iterable<TagRef> arrayElements() throws JException.TagException {
            return new Tools.Iterators.IteratorToIterable<TagRef>(new Iterator<TagRef>() {

                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public TagRef next() {
                    throw new UnsupportedOperationException("Not supported");
                }
            });
        }

        /**
         * Reports an upper bound of 0 for any dimension. This matches arrayUBounds returning an
         * empty array and isArray returning false.
         */
        @Override
        public int arrayUBound(int dim) throws JException.TagException {
            return 0;
        }

        @Override
        public int arrayUBound() throws JException.TagException {
            return 0;
        }

        @Override
        public int[] arrayUBounds() throws JException.TagException {
            return new int[0];
        }

        /**
         * Reads give the zero or false of each type. Numeric code using a dummy tag therefore sees
         * 0 or 0.0 rather than an exception.
         */
        @Override
        public boolean booleanValue() throws JException.TagException {
            return false;
        }

        @Override
        public byte byteValue() throws JException.TagException {
            return 0;
        }

        @Override
        public double doubleValue() throws JException.TagException {
            return 0;
        }

        @Override
        public float floatValue() throws JException.TagException {
            return 0;
        }

        @Override
        public int intValue() throws JException.TagException {
            return 0;
        }

        @Override
        public long longValue() throws JException.TagException {
            return 0;
        }

        @Override
        public short shortValue() throws JException.TagException {
            return 0;
        }

        @Override
        public String stringValue() throws JException.TagException {
            return "";
        }

        /**
         * Every write overload, with or without a quality, discards the value. A later read still
         * returns the fixed default, not what was written.
         */
        @Override
        public void write(boolean value) throws JException.TagException {

        }

        @Override
        public void write(int value) throws JException.TagException {

        }

        @Override
        public void write(long value) throws JException.TagException {

        }

        @Override
        public void write(double value) throws JException.TagException {

        }

        @Override
        public void write(UM.ValueInterface umValue) throws JException.TagException {

        }

        @Override
        public void write(String value) throws JException.TagException {

        }

        @Override
        public void write(boolean value, ValueQuality.Q quality) throws JException.TagException {

        }

        @Override
        public void write(int value, ValueQuality.Q quality) throws JException.TagException {

        }

        @Override
        public void write(long value, ValueQuality.Q quality) throws JException.TagException {

        }

        @Override
        public void write(double value, ValueQuality.Q quality) throws JException.TagException {

        }

        @Override
        public void write(UM.ValueInterface umValue, ValueQuality.Q quality) throws JException.TagException {

        }

        @Override
        public void write(String value, ValueQuality.Q quality) throws JException.TagException {

        }

        /**
         * Quality passed here is dropped, and getValueQuality keeps answering GOOD.
         */
        @Override
        public void setValueQuality(ValueQuality.Q quality) throws JException.TagException {

        }

        @Override
        public ValueQuality.Q getValueQuality() throws JException.TagException {
            return ValueQuality.Q.GOOD;
        }

        /**
         * Every force overload, like write, leaves nothing behind. A value forced here is never
         * seen by later reads.
         */
        @Override
        public void force() throws JException.TagException {
        }

        @Override
        public void force(boolean boolean_value) throws JException.TagException {
        }

        @Override
        public void force(int n) throws JException.TagException {
        }

        @Override
        public void force(long n) throws JException.TagException {
        }

        @Override
        public void force(double value) throws JException.TagException {
        }

        @Override
        public void force(String value) throws JException.TagException {
        }

        @Override
        public void force(boolean value, ValueQuality.Q quality) throws JException.TagException {

        }

        @Override
        public void force(int n, ValueQuality.Q quality) throws JException.TagException {

        }

        @Override
        public void force(long n, ValueQuality.Q quality) throws JException.TagException {

        }

        @Override
        public void force(double value, ValueQuality.Q quality) throws JException.TagException {

        }

        @Override
        public void force(UM.ValueInterface umValue, ValueQuality.Q quality) throws JException.TagException {

        }

        @Override
        public void force(String value, ValueQuality.Q quality) throws JException.TagException {

        }

        /**
         * Returns a new TagArrayRefDummy, which inherits all of this class's behaviour.
         */
        @Override
        public TagArrayRef theArray() throws JException.TagException {
            return new TagArrayRefDummy();
        }

        /**
         * Returns this same object rather than a new one.
         */
        @Override
        public TagRef ref() {
            return this;
        }

        /**
         * Linking stores nothing, so isLinked stays false and getLinkedTag keeps returning null
         * after this call.
         */
        @Override
        public void linkTo(TagRef tagToLink) throws JException.TagException {
        }

        @Override
        public void unlink() throws JException.TagException {
        }

        @Override
        public String getName() throws JException.TagException {
            return "dummy";
        }

        @Override
        public String getDescription() throws JException.TagException {
            return "description";
        }

        /**
         * Falls back on getDescription, so both methods give the same fixed text.
         */
        @Override
        public String getTrendDescription() throws JException {
            return getDescription();
        }

        @Override
        public int getType() throws JException.TagException {
            return 0;
        }

        @Override
        public boolean isArray() throws JException.TagException {
            return false;
        }

        @Override
        public boolean isArrayElement() throws JException.TagException {
            return false;
        }

        @Override
        public int[] getArrayElementIndexes() throws JException {
            return new int[0];
        }

        @Override
        public boolean isAlarmOnly() throws JException.TagException {
            return false;
        }

        @Override
        public boolean isReadOnly() throws JException.TagException {
            return false;
        }

        @Override
        public String getUniqueTagID() throws JException.TagException {
            return "";
        }

        @Override
        public String getProperty(String name) throws JException.TagException {
            return null;
        }

        /**
         * Returns the caller's default because no properties are stored. getProperties likewise
         * builds a new empty Properties on each call.
         */
        @Override
        public String getProperty(String name, String defaultValue) throws JException.TagException {
            return defaultValue;
        }

        @Override
        public Properties getProperties() throws JException.TagException {
            return new Properties();
        }

        @Override
        public String translateWithProperties() throws JException {
            return "";
        }

        @Override
        public void addToHistorian() throws JException {
        }

        @Override
        public void removeFromHistorian() throws JException {
        }




        /**
         * No onNextChange overload registers anything, so the given runnables, including timeout
         * handlers, are never run.
         */
        @Override
        public void onNextChange(JavaCodeExecutionContext context, JavaCodeRunnable l) throws JException.TagException {
        }

        @Override
        public void onNextChange(JavaCodeRunnable l) throws JException.TagException {
        }

        @Override
        public void onNextChange(JavaCodeExecutionContext context, JavaCodeRunnable l, int timeout, JavaCodeRunnable onTimeout) throws JException.TagException {
        }

        @Override
        public void onNextChange(JavaCodeRunnable l, int timeout, JavaCodeRunnable onTimeout) throws JException.TagException {
        }




        @Override
        public long getLastTagChangeTime() throws JException {
            return 0;
        }

        /**
         * Sets a new FutureValue to null before returning it. The timeout argument is not used.
         */
        @Override
        public <V> Future<V> getNextValue(int timeout) throws JException {
            FutureValue<V> futureValue = new FutureValue<V>();
            futureValue.set(null);
            return futureValue;
        }

        /**
         * min reports 0 and max reports Integer.MAX_VALUE (2147483647). getMin and getMax give the
         * same pair, while hasMin and hasMax still answer false.
         */
        @Override
        public Number min() throws JException.TagException, ClassCastException {
            return 0;
        }

        @Override
        public Number max() throws JException.TagException, ClassCastException {
            return Integer.MAX_VALUE;
        }

        @Override
        public Number logDeadbandValue() throws JException.TagException, ClassCastException {
            return 0;
        }

        @Override
        public Number deadbandValue() throws JException.TagException, ClassCastException {
            return 0;
        }

        @Override
        public IOHookInfo[] getIOHookInfo() throws JException.TagException {
            return new IOHookInfo[0];
        }

        /**
         * Unlike the other flag methods here, isShared answers true.
         */
        @Override
        public boolean isShared() {
            return true;
        }

        @Override
        public boolean isLogged() throws JException.TagException {
            return false;
        }

        @Override
        public boolean isRetentive() throws JException.TagException {
            return false;
        }

        /**
         * getObject returns null, while getObjectType reports Object.class.
         */
        @Override
        public Object getObject() throws JException.TagException {
            return null;
        }

        @Override
        public void force(Object object) throws JException.TagException {

        }

        @Override
        public void write(Object object) throws JException.TagException {

        }

        @Override
        public Class getObjectType() throws JException.TagException {
            return Object.class;
        }

        @Override
        public UM getUM() {
            return UM.pure;
        }

        @Override
        public double getUMValue() {
            return 0.0;
        }

        /**
         * Both getTagMember overloads ignore the member name and return a new
         * TagStructMemberRefDummy. Its memberExists answers true for any name.
         */
        @Override
        public TagStructMemberRef getTagMember(int refIndex, JavaCodeExecutionContext context, String member) throws JException.TagException {
            return new TagStructMemberRefDummy();        }

        @Override
        public TagStructMemberRef getTagMember(String member) throws JException.TagException {
            return new TagStructMemberRefDummy();
        }

        @Override
        public TagRef getStructTag() throws JException.TagException {
            return new TagRefDummy();
        }

        /**
         * No struct definition is held, so this returns null, unlike getStructTag, which returns a
         * new instance.
         */
        @Override
        public TagStructDefinition getTagStructDefinition() throws JException.TagException {
            return null;
        }

        @Override
        public void copyFrom(TagRef tag) throws JException.TagException {

        }

        /**
         * Returns an empty array rather than null, so a loop over the alarms runs zero times.
         * getAlarm and getAlarmGroup, by contrast, return null.
         */
        @Override
        public AlarmRef[] getAlarms() throws JException.TagException {
            return new AlarmRef[0];
        }

        @Override
        public AlarmRef getAlarm(String type) throws JException.TagException {
            return null;
        }

        @Override
        public AlarmGroupRef getAlarmGroup() throws JException {
            return null;
        }

        @Override
        public boolean isLinkable() throws JException.TagException {
            return false;
        }

        @Override
        public boolean isLinked() throws JException.TagException {
            return false;
        }

        @Override
        public TagRef getLinkedTag() throws JException.TagException {
            return null;
        }

        @Override
        public Number getMin() throws JException {
            return 0;
        }

        @Override
        public Number getMax() throws JException {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean hasMax() throws JException {
            return false;
        }

        @Override
        public boolean hasMin() throws JException {
            return false;
        }

        /**
         * Asking for the tag class, custom or not, throws UnsupportedOperationException, so code
         * using this class must not call these methods.
         */
        @Override
        public JSupInterface.TagClassInterface getNonCustomTagClass() throws JException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public TagClassInterface getTagClass() throws JException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void force(UM.ValueInterface umValue) throws JException.TagException {
        }

        /**
         * Returns the object itself as the value interface. This compiles only because TagRef is a
         * subtype of UM.ValueInterface.
         */
        @Override
        public UM.ValueInterface umValue() {
            return this;
        }

        /**
         * onNextChange silently ignores listeners, but onChange and removeOnChangeListener throw
         * UnsupportedOperationException.
         */
        @Override
        public void onChange(JavaCodeRunnable onChange) throws JException.TagException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void removeOnChangeListener(JavaCodeRunnable onChange) throws JException.TagException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    /**
     * Adds nothing to TagRefDummy. It lets the inherited behaviour be used where a TagArrayRef is
     * expected, as theArray returns.
     */
    public static class TagArrayRefDummy extends TagRefDummy implements TagArrayRef {
    }

    /**
     * Struct member view whose member index is 0 and whose memberExists answers true. Asking it
     * for member or struct definitions throws UnsupportedOperationException.
     */
    public static class TagStructMemberRefDummy extends TagRefDummy implements TagStructMemberRef {

        @Override
        public int getMemberIndex() throws JException.TagException {
            return 0;
        }

        @Override
        public JSupInterface.TagStructMemberDefinition getMemberDefinition() throws JException.TagException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public JSupInterface.TagStructDefinition getStructDefinition() throws JException.TagException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean memberExists() {
            return true;
        }
    }

    /**
     * Joins the static directory and the file name by plain string concatenation, with no
     * separator added. For example, '/app/' and 'data.txt' give '/app/data.txt', while '/app' and
     * 'data.txt' give '/appdata.txt'. The caller owns the returned stream and must close it.
     */
    public static InputStream getApplicationFileInputStream(String filename) throws JException{
        // A null directory is reported as an unchecked RuntimeException telling the caller to set
        // it first, not as the declared JException.
        if (applicationAppDir == null) throw new RuntimeException("call setApplicationAppDir() before");
        String fullName = applicationAppDir + filename;
        try {
            return new FileInputStream(fullName);
        } catch (FileNotFoundException ex) {
            // A missing or unopenable file turns the FileNotFoundException into a JException that
            // keeps its message and cause.
            throw new JException(ex.getMessage(), ex);
        }
    }

    /**
     * Overwrites the shared directory for all later calls from any thread. Passing null makes
     * getApplicationFileInputStream throw again.
     */
    public static void setApplicationAppDir(String applicationAppDir) {
        ExternalCodeSupport.applicationAppDir = applicationAppDir;
    }
}
