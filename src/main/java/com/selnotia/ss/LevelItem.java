package com.selnotia.ss;

import com.selnotia.enums.ThresholdType;

/**
 * A level of an icon set or a color scale: how its threshold is given and the threshold value.
 */
public class LevelItem {
    public final ThresholdType type;
    public final String value;

    public LevelItem(ThresholdType type, String value) {
        this.type = type;
        this.value = value;
    }
}
