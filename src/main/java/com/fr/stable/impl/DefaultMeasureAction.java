/*
 * Measures the width of a character or a string in a given font, using the font metrics that
 * GraphDrawHelper returns, through one shared instance.
 */
package com.fr.stable.impl;

import com.fr.stable.FontMeasureAction;
import com.fr.stable.GraphDrawHelper;

import java.awt.Font;

public class DefaultMeasureAction implements FontMeasureAction {

    /**
     * Created when the class loads, so getInstance needs no locking and never returns null.
     */
    private static DefaultMeasureAction instance = new DefaultMeasureAction();

    private DefaultMeasureAction() {

    }

    public static DefaultMeasureAction getInstance() {
        return instance;
    }

    @Override
    public float charWidth(Font font, char c) {
        return GraphDrawHelper.getFontMetrics(font).charWidth(c);
    }

    @Override
    public float stringWidth(Font font, String text) {
        return GraphDrawHelper.getFontMetrics(font).stringWidth(text);
    }
}
