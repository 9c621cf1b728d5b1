/*
 * Tests an image holder that keeps an encoded copy of its image, as PNG or JPEG with a quality. It
 * covers encoding through setImage, streaming to and from GStreamable text, and reading an older
 * form that has a jpegEncoded entry. It also checks that refused input leaves the held bytes
 * untouched. The modal editor is driven by running edit on its own thread while this thread clicks
 * buttons. The locale is fixed to English first, since some buttons are found by their text, such
 * as "OK" and "Delete image".
 */
package com.valmedex.util;

import static com.valmedex.swing.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;
import com.valmedex.util.PastableOrLoadableImage.ImageType;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class PastableOrLoadableImageTest {

    @BeforeAll
    static void english() {
        Locales.setCurrentLocale(Locale.ENGLISH);
    }

    /** 4x3, black with a red pixel at (1,1). */
    private static BufferedImage image() {
        // TYPE_INT_RGB has no alpha, so getRGB reports alpha as FF; the red pixel reads back as
        // 0xFFFF0000.
        BufferedImage bi = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        bi.setRGB(1, 1, 0xFF0000);
        return bi;
    }

    /**
     * Writes p as the single object named "img"; read needs that same name to get it back.
     */
    private static byte[] written(PastableOrLoadableImage p) throws GStreamException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjWriter.createInstance(out).writeSingleObjectWithTypeAndClose("img", p);
        return out.toByteArray();
    }

    private static PastableOrLoadableImage read(byte[] text) throws GStreamException {
        return (PastableOrLoadableImage) ObjReader.createInstance(new ByteArrayInputStream(text)).getSingleObject("img");
    }

    @Test
    public void aPngImageStreamsAsItsBytes() throws Exception {
        PastableOrLoadableImage p = new PastableOrLoadableImage();
        p.setImage(image(), ImageType.IMAGE_TYPE_PNG, 0);
        // 0x89 'P' 'N' 'G' opens the PNG signature, so the held bytes really are PNG.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(p.encodedImage, 4));
        assertEquals(p.encodedImage.length, p.getEncodedByteSize());
        assertEquals(4, p.getIconWidth());
        assertEquals(3, p.getIconHeight());

        PastableOrLoadableImage q = read(written(p));
        assertArrayEquals(p.encodedImage, q.encodedImage);
        assertEquals(ImageType.IMAGE_TYPE_PNG, q.getImageType());
        assertEquals(0xFFFF0000, q.getImage().getRGB(1, 1));
    }

    @Test
    public void jpegKeepsItsQualityAndAFailedEncodingChangesNothing() throws Exception {
        PastableOrLoadableImage p = new PastableOrLoadableImage();
        // With the boolean overload, true picks JPEG, here at quality 80; the bytes must then
        // start with the JPEG marker FF D8.
        p.setImage(image(), true, 80);
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(p.encodedImage, 2));
        assertTrue(p.getJPegEncoded());
        byte[] jpeg = p.encodedImage;
        // A type of 7 is refused. The very same array and the quality of 80 remain, so a failed
        // encoding does not half-apply.
        assertThrows(PastableOrLoadableImage.FormatException.class, () -> p.setImage(image(), 7, 50));
        assertSame(jpeg, p.encodedImage);
        assertEquals(80, p.getQuality());

        // ISO-8859-1 maps each byte to one char and back, so the stream can be edited as a string
        // and turned back into the same bytes.
        String text = new String(written(p), "ISO-8859-1");
        // Swapping the type entry for jpegEncoded=0 makes the older form, which the test expects
        // to be read as GIF.
        PastableOrLoadableImage legacy = read(text.replace("imageType=1", "jpegEncoded=0").getBytes("ISO-8859-1"));
        assertEquals(ImageType.IMAGE_TYPE_GIF, legacy.getImageType());
        // The encoded image entry, with its prefix, is replaced by two bytes that form no image;
        // reading must then fail with GStreamException.
        String notAnImage = text.replaceAll("_[0-9]+_encodedImage=[0-9A-F]+", "_2_encodedImage=0102");
        assertThrows(GStreamException.class, () -> read(notAnImage.getBytes("ISO-8859-1")));
    }

    /** Starts p.edit in the background: it returns when the modal editor closes. */
    private static FutureTask<Boolean> edit(PastableOrLoadableImage p) {
        // edit blocks until the modal editor closes, so it runs on a new thread while the test
        // thread works the dialog.
        FutureTask<Boolean> task = new FutureTask<>(() -> p.edit(null, "Image"));
        new Thread(task).start();
        return task;
    }

    private static void click(String name) throws Exception {
        // Finds a showing button by component name and clicks it on the event thread.
        AbstractButton b = showing(AbstractButton.class, x -> name.equals(x.getName()));
        edt(b::doClick);
    }

    @Test
    public void theEditorRecodesDeletesOrCancels() throws Exception {
        PastableOrLoadableImage p = new PastableOrLoadableImage();
        p.setImage(image(), ImageType.IMAGE_TYPE_PNG, 0);
        FutureTask<Boolean> ok = edit(p);
        click("jpeg");
        JTextField quality = showing(JTextField.class, x -> "quality".equals(x.getName()));
        // Switching from PNG, whose quality is 0, the field is expected to offer 85.
        assertEquals("85", quality.getText());
        edt(() -> quality.setText("50"));
        clickLater("OK");
        assertTrue(ok.get());
        assertTrue(p.getJPegEncoded());
        assertEquals(50, p.getQuality());

        byte[] jpeg = p.encodedImage;
        FutureTask<Boolean> cancelled = edit(p);
        click("png");
        // Cancel drops the switch to PNG: edit returns false and the very same JPEG array is still
        // held.
        clickLater("Cancel");
        assertFalse(cancelled.get());
        assertSame(jpeg, p.encodedImage);

        FutureTask<Boolean> deleted = edit(p);
        clickLater("Delete image");
        // Confirms deletion with the look and feel's Yes text. edit then throws ImageDeleted,
        // which FutureTask wraps in ExecutionException.
        clickLater(UIManager.getString("OptionPane.yesButtonText"));
        ExecutionException e = assertThrows(ExecutionException.class, deleted::get);
        assertTrue(e.getCause() instanceof PastableOrLoadableImage.ImageDeleted);
    }

    @Test
    public void anImageNoWriterTakesIsRefused() throws Exception {
        PastableOrLoadableImage p = new PastableOrLoadableImage();
        p.setImage(image(), ImageType.IMAGE_TYPE_PNG, 0);
        byte[] png = p.encodedImage;
        // no PNG writer takes float samples
        ComponentColorModel floats = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        // A 4x3 image with float samples; setImage must refuse it and leave the earlier PNG array
        // in place.
        BufferedImage noPng = new BufferedImage(floats, floats.createCompatibleWritableRaster(4, 3), false, null);
        assertThrows(PastableOrLoadableImage.FormatException.class, () -> p.setImage(noPng, ImageType.IMAGE_TYPE_PNG, 0));
        assertSame(png, p.encodedImage);
    }
}
