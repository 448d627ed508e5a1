/*
 * Walks the context's font indexes in order and, for each font marked as used, adds an italic,
 * soft, solid-filled style that carries the context's legacy flag and selects by that font.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.FontInfo;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

/**
 * One entry for each font of the workbook that is in use.
 */
public class FontRecordSet extends BaseStyleRecord {

    public FontRecordSet(WorkbookContext ctx) {
        // This base constructor takes two false flags and the font category, where the other
        // record sets use the standard category.
        super(ctx, false,false, Category.FONT);
        // Indexes 0 through getFontCount()-1 are checked. With no fonts, or none in use, the set
        // stays empty.
        for(int i = 0;i< ctx.getFontCount();i++) {
            if (ctx.isFontUsed(i)) {
                addFontEntry(ctx.getFont(i), ctx.isLegacy());
            }
        }
    }

    private void addFontEntry(FontInfo fi, boolean pm) {
        CellStyle cs = filledStyle(Shade.LIGHT, Tint.SOFT, Pattern.SOLID, FontStyle.ITALIC);
        // The legacy flag is read from the context again for each font entry.
        cs.setLegacy(pm);
        Selection sel = Selection.createForFont(owner(), fi);
        sel.setStart(true);
        sel.setStyle(cs);
        add(sel);
    }
}
