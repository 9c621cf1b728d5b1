package com.valmedex.automation.tracking;

/**
 * Checked error of product tracking, such as a product, supplier or batch that does not match its
 * container.
 */
public class TrackingException extends Exception
{
    /**
     * A message only, with no cause.
     */
    public TrackingException(String message)
    {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace is printed with this one.
     */
    public TrackingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
