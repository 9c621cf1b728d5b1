/*
 * Stands in for the ekit library (com.hexidec.ekit), which no package registry serves here: only what
 * com.valmedex.util.StyledText uses.
 */
package com.hexidec.ekit;

import com.hexidec.ekit.component.ExtendedHTMLDocument;

import java.net.URL;

/**
 * The editor panel as built with all its options. This stand-in checks no spelling; of the options
 * it uses only the tool bar, the source view, the tool bar sequence and the document, and accepts
 * the others without effect.
 */
public class EkitCoreSpell extends EkitCore
{
    /**
     * @param includeToolBar whether the tool bar gets its buttons
     * @param includeSourceView whether the HTML source is shown below the text pane
     * @param toolbarSeq the tool bar buttons (see {@link EkitCore#EkitCore(boolean, boolean, String, ExtendedHTMLDocument)})
     * @param doc the document the text pane edits
     */
    public EkitCoreSpell(String sDocument, String sStyleSheet, String sUnused3, String sUnused4, URL urlStyleSheet,
            boolean includeToolBar, boolean includeSourceView, boolean includeAdvancedMenu, boolean editModeExclusive,
            String sLanguage, String sCountry, boolean encodeStyles, boolean logging, boolean bUnused14,
            boolean multiLevelUndoRedo, String toolbarSeq, boolean bUnused17, ExtendedHTMLDocument doc)
    {
        super(includeToolBar, includeSourceView, toolbarSeq, doc);
    }
}
