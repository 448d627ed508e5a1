/*
 * Keeps, in insertion order, the sheet objects added for a drawing. addSheet builds a new object
 * from image bytes, while addSheetObject appends one that already exists. Lookups go either by
 * position or by name, ignoring case.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.drawing.SheetObject;
import com.selnotia.drawing.SheetSettings;

import java.util.ArrayList;

public class SheetList {

    SheetDrawing workbook;
    ArrayList sheets = new ArrayList();

    public SheetList(SheetDrawing workbook) {
        this.workbook = workbook;
    }

    public int getSheetCount() {
        return sheets.size();
    }

    public SheetObject addSheet(String id, byte[] imageBytes, int rid, boolean isEmf) {
        SheetObject sheetObj = new SheetObject(workbook.getOwner(), new SheetOptions());
        sheetObj.setName(id);
        sheetObj.load(imageBytes);
        SheetSettings sheetSettings = sheetObj.getSettings();
        // The same bytes load both the object and its settings, and the settings are marked hidden
        // when isEmf is set.
        sheetSettings.load(imageBytes);
        if (isEmf)
            sheetSettings.setHidden(true);

        sheets.add(sheetObj);
        return sheetObj;
    }

    public Shape addSheetObject(String name, SheetObject sheetObj) {
        sheets.add(sheetObj);
        return sheetObj;
    }

    public SheetObject findSheet(String id) {
        for (int i = 0, size = sheets.size(); i < size; ++i) {
            SheetObject object = (SheetObject) sheets.get(i);
            // Returns the first match in insertion order, so a later sheet with the same name is
            // never found; null when no name matches.
            if (object.getName().equalsIgnoreCase(id))
                return object;
        }
        return null;
    }

    public SheetObject getSheet(int index) {
        return (SheetObject) sheets.get(index);
    }
}
