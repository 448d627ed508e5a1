/*
 * Holds a shape's fill state and moves it to and from a PropertyReader under numeric keys.
 * patternMark selects the kind of fill: clear, a preset pattern (setMark), pattern, image or
 * gradient. Around it sit two encoded colour ints, gradient style, variant and type, an angle, an
 * alpha, and a texture or picture. Setters raise per-property flags through setFlagBoth, and
 * writeFields writes only the flagged properties unless asked for all. readFields loads every
 * property and raises every flag, and syncFields lowers each raised flag whose value differs from
 * the reader. Numeric pattern codes are routed through the CanvasTarget predicates to preset,
 * clear or shading handling, and any other code goes to the superclass.
 */
package com.selnotia.drawing;

import com.selnotia.enums.ConnectionInfo;
import com.selnotia.enums.ExcelGradientStyle;
import com.selnotia.enums.FillType;
import com.selnotia.enums.GradientColorType;
import com.selnotia.enums.ParamType;
import com.selnotia.enums.ParameterKind;
import com.selnotia.enums.StrategyRegistry;
import com.selnotia.style.CanvasTarget;
import com.selnotia.style.FillFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.ShortEnum;
import com.selnotia.util.ValueBase;
import com.selnotia.util.XlsException;

import java.awt.Color;

public class GradientFill extends FillFormat {
    /**
     * Set to true by setText with a non-null value and to false by setPreset.
     */
    protected boolean hasStringValue;
    protected ParamType shadingType;
    protected GradientStyle style;
    protected GradientType type;
    protected GradientPreset preset;
    /**
     * Variant number 1 to 4, as produced by variantFromCode; getStyleCode reads it together with
     * style.
     */
    protected short variant;
    protected String text;
    /**
     * Foreground colour in stored form: either an RGB value with red and blue swapped
     * (setColor2Rgb) or a palette reference made by RefUtil.encodeRef (setColor2Index). The
     * getters decode it, and writeFields writes this raw value under key 387.
     */
    protected int color2;
    /**
     * Background colour in the same stored form as color2, written under key 385 and read back by
     * isBgColorEmpty.
     */
    protected int color1;
    protected double angle;
    protected Evaluator host;
    protected double alpha = 1.0d;
    /**
     * texture and picture exclude each other, because each setter nulls the other field.
     */
    protected ConnectionInfo texture;
    protected ImageData picture;
    /**
     * Shading pattern keys for codes 19 to 49, handed out by findPattern.
     */
    public static final PatternKey shadingProp19 = new PatternKey((short) 19);
    public static final PatternKey shadingProp20 = new PatternKey((short) 20);
    public static final PatternKey shadingProp21 = new PatternKey((short) 21);
    public static final PatternKey shadingProp22 = new PatternKey((short) 22);
    public static final PatternKey shadingProp23 = new PatternKey((short) 23);
    public static final PatternKey shadingProp24 = new PatternKey((short) 24);
    public static final PatternKey shadingProp36 = new PatternKey((short) 36);
    public static final PatternKey shadingProp33 = new PatternKey((short) 33);
    public static final PatternKey shadingProp37 = new PatternKey((short) 37);
    public static final PatternKey shadingProp32 = new PatternKey((short) 32);
    public static final PatternKey shadingProp29 = new PatternKey((short) 29);
    public static final PatternKey shadingProp44 = new PatternKey((short) 44);
    public static final PatternKey shadingProp40 = new PatternKey((short) 40);
    public static final PatternKey shadingProp27 = new PatternKey((short) 27);
    public static final PatternKey shadingProp28 = new PatternKey((short) 28);
    public static final PatternKey shadingProp25 = new PatternKey((short) 25);
    public static final PatternKey shadingProp41 = new PatternKey((short) 41);
    public static final PatternKey shadingProp26 = new PatternKey((short) 26);
    public static final PatternKey shadingProp31 = new PatternKey((short) 31);
    public static final PatternKey shadingProp30 = new PatternKey((short) 30);
    public static final PatternKey shadingProp39 = new PatternKey((short) 39);
    public static final PatternKey shadingProp48 = new PatternKey((short) 48);
    public static final PatternKey shadingProp46 = new PatternKey((short) 46);
    public static final PatternKey shadingProp42 = new PatternKey((short) 42);
    public static final PatternKey shadingProp38 = new PatternKey((short) 38);
    public static final PatternKey shadingProp49 = new PatternKey((short) 49);
    public static final PatternKey shadingProp45 = new PatternKey((short) 45);
    public static final PatternKey shadingProp47 = new PatternKey((short) 47);
    public static final PatternKey shadingProp34 = new PatternKey((short) 34);
    public static final PatternKey shadingProp35 = new PatternKey((short) 35);
    public static final PatternKey shadingProp43 = new PatternKey((short) 43);
    /**
     * The position of a key in this array is the index into the workbook string table used by
     * getPresetName, indexOf, syncKey and readPreset, so reordering it changes which name and
     * stored index belong to each pattern. The array mixes these shading keys with the superclass
     * fillPattern keys.
     */
    public static final PatternKey[] allProps = {shadingProp19, fillPattern2, fillPattern13,
            fillPattern12, shadingProp36, shadingProp43, shadingProp44, fillPattern15,
            fillPattern18, shadingProp21, fillPattern14, fillPattern11, shadingProp37,
            shadingProp45, shadingProp27, shadingProp26, fillPattern17, fillPattern3,
            fillPattern7, shadingProp30, shadingProp33, shadingProp29, shadingProp40,
            fillPattern9, fillPattern4, shadingProp22, fillPattern8, shadingProp31,
            shadingProp32, shadingProp28, shadingProp46, shadingProp25, fillPattern16,
            shadingProp23, shadingProp34, fillPattern6, shadingProp42, shadingProp47,
            fillPattern10, shadingProp39, shadingProp20, shadingProp24, shadingProp35,
            fillPattern5, shadingProp41, shadingProp48, shadingProp49, shadingProp38};
    /**
     * Flag for the angle. validateProperty swallows superclass errors for properties of its kind,
     * and writeFields writes the angle only while this flag is raised.
     */
    public static final SerialKey angleProp = new SerialKey();
    /**
     * One-based position in the workbook model's styleKeys, written and read under key 390 by
     * writePreset and readPreset.
     */
    private int cacheIndex;
    /**
     * Identity tokens for the gradient colour kind, compared with ==. setStyleAndVariant always
     * picks twoColorType.
     */
    public static final GradientType presetType = new GradientType();
    public static final GradientType oneColorType = new GradientType();
    public static final GradientType twoColorType = new GradientType();
    /**
     * Identity tokens for the gradient direction. styleFromCode produces them, while getStyleCode
     * and toExcelGradientStyle turn them back into codes and library values.
     */
    public static final GradientStyle diagonalDownStyle = new GradientStyle();
    public static final GradientStyle diagonalUpStyle = new GradientStyle();
    public static final GradientStyle fromCenterStyle = new GradientStyle();
    public static final GradientStyle fromCornerStyle = new GradientStyle();
    public static final GradientStyle reservedStyle = new GradientStyle();
    public static final GradientStyle horizontalStyle = new GradientStyle();
    public static final GradientStyle verticalStyle = new GradientStyle();
    /**
     * Preset gradient tokens for codes 65 to 88, returned by presetFromCode.
     */
    public static final GradientPreset presetGradient65 = new GradientPreset((short) 65);
    public static final GradientPreset presetGradient66 = new GradientPreset((short) 66);
    public static final GradientPreset presetGradient67 = new GradientPreset((short) 67);
    public static final GradientPreset presetGradient68 = new GradientPreset((short) 68);
    public static final GradientPreset presetGradient69 = new GradientPreset((short) 69);
    public static final GradientPreset presetGradient70 = new GradientPreset((short) 70);
    public static final GradientPreset presetGradient71 = new GradientPreset((short) 71);
    public static final GradientPreset presetGradient72 = new GradientPreset((short) 72);
    public static final GradientPreset presetGradient73 = new GradientPreset((short) 73);
    public static final GradientPreset presetGradient74 = new GradientPreset((short) 74);
    public static final GradientPreset presetGradient75 = new GradientPreset((short) 75);
    public static final GradientPreset presetGradient76 = new GradientPreset((short) 76);
    public static final GradientPreset presetGradient77 = new GradientPreset((short) 77);
    public static final GradientPreset presetGradient78 = new GradientPreset((short) 78);
    public static final GradientPreset presetGradient79 = new GradientPreset((short) 79);
    public static final GradientPreset presetGradient80 = new GradientPreset((short) 80);
    public static final GradientPreset presetGradient81 = new GradientPreset((short) 81);
    public static final GradientPreset presetGradient82 = new GradientPreset((short) 82);
    public static final GradientPreset presetGradient83 = new GradientPreset((short) 83);
    public static final GradientPreset presetGradient84 = new GradientPreset((short) 84);
    public static final GradientPreset presetGradient85 = new GradientPreset((short) 85);
    public static final GradientPreset presetGradient86 = new GradientPreset((short) 86);
    public static final GradientPreset presetGradient87 = new GradientPreset((short) 87);
    public static final GradientPreset presetGradient88 = new GradientPreset((short) 88);
    /**
     * Mode tokens stored in patternMark next to the superclass clearMark and setMark. writeFields
     * turns each mode into a value under key 384, and readFields turns it back.
     */
    public static final MarkKey gradientMode = new MarkKey();
    public static final MarkKey imageMode = new MarkKey();
    public static final MarkKey patternMode = new MarkKey();

    /**
     * Built without an id, so instances are told apart only by identity.
     */
    public static final class GradientType extends ShortEnum {
        public GradientType() {
        }
    }

    public static final class GradientStyle extends ShortEnum {
        public GradientStyle() {
        }
    }

    /**
     * Unlike the other two token classes, each preset carries its numeric code as its id.
     */
    public static final class GradientPreset extends ShortEnum {
        public GradientPreset(short id) {
            super(id);
        }
    }

    /**
     * The host is kept so that getWorkbookModel and newInstance can reach it.
     */
    public GradientFill(Evaluator host) {
        super(host);
        this.host = host;
    }

    public GradientType getType() {
        return this.type;
    }

    public void setType(GradientType val) {
        this.type = val;
    }

    public GradientStyle getStyle() {
        return this.style;
    }

    public short getVariant() {
        return this.variant;
    }

    public double getAngle() {
        return this.angle;
    }

    /**
     * Returns a name only in setMark mode. It finds the position of the current pattern in
     * allProps and returns the name of the string table entry at that position. The result is null
     * in any other mode, or when the pattern is not in allProps.
     */
    public String getPresetName() {
        if (patternMark != setMark) {
            return null;
        }
        for (int i = 0; i < allProps.length; i++) {
            if (pattern == allProps[i]) {
                return getStringTable().get(i).getName();
            }
        }
        return null;
    }

    public GradientPreset getPreset() {
        return this.preset;
    }

    /**
     * Answers whether color1 holds a valid reference according to RefUtil.isValidRef, so an
     * RGB-form background gives whatever that check gives for a plain RGB int.
     */
    @Override
    public boolean isBgColorEmpty() {
        return RefUtil.isValidRef(getWorkbook(), this.color1);
    }

    public boolean hasStringValue() {
        return this.hasStringValue;
    }

    /**
     * With true, this drops the pattern and sets both colours by palette index 1. With false, and
     * only when color1 is a valid reference, it looks up each colour's palette index in the
     * workbook and stores the resulting RGB, so both colours leave reference form. The fill is
     * enabled and autoFlag raised in every case.
     */
    @Override
    public void resetColors(boolean isResetFillStyle) {
        setEnabled(true);
        if (isResetFillStyle) {
            clearPattern();
            setBgColorQuiet(new RgbColor(1));
            setFgColorQuiet(new RgbColor(1));
        } else {
            if (isBgColorEmpty()) {
                setBgColor(new RgbColor(getWorkbook().getColor(getBgColorSafe().getIndex()), getBgColorSafe().getIndex()));
                setFgColor(new RgbColor(getWorkbook().getColor(getFgColorSafe().getIndex()), getFgColorSafe().getIndex()));
            }
        }
        setFlagBoth(autoFlag, true);
    }

    /**
     * Raising angleProp makes the next writeFields write the angle under both 386 and 388.
     */
    public void setAngle(double degrees) {
        this.angle = degrees;
        setFlagBoth(angleProp, true);
    }

    /**
     * The superclass stores the key first, so that syncKey can recompute cacheIndex from the new
     * pattern.
     */
    @Override
    public void setPattern(PatternKey value) {
        super.setPattern(value);
        syncKey(value);
    }

    /**
     * Stores the preset but sets patternMode rather than setMark, so writeFields emits 2 under key
     * 384 and does not write the preset index.
     */
    public void setPreset(GradientPreset value) {
        setEnabled(true);
        this.preset = value;
        this.patternMark = patternMode;
        this.hasStringValue = false;
        setFlagBoth(patternFlag, true);
    }

    /**
     * resetColors(false) runs before the style is stored, so reference-form colours are turned
     * into RGB first. The callers that pass colours set them after this call, so their colours
     * win.
     */
    public void setStyleAndVariant(GradientStyle value, short var) {
        setEnabled(true);
        resetColors(false);
        this.style = value;
        this.variant = var;
        this.patternMark = gradientMode;
        setType(twoColorType);
        setFlagBoth(patternFlag, true);
    }

    /**
     * Opacity of the fill, from 0 (transparent) to 1 (opaque).
     */
    public double getAlpha() {
        return this.alpha;
    }

    /**
     * No flag is raised here.
     */
    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    /**
     * A preset texture is drawn as a tiled image, so the fill switches to image mode.
     */
    public void setTexture(ConnectionInfo texture) {
        // Clearing picture keeps only one image source, which both use image mode.
        setEnabled(true);
        this.texture = texture;
        this.picture = null;
        this.patternMark = imageMode;
        setFlagBoth(patternFlag, true);
    }

    public ConnectionInfo getTexture() {
        return this.texture;
    }

    /**
     * Mirrors setTexture: the picture replaces any texture and the fill switches to image mode.
     */
    public void setPicture(ImageData picture) {
        setEnabled(true);
        this.picture = picture;
        this.texture = null;
        this.patternMark = imageMode;
        setFlagBoth(patternFlag, true);
    }

    public ImageData getPicture() {
        return this.picture;
    }

    /**
     * The three mode checks compare patternMark by identity against the shared tokens.
     */
    public boolean isPatternMode() {
        return this.patternMark == patternMode;
    }

    public boolean isImageMode() {
        return this.patternMark == imageMode;
    }

    public boolean isGradientMode() {
        return this.patternMark == gradientMode;
    }

    /**
     * Null disables the fill and returns before patternMark or hasStringValue change, which is how
     * the clear codes in the pattern-type methods take effect. A non-null value switches to
     * pattern mode and enables the fill.
     */
    public void setText(String len) {
        this.text = len;
        if (len == null) {
            setEnabled(false);
            return;
        }
        this.hasStringValue = true;
        this.patternMark = patternMode;
        setFlagBoth(patternFlag, true);
        setEnabled(true);
    }

    /**
     * The RGB part comes from RefUtil.lookupCell with fallback 16777215 and the index part from
     * RefUtil.resolveColorIndex with fallback 5, both taken from color2. The Safe variant below
     * computes exactly the same thing.
     */
    @Override
    public RgbColor getFgColor() {
        return new RgbColor(RefUtil.lookupCell(getWorkbook(), this.color2, 16777215), RefUtil.resolveColorIndex(getWorkbook(), this.color2, 5));
    }

    @Override
    public RgbColor getFgColorSafe() {
        return new RgbColor(RefUtil.lookupCell(getWorkbook(), this.color2, 16777215), RefUtil.resolveColorIndex(getWorkbook(), this.color2, 5));
    }

    @Override
    public RgbColor getBgColor() {
        // Same decoding as the foreground getters, applied to color1.
        return new RgbColor(RefUtil.lookupCell(getWorkbook(), this.color1, 16777215), RefUtil.resolveColorIndex(getWorkbook(), this.color1, 5));
    }

    @Override
    public RgbColor getBgColorSafe() {
        return new RgbColor(RefUtil.lookupCell(getWorkbook(), this.color1, 16777215), RefUtil.resolveColorIndex(getWorkbook(), this.color1, 5));
    }

    /**
     * The RGB setters store a swapped RGB value, while the Quiet setters store an encoded palette
     * index. Both kinds raise the colour flag, so Quiet does not mean unflagged.
     */
    @Override
    public void setFgColor(RgbColor val) {
        setEnabled(true);
        setColor2Rgb(val.getRgb());
    }

    @Override
    public void setFgColorQuiet(RgbColor val) {
        setEnabled(true);
        setColor2Index((int) val.getIndex());
    }

    @Override
    public void setBgColor(RgbColor val) {
        setEnabled(true);
        setColor1Rgb(val.getRgb());
    }

    @Override
    public void setBgColorQuiet(RgbColor val) {
        setEnabled(true);
        setColor1Index((int) val.getIndex());
    }

    /**
     * enabledFlag is raised even when the value does not change, so the enabled state is written
     * on the next writeFields.
     */
    @Override
    public void setEnabled(boolean val) {
        this.enabled = val;
        setFlagBoth(enabledFlag, true);
    }

    @Override
    public Mutable newInstance(CopyInfo info) {
        return new GradientFill(this.host);
    }

    /**
     * Besides what the superclass copies, this takes over the preset index, the gradient settings
     * and both raw colour values.
     */
    @Override
    public void copy(Const src, CopyInfo info) {
        // src must be a GradientFill or the cast fails. texture and picture are shared by
        // reference, not duplicated.
        super.copy(src, info);
        GradientFill original = (GradientFill) src;
        this.cacheIndex = original.cacheIndex;
        this.angle = original.angle;
        this.style = original.style;
        this.variant = original.variant;
        this.type = original.type;
        this.preset = original.preset;
        this.text = original.text;
        this.color1 = original.color1;
        this.color2 = original.color2;
        this.alpha = original.alpha;
        this.texture = original.texture;
        this.picture = original.picture;
    }

    /**
     * Gives access to the host's model, which holds the string table and styleKeys used for preset
     * lookups.
     */
    public final OlapSettings getWorkbookModel() {
        return this.host.getWorkbookModel();
    }

    /**
     * fColor goes into the background slot (color1) and bColor into the foreground slot (color2).
     * For a shading code the colours are applied after setStyleAndVariant, whose internal
     * resetColors would otherwise rewrite them. A clear code ignores both colours.
     */
    @Override
    public void setPatternTypeColors(short value, RgbColor fColor, RgbColor bColor) throws XlsException {
        if (CanvasTarget.isPresetCode(value)) {
            setPreset(presetFromCode(value));
            setBgColorQuiet(fColor);
            setFgColorQuiet(bColor);
        } else if (CanvasTarget.isClearCode(value)) {
            setText(null);
        } else if (CanvasTarget.isShadingCode(value)) {
            setStyleAndVariant(styleFromCode(value), variantFromCode(value));
            setBgColorQuiet(fColor);
            setFgColorQuiet(bColor);
        } else {
            super.setPatternTypeColors(value, fColor, bColor);
        }
    }

    /**
     * Inverse of styleFromCode and variantFromCode. For the four linear styles, variant 3 or more
     * selects codes 55 to 58 and smaller variants select 51 to 54, e.g. vertical with variant 4
     * gives 56 and with variant 1 gives 52. fromCorner variants 1 to 4 give 59, 61, 62 and 60.
     * Everything else, including fromCenter and a null style, gives 63, so code 64 does not
     * round-trip.
     */
    public short getStyleCode() {
        if (this.style == horizontalStyle) {
            if (this.variant >= 3) {
                return (short) 55;
            }
            return (short) 51;
        } else if (this.style == verticalStyle) {
            if (this.variant >= 3) {
                return (short) 56;
            }
            return (short) 52;
        } else if (this.style == diagonalUpStyle) {
            if (this.variant >= 3) {
                return (short) 57;
            }
            return (short) 53;
        } else if (this.style == diagonalDownStyle) {
            if (this.variant >= 3) {
                return (short) 58;
            }
            return (short) 54;
        } else if (this.style == fromCornerStyle) {
            if (this.variant == 1) {
                return (short) 59;
            }
            if (this.variant == 2) {
                return (short) 61;
            }
            if (this.variant == 3) {
                return (short) 62;
            }
            if (this.variant == 4) {
                return (short) 60;
            }
            return (short) 63;
        } else {
            return (short) 63;
        }
    }

    /**
     * RefUtil.swapRedBlue changes the stored int's byte order, so color2 is not equal to the int
     * passed in.
     */
    public void setColor2Rgb(int color) {
        this.color2 = RefUtil.swapRedBlue(color);
        setFlagBoth(fgColorFlag, true);
    }

    /**
     * The palette index is encoded by RefUtil.encodeRef against the current workbook.
     */
    public void setColor2Index(int color) {
        this.color2 = RefUtil.encodeRef(getWorkbook(), color);
        setFlagBoth(fgColorFlag, true);
    }

    /**
     * Background counterpart of setColor2Rgb; it raises bgColorFlag.
     */
    public void setColor1Rgb(int color) {
        this.color1 = RefUtil.swapRedBlue(color);
        setFlagBoth(bgColorFlag, true);
    }

    public void setColor1Index(int color) {
        this.color1 = RefUtil.encodeRef(getWorkbook(), color);
        setFlagBoth(bgColorFlag, true);
    }

    /**
     * Same routing as setPatternTypeColors, but the current colours are left alone, apart from
     * what setStyleAndVariant's resetColors does.
     */
    @Override
    public void setPatternType(short value) throws XlsException {
        if (CanvasTarget.isPresetCode(value)) {
            setPreset(presetFromCode(value));
        } else if (CanvasTarget.isClearCode(value)) {
            setText(null);
        } else if (CanvasTarget.isShadingCode(value)) {
            setStyleAndVariant(styleFromCode(value), variantFromCode(value));
        } else {
            super.setPatternType(value);
        }
    }

    /**
     * Behaves exactly like setPatternTypeColors, including the crossed colour slots.
     */
    @Override
    public void applyPatternType(short value, RgbColor fColor, RgbColor bColor) throws XlsException {
        if (CanvasTarget.isPresetCode(value)) {
            setPreset(presetFromCode(value));
            setBgColorQuiet(fColor);
            setFgColorQuiet(bColor);
        } else if (CanvasTarget.isClearCode(value)) {
            setText(null);
        } else if (CanvasTarget.isShadingCode(value)) {
            setStyleAndVariant(styleFromCode(value), variantFromCode(value));
            setBgColorQuiet(fColor);
            setFgColorQuiet(bColor);
        } else {
            super.applyPatternType(value, fColor, bColor);
        }
    }

    @Override
    public void validateProperty(ValueBase.ValueKind prop) throws XlsException {
        try {
            super.validateProperty(prop);
        } catch (XlsException err) {
            if (!(prop instanceof SerialKey)) {
                throw err;
            }
        }
    }

    /**
     * Takes the pattern's position in allProps (0 when absent), the string table entry at that
     * position, and its position among styleKeys, matched by a new StyleKey.
     */
    protected void syncKey(PatternKey value) {
        // stored one-based so that zero means "no preset"
        this.cacheIndex = getWorkbookModel().styleKeys.indexOf(new StyleKey(getStringTable().get(indexOf(value)))) + 1;
    }

    /**
     * Linear search by identity. An unknown key returns 0, which cannot be told apart from the
     * first entry, shadingProp19.
     */
    public static int indexOf(PatternKey value) {
        for (int i = 0; i < allProps.length; i++) {
            if (value == allProps[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reverse of syncKey. The one-based value under 390 minus one picks a StyleKey, whose string
     * table entry's position picks the key in allProps. It relies on the stored value being at
     * least 1.
     */
    protected void readPreset(PropertyReader t) {
        this.cacheIndex = t.getInt((short) 390);
        StyleKey info = getWorkbookModel().styleKeys.get(this.cacheIndex - 1);
        this.pattern = allProps[getStringTable().indexOf(info.getEntry())];
    }

    /**
     * Writes cacheIndex as kept by syncKey or readPreset, with no conversion.
     */
    protected void writePreset(PropertyReader t) {
        t.putInt((short) 390, this.cacheIndex);
    }

    /**
     * Codes come in pairs per direction, e.g. 53 and 57 both give diagonalUpStyle, and
     * variantFromCode tells them apart (1 and 4). Corner covers 59 to 62 and center covers 63 and
     * 64. Any other code throws.
     */
    protected GradientStyle styleFromCode(short code) throws XlsException {
        switch (code) {
            case 51:
            case 55:
                return horizontalStyle;
            case 52:
            case 56:
                return verticalStyle;
            case 53:
            case 57:
                return diagonalUpStyle;
            case 54:
            case 58:
                return diagonalDownStyle;
            case 59:
            case 60:
            case 61:
            case 62:
                return fromCornerStyle;
            case 63:
            case 64:
                return fromCenterStyle;
            default:
                throw new XlsException("InvalidArgument");
        }
    }

    /**
     * Example: code 60 gives variant 4, and styleFromCode gives fromCornerStyle, which
     * getStyleCode maps back to 60. Unlisted codes throw just as styleFromCode does.
     */
    protected short variantFromCode(short code) throws XlsException {
        switch (code) {
            case 51:
            case 52:
            case 53:
            case 59:
                return (short) 1;
            case 54:
            case 61:
            case 63:
            case 64:
                return (short) 2;
            case 55:
            case 62:
                return (short) 3;
            case 56:
            case 57:
            case 58:
            case 60:
                return (short) 4;
            default:
                throw new XlsException("InvalidArgument");
        }
    }

    /**
     * Codes 19 to 49 map one-to-one onto the shading keys, and anything else falls through to the
     * superclass lookup.
     */
    @Override
    public PatternKey findPattern(short code) throws XlsException {
        switch (code) {
            case 19:
                return shadingProp19;
            case 20:
                return shadingProp20;
            case 21:
                return shadingProp21;
            case 22:
                return shadingProp22;
            case 23:
                return shadingProp23;
            case 24:
                return shadingProp24;
            case 25:
                return shadingProp25;
            case 26:
                return shadingProp26;
            case 27:
                return shadingProp27;
            case 28:
                return shadingProp28;
            case 29:
                return shadingProp29;
            case 30:
                return shadingProp30;
            case 31:
                return shadingProp31;
            case 32:
                return shadingProp32;
            case 33:
                return shadingProp33;
            case 34:
                return shadingProp34;
            case 35:
                return shadingProp35;
            case 36:
                return shadingProp36;
            case 37:
                return shadingProp37;
            case 38:
                return shadingProp38;
            case 39:
                return shadingProp39;
            case 40:
                return shadingProp40;
            case 41:
                return shadingProp41;
            case 42:
                return shadingProp42;
            case 43:
                return shadingProp43;
            case 44:
                return shadingProp44;
            case 45:
                return shadingProp45;
            case 46:
                return shadingProp46;
            case 47:
                return shadingProp47;
            case 48:
                return shadingProp48;
            case 49:
                return shadingProp49;
            default:
                return super.findPattern(code);
        }
    }

    /**
     * Codes 65 to 88 map one-to-one onto preset tokens, and any other code throws.
     */
    protected GradientPreset presetFromCode(short code) throws XlsException {
        switch (code) {
            case 65:
                return presetGradient65;
            case 66:
                return presetGradient66;
            case 67:
                return presetGradient67;
            case 68:
                return presetGradient68;
            case 69:
                return presetGradient69;
            case 70:
                return presetGradient70;
            case 71:
                return presetGradient71;
            case 72:
                return presetGradient72;
            case 73:
                return presetGradient73;
            case 74:
                return presetGradient74;
            case 75:
                return presetGradient75;
            case 76:
                return presetGradient76;
            case 77:
                return presetGradient77;
            case 78:
                return presetGradient78;
            case 79:
                return presetGradient79;
            case 80:
                return presetGradient80;
            case 81:
                return presetGradient81;
            case 82:
                return presetGradient82;
            case 83:
                return presetGradient83;
            case 84:
                return presetGradient84;
            case 85:
                return presetGradient85;
            case 86:
                return presetGradient86;
            case 87:
                return presetGradient87;
            case 88:
                return presetGradient88;
            default:
                throw new XlsException("InvalidArgument");
        }
    }

    /**
     * Each of the three shape methods does nothing unless the shape is active.
     */
    public void saveTo(Shape sp) {
        if (sp.isActive()) {
            writeAll(sp.getPropertyReader());
        }
    }

    public void restoreFrom(Shape sp) {
        if (sp.isActive()) {
            readFields(sp.getPropertyReader());
        }
    }

    public void syncFrom(Shape sp) {
        if (sp.isActive()) {
            syncFields(sp.getPropertyReader());
        }
    }

    /**
     * Passes applyAll as false, so only properties whose flags are raised are written.
     */
    public void writeAll(PropertyReader t) {
        writeFields(t, false);
    }

    public void writeFields(PropertyReader t, boolean applyAll) {
        // Key 443 carries the enabled state.
        if (applyAll || isFlagEnabled(enabledFlag)) {
            t.setBoolean((short) 443, this.enabled);
        }
        if (applyAll || isFlagEnabled(patternFlag)) {
            // Key 384 records the mode: 0 for clear or an unknown mark, 1 for preset (plus index
            // 390 and name 391), 4, 5 or 6 for gradients, 2 for pattern and 3 for image.
            if (this.patternMark == clearMark) {
                t.setInt((short) 384, 0);
            } else if (this.patternMark == setMark) {
                writePreset(t);
                t.setInt((short) 384, 1);
                t.setString((short) 391, getPresetName());
            } else if (this.patternMark == gradientMode) {
                // 4 is written first and then replaced by 5 for corner or 6 for center gradients,
                // so every other style keeps 4.
                t.setInt((short) 384, 4);
                if (getStyle() == fromCornerStyle) {
                    t.setInt((short) 384, 5);
                }
                if (getStyle() == fromCenterStyle) {
                    t.setInt((short) 384, 6);
                }
                // The gradient details go through a StrategyRegistry, and new Color(int) treats
                // the stored ints as opaque RGB values.
                StrategyRegistry gradientParams = new StrategyRegistry();
                gradientParams.setFillType(FillType.Gradient);
                gradientParams.setShadingType(getShadingType());
                gradientParams.setGradientStyle(toExcelGradientStyle(getStyle()));
                gradientParams.setGradientColorType(toExcelGradientType(getType()));
                gradientParams.setShadingVariant(shadingVariantOf((int) getVariant()));
                gradientParams.setColor1(new Color(this.color1));
                gradientParams.setColor2(new Color(this.color2));
                gradientParams.writeTo(t);
            } else if (this.patternMark == patternMode) {
                t.setInt((short) 384, 2);
            } else if (this.patternMark == imageMode) {
                t.setInt((short) 384, 3);
            } else {
                t.setInt((short) 384, 0);
            }
        }
        if (applyAll || isFlagEnabled(bgColorFlag)) {
            t.setInt((short) 385, this.color1);
        }
        if (applyAll || isFlagEnabled(fgColorFlag)) {
            t.setInt((short) 387, this.color2);
        }
        // The angle is written under two keys, but readFields and syncFields read only 386.
        if (applyAll || isFlagEnabled(angleProp)) {
            t.setDouble((short) 386, this.angle);
            t.setDouble((short) 388, this.angle);
        }
    }

    /**
     * Every flag is raised first, so a later writeFields writes back everything that was read. The
     * colour ints are taken raw and keep their stored form.
     */
    public void readFields(PropertyReader t) {
        setFlagBoth(enabledFlag, true);
        setFlagBoth(patternFlag, true);
        setFlagBoth(autoFlag, true);
        setFlagBoth(fgColorFlag, true);
        setFlagBoth(bgColorFlag, true);
        setFlagBoth(angleProp, true);
        this.enabled = t.getBoolean((short) 443);
        this.color1 = t.getInt((short) 385);
        this.color2 = t.getInt((short) 387);
        // Only 0 to 7 are mapped, with 5 and 6 written for corner and center gradients; any other
        // stored value leaves patternMark as it was.
        switch (t.getInt((short) 384)) {
            case 0:
                this.patternMark = clearMark;
                break;
            case 1:
                readPreset(t);
                this.patternMark = setMark;
                break;
            case 2:
                this.patternMark = patternMode;
                break;
            case 3:
                this.patternMark = imageMode;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                this.patternMark = gradientMode;
                break;
        }
        this.angle = t.getDouble((short) 386);
    }

    /**
     * A raised flag stays raised only when the local value equals the reader's, e.g. color1 = 5
     * against a stored 7 lowers bgColorFlag. Flags that are already lowered are left untouched.
     */
    public void syncFields(PropertyReader t) {
        if (isFlagEnabled(enabledFlag)) {
            setFlagBoth(enabledFlag, this.enabled == t.getBoolean((short) 443));
        }
        int bg1 = t.getInt((short) 385);
        int bg2 = t.getInt((short) 387);
        if (isFlagEnabled(autoFlag)) {
            // autoFlag stays raised when isBgColorEmpty agrees with whether either stored colour
            // is a valid reference.
            setFlagBoth(autoFlag, isBgColorEmpty() == (RefUtil.isValidRef(getWorkbook(), bg1) || RefUtil.isValidRef(getWorkbook(), bg2)));
        }
        if (isFlagEnabled(bgColorFlag)) {
            setFlagBoth(bgColorFlag, this.color1 == bg1);
        }
        if (isFlagEnabled(fgColorFlag)) {
            setFlagBoth(fgColorFlag, this.color2 == bg2);
        }
        // The pattern is compared only when the reader holds 0; for other values patternFlag keeps
        // its state.
        switch (t.getInt((short) 384)) {
            case 0:
                if (isFlagEnabled(patternFlag)) {
                    setFlagBoth(patternFlag, this.patternMark == clearMark);
                    break;
                }
                break;
        }
        if (isFlagEnabled(angleProp)) {
            setFlagBoth(angleProp, this.angle == t.getDouble((short) 386));
        }
    }

    /**
     * The string table is shared through the workbook model, so preset indexes are only meaningful
     * inside one workbook.
     */
    protected CommandType getStringTable() {
        return getWorkbookModel().stringTable;
    }

    /**
     * Any unmatched value, null included, falls back to horizontalStyle.
     */
    public static GradientStyle toInternalStyle(ExcelGradientStyle s) {
        if (s == ExcelGradientStyle.Horizontal) {
            return horizontalStyle;
        }
        if (s == ExcelGradientStyle.Vertical) {
            return verticalStyle;
        }
        if (s == ExcelGradientStyle.Diagonl_Up) {
            return diagonalUpStyle;
        }
        if (s == ExcelGradientStyle.Diagonl_Down) {
            return diagonalDownStyle;
        }
        if (s == ExcelGradientStyle.From_Corner) {
            return fromCornerStyle;
        }
        if (s == ExcelGradientStyle.From_Center) {
            return fromCenterStyle;
        }
        return horizontalStyle;
    }

    /**
     * reservedStyle, null and any unknown token all map to Horizontal.
     */
    public static ExcelGradientStyle toExcelGradientStyle(GradientStyle s) {
        if (s == horizontalStyle) {
            return ExcelGradientStyle.Horizontal;
        }
        if (s == verticalStyle) {
            return ExcelGradientStyle.Vertical;
        }
        if (s == diagonalUpStyle) {
            return ExcelGradientStyle.Diagonl_Up;
        }
        if (s == diagonalDownStyle) {
            return ExcelGradientStyle.Diagonl_Down;
        }
        if (s == fromCornerStyle) {
            return ExcelGradientStyle.From_Corner;
        }
        if (s == fromCenterStyle) {
            return ExcelGradientStyle.From_Center;
        }
        return ExcelGradientStyle.Horizontal;
    }

    /**
     * A null or unknown type maps to TwoColor.
     */
    public static GradientColorType toExcelGradientType(GradientType value) {
        if (value == oneColorType) {
            return GradientColorType.OneColor;
        }
        if (value == twoColorType) {
            return GradientColorType.TwoColor;
        }
        if (value == presetType) {
            return GradientColorType.Preset;
        }
        return GradientColorType.TwoColor;
    }

    /**
     * Only 1 to 4 are mapped; any other number, e.g. 0, gives ShadingVariants_1.
     */
    public static ParameterKind shadingVariantOf(int value) {
        if (value == 1) {
            return ParameterKind.ShadingVariants_1;
        }
        if (value == 2) {
            return ParameterKind.ShadingVariants_2;
        }
        if (value == 3) {
            return ParameterKind.ShadingVariants_3;
        }
        if (value == 4) {
            return ParameterKind.ShadingVariants_4;
        }
        return ParameterKind.ShadingVariants_1;
    }

    /**
     * Passed unchanged into the gradient parameters built by writeFields.
     */
    public ParamType getShadingType() {
        return this.shadingType;
    }
}
