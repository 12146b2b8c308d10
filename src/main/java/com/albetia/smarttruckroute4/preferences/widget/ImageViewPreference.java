/*
 * Persists the full resource name of an image and shows that image in a layout view whose id comes
 * from the imageViewId XML attribute. setImageResource converts a resource id to its name, and
 * setResourceName stores, persists and announces it, which triggers a rebind. onBindViewHolder
 * turns the name back into a drawable id and draws it, faded when the preference is disabled.
 */
package com.albetia.smarttruckroute4.preferences.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class ImageViewPreference extends Preference {

    /**
     * Read once in the attribute-taking constructors. It stays 0 when the preference is built from
     * a Context alone.
     */
    public int imageViewId;
    public String resourceName;

    public ImageViewPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        imageViewId = readImageViewId(attrs, null, "imageViewId");
    }

    public ImageViewPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageViewId = readImageViewId(attrs, null, "imageViewId");
    }

    public ImageViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageViewId = readImageViewId(attrs, null, "imageViewId");
    }

    public ImageViewPreference(Context context) {
        super(context);
    }

    /**
     * Returns 0 when attrs is null or the attribute is absent, so 0 is what the constructors store
     * when no view id is given.
     */
    public static int readImageViewId(AttributeSet attrs, String namespace, String name) {
        int result = 0;
        if (attrs != null) {
            result = attrs.getAttributeResourceValue(null, name, 0);
        }
        return result;
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    /**
     * A null default falls back to the previously persisted string. If that is also null,
     * setResourceName ignores it and no image name is set.
     */
    @Override
    public void onSetInitialValue(Object defaultValue) {
        setResourceName(defaultValue == null ? getPersistedString(null) : (String) defaultValue);
    }

    public void setImageResource(int resourceId) {
        try {
            Context context = getContext();
            if (context != null) {
                setResourceName(context.getResources().getResourceName(resourceId));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null is ignored, so the name cannot be cleared through this method. An equal name returns
     * without persisting or notifying, which avoids redundant writes and rebinds.
     */
    public final void setResourceName(String value) {
        if (value == null) {
            return;
        }
        boolean changed = resourceName == null || !resourceName.equals(value);
        if (changed) {
            resourceName = value;
            persistString(resourceName);
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        ImageView imageView = (ImageView) holder.findViewById(imageViewId);
        if (imageView == null) {
            return;
        }

        int drawableId;
        // Because getIdentifier is called with a null type and package, the name must be in the
        // fully qualified form that getResourceName returns. A 0 result leaves the view's current
        // image untouched.
        drawableId = resourceName == null || getContext() == null ? 0
                : getContext().getResources().getIdentifier(resourceName, null, null);
        if (drawableId != 0) {
            if (isEnabled()) {
                imageView.setImageResource(drawableId);
            } else {
                // Disabled preferences show a faded copy of the image
                final Drawable drawable = ContextCompat.getDrawable(imageView.getContext(), drawableId);
                if (drawable != null) {
                    // An alpha of 31 out of 255 gives roughly 12% opacity. mutate keeps this alpha
                    // from carrying over to other drawables loaded from the same resource.
                    final int alpha = 31;
                    drawable.mutate()
                            .setAlpha(alpha);
                    imageView.setImageDrawable(drawable);
                }
                else {
                    imageView.setImageDrawable(null);
                }
            }
        }
    }

}
