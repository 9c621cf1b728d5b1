/*
 * Tests one node on its own; the filtered model checks descendants itself.
 */
package com.valmedex.swingx.treetable;

public interface NodeFilter
{
    public boolean matchNode(Object node);
}
