package com.valmedex.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image to a stream in GIF format, through ImageIO's GIF writer.
 */
public class GIFWriter
{
    private final OutputStream out;
    private final BufferedImage image;

    public GIFWriter(OutputStream out, BufferedImage image)
    {
        this.out = out;
        this.image = image;
    }

    /**
     * Writes the image; the stream is left open.
     */
    public void write() throws IOException
    {
        // ImageIO.write returns false, rather than throwing, when no registered writer accepts
        // this image.
        if (!ImageIO.write(image, "gif", out))
            throw new IOException("No GIF writer for this image");
    }
}
