/*
 * Holds the fill settings of a chart element: a mode (auto, custom or none), a style code, a
 * color, a level and a flag, each marked in a per-key change set when it is set. Setting the code,
 * color or level switches the mode to custom, while setColorAt records defaults that markDefault
 * copies back in. loadFrom reads all five values from a PageSetup and marks every key. applyTo
 * writes back only the changed keys, and only while the object is pending. Copying and new
 * instances are not supported.
 */
package com.selnotia.chart;

import com.selnotia.style.RgbColor;
import com.selnotia.style.StyleBase;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.ShortEnum;
import com.selnotia.util.ValueBase;
import com.selnotia.util.XlsException;

public class FillState extends StyleBase {

    private CodeEnum code;
    private ModeEnum mode;
    private LevelEnum level;
    private RgbColor color = new RgbColor(0);
    /**
     * The flag is written to the page setup whatever the mode.
     */
    private boolean flag;

    /**
     * defaultColor and defaultLevel are the values markDefault restores; setColorAt sets them.
     */
    private RgbColor defaultColor = new RgbColor(0);

    private LevelEnum defaultLevel;

    public static final class KeyKind extends ValueBase.ValueKind {
        private static int counter = 0;

        /**
         * Each call returns the current value and advances one static counter shared by every
         * KeyKind.
         */
        @Override
        public int nextId() { return counter++; }
    }

    public static final class ModeEnum extends ShortEnum {
    }

    public static final class CodeEnum extends ShortEnum {
        public CodeEnum(short code) {
            super(code);
        }
    }

    public static final class LevelEnum extends ShortEnum {
           public LevelEnum(int code) {
            super((short)code);
        }
    }

    public FillState(Workbook book) {
        super(book);
    }

    @Override
    public Mutable newInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const in, CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() {
        super.reset();

        // After reset, color and defaultColor are the same RgbColor object.
        level = defaultLevel = LEVEL_0;
        code = CODE_1;
        mode = MODE_AUTO;

        color = defaultColor = new RgbColor(0);

        flag = false;
    }

    public RgbColor getColor() {
        // The stored color passes through applyColor on every read.
        applyColor(color);
        return color;
    }

    public CodeEnum getCode() {
        return code;
    }

    public ModeEnum getMode() {
        return mode;
    }

    public LevelEnum getLevel(){
        return level;
    }

    public boolean isAuto() {
        return mode == MODE_AUTO;
    }

    public boolean isNone() {
        return mode == MODE_NONE;
    }

    public boolean isFlagged() {
        return flag;
    }

    public void clearFlag() {
        // Restores auto mode and the default color, level and code; the flag field itself is left
        // as it is.
        setMode(MODE_AUTO);
        markDefault();
    }

    public void setColor(RgbColor color) {
        this.color = color;
        // Forces the top byte to 0xff on the caller's object, which is stored as given; e.g.
        // 0x00336699 becomes 0xff336699. setColorRaw stores the value unchanged.
        this.color.setRgb(this.color.getRgb() | 0xff000000);
        markCustom();

        setKeyFlag(COLOR_KEY, true);
    }

    public void setColorRaw(RgbColor color){
        this.color = color;
        markCustom();
        setKeyFlag(COLOR_KEY, true);
    }

    public void markCustom() {
        setMode(MODE_CUSTOM);
    }

    public void markNone() {
        setMode(MODE_NONE);
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
        setKeyFlag(FLAG_KEY, true);
    }

    public void setCode(CodeEnum code) {
        this.code = code;
        markCustom();

        setKeyFlag(CODE_KEY, true);
    }

    public void setLevel(LevelEnum level) {
        this.level = level;
        markCustom();

        setKeyFlag(LEVEL_KEY, true);
    }

    /**
     * Mode changes are recorded under MODE_KEY, which applyTo checks before writing code, color or
     * level.
     */
    public void setMode(ModeEnum mode) {
        this.mode = mode;        
        setKeyFlag(MODE_KEY, true);
    }

    @Override
    public void setKind(ValueBase.ValueKind kind) throws XlsException {
        // Only KeyKind instances are accepted; any other kind raises InvalidArgument.
        if(!(kind instanceof KeyKind))
            throw new XlsException("InvalidArgument");
    }

    void setShortCode(short c) {
        // 0xff selects none mode; any other value is mapped by codeOf and switches to custom.
        if (c == 0xff) {
            markNone();
        }
        else {
            setCode(codeOf(c));
        }
    }

    void setColorAt(RgbColor color, int level) {
        defaultColor = color;
        defaultLevel = levelOf(level);
        // The new defaults take effect at once only when the mode is not custom, so a custom color
        // survives.
        if (isAuto() || isNone())
            markDefault();
    }

    /**
     * Change flags are not touched here, so the restored values are written by applyTo only if
     * their keys were already marked.
     */
    void markDefault() {
        color = defaultColor;
        level = defaultLevel;
        code = CODE_1;
    }

    /**
     * Several raw codes share one constant, and unknown ones fall back to CODE_1; e.g. 4 gives
     * CODE_6 and 2 gives CODE_3.
     */
    public static CodeEnum codeOf(short c) {
        switch (c) {
        case 1:
            return CODE_1;
        case 4:
        case 6:
            return CODE_6;
        case 3:
        case 2:
            return CODE_3;
        case 5:
        case 7:
            return CODE_7;
        case 8:
        case 9:
            return CODE_8;
        }
        return CODE_1;
    }

    /**
     * Rounds down to a step of 15, capped at 45; e.g. 37 gives LEVEL_30, 100 gives LEVEL_45 and
     * any negative value gives LEVEL_0.
     */
    public static LevelEnum levelOf(int level) {
        if(level < 15)
            return LEVEL_0;
        else if(level < 30)
            return LEVEL_15;
        else if(level < 45)
            return LEVEL_30;
        else
            return LEVEL_45;
    }

    public static final KeyKind COLOR_KEY = new KeyKind();
    public static final KeyKind CODE_KEY = new KeyKind();
    public static final KeyKind FLAG_KEY = new KeyKind();
    public static final KeyKind MODE_KEY = new KeyKind();
    public static final KeyKind LEVEL_KEY = new KeyKind();

    public static final CodeEnum CODE_1 = new CodeEnum((short) 1);
    public static final CodeEnum CODE_6 = new CodeEnum((short) 6);
    public static final CodeEnum CODE_3 = new CodeEnum((short) 3);
    public static final CodeEnum CODE_7 = new CodeEnum((short) 7);
    public static final CodeEnum CODE_8 = new CodeEnum((short) 8);

    /**
     * Modes are compared by identity, so only these three instances are meaningful.
     */
    public static final ModeEnum MODE_AUTO = new ModeEnum();
    public static final ModeEnum MODE_CUSTOM = new ModeEnum();
    public static final ModeEnum MODE_NONE = new ModeEnum();

    public static final LevelEnum LEVEL_0 = new LevelEnum(0);
    public static final LevelEnum LEVEL_15 = new LevelEnum(15);
    public static final LevelEnum LEVEL_30 = new LevelEnum(30);
    public static final LevelEnum LEVEL_45 = new LevelEnum(45);

    void applyTo(PageSetup page) {
        // Nothing is written unless pending, and code, color and level are written only when the
        // mode key changed and the mode is custom.
        if (isPending()) {
            if (isChanged(MODE_KEY)) {
                if (isAuto()) {
                    page.setAutomatic();
                }
                else {
                    if (isNone()) {
                        page.setNone();
                    }
                    else {
                        // Custom mode clears the page's automatic flag before each changed value
                        // is written.
                        page.setAutoFlag(false);
                        if (isChanged(CODE_KEY)) {
                            page.setStyleCode(code.getValue());
                        }
                        if (isChanged(COLOR_KEY)) {
                            applyColor(color);
                            page.setColor(color);
                        }
                        if (isChanged(LEVEL_KEY)) {
                            page.setOrientation(level.getValue());
                        }
                    }

                }
            }
            if (isChanged(FLAG_KEY)) {
                page.setFlag(flag);
            }
        }
    }

    void loadFrom(PageSetup page) {
        // Every key is marked, so a following applyTo rewrites all of them.
        setKeyFlag(MODE_KEY, true);
        setKeyFlag(CODE_KEY, true);
        setKeyFlag(COLOR_KEY, true);
        setKeyFlag(LEVEL_KEY, true);
        setKeyFlag(FLAG_KEY, true);

        if(page.isAutomatic()) {
            mode  = MODE_AUTO;
        }else {
            if(page.isNone()) {
                mode  = MODE_NONE;
            }else{
                // Color, level and code are read only in custom mode; in auto and none modes they
                // keep their earlier values.
                mode  = MODE_CUSTOM;
                RgbColor rgb = page.getColor();
                color = new RgbColor(rgb);
                applyColor(color);
                // The orientation is bucketed, so 50 is stored as LEVEL_45.
                level = levelOf(page.getOrientation());
                int g = page.getStyleCode();
                code = codeOf((short)g);
            }
        }
        flag = page.isFlagSet();
    }
}
