package com.briririo.smarthome.base.wiget.wheelpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.briririo.smarthome.business.liveview.PickerView;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A PickerView whose items come from the layout (wheelData) and whose selection is read and set
 * by position in that list.
 */
public class WheelPicker extends PickerView {

    private final List<String> data = new ArrayList<>();

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelPicker);
        CharSequence[] entries = a.getTextArray(R.styleable.WheelPicker_wheelData);
        a.recycle();
        if (entries != null) {
            for (CharSequence entry : entries) {
                data.add(entry.toString());
            }
        }
        // PickerView rotates the list it is given, so it gets a copy.
        setData(new ArrayList<>(data));
    }

    /**
     * The wheel turns to the item at once; it has no animation.
     */
    public void setSelectedItemPosition(int position, boolean animated) {
        setSelected(data.get(position));
    }

    public int getCurrentItemPosition() {
        return data.indexOf(getCurrentItem());
    }
}
