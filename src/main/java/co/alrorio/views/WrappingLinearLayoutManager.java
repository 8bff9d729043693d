package co.alrorio.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical list manager that measures its rows, so a wrap_content list inside a scrolling page
 * takes the height of all its rows.
 */
public class WrappingLinearLayoutManager extends LinearLayoutManager {

    public WrappingLinearLayoutManager(Context context) {
        super(context);
        setAutoMeasureEnabled(true);
    }
}
