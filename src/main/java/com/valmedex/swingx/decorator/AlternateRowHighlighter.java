package com.valmedex.swingx.decorator;

import java.awt.Color;

import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Row striping highlighters built with SwingX's {@link HighlighterFactory}.
 */
public class AlternateRowHighlighter
{
    /**
     * White even rows and quicksilver odd rows.
     */
    public static final Highlighter quickSilver = HighlighterFactory.createAlternateStriping(Color.WHITE, HighlighterFactory.QUICKSILVER);
}
