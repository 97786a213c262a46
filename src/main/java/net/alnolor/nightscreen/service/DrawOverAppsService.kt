/*
 * Keeps two overlay views drawn over other apps and manages screen brightness while they are
 * shown, running as a foreground service with a notification. Each start posts an
 * OverlayUpdateTask, which receives this service and the start intent, to the main looper. Pause
 * and resume broadcasts switch the overlays between hidden and their stored alphas, set
 * brightness, write the state string under "overlay_state_prefs" in the package-named
 * SharedPreferences, and refresh the notification. Orientation changes rebuild the layout params
 * and apply them to both views. onDestroy restores brightness, records the disabled state,
 * unregisters receivers, removes the views and broadcasts a stop action.
 */
package net.alnolor.nightscreen.service

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import app.overlay.OverlayUpdateTask
import app.core.base.util.BrightnessUtils
import app.night.screen.state.OverlayState

/**
 * Sensor readings are only logged, and the fields below hold the overlay and brightness state that
 * the receivers and lifecycle callbacks share.
 */
class DrawOverAppsService : Service(), SensorEventListener {
    var primaryOverlay: View? = null
    var secondaryOverlay: View? = null
    /**
     * Resume reapplies these alphas, and pause sets the views to 0 without changing these fields,
     * so a pause followed by a resume brings back the previous look.
     */
    var primaryAlpha = 0.0f
    var secondaryAlpha = 0.0f
    /**
     * Resume passes brightness - 200 to adjustBrightness, so a value of 230 sends 30 and a value
     * of 150 sends -50.
     */
    var brightness = 0
    var active = false
    /**
     * Stays 0 unless onCreate reads it, and reads -1 when the key is absent, so onDestroy writes
     * it back only for values from 0 to 255.
     */
    var defaultBrightness = 0
    /**
     * onDestroy unregisters the receivers only when this is true, and clears it first so a second
     * call skips unregistering.
     */
    var receiversRegistered = false

    /** Orientation handling  */
    var windowManager: WindowManager? = null
    /**
     * Must be set by updateLayoutParams before any read, since reading a lateinit property before
     * it is set throws.
     */
    lateinit var layoutParams: WindowManager.LayoutParams
    /**
     * Null until the first orientation change is handled, so that first change always resizes the
     * overlays.
     */
    var lastOrientation: Int? = null

    /** Overlay handling  */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Android O and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps.
     */
    val windowType: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    else
        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
    /**
     * Passed unchanged into every LayoutParams that updateLayoutParams builds.
     */
    var layoutFlags: Int = 1848

    /** Receiver for pause events  */
    val pauseReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            /** Remember paused state  */
            val prefs = context.getSharedPreferences(context.packageName, 0)
            val editor = prefs.edit()
            // The pause receiver, the resume receiver and onDestroy all write this key, so the
            // last one to run sets the stored state.
            editor.putString(
                "overlay_state_prefs",
                "OVERLAY_STATE_PAUSED"
            )
            editor.apply()
            // Hiding by alpha leaves the views attached, so resume only has to restore their
            // alphas.
            primaryOverlay?.alpha = 0f
            secondaryOverlay?.alpha = 0f
            // Brightness goes back to the default only when it is currently lower, for example a
            // default of 180 with a current value of 40 gives manual mode at 180.
            if (BrightnessUtils.getBrightness(applicationContext) < defaultBrightness) {
                BrightnessUtils.setBrightnessMode(
                    applicationContext,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )
                BrightnessUtils.setBrightness(applicationContext, defaultBrightness)
            }
            /** Put a paused notification on notification bar  */
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Uses the same id as startForeground and the cancel in onDestroy, so it replaces the
            // service notification, with true marking the paused form.
            notificationManager.notify(
                12466,
                BrightnessUtils.buildNotification(applicationContext, true)
            )
        }
    }

    /** Receiver for resume events  */
    val resumeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            /** Remember resumed state  */
            val prefs = context.getSharedPreferences(context.packageName, 0)
            val editor = prefs.edit()
            editor.putString(
                "overlay_state_prefs",
                "OVERLAY_STATE_ACTIVE"
            )
            editor.apply()
            primaryOverlay?.alpha = primaryAlpha
            secondaryOverlay?.alpha = secondaryAlpha
            /** Switch to manual brightness mode, then lower brightness  */
            BrightnessUtils.setBrightnessMode(
                applicationContext,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
            // The value depends on the brightness field, which is unchanged by a pause, so every
            // resume sets the same level.
            BrightnessUtils.setBrightness(
                applicationContext,
                BrightnessUtils.adjustBrightness(brightness - 200)
            )
            /** Put an active notification on notification bar  */
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(
                12466,
                BrightnessUtils.buildNotification(applicationContext, false)
            )
        }
    }

    /** Overlay is sized to 125% of the screen in both directions  */
    fun updateLayoutParams() {
        // A 1080 by 2340 screen gives a 1350 by 2925 overlay, which is recomputed from the current
        // metrics so it follows rotation.
        val currentScreenWidth =
            (applicationContext.resources.displayMetrics.widthPixels * 1.25).toInt()
        val currentScreenHeight =
            (applicationContext.resources.displayMetrics.heightPixels * 1.25).toInt()
        // Each call builds a new params object, and views already added pick it up only through
        // updateViewLayout.
        layoutParams = WindowManager.LayoutParams(
            currentScreenWidth,
            currentScreenHeight,
            windowType,
            layoutFlags,
            PixelFormat.TRANSLUCENT
        )
    }

    override fun onSensorChanged(event: SensorEvent) {
        Log.e("LUMENS", "value" + event.values[0])
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Configuration changes that keep the same orientation are ignored.
        if (lastOrientation == null || newConfig.orientation != lastOrientation) {
            val primaryView = primaryOverlay
            val secondaryView = secondaryOverlay
            // Nothing is resized unless both views exist, but the orientation is still recorded.
            if (primaryView != null && secondaryView != null) {
                updateLayoutParams()
                windowManager?.updateViewLayout(primaryView, layoutParams)
                windowManager?.updateViewLayout(secondaryView, layoutParams)
            }
            lastOrientation = newConfig.orientation
        }
    }

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // This companion flag is cleared in onDestroy, so other code can tell whether the service
        // is alive.
        isRunning = true
        // The default brightness is read only before Android M or when write-settings permission
        // is granted, otherwise defaultBrightness stays 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(
                applicationContext
            )
        ) {
            val prefs = getSharedPreferences(packageName, 0)
            defaultBrightness = prefs.getInt(
                "brightness_default_prefs",
                -1
            )
            val userBrightnessMode = Settings.System.getInt(
                applicationContext.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
        }
    }

    override fun onDestroy() {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(12466)
        // With a default of 0 or -1, a non-negative current brightness never passes this check, so
        // nothing is restored.
        if (Settings.System.getInt(
                applicationContext.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                0
            ) < defaultBrightness
        ) {
            Settings.System.putInt(
                applicationContext.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
            // Writes only values in the 0 to 255 range, while the mode switch above runs either
            // way.
            if (defaultBrightness >= 0 && defaultBrightness <= 255) Settings.System.putInt(
                this.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                defaultBrightness
            )
        }
        /** clean remembered overlay state  */
        val state = OverlayState.OVERLAY_STATE_DISABLED
        val prefs: SharedPreferences =
            applicationContext.getSharedPreferences(applicationContext.packageName, 0)
        val editor: SharedPreferences.Editor = prefs.edit()
        // Stores the enum name, the same form as the strings the receivers write.
        editor.putString("overlay_state_prefs", state.name)
        editor.apply()
        /*unregister receivers*/
        if (receiversRegistered) {
            receiversRegistered = false
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that exception is ignored so destruction continues.
            try {
                unregisterReceiver(resumeReceiver)
                unregisterReceiver(pauseReceiver)
            } catch (e: IllegalArgumentException) {
            }
        }

        /*remove overlays*/
        primaryOverlay?.let { windowManager?.removeView(it) }
        secondaryOverlay?.let { windowManager?.removeView(it) }
        primaryOverlay = null
        secondaryOverlay = null
        isRunning = false
        // Sent after all cleanup so listeners see the state as disabled.
        applicationContext.sendBroadcast(Intent("net.alnolor.nightscreen.action.stop"))
        super.onDestroy()
    }

    @SuppressLint("InflateParams")
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The notification goes up before the overlay task is posted, keeping the service in the
        // foreground while it works.
        if (startId > 0) {
            startForeground(
                12466,
                BrightnessUtils.buildNotification(this.applicationContext, false)
            )
            // Posting to the main looper runs the task on the UI thread, where views can be
            // changed.
            mainHandler.post(OverlayUpdateTask(this, intent))
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        } else stopSelf()
        // If the system kills the process, it does not recreate the service.
        return START_NOT_STICKY
    }

    /**
     * Binding is refused, so the service can only be used through start commands.
     */
    override fun onBind(inputIntent: Intent?): IBinder? {
        return null
    }

    companion object {
        /**
         * Exposes the flag as a plain static field to Java callers.
         */
        @JvmField
        var isRunning = false
    }
}
