package com.valmedex.pdf;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter showing directories and files whose name ends in ".pdf", in any case.
 */
public class PDFFileFilter extends FileFilter
{
    @Override
    public boolean accept(File f)
    {
        // Directories pass so the chooser can still open them; lower-casing the name lets ".PDF"
        // match.
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".pdf");
    }

    @Override
    public String getDescription()
    {
        return "PDF files (*.pdf)";
    }
}
