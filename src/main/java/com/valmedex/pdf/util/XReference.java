/*
 * Pairs an object number with its output offset and orders references by object number alone, so
 * XRefTable can sort them.
 */
package com.valmedex.pdf.util;

public class XReference implements Comparable {
    private int m_ObjNumber;
    private long m_Location;
    
    public XReference(int objNumber, long location) {
        m_ObjNumber = objNumber;
        m_Location = location;
    }
    
    @Override
    public int compareTo(Object obj) {
        // Equal numbers compare as 0, and Collections.sort keeps such entries in insertion order.
        // A non-XReference argument throws.
        if(obj instanceof XReference) {
            XReference or = (XReference)obj;
            if(getObjNumber() < or.getObjNumber())
                return -1;
            else if(getObjNumber() > or.getObjNumber())
                return 1;
            else
                return 0;
        }
        throw new ClassCastException();
    }
    
    public long getLocation() {
        return m_Location;
    }
    
    public int getObjNumber() {
        return m_ObjNumber;
    }
}
