package com.valmedex.util;

import java.awt.Component;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Input stream that reports the bytes read so far to an {@link AFProgressMonitor}, whose range runs
 * from 0 to the bytes available when the stream is wrapped. Once the user cancels the monitor, the
 * next read or skip throws InterruptedIOException. Closing the stream also closes the monitor.
 */
public class AFProgressMonitorInputStream extends FilterInputStream
{
    private final AFProgressMonitor monitor;
    private int nread = 0;

    public AFProgressMonitorInputStream(Component parentComponent, Object message, InputStream in)
    {
        super(in);
        int size;
        try {
            // available() may be less than the whole stream, so progress can pass the maximum; an
            // IOException here leaves a range of 0..0.
            size = in.available();
        } catch (IOException e) {
            size = 0;
        }
        monitor = new AFProgressMonitor(parentComponent, message, null, 0, size);
    }

    public AFProgressMonitor getProgressMonitor()
    {
        return monitor;
    }

    @Override
    public int read() throws IOException
    {
        final int c = in.read();
        // End of stream (-1) adds nothing to the count but still checks for a cancel.
        progress(c >= 0 ? 1 : 0);
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        final int n = in.read(b, off, len);
        progress(Math.max(n, 0));
        return n;
    }

    @Override
    public long skip(long n) throws IOException
    {
        final long skipped = in.skip(n);
        progress((int) skipped);
        return skipped;
    }

    @Override
    public void close() throws IOException
    {
        try {
            in.close();
        } finally {
            // In a finally so that the monitor is closed even when closing the wrapped stream
            // throws.
            monitor.close();
        }
    }

    private void progress(int n) throws InterruptedIOException
    {
        // The count is updated before the cancel check, so bytes just read into the caller's
        // buffer are included in bytesTransferred even though the read then throws instead of
        // returning them.
        if (n > 0) monitor.setProgress(nread += n);
        checkCanceled();
    }

    private void checkCanceled() throws InterruptedIOException
    {
        if (monitor.isCanceled()) {
            final InterruptedIOException e = new InterruptedIOException("progress");
            e.bytesTransferred = nread;
            throw e;
        }
    }
}
