/*
 * Indexed view over a TimeoutSetting array; getItem returns null for out-of-range indexes and
 * casts items to CommandParams.
 */
package com.norrilin;

public class ParamArray extends TimeoutSetting {
    TimeoutSetting[] items;

    public int size() {
        return items.length;
    }

    public CommandParams getItem(int index) {
        if (index<0||index>=items.length)
            return null;
        return (CommandParams)items[index];
    }
}
