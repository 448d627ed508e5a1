package com.selnotia.ss;

import com.selnotia.view.Displayable;

/**
 * Common interface implemented by display objects which render cell contents.
 */
public interface Renderable extends Displayable, Drawable {
    /**
     * SheetContainer's own getRenderer returns null, so callers must handle a missing renderer.
     */
    void render();

    void refresh();

    void dispose();
}
