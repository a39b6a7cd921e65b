/*
 * Button that applies the app's button background, on-primary text color and 5 dip padding in
 * code, and can show a tinted 20 dip icon left of its text.
 */
package com.WelraNo.Doodledroid.Views.Controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.R;

public class TextAndIconButton extends AppCompatButton {
    public TextAndIconButton(Context context) {
        this(context, null);
    }

    public TextAndIconButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextAndIconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        // These calls run after super reads XML attributes, so they replace any background, text
        // color or padding given there.
        super(context, attrs, defStyleAttr);

        setBackgroundResource(R.drawable.dd_button);
        setTextColor(getResources().getColor(R.color.colorOnPrimary));

        setPadding(
                DoodleManager.dipToPx(5),
                DoodleManager.dipToPx(5),
                DoodleManager.dipToPx(5),
                DoodleManager.dipToPx(5));
    }

    public void setIconDrawableResId(int id) {
        if (id != 0) {
            Drawable img = (getContext()).getResources().getDrawable(id);
            // setCompoundDrawables uses the drawable's own bounds, so a 20 dip square is set here;
            // id 0 leaves the button unchanged.
            img.setBounds(0, 0, DoodleManager.dipToPx(20), DoodleManager.dipToPx(20));

            // Drawable.setTint exists only from API 21, so older devices show the icon untinted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                img.setTint(getResources().getColor(R.color.colorOnPrimary));
            }

            setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            setCompoundDrawables(img, null, null, null);

            setCompoundDrawablePadding(DoodleManager.dipToPx(5));
        }
    }
}
