import com.valmedex.pdf.PDFPrinterJob;
import com.valmedex.pub.UM;
import com.valmedex.util.GStreamable.GStreamable;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.util.Properties;

/**
 * Uses the library the way a caller does: converts a value with UM, writes an object with GStreamable to a file and
 * reads it back, and prints two pages to a PDF file with PDFPrinterJob.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Both output files go to the directory given as the first argument, or to the working
        // directory when there is none.
        File dir = new File(args.length > 0 ? args[0] : ".");

        // units of measure
        UM.Value speed = new UM.Value("100 km").div(new UM.Value("2 h"));
        // The quotient is printed in its own unit and again converted to the unit looked up by the
        // symbol "m/s".
        System.out.println("100 km / 2 h = " + speed + " = " + speed.convertTo(UM.Base.forSymbolOrMakeDerived("m/s")));

        // serialization to a file and back
        Properties p = new Properties();
        p.setProperty("name", "Ada");
        p.setProperty("speed", speed.toString());
        File file = new File(dir, "example.txt");
        ObjWriter.createFileInstance(file).writeSingleObjectAndClose("example", new GStreamable.PropertiesGStreamable(p));
        GStreamable.PropertiesGStreamable read = new GStreamable.PropertiesGStreamable();
        // The object name must be the same "example" used by the write.
        ObjReader.createFileInstance(file).parseSingleObjectAndClose("example", read);
        System.out.println("read back from " + file + ": " + read.getProperties());

        // two pages to a PDF file
        File pdf = new File(dir, "example.pdf");
        PDFPrinterJob job = new PDFPrinterJob(pdf.getPath());
        job.setPrintable(new Printable() {
            public int print(Graphics g, PageFormat pf, int page) {
                // page is zero-based, so pages 0 and 1 exist and the job prints exactly two.
                if (page > 1)
                    return NO_SUCH_PAGE;
                g.setColor(Color.BLUE);
                // Offsets are taken from the imageable origin so the text lies inside the
                // printable area; y is the text's baseline.
                g.drawString("Page " + (page + 1) + " of 2", (int) pf.getImageableX() + 20, (int) pf.getImageableY() + 40);
                return PAGE_EXISTS;
            }
        });
        job.print();
        // The length is read only after print() has returned.
        System.out.println("printed 2 pages to " + pdf + " (" + pdf.length() + " bytes)");
    }
}
