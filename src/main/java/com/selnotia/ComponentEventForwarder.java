/*
 * Relays AWT events from a component to a single EventTarget. One instance is its own listener for
 * component, key, focus, mouse, mouse-motion, text and adjustment events. attachListeners
 * registers it on a component and detachListeners removes it. Each callback passes its event
 * unchanged to the target given to setTarget, so the target must be set before any event arrives.
 */
package com.selnotia;

import com.selnotia.widgets.MouseAware;

import java.awt.Component;
import java.awt.TextComponent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JScrollPane;

public class ComponentEventForwarder implements AdjustmentListener, ComponentListener, FocusListener, KeyListener,
             MouseListener, MouseMotionListener, TextListener
{

    public void setTarget(EventTarget target)
    {
        this.target = target;
    }
    
    /**
     * A JScrollPane is replaced by the view inside its viewport, so the listeners go on the
     * scrolled content rather than on the pane. Any other object is cast to Component, and a
     * non-Component throws ClassCastException.
     */
    private Component resolveComponent(Object obj)
    {
       return (obj instanceof JScrollPane) ? ((JScrollPane) obj).getViewport().getView() : (Component) obj;
    }

    /**
     * Mirrors attachListeners. The mouse test is evaluated again here, so mouse listeners are
     * removed only if acceptsMouseEvents still returns true when this runs.
     */
    public void detachListeners(Component component)
    {
        component = resolveComponent(component);
        component.removeComponentListener(this);
        component.removeKeyListener(this);
        component.removeFocusListener(this);
        if(needsMouseEvents(component))
        {
            component.removeMouseListener(this);
            component.removeMouseMotionListener(this);
        }
        if(component instanceof TextComponent)
        {
            ((TextComponent) component).removeTextListener(this);
        }
    }

    /**
     * A component that is not MouseAware always gets mouse listeners. A MouseAware one gets them
     * only while acceptsMouseEvents returns true.
     */
    protected boolean needsMouseEvents(Object obj)
    {
        Component component =  resolveComponent(obj);
        return !(component instanceof MouseAware) || ((MouseAware) component).acceptsMouseEvents();
    }
    
    /**
     * Component, key and focus listeners are always added. Mouse and mouse-motion listeners depend
     * on needsMouseEvents, and a text listener is added only for an AWT TextComponent. No
     * adjustment listener is registered here.
     */
    public void attachListeners(Component component)
    {
        component = resolveComponent(component);
        component.addComponentListener(this);
        component.addKeyListener(this);
        component.addFocusListener(this);
        if(needsMouseEvents(component))
        {
            component.addMouseListener(this);
            component.addMouseMotionListener(this);
        }
        if(component instanceof TextComponent)
        {
            ((TextComponent) component).addTextListener(this);
        }
    }

    /**
     * This and every callback below forward the event unchanged to target, without filtering or
     * consuming it.
     */
    public void keyPressed(KeyEvent keyevent)
    {
        target.keyPressed(keyevent);
    }

    public void keyReleased(KeyEvent keyevent)
    {
        target.keyReleased(keyevent);
    }

    public void keyTyped(KeyEvent keyevent)
    {
        target.keyTyped(keyevent);
    }

    public void mousePressed(MouseEvent mouseevent)
    {
        target.mousePressed(mouseevent);
    }


    public void mouseDragged(MouseEvent mouseevent)
    {
        target.mouseDragged(mouseevent);
    }

    public void mouseMoved(MouseEvent mouseevent)
    {
        target.mouseMoved(mouseevent);
    }


    public void mouseReleased(MouseEvent mouseevent)
    {
        target.mouseReleased(mouseevent);
    }

    public void mouseClicked(MouseEvent mouseevent)
    {
        target.mouseClicked(mouseevent);
    }

    public void mouseEntered(MouseEvent mouseevent)
    {
        target.mouseEntered(mouseevent);
    }

    public void mouseExited(MouseEvent mouseevent)
    {
        target.mouseExited(mouseevent);
    }

  
    public void adjustmentValueChanged(AdjustmentEvent adjustmentevent)
    {
        target.adjustmentValueChanged(adjustmentevent);
    }

    public void focusGained(FocusEvent focusevent)
    {
        target.focusGained(focusevent);
    }

    public void focusLost(FocusEvent focusevent)
    {
       target.focusLost(focusevent);
    }

    public void textValueChanged(TextEvent textevent)
    {
        target.textValueChanged(textevent);
    }

    public void componentResized(ComponentEvent componentevent)
    {
        target.componentResized(componentevent);
    }

    public void componentMoved(ComponentEvent componentEvent)
    {
        target.componentMoved(componentEvent);
    }

    public void componentShown(ComponentEvent componentEvent)
    {
        target.componentShown(componentEvent);
    }

    public void componentHidden(ComponentEvent componentEvent)
    {
        target.componentHidden(componentEvent);
    }

    /**
     * Receives every forwarded event. It is package-private, so code in the package can also
     * assign it without going through setTarget.
     */
    EventTarget target;
}
