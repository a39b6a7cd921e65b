package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Class that acts as the container for the list of views of history states
 */
public class HistoryView extends ScrollView
{
    /**
     * Used for XML inflation; adds no behaviour to ScrollView.
     */
    public HistoryView(Context context, AttributeSet attr)
    {
        super(context, attr);
    }
}
