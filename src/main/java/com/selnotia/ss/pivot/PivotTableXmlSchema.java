/*
 * Lists the element and attribute names of a pivot table part as two enums inside a holder class
 * that cannot be instantiated. Because each constant is spelled exactly as it appears in the file,
 * Enum.valueOf can turn a name that was read into its constant, and it throws
 * IllegalArgumentException for any name that is not listed.
 */
package com.selnotia.ss.pivot;

/**
 * The names of the elements and attributes of a pivot table part (pivotTableDefinition) that the
 * pivot table reader reads; the constant names are the names in the file.
 */
public class PivotTableXmlSchema {

    /**
     * The private constructor keeps the class from being instantiated, so it serves only as a
     * namespace for the two nested enums.
     */
    private PivotTableXmlSchema() {
    }

    /**
     * Element tag names, matched case-sensitively, so pivotTableDefinition and
     * pivotTableDefinition16 are separate constants.
     */
    public enum RecordTag {
        /**
         * The names are kept in alphabetical order, so adding one in its place shifts the ordinal
         * of every later constant.
         */
        autoFilter, autoSortScope, colFields, colItems, conditionalFormat, conditionalFormats,
        dataField, dataFields, ext, extLst, field, filter, filters, format, formats, i, item,
        items, location, pageField, pageFields, pivotArea, pivotAreas, pivotField, pivotFields,
        pivotHierarchies, pivotHierarchy, pivotTableDefinition, pivotTableDefinition16,
        pivotTableStyleInfo, reference, references, rowFields, rowItems, x
    }

    /**
     * Attribute names from every element share this one enum, so an attribute used by several
     * elements maps to a single constant.
     */
    public enum ElementAttribute {
        /**
         * These three names start with an uppercase letter, so they sort ahead of the lowercase
         * names in code-point order.
         */
        EnabledSubtotalsDefault, InsertBlankRowDefault, SubtotalsOnTopDefault, allDrilled, altText,
        applyAlignmentFormats, applyBorderFormats, applyFontFormats, applyNumberFormats,
        applyPatternFormats, applyWidthHeightFormats, autoFormatId, autoShow, avgSubtotal, axis,
        /**
         * The names dataField, field, i, item and x also appear in RecordTag, but the enums are
         * separate types, so the matching constants never clash.
         */
        baseField, baseItem, c, cacheId, cacheIndex, cap, chartFormat, colGrandTotals,
        colHeaderCaption, colPageCount, collapsedLevelsAreSubtotals, compact, compactData, count,
        countASubtotal, countSubtotal, createdVersion, customListSort, d, dataCaption, dataField,
        dataOnRows, dataOnly, dataPosition, dataSourceSort, defaultSubtotal, description,
        disableFieldList, dragOff, dragToCol, dragToData, dragToPage, dragToRow, dxfId, e,
        enableDrill, enableFieldProperties, enableWizard, errorCaption, evalOrder, f, field,
        fieldListSortAscending, fieldPosition, fieldPrintTitles, firstDataCol, firstDataRow,
        firstHeaderRow, fld, grandCol, grandRow, grandTotalCaption, gridDropZones, h, hiddenLevel,
        hideNewItems, hideValuesRow, hier, i, iMeasureFld, iMeasureHier, id, immersive,
        includeNewItemsInFilter, indent, insertBlankRow, insertPageBreak, item, itemPageCount,
        itemPrintTitles, labelOnly, m, maxSubtotal, measureFilter, mergeItem,
        minRefreshableVersion, minSubtotal, missingCaption, mpFld, multipleFieldFilters,
        multipleItemSelectionAllowed, n, name, nonAutoSortDefault, numFmtId, offset, outline,
        outlineData, pageOverThenDown, pageStyle, pageWrap, pivotTableStyle, preserveFormatting,
        printDrill, priority, productSubtotal, published, r, rankBy, ref, rowGrandTotals,
        rowHeaderCaption, rowPageCount, s, scope, sd, selected, serverField, showAll,
        showColHeaders, showColStripes, showDataAs, showDataDropDown, showDataTips, showDrill,
        showDropDowns, showDropZones, showEmptyCol, showEmptyRow, showError, showHeaders,
        showItems, showLastColumn, showMemberPropertyTips, showMissing, showMultipleLabel,
        showPropCell, showPropTip, showRowHeaders, showRowStripes, sortType, stdDevPSubtotal,
        stdDevSubtotal, stringValue1, stringValue2, subtotal, subtotalCaption, subtotalHiddenItems,
        subtotalTop, sumSubtotal, t, tag, topAutoShow, type, uniqueMemberProperty, updatedVersion,
        useAutoFormatting, v, vacatedStyle, varPSubtotal, varSubtotal, visualTotalsForSets, x
    }
}
