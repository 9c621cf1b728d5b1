package com.valmedex.util;

import com.valmedex.pub.Tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * Static helpers of the util package. The string, Swing and logging helpers shared with the pub
 * package (isEmpty, nonNullString, capitalizeFirst, compare, invokeReallyLaterInEventDispatchThread,
 * printThrowableFrom) are inherited from Tools.
 */
public final class Utility extends Tools {

    /**
     * Folder, beside this class, of Utility's resource bundle and images.
     */
    private static final String RESOURCES = "com/valmedex/util/resources/";

    private Utility() {
    }

    /**
     * Returns "fully.qualified.Class.method" of the caller of the method that calls
     * getCallingMethod; each unit of depth goes one frame further up. Returns "" when the stack is
     * not that deep.
     */
    public static String getCallingMethod(int depth) {
        // Frame 0 of the walk is getCallingMethod itself and frame 1 its caller, so skipping 2 +
        // depth frames reaches the caller's caller when depth is 0.
        return StackWalker.getInstance()
                .walk(frames -> frames.skip(2L + depth).findFirst())
                .map(f -> f.getClassName() + "." + f.getMethodName())
                .orElse("");
    }

    /**
     * The class name without its package: "a.b.C$D" gives "C$D".
     */
    public static String simpleClassName(String className) {
        // Without a dot, lastIndexOf gives -1 and the whole name is returned.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * The escape read back by {@link #decodeUnicodeSequence}: a backslash, 'u' and 4 hex digits.
     */
    public static String toUnicodeSequence(char c) {
        // Lower-case hex padded to 4 digits: (char) 0x41 gives a backslash, 'u' and "0041". Only
        // one char is taken, so a supplementary character needs two sequences, one per surrogate.
        return String.format("\\u%04x", (int) c);
    }

    /**
     * The char coded by the 4 hex digits at v[offset..offset+3].
     */
    public static char decodeUnicodeSequence(char[] v, int offset) {
        // offset points at the digits, past the backslash and 'u'. v must hold 4 chars from offset
        // on, and non-hex digits throw NumberFormatException.
        return (char) Integer.parseInt(new String(v, offset, 4), 16);
    }

    /**
     * Splits s at any of the separators chars and parses each part; "" gives an empty array. A part
     * that is not a number throws NumberFormatException.
     */
    public static int[] splitStringToIntAr(String s, String separators) {
        // StringUtils.split merges adjacent separators and drops empty parts: "1,,2" with ","
        // gives [1, 2].
        String[] parts = StringUtils.split(s, separators);
        int[] ar = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // trim lets spaces around a number pass when space is not among the separators.
            ar[i] = Integer.parseInt(parts[i].trim());
        }
        return ar;
    }

    /**
     * One char per byte (ISO-8859-1).
     */
    public static String byteArToString(byte[] b, int offset, int len) {
        return new String(b, offset, len, StandardCharsets.ISO_8859_1);
    }

    /**
     * The MessageFormat pattern with params substituted; an Object[] is the argument list, any other
     * object the single argument {0}.
     */
    public static String fString(String pattern, Object params) {
        // A String[] is an Object[] and is spread into {0}, {1}, ...; an int[] is not and becomes
        // the single {0}. null becomes one null argument.
        Object[] args = params instanceof Object[] ? (Object[]) params : new Object[] { params };
        // MessageFormat treats an apostrophe in the pattern as a quote, so a literal one must be
        // doubled.
        return MessageFormat.format(pattern, args);
    }

    public static Object resourceOnDemand(ResourceBundle rb, String key) {
        // Throws MissingResourceException when the key is in neither rb nor its parents.
        return rb.getObject(key);
    }

    /**
     * A string of Utility's own bundle, com/valmedex/util/resources/Utility. The bundle is read only
     * here, so that the class can be initialised without it.
     */
    public static String resourceString(String key) {
        return ResourceBundle.getBundle(RESOURCES + "Utility").getString(key);
    }

    /**
     * Yes/No question; true means Yes.
     */
    public static boolean yesNoMessageBox(String msg, String title) {
        return yesNoMessageBox(msg, title, null);
    }

    public static boolean yesNoMessageBox(String msg, String title, Component parent) {
        // Closing the dialog gives CLOSED_OPTION, which counts as No.
        return JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * Same as {@link HTML#pureTextToHTML(String)}.
     */
    public static String textToHtml(String s) {
        return HTML.pureTextToHTML(s);
    }

    /**
     * c itself if it is a Window, else its window ancestor; null gives null.
     */
    public static Window ownerWindow(Component c) {
        if (c == null || c instanceof Window) {
            // The cast also passes null through.
            return (Window) c;
        }
        return SwingUtilities.getWindowAncestor(c);
    }

    /**
     * The active window of this application, or null.
     */
    public static Window getActiveWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    /**
     * Calls the public method methodName of target whose parameter types accept args, so that an
     * overload declared for a subtype is found too.
     */
    public static Object invoke(Object target, String methodName, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // MethodUtils picks a public method whose parameter types accept the argument classes;
        // whatever that method throws comes wrapped in InvocationTargetException.
        return MethodUtils.invokeMethod(target, methodName, args);
    }

    /**
     * The image of that name in com/valmedex/util/resources, or null if there is none.
     */
    public static ImageIcon getImageIcon(String name) {
        // The class loader takes the path without a leading slash.
        URL url = Utility.class.getClassLoader().getResource(RESOURCES + name);
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * The images of this library sit beside the others, so this is {@link #getImageIcon(String)}.
     */
    public static ImageIcon getUtilImageIcon(String name) {
        return getImageIcon(name);
    }

    public static class HTML {

        /**
         * A '<' with no later '>' is not matched and stays in the text.
         */
        private static final Pattern TAG = Pattern.compile("<[^>]*>");
        /**
         * Lazy, up to the first closing body tag or the end of input, so an unclosed body runs to
         * the end. DOTALL lets it span lines, and \b keeps "<bodyx>" from matching.
         */
        private static final Pattern BODY = Pattern.compile("<body\\b[^>]*>(.*?)(</body\\s*>|\\z)",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        /**
         * Used only without a body: it strips the opening and closing html tags and keeps
         * everything between them, so "<html>text</html>" gives "text".
         */
        private static final Pattern HTML_TAG = Pattern.compile("</?html\\b[^>]*>", Pattern.CASE_INSENSITIVE);

        /**
         * Plain text made safe for an HTML body: &amp;, &lt;, &gt; and &quot; are escaped and each
         * line break becomes &lt;br&gt;. null gives "".
         */
        public static String pureTextToHTML(String s) {
            if (s == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder(s.length() + 16);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    // CR LF counts as one break and a lone CR or LF as one each: "a\r\nb" and
                    // "a\rb" both give "a<br>b".
                    case '\r':
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                            i++;
                        }
                        sb.append("<br>");
                        break;
                    case '\n': sb.append("<br>"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * The text with every tag removed.
         */
        public static String removeAllHTMLTag(String html) {
            return TAG.matcher(html).replaceAll("");
        }

        public static String removeAllHTMLTagIfHTMLString(String s) {
            return isHTML(s) ? removeAllHTMLTag(s) : s;
        }

        /**
         * Whether s starts with "&lt;html", in any case.
         */
        public static boolean isHTML(String s) {
            // Leading whitespace makes a text not HTML; null gives false.
            return StringUtils.startsWithIgnoreCase(s, "<html");
        }

        /**
         * The trimmed content of the body element; without one, the text without its html tags.
         * Never null.
         */
        public static String getBody(String html) {
            if (html == null) {
                return "";
            }
            Matcher m = BODY.matcher(html);
            String body = m.find() ? m.group(1) : HTML_TAG.matcher(html).replaceAll("");
            return body.trim();
        }
    }

    public static class Borders {

        /**
         * A rectangle of the given colour and line width, with padding between the line and the
         * contents; both sizes are in points (user space units). It can also be written as CSS.
         */
        public static class Simple implements Border {

            private final Color color;
            private final double lineWidth;
            private final double padding;

            private Simple(Color color, double lineWidth, double padding) {
                this.color = color;
                this.lineWidth = lineWidth;
                this.padding = padding;
            }

            public static Simple getB(Color color, double lineWidth, double padding) {
                return new Simple(color, lineWidth, padding);
            }

            @Override
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                // Works on a copy of g, so the colour and stroke set here do not stay on the
                // caller's Graphics.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setColor(color);
                    g2.setStroke(new BasicStroke((float) lineWidth));
                    // A stroke is centred on its path, so the rectangle is inset by half the width
                    // to keep the line inside x..x+width. Width 2 on 100 draws the path from 1 to
                    // 99, and the line covers 0..100.
                    double half = lineWidth / 2;
                    g2.draw(new Rectangle2D.Double(x + half, y + half, width - lineWidth, height - lineWidth));
                } finally {
                    g2.dispose();
                }
            }

            @Override
            public Insets getBorderInsets(Component c) {
                // Rounded up so that the contents never overlap the line: 1.5 + 2 gives 4 on every
                // side.
                int i = (int) Math.ceil(lineWidth + padding);
                return new Insets(i, i, i, i);
            }

            @Override
            public boolean isBorderOpaque() {
                // Only the line is painted, not the padding, so whatever is behind shows through.
                return false;
            }

            /**
             * CSS declarations for a style attribute, e.g. "border: 1.0pt solid #000000; padding:
             * 1.0pt; ".
             */
            public String toHTMLStyle() {
                // Doubles print with a decimal point (1 gives "1.0pt"), and the alpha of color is
                // left out.
                return "border: " + lineWidth + "pt solid "
                        + String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue())
                        + "; padding: " + padding + "pt; ";
            }
        }
    }

    public static class Images {

        /**
         * Writes image as JPEG at quality 1..100. Transparent pixels are laid on white first, since
         * JPEG has no alpha.
         */
        public static void encodeAsJpeg(BufferedImage image, int quality, OutputStream out) throws IOException {
            // TYPE_INT_RGB has no alpha. Drawing on WHITE fills transparent pixels with white
            // rather than leaving the black of a new image.
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            try {
                g.drawImage(image, 0, 0, Color.WHITE, null);
            } finally {
                g.dispose();
            }
            // next() throws NoSuchElementException when there is no JPEG writer.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            // Closing ios at the end of the block flushes its cached bytes to out; out itself
            // stays open.
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // Clamped to 0..100 and scaled to ImageIO's 0..1 range: 80 gives 0.8.
                param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
                writer.setOutput(ios);
                writer.write(null, new IIOImage(rgb, null, null), param);
            } finally {
                // The writer is disposed in the finally, so it is freed even when writing fails.
                writer.dispose();
            }
        }

        /**
         * The image as a BufferedImage (itself if it is one already); null if it is null or did not
         * load.
         */
        public static BufferedImage getBufferedImage(Image image) {
            if (image == null || image instanceof BufferedImage) {
                return (BufferedImage) image;
            }
            // ImageIcon waits for the image to load.
            ImageIcon icon = new ImageIcon(image);
            int w = icon.getIconWidth();
            int h = icon.getIconHeight();
            // An ERRORED or ABORTED load, or a size that is still unknown, gives null instead of
            // an empty image.
            if (icon.getImageLoadStatus() != MediaTracker.COMPLETE || w <= 0 || h <= 0) {
                return null;
            }
            // ARGB keeps the alpha of the source.
            BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            try {
                g.drawImage(image, 0, 0, null);
            } finally {
                g.dispose();
            }
            return bi;
        }

        /**
         * Puts the image on the system clipboard as DataFlavor.imageFlavor; null does nothing.
         */
        public static void copyToClipboard(final BufferedImage image) {
            if (image == null) {
                return;
            }
            Transferable t = new Transferable() {
                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[] { DataFlavor.imageFlavor };
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return DataFlavor.imageFlavor.equals(flavor);
                }

                @Override
                public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                    if (!isDataFlavorSupported(flavor)) {
                        throw new UnsupportedFlavorException(flavor);
                    }
                    // The image itself is returned, not a copy.
                    return image;
                }
            };
            // No owner is given, so nothing is told when other content replaces this.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
        }

        /**
         * Same size and same pixels.
         */
        public static boolean equal(Image a, Image b) {
            // Also true when both are null; when only one is null, the check below gives false.
            if (a == b) {
                return true;
            }
            BufferedImage ba = getBufferedImage(a);
            BufferedImage bb = getBufferedImage(b);
            if (ba == null || bb == null) {
                return false;
            }
            int w = ba.getWidth();
            int h = ba.getHeight();
            // Sizes are compared first, so getRGB never reads outside bb. getRGB gives default
            // ARGB values, so images of different types with the same colours count as equal.
            return w == bb.getWidth() && h == bb.getHeight()
                    && Arrays.equals(ba.getRGB(0, 0, w, h, null, 0, w), bb.getRGB(0, 0, w, h, null, 0, w));
        }
    }

    public static class Classes {

        /**
         * The declared fields of c and of all its superclasses, static and transient ones included,
         * those of c first.
         */
        public static Field[] getDeclaredAndInheritedFields(Class<?> c) {
            return FieldUtils.getAllFields(c);
        }
    }

    public static class Fonts {

        /**
         * The font described by the URL-encoded spec, in the form read by {@link Font#decode}
         * (e.g. "Arial-BOLD-12"); never null.
         */
        public static Font decode(String spec) {
            // URL decoding turns "%20" and "+" into spaces: "Arial%20Black-BOLD-12" gives Arial
            // Black, bold, 12. Font.decode(null) gives the default font.
            return Font.decode(spec == null ? null : URLDecoder.decode(spec, StandardCharsets.UTF_8));
        }
    }

    public static class Look {

        /**
         * Keeps the tabs on a single scrolling run, however many there are.
         */
        public static void setTabLook(JTabbedPane pane) {
            pane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        }
    }

    /**
     * Limits the rate of change of a value: in maxChangeTimeMs it may rise by at most maxPosChange
     * and fall by at most maxNegChange, both taken as percentages of the current output when
     * limitPercent is set. Time comes from {@link #currentTimeMillis()}.
     */
    public static class GradientLimitation {

        private final String caption;
        private final boolean limitPercent;
        private final long maxChangeTimeMs;
        private final double maxPosChange;
        private final double maxNegChange;
        private boolean first = true;
        private double output;
        private long lastTime;

        public GradientLimitation(String caption, boolean limitPercent, long maxChangeTimeMs, double maxPosChange,
                double maxNegChange) {
            this.caption = caption;
            this.limitPercent = limitPercent;
            this.maxChangeTimeMs = maxChangeTimeMs;
            // Signs are dropped, so a limit given as negative still limits.
            this.maxPosChange = Math.abs(maxPosChange);
            this.maxNegChange = Math.abs(maxNegChange);
        }

        protected long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        /**
         * Moves the output towards input as far as the time since the previous call allows, and
         * returns it. The first call sets the output to input.
         */
        public synchronized double process(double input) {
            long now = currentTimeMillis();
            // A non-positive period means no limit, and it also keeps the division below from
            // dividing by zero.
            if (first || maxChangeTimeMs <= 0) {
                first = false;
                output = input;
            } else {
                // A clock that goes back counts as no time, so the output holds. With a period of
                // 1000 ms, limit 10, output 0 and input 100, a call 500 ms later gives 5.
                double periods = Math.max(0L, now - lastTime) / (double) maxChangeTimeMs;
                // With limitPercent the step scales with the larger magnitude of output and input:
                // output 200, input 300 and limit 10 give 30 per period.
                double scale = limitPercent ? Math.max(Math.abs(output), Math.abs(input)) / 100 : 1;
                // Kept between the lowest and highest reachable values; input is returned when it
                // lies within both.
                output = Math.max(output - maxNegChange * scale * periods,
                        Math.min(output + maxPosChange * scale * periods, input));
            }
            // lastTime moves on every call, the first one included, so each step is limited by the
            // time since the previous call.
            lastTime = now;
            return output;
        }

        @Override
        public String toString() {
            return caption;
        }
    }

    /**
     * A JTextPane that shows HTML pages. With syncLoad a page is loaded completely before setPage
     * returns; otherwise it loads as in JEditorPane.
     */
    public static class HTMLPane extends JTextPane {

        public HTMLPane() {
            this(false);
        }

        public HTMLPane(boolean syncLoad) {
            if (syncLoad) {
                // Registered before any setPage, so pages of type text/html are loaded with the
                // synchronous kit.
                setEditorKitForContentType("text/html", new SyncHTMLEditorKit());
            }
        }

        public HTMLPane(String htmlText, HTMLEditorKit kit) {
            setEditorKit(kit);
            // The kit is set first so that setText parses the text with it.
            setText(htmlText);
        }

        public HTMLPane(URL url) throws IOException {
            this(url, false);
        }

        public HTMLPane(String page) throws IOException {
            this(page, false);
        }

        public HTMLPane(URL url, boolean syncLoad) throws IOException {
            // The kit is chosen first, so it is in place before the page is set.
            this(syncLoad);
            setPage(url);
        }

        public HTMLPane(String page, boolean syncLoad) throws IOException {
            this(syncLoad);
            setPage(page);
        }

        /**
         * JEditorPane.setPage loads in the calling thread when the document's asynchronous load
         * priority is negative.
         */
        private static class SyncHTMLEditorKit extends HTMLEditorKit {
            @Override
            public Document createDefaultDocument() {
                AbstractDocument doc = (AbstractDocument) super.createDefaultDocument();
                doc.setAsynchronousLoadPriority(-1);
                return doc;
            }
        }
    }
}
