/*
 * A ProfileView that drops its focusability, background and padding, so it shows as a plain,
 * non-focusable part of an enclosing layout.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;

import app.home.widget.ProfileView;

public class PersonalProfileItem extends ProfileView
{
    public PersonalProfileItem(Context context)
    {
        // Both shorter constructors chain to the three-argument one, so this setup applies however
        // the view is created, XML included.
        this(context, null);
    }

    public PersonalProfileItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PersonalProfileItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setFocusable(false);
        setBackgroundDrawable(null);
        setPadding(0, 0, 0, 0);
    }
}
