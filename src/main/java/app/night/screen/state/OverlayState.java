/*
 * Lists the three states that the activity, the service and the notification receivers move the
 * overlay between.
 */
package app.night.screen.state;

/**
 * State of the overlay, stored by name under "overlay_state_prefs". AlarmPlayPauseReceiver switches
 * on the ordinals, so the order is fixed: active, paused, disabled.
 */
public enum OverlayState {
    OVERLAY_STATE_ACTIVE,
    OVERLAY_STATE_PAUSED,
    OVERLAY_STATE_DISABLED
}
