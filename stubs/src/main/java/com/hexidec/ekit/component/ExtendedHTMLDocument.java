/*
 * Stands in for the ekit library (com.hexidec.ekit), which no package registry serves here: only what
 * com.valmedex.util.StyledText uses.
 */
package com.hexidec.ekit.component;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * The HTML document edited by {@link com.hexidec.ekit.EkitCore}; it behaves as an HTMLDocument.
 */
public class ExtendedHTMLDocument extends HTMLDocument
{
    public ExtendedHTMLDocument(Content c, StyleSheet styles)
    {
        super(c, styles);
    }
}
