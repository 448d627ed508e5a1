/*
 * Wraps a listener and keeps it in its target's listener list while attached is true. setTarget
 * moves the registration between targets. unbind removes it and clears attached, which only copy
 * can set again. copy mirrors another registration's deep-copied target and attached state.
 */
package com.selnotia.util;

import java.util.EventListener;

/** a copyable wrapper around a listener that can be attached to a target */
public class ListenerRegistration extends AbstractValue implements ListenerHolder
{
    
    private SharedConstSource target;
    
    private boolean attached = true;
    
    private final EventListener listener; 
    
    
    public ListenerRegistration(EventListener listener)
    {
        this.listener = listener;
    }
    
    public ListenerRegistration(EventListener listener, SharedConstSource target)
    {
        this(listener);
        setTarget(target);
    }
    

    /**
     * Always throws, so instances cannot be made through newInstance.
     */
    public final Mutable newInstance(CopyInfo ci) { throw new UnsupportedOperationException(); }
    
    
    public void copy(Const source, CopyInfo ci)
    {
        ListenerRegistration cl = (ListenerRegistration)source;
        super.copy(source, ci);
        // Re-registration happens only when the copied target or attached state differs, so
        // copying an identical registration leaves both listener lists untouched.
        SharedConstSource newTarget = (SharedConstSource)DeepCopy.copyOf(cl.target, ci);

        if (newTarget != target || attached != cl.attached)
        {
            if (this.attached) detach();

            this.target = newTarget;
            this.attached = cl.attached;
            if (this.attached) attach();
        }
    }
    
    
    public void clear()
    {
        setTarget(null);
    }
    
    
    public void dispose()
    {
        unbind();
    }
    
    public EventListener getListener() { return listener; }
    
    
    private void attach()
    {
        if (this.target != null)
            target.getBiData().addListener(this);
    }
    
    private void detach()
    {
        if (target != null)
            target.getBiData().removeListener(this);
    }
    
    public void unbind()
    {
        if (attached)
            detach();
        attached = false;
    }
    
    public void setTarget(SharedConstSource newTarget)
    {
        if (target != newTarget)
        {
            if (attached) detach();
            target = newTarget;
            if (attached) attach();
        }
    }
    
    public SharedConstSource getTarget() { return target; }

    public boolean hasTarget() { return target != null; }
}
