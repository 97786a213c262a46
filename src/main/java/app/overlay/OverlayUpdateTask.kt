/*
 * Applies one brightness update from an intent to DrawOverAppsService. It reads the brightness and
 * blue filter extras and turns them into two overlay alphas and, given write-settings permission,
 * a system screen brightness. With overlay permission it registers the pause and resume receivers
 * once, inflates and adds the orange and gray overlay views when either is missing, and then sets
 * both alphas. Without overlay permission on API 23 and above, nothing changes.
 */
package app.overlay

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import net.alnolor.nightscreen.R
import net.alnolor.nightscreen.service.DrawOverAppsService

class OverlayUpdateTask(val service: DrawOverAppsService, val intent: Intent) : Runnable {
    override fun run() {
        // Missing extras default to brightness 0 and the filter off.
        service.brightness = intent.getIntExtra("extra_brightness_value", 0)
        service.active = intent.getBooleanExtra("extra_blue_filter", false)
        // Above 200 the system brightness is raised, below it the gray overlay dims the screen
        val brightnessOffset = service.brightness - 200
        val androidVersion = Build.VERSION.SDK_INT
        // Below API 23 overlay permission is granted at install, and the short-circuit keeps
        // Settings.canDrawOverlays from being called there.
        if (androidVersion < 23 || Settings.canDrawOverlays(service)) {
            // The flag keeps the two receivers from being registered twice across repeated
            // updates.
            if (!service.receiversRegistered) {
                service.registerReceiver(service.pauseReceiver, IntentFilter("net.alnolor.nightscreen.action.pause"))
                service.registerReceiver(service.resumeReceiver, IntentFilter("net.alnolor.nightscreen.action.play"))
            }
            service.receiversRegistered = true
            // Gray alpha grows linearly as brightness falls below 200: brightness 100 gives 100 /
            // 200 * 0.82 = 0.41, and brightness 0 gives the maximum 0.82.
            service.secondaryAlpha = if (brightnessOffset >= 0) 0.0f else -brightnessOffset.toFloat() / 200.0f * 0.82f
            // Orange alpha shrinks as brightness rises: brightness 150 gives 0.35 * (1 - 150 / 300
            // / 1.2) ≈ 0.204, and it is zero whenever the filter is off.
            service.primaryAlpha = if (service.active) 0.35f * (1.0f - service.brightness.toFloat() / 300.0f / 1.2f) else 0.0f
            if (androidVersion < 23 || Settings.System.canWrite(service.applicationContext)) {
                // Offset 50 gives 50 * 255 / 100 = 127.5, truncated to 127; offset 100 reaches
                // 255, and larger offsets leave the range, so the write below is skipped.
                val brightnessValue = if (brightnessOffset < 0) 0 else (brightnessOffset * 255 / 100.0f).toInt()
                if (brightnessValue in 0..255) {
                    Settings.System.putInt(service.contentResolver, "screen_brightness", brightnessValue)
                }
            }
            // layoutFlags is widened and updateLayoutParams is called before both views are added
            // with the same service.layoutParams.
            if (service.primaryOverlay == null || service.secondaryOverlay == null) {
                service.layoutFlags = service.layoutFlags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                service.updateLayoutParams()

                val layoutInflaterService = (service.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                service.primaryOverlay = layoutInflaterService.inflate(R.layout.overlay_orange_view, null)
                if (androidVersion >= 26 && service.primaryOverlay != null) {
                    service.primaryOverlay!!.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                }

                service.secondaryOverlay = layoutInflaterService.inflate(R.layout.overlay_gray_view, null)
                service.lastOrientation = service.resources.configuration.orientation
                service.windowManager?.addView(service.primaryOverlay, service.layoutParams)
                service.windowManager?.addView(service.secondaryOverlay, service.layoutParams)
            }
            if (service.secondaryOverlay != null) {
                service.secondaryOverlay!!.alpha = service.secondaryAlpha.toFloat()
            }
            if (service.primaryOverlay != null) {
                service.primaryOverlay!!.alpha = service.primaryAlpha.toFloat()
            }
        }
        return
    }
}
