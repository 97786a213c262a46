/*
 * Handles the brightness seek bar of FullscreenActivity. Each progress change and each touch start
 * posts an overlay task onto the activity's handler. Releasing the bar posts SaveSettingsTask and
 * may then build and show a rating prompt. The prompt appears only when all of these hold:
 * activity.feedbackPrompt exists, its preferences don't hold rate_disabled, a usable network is
 * found, and both the launch count and the days since first launch meet the prompt's thresholds.
 * The inflated dialog views are stored back on feedbackPrompt, where the rating listeners reach
 * them.
 */
package app.brightness

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView

import java.util.concurrent.TimeUnit

import timber.log.Timber
import net.alnolor.nightscreen.R
import net.alnolor.nightscreen.ui.FullscreenActivity
import app.rating.LaterClickListener
import app.rating.NeverClickListener
import app.rating.RateNowClickListener
import app.rating.RatingChangeListener

class BrightnessSeekListener(val activity: FullscreenActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Recomputed on every change, so seekBarControlled drops to false as soon as either the
        // settings-write or the overlay permission is missing.
        activity.seekBarControlled = activity.canWriteSettings && activity.canDrawOverlays
        // A ResetOverlayTask is posted for each progress step, so dragging queues one task per
        // value change instead of running overlay work inside the callback.
        activity.handler.post(ResetOverlayTask(activity))
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        val handler: Handler
        val runnable: Runnable
        // With both permissions, the overlay state is persisted as active in preferences named
        // after the package, and both flags are raised before ResetOverlayStateTask runs.
        // Otherwise the blue filter checkbox is unchecked and only RefreshTask is posted.
        if (activity.canDrawOverlays && activity.canWriteSettings) {
            val sharedPreferences = activity.applicationContext.getSharedPreferences(activity.applicationContext.packageName, Context.MODE_PRIVATE)
            sharedPreferences.edit().putString("overlay_state_prefs", "OVERLAY_STATE_ACTIVE").apply()
            activity.seekBarControlled = true
            activity.blueFilterToggled = true
            handler = activity.handler
            runnable = ResetOverlayStateTask(activity)
        } else {
            activity.binding.blueFilterCheckBox.isChecked = false
            handler = activity.handler
            runnable = RefreshTask(activity)
        }
        // Posting to the handler runs the chosen task after this callback returns, on the
        // handler's thread.
        handler.post(runnable)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Settings are queued for saving on every release, before any check that can end the
        // method early.
        activity.handler.post(SaveSettingsTask(activity))
        val rateDialog = activity.feedbackPrompt
        // preferences is asserted non-null here, so a prompt without preferences throws instead of
        // returning.
        if (rateDialog == null || rateDialog.preferences!!.getBoolean("rate_disabled", false)) {
            return
        }
        val context = rateDialog.context
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // networkAvailable starts true only so it can be copied into networkAvail on success; the
        // assignment after the version check then overwrites it, so the final value is true only
        // when a usable network was confirmed.
        var networkAvailable = true
        var networkAvail = false
        if (connectivityManager == null) {
            Timber.d("update_status: Network is available : FALSE ")
            networkAvailable = false
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val activeNetwork = connectivityManager.activeNetwork
                var caps = connectivityManager.getNetworkCapabilities(activeNetwork)

                // Counts only cellular, Wi-Fi and Ethernet transports as a usable
                // network.
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    Timber.d("update_status: Network is available : FALSE ")
                } else {
                    networkAvail = networkAvailable
                }
            } else {
                // Before Android Q the activeNetworkInfo connection state is consulted; any
                // exception is logged and leaves the network treated as unavailable.
                try {
                    val activeNetworkInfo = connectivityManager.activeNetworkInfo
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                        Timber.d("update_status: Network is available : true")
                        networkAvail = networkAvailable
                    }
                } catch (exception: Exception) {
                    Timber.d("update_status: %s", exception.message)
                }

                if (!networkAvail) {
                    Timber.d("update_status: Network is available : FALSE ")
                }
            }

            networkAvailable = networkAvail
        }

        // The +1 counts the current launch: with minLaunchesUntilInquiry 3, launchCount 2 already
        // qualifies.
        if (networkAvailable && rateDialog.launchCount + 1 >= rateDialog.minLaunchesUntilInquiry) {
            // toDays truncates, so a first launch 6.9 days ago counts as 6 and misses a
            // minDaysUntilInquiry of 7.
            if (TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - rateDialog.firstLaunchTime) >= rateDialog.minDaysUntilInquiry) {
                // The dialog is built against the CustomDialog theme, while its layout is inflated
                // from the unthemed context.
                val themedContext = ContextThemeWrapper(context, R.style.CustomDialog)
                val alertBuilder = AlertDialog.Builder(themedContext)
                val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // A fresh view set is inflated on each qualifying release and replaces the one
                // stored on feedbackPrompt.
                rateDialog.dialogView = layoutInflater.inflate(R.layout.rate_app_dialog, null) as View
                val title = if (rateDialog.title != null) rateDialog.title else "How much do you like our app?"
                rateDialog.textContent = rateDialog.dialogView!!.findViewById<View>(R.id.text_content) as TextView
                rateDialog.textContent?.text = title


                rateDialog.ratingBar = rateDialog.dialogView!!.findViewById<View>(R.id.ratingBar) as RatingBar
                rateDialog.tvNever = rateDialog.dialogView!!.findViewById<View>(R.id.tv_never) as TextView
                rateDialog.tvLater = rateDialog.dialogView!!.findViewById<View>(R.id.tv_later) as TextView
                rateDialog.tvRate = rateDialog.dialogView!!.findViewById<View>(R.id.tv_rate) as TextView
                // The rating listener receives the prompt object rather than the view, so it works
                // through the fields assigned here.
                rateDialog.ratingBar!!.onRatingBarChangeListener  = RatingChangeListener(rateDialog)

                // An accentColor of -1 leaves the rating bar untinted; any other value tints
                // layers 1 and 2 of its progress drawable with SRC_ATOP.
                if (rateDialog.accentColor != -1) {
                    val drawable = rateDialog.ratingBar!!.progressDrawable as LayerDrawable
                    drawable.getDrawable(1).setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(rateDialog.accentColor, BlendModeCompat.SRC_ATOP))
                    drawable.getDrawable(2).setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(rateDialog.accentColor, BlendModeCompat.SRC_ATOP))
                }

                // Each of the three buttons is shown and wired to its click listener only when its
                // show flag is set, and is removed from layout with GONE otherwise.
                if (rateDialog.showRate) {
                    rateDialog.tvRate!!.visibility = View.VISIBLE
                    if (!TextUtils.isEmpty(null as CharSequence?)) {
                        rateDialog.tvRate!!.text = null
                    }
                    rateDialog.tvRate!!.setOnClickListener(RateNowClickListener(rateDialog))
                } else {
                    rateDialog.tvRate!!.visibility = View.GONE
                }

                if (rateDialog.showNever) {
                    rateDialog.tvNever!!.visibility = View.VISIBLE
                    if (!TextUtils.isEmpty(null as CharSequence?)) {
                        rateDialog.tvNever!!.text = null
                    }
                    rateDialog.tvNever!!.setOnClickListener(NeverClickListener(rateDialog))
                } else {
                    rateDialog.tvNever!!.visibility = View.GONE
                }

                if (rateDialog.showLater) {
                    rateDialog.tvLater!!.visibility = View.VISIBLE
                    if (!TextUtils.isEmpty(null as CharSequence?)) {
                        rateDialog.tvLater!!.text = null
                    }
                    rateDialog.tvLater!!.setOnClickListener(LaterClickListener(rateDialog))
                } else {
                    rateDialog.tvLater!!.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(null as CharSequence?)) {
                    alertBuilder.setTitle(null as CharSequence?)
                }

                rateDialog.alertDialog = alertBuilder.create()
                // A transparent window background lets the inflated layout supply the dialog's
                // visible shape.
                val dialogWindow = rateDialog.alertDialog!!.window
                if (dialogWindow != null) {
                    dialogWindow.setBackgroundDrawableResource(android.R.color.transparent)
                }

                // The view is set after create with zero spacing on all four sides, so no padding
                // surrounds the custom layout.
                rateDialog.alertDialog!!.setView(rateDialog.dialogView, 0, 0, 0, 0)
                val alertDialogWindow = rateDialog.alertDialog!!.window
                if (alertDialogWindow != null) {
                    // Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog
                    // undimmed.
                    alertDialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                }

                rateDialog.alertDialog!!.show()
            }
        }
    }
}
