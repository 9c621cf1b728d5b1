/*
 * Sends the process's standard output and error into a fresh prefix.out file in the log folder,
 * first zipping any older file of that name into a logs subfolder. The constructor redirects to
 * the file before it builds SOHandler, so the handler's oldOut is the file stream and its
 * interceptor becomes the final System.out and System.err. Each write may get a timestamp, goes to
 * that file and, unless redirection gave up, is echoed to the console stream saved at
 * construction.
 */
package com.valmedex.pub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class StdOutErrRedirection {

	private final SOHandler soHandler;
	private Tools.IOStreams.PrintStreamThreadInterceptor out, err;
	/**
	 * Field initialisers run before the constructor body, so these hold the console streams even
	 * after both are replaced.
	 */
	private final PrintStream systemStderr = System.err;
	private final PrintStream systemStdout = System.out;

	public StdOutErrRedirection(File logDir, String outputFilePrefix, String title) {
		redirectOutput(logDir, outputFilePrefix);
		soHandler = new SOHandler(title);
	}

	public Tools.IOStreams.PrintStreamThreadInterceptor getOut() {
		return out;
	}

	/**
	 * Keeps appending 1, 2, ... to the prefix until a file can be opened; gives up, leaving output
	 * on the console, if the log folder is missing or not writable.
	 */
	private void redirectOutput(File logDir, String outputFilePrefix) {
		String prefix = outputFilePrefix;
		int suffix = 0;
		while (true) {
			try {
				redirectOutput0(logDir, prefix);
				break;
			} catch (IOException e) {
				if (!logDir.isDirectory() || !logDir.canWrite()) {
					// Output stays on the console, so SOHandler must not copy it there again.
					duplicateOutputToSystemStdout = false;
					break;
				}
				// Example: with prefix app, a failed attempt moves to app1.out, then app2.out.
				prefix = outputFilePrefix + ++suffix;
			}
		}
	}

	private void redirectOutput0(File logDir, String outputFilePrefix) throws IOException {
		File outFile = new File(logDir, outputFilePrefix + ".out");
		File logArchive = new File(logDir, "logs");
		if (!logArchive.isDirectory()) logArchive.mkdirs();

		// If the logs folder could not be made, the old file is deleted below without being
		// archived.
		if (outFile.isFile() && logArchive.isDirectory()) {
			FileInputStream fis = new FileInputStream(outFile);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			String archiveName = outputFilePrefix + "_" + dateFormat.format(new Date(outFile.lastModified()));
			File zipArchive = new File(logArchive, archiveName + ".zip");
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipArchive));
			ZipEntry ze = new ZipEntry(archiveName + ".log");
			zos.putNextEntry(ze);
			Tools.copyInputStreamToOuputStream(fis, zos);
			zos.flush();
			zos.closeEntry();
			zos.close();
			fis.close();
		}
		// A failed delete throws, so the caller retries under the next numbered prefix.
		if (outFile.isFile()) if (!outFile.delete()) throw new IOException();
		FileOutputStream fos = new FileOutputStream(outFile);

		PrintStream outputPrintStream = new PrintStream(fos);
		System.setOut(outputPrintStream);
		System.setErr(outputPrintStream);

		systemStderr.println("redirecting standard output to " + outFile.getAbsolutePath());
	}

	/**
	 * This initialiser runs before the constructor body, so a false set by redirectOutput is kept.
	 */
	private boolean duplicateOutputToSystemStdout = true;

	public class SOHandler {
		private final DocumentOutputStream documentOutputStream;
		protected PrintStream outputPrintStream;

		public void setAddTime(boolean addTime) {
			documentOutputStream.addTime = addTime;
		}

		/**
		 * Read when SOHandler is built, after redirection, so oldOut is the .out file stream, or
		 * the console if redirection gave up.
		 */
		private final PrintStream oldOut = System.out, oldErr = System.err;
		private final String title;

		public SOHandler(String title) {
			this.title = title;
			documentOutputStream = new DocumentOutputStream();
			// One interceptor serves both out and err, so the two streams share one sequence in
			// the output.
			outputPrintStream = out = err = new Tools.IOStreams.PrintStreamThreadInterceptor(documentOutputStream);
			attachToSystemWriter();
		}

		protected final void attachToSystemWriter() {
			System.setOut(outputPrintStream);
			System.setErr(outputPrintStream);
		}

		protected void scrollAtEnd() {

		}

		private class DocumentOutputStream extends OutputStream {
			public boolean addTime = true;

			private long lastTimeTimeWasWritten = 0, lastTimeDateWasWritten = 0, lastWriteTime = 0;
			private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM),
					dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			final SystemTimeProvider systemTimeProvider = SystemTimeProvider.Default.get();

			@Override
			public void close() throws IOException {
			}

			@Override
			public void flush() throws IOException {
			}

			@Override
			public synchronized void write(byte[] bbuf, int off, int len) throws IOException {

				String msg = new String(bbuf, off, len);
				final long time = systemTimeProvider.currentTimeMillis();
				StringBuilder outputLine = new StringBuilder();
				// Example: the first write always gets a stamp, because the last-stamp time starts
				// at 0. A write 1 s later gets none. A write 2.5 s after the stamp, following 1.5
				// s with no writes, gets a stamp again.
				if ( addTime && Math.abs(time - lastTimeTimeWasWritten) >= 2000 && Math.abs(time - lastWriteTime) > 300) {
					lastTimeTimeWasWritten = time;
					outputLine.append('[');
					// The date is added only when more than an hour has passed since it was last
					// written, which includes the first stamp.
					if ( time - lastTimeDateWasWritten > 3600000) {
						lastTimeDateWasWritten = time;
						outputLine.append(dateFormat.format(new Date(lastTimeTimeWasWritten)));
						outputLine.append(' ');
					}
					outputLine.append(timeFormat.format(new Date(lastTimeTimeWasWritten)));

					outputLine.append(']');
				}
				outputLine.append(msg);
				final String outputLineString = outputLine.toString();
				if ( oldOut != null) oldOut.print( outputLineString );
				lastWriteTime = time;

				if ( duplicateOutputToSystemStdout ) systemStdout.print( outputLineString );
			}

			@Override
			public void write(int b) throws IOException {
				// A single byte takes the full path, so it may start its own timestamp.
				write(new byte[]{(byte) b}, 0, 1);
			}
		}
	}

}
