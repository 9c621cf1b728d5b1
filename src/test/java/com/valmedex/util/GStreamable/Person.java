/*
 * A GStreamable written field by field and read back by key. writeTo names each field, and
 * readFrom hands control back to the reader, which passes each key to readField(r, key) to parse a
 * value. The nested Properties under "extra" comes in through readField(key, val) as an object
 * already built.
 */
package com.valmedex.util.GStreamable;

import java.util.Arrays;
import java.util.Properties;

/**
 * A caller's GStreamable: a string, numbers, a byte array and nested properties.
 */
public class Person implements GStreamable {
    String name;
    double[] scores;
    byte[] raw;
    Properties extra;
    int age;

    /**
     * Every field is set, for the nested-key scans in ObjWriterFileTest.
     */
    static Person ada() {
        Person p = new Person();
        p.name = "Ada";
        p.scores = new double[] {1.5, 2, 3.25};
        p.raw = new byte[] {1, 2, -1};
        p.extra = new Properties();
        p.extra.setProperty("k1", "v1");
        p.age = 36;
        return p;
    }

    static Person named(String name) {
        Person p = new Person();
        p.name = name;
        return p;
    }

    public void writeTo(ObjWriter w) throws GStreamException {
        w.write("name", name);
        w.write("scores", scores);
        // raw is written only when present, so a named person has no "raw" key.
        if (raw != null)
            w.write("raw", raw);
        w.write("extra", extra);
        w.write("age", age);
    }

    public void readFrom(ObjReader r) throws GStreamException {
        r.defaultReadFrom(this);
    }

    /**
     * true marks the key as handled; false for "extra" or an unknown key.
     */
    public boolean readField(ObjReader r, String key) throws GStreamException {
        switch (key) {
            case "name": name = r.getStringV(); return true;
            case "scores": scores = r.getDoubleAr(); return true;
            case "raw": raw = r.getByteAr(); return true;
            case "age": age = r.getIntV(); return true;
            default: return false;
        }
    }

    public boolean readField(String key, Object val) {
        if (!key.equals("extra"))
            return false;
        // The cast assumes the reader built Properties for "extra", as writeTo wrote them.
        extra = (Properties) val;
        return true;
    }

    /**
     * Nothing to keep: a Person needs neither its container nor a discard notice.
     */
    public void setContainer(Object container) {
    }

    public void discarded() {
    }

    /** All the fields, to compare two persons. */
    @Override
    public String toString() {
        return name + Arrays.toString(scores) + Arrays.toString(raw) + extra + age;
    }
}
