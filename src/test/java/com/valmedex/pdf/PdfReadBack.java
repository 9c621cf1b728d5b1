package com.valmedex.pdf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a written PDF back through poppler-utils (pdfinfo, pdftotext, pdftoppm), as a reader of
 * the file would see it.
 */
public final class PdfReadBack {

    private PdfReadBack() {
    }

    /**
     * Stdout is read to the end before waitFor, because a child that fills the pipe would
     * otherwise block and never exit. Stderr is discarded so it cannot fill up either. A non-zero
     * exit becomes an IOException.
     */
    private static byte[] run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out;
        try (InputStream in = p.getInputStream()) {
            out = in.readAllBytes();
        }
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": exit " + p.exitValue());
        return out;
    }

    /** What pdfinfo says of the file, e.g. "Pages" or "Page size". */
    public static String info(File pdf, String key) throws Exception {
        // (?m) makes ^ and $ match on each line of pdfinfo's output. The result is null when no
        // line starts with the key.
        Matcher m = Pattern.compile("(?m)^" + key + ":\\s*(.*)$").matcher(new String(run("pdfinfo", pdf.getPath()), StandardCharsets.UTF_8));
        return m.find() ? m.group(1).trim() : null;
    }

    public static int pages(File pdf) throws Exception {
        // Throws when pdfinfo reports no "Pages" line, since parseInt gets null.
        return Integer.parseInt(info(pdf, "Pages"));
    }

    /** The text of the pages from first to last (1-based), or of all pages with 0, 0. */
    public static String text(File pdf, int first, int last) throws Exception {
        // first == 0 reads the whole file, and last is then ignored.
        return new String(first == 0 ? run("pdftotext", pdf.getPath(), "-")
                : run("pdftotext", "-f", "" + first, "-l", "" + last, pdf.getPath(), "-"), StandardCharsets.UTF_8);
    }

    public static String text(File pdf) throws Exception {
        return text(pdf, 0, 0);
    }

    /** The top of the first word w on the page, in points from the top of the paper. */
    public static double top(File pdf, String w) throws Exception {
        // pdftotext -bbox writes one element per word with its box. This matches the first word
        // whose whole text equals w.
        Matcher m = Pattern.compile("yMin=\"([0-9.]+)\"[^>]*>" + Pattern.quote(w) + "<").matcher(
                new String(run("pdftotext", "-bbox", pdf.getPath(), "-"), StandardCharsets.UTF_8));
        if (!m.find()) throw new AssertionError("no word " + w);
        return Double.parseDouble(m.group(1));
    }

    /** The page (1-based) rendered at 72 dpi: one pixel a point, RGB. */
    public static BufferedImage render(File pdf, int page) throws Exception {
        // With no output root given, pdftoppm writes a PPM to stdout.
        byte[] ppm = run("pdftoppm", "-r", "72", "-f", "" + page, "-l", "" + page, pdf.getPath());
        // P6 header: magic, width, height, maxval, each followed by white space
        int[] header = new int[3];
        // Starts past the two-byte "P6" magic.
        int pos = 2;
        for (int i = 0; i < 3; i++) {
            while (Character.isWhitespace(ppm[pos])) pos++;
            ByteArrayOutputStream digits = new ByteArrayOutputStream();
            while (!Character.isWhitespace(ppm[pos])) digits.write(ppm[pos++]);
            header[i] = Integer.parseInt(digits.toString(StandardCharsets.US_ASCII));
        }
        // Skips the single white-space byte after maxval. Pixel bytes follow at once and may
        // themselves look like white space.
        pos++;
        BufferedImage img = new BufferedImage(header[0], header[1], BufferedImage.TYPE_INT_RGB);
        // Three bytes per pixel (R, G, B), which holds only while maxval is under 256.
        for (int y = 0; y < header[1]; y++)
            for (int x = 0; x < header[0]; x++, pos += 3)
                img.setRGB(x, y, (ppm[pos] & 0xff) << 16 | (ppm[pos + 1] & 0xff) << 8 | ppm[pos + 2] & 0xff);
        return img;
    }
}
