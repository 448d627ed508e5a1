package com.selnotia;

import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextListener;

/**
 * Receives the AWT events that a ComponentEventForwarder passes on from the components it listens
 * to.
 */
public interface EventTarget extends AdjustmentListener, ComponentListener, FocusListener, KeyListener,
        MouseListener, MouseMotionListener, TextListener
{
    /**
     * The helper that components make graphics and images with.
     */
    static GraphicsHelper getHelper()
    {
        return GraphicsHelper.getInstance();
    }
}
