/*
 * Holds the views of the fullscreen layout as final fields, set once through the constructor in
 * the order of its parameters, so callers read them without further lookups.
 */
package app.night.screen.databinding;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/**
 * Views of the activity_fullscreen layout, looked up once by FullscreenActivity.
 */
public final class FullscreenBinding {
    public final RelativeLayout rootView;
    public final CheckBox blueFilterCheckBox;
    /**
     * A tap stops the service and finishes the activity.
     */
    public final ImageView exit;
    public final LinearLayout llFilter;
    public final LinearLayout overlayGreyFilter;
    public final LinearLayout overlayOrangeFilter;
    /**
     * The panel's own container; a tap on it must not reach OutsideClickHandler.
     */
    public final LinearLayout rl;
    /** rl_container: the brightness and filter controls. */
    public final RelativeLayout controlsLayout;
    /** rl_error: shown while a permission is missing. */
    public final LinearLayout permissionErrorLayout;
    /**
     * Outer layout; a tap on it goes to OutsideClickHandler.handle.
     */
    public final RelativeLayout rootLayout;
    /**
     * Its progress is sent to the service as extra_brightness_value; adjustBrightness uses only
     * the part above 200.
     */
    public final SeekBar brightnessSeekBar;
    /**
     * Shown once rating is turned off; a tap shares the app's name and store link.
     */
    public final RelativeLayout shareLayout;

    public FullscreenBinding(RelativeLayout rootView, CheckBox blueFilterCheckBox, ImageView exit,
                             LinearLayout llFilter, LinearLayout overlayGreyFilter, LinearLayout overlayOrangeFilter,
                             LinearLayout rl, RelativeLayout controlsLayout, LinearLayout permissionErrorLayout,
                             RelativeLayout rootLayout, SeekBar brightnessSeekBar, RelativeLayout shareLayout) {
        this.rootView = rootView;
        this.blueFilterCheckBox = blueFilterCheckBox;
        this.exit = exit;
        this.llFilter = llFilter;
        this.overlayGreyFilter = overlayGreyFilter;
        this.overlayOrangeFilter = overlayOrangeFilter;
        this.rl = rl;
        this.controlsLayout = controlsLayout;
        this.permissionErrorLayout = permissionErrorLayout;
        this.rootLayout = rootLayout;
        this.brightnessSeekBar = brightnessSeekBar;
        this.shareLayout = shareLayout;
    }
}
