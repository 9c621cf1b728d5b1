package com.valmedex.pub;

/**
 * Thrown when the user cancels a selection dialog instead of confirming it.
 */
public class AbortedException extends Exception
{
    /**
     * No message and no cause: the exception type alone carries the meaning.
     */
    public AbortedException()
    {
        super();
    }
}
