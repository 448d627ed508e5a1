/*
 * A CopyInfo that completes exactly once: markDone sets the done flag and calls fire only on the
 * first call, and later calls do nothing.
 */
package com.selnotia.util;

public class OneShotTask extends CopyInfo {
    boolean done = false;

    public OneShotTask() {
    }


    public OneShotTask(Object owner) {
        super(owner);
    }


    public void markDone() {
        if (!done) {
            done = true;
            fire();
        }
    }


    @Override
    public boolean isPending() {
        return !done;
    }


    @Override
    public boolean isComplete() {
        return done;
    }

}
