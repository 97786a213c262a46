/*
 * Runs the full-screen control panel for a screen-dimming overlay that DrawOverAppsService draws.
 * On creation it marks the overlay active, binds the layout and checks the write-settings and
 * draw-over-apps permissions, then shows either the controls or an error panel. Each resume with
 * both permissions starts the service with the saved brightness and filter extras and records the
 * current system brightness. It maps between seek bar progress and the system setting, where 200
 * to 300 covers brightness 0 to 255, and a content observer keeps the seek bar in step with
 * changes made elsewhere. On stop it saves the progress and filter choice, and after an explicit
 * exit it stops the service and restores the earlier brightness.
 */
package net.alnolor.nightscreen.ui;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.night.screen.state.OverlayState;
import app.night.screen.databinding.FullscreenBinding;
import app.night.screen.feedback.FeedbackPrompt;
import app.brightness.BrightnessObserverTask;
import app.brightness.BrightnessSeekListener;
import app.brightness.ApplyAndSaveTask;
import app.brightness.ResetFlagTask;
import app.brightness.WriteSettingsListener;
import app.brightness.OverlayPermissionListener;

import net.alnolor.nightscreen.R;
import net.alnolor.nightscreen.service.DrawOverAppsService;

public final class FullscreenActivity extends AppCompatActivity {

    /**
     * Built in onCreate. Every other method dereferences it without a null check, so they rely on
     * onCreate having finished.
     */
    public FullscreenBinding binding;

    /**
     * Set only by exit(). onStop uses it to tell an explicit exit from simply leaving the screen,
     * and only in that case stops the service and restores brightness.
     */
    public boolean exitRequested;

    public FeedbackPrompt feedbackPrompt;

    /**
     * System brightness (0 to 255) that applyBrightnessSettings derives from brightnessProgress.
     * The observer compares each reported value against it to tell this screen's own writes from
     * outside ones.
     */
    public int targetBrightness;

    /**
     * Holds -1 after onResume as a marker that makes applyBrightnessSettings start the service.
     * Otherwise it holds the last outside brightness the observer adopted.
     */
    public int currentBrightness;

    /**
     * Raised by applyBrightnessSettings. While it is set, the observer ignores brightness values
     * that differ from targetBrightness.
     */
    public boolean brightnessUpdating;


    /**
     * Chooses where applyBrightnessSettings reads progress: from the seek bar when true, from the
     * saved preference when false. It starts true only below Android M, and onResume clears it.
     */
    public boolean seekBarControlled = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

    /**
     * Guards both registration calls, so the stop receiver is registered at most once between
     * onResume and onStop.
     */
    public boolean receiverRegistered;
    /**
     * Closes the screen when the stop action is broadcast. exitRequested stays false, so onStop
     * leaves the service running and the brightness untouched.
     */
    public final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Set once the filter checkbox is toggled. It makes later resumes reuse the saved progress
     * instead of deriving it from the system brightness.
     */
    public boolean blueFilterToggled;

    /**
     * True below Android M, which has no overlay permission. checkPermissions overwrites it.
     */
    public boolean canDrawOverlays = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

    public boolean canWriteSettings;

    /**
     * System brightness read at each resume that has both permissions, before this screen writes
     * any. onStop restores it after an exit.
     */
    public int originalBrightness;

    /**
     * Seek bar position: 300 maps to brightness 255, 200 maps to 0, and anything lower also gives
     * a target of 0.
     */
    public int brightnessProgress = 300;

    /**
     * Main-looper handler for the delayed tasks: the task posted on resume, ApplyAndSaveTask and
     * ResetFlagTask.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Taps on any view other than the rl panel go to OutsideClickHandler; taps on the panel itself
     * are ignored.
     */
    public final void onClick(View view) {
        if (view.getId() != R.id.rl) OutsideClickHandler.handle();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle bundle) {
        OverlayState disabled = OverlayState.OVERLAY_STATE_DISABLED;
        super.onCreate(bundle);

        {
            Context applicationContext = getApplicationContext();
            // A missing stored state counts as disabled. Enum.valueOf throws
            // IllegalArgumentException for a stored name that matches no constant.
            String state = applicationContext.getSharedPreferences(applicationContext.getPackageName(), Context.MODE_PRIVATE)
                    .getString("overlay_state_prefs", null);

            // A disabled overlay becomes active when the screen is opened
            if ((state == null ? disabled : OverlayState.valueOf(state)) == disabled) {
                Context applicationContext2 = getApplicationContext();
                OverlayState overlayState = OverlayState.OVERLAY_STATE_ACTIVE;
                SharedPreferences.Editor edit = applicationContext2
                        .getSharedPreferences(applicationContext2.getPackageName(), Context.MODE_PRIVATE)
                        .edit();
                edit.putString("overlay_state_prefs", overlayState.name());
                edit.apply();
            }
        }

        // Clears the window background, so only the inflated layout draws.
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        // Inflated without a parent. Its root must be a RelativeLayout, as the cast below
        // requires.
        View root = getLayoutInflater().inflate(R.layout.activity_fullscreen, null, false);
        // Id of the first required view that is missing from the layout
        int missingId = R.id.blue_filter_chb;
        // Each lookup records its own id first, so a null result leaves the throw at the end
        // naming that view. The last two lookups instead set missingId in their else paths.
        CheckBox blueFilterChb = (CheckBox) root.findViewById(R.id.blue_filter_chb);
        if (blueFilterChb != null) {
            missingId = R.id.exit;
            ImageView exit = (ImageView) root.findViewById(R.id.exit);
            if (exit != null) {
                missingId = R.id.ll_filter;
                LinearLayout llFilter = (LinearLayout) root.findViewById(R.id.ll_filter);
                if (llFilter != null) {
                    missingId = R.id.overlay_grey_filter;
                    LinearLayout overlayGreyFilter = (LinearLayout) root.findViewById(R.id.overlay_grey_filter);
                    if (overlayGreyFilter != null) {
                        missingId = R.id.overlay_orange_filter;
                        LinearLayout overlayOrangeFilter = (LinearLayout) root.findViewById(R.id.overlay_orange_filter);
                        if (overlayOrangeFilter != null) {
                            missingId = R.id.rl;
                            LinearLayout rl = (LinearLayout) root.findViewById(R.id.rl);
                            if (rl != null) {
                                missingId = R.id.rl_container;
                                RelativeLayout rlContainer = (RelativeLayout) root.findViewById(R.id.rl_container);
                                if (rlContainer != null) {
                                    missingId = R.id.rl_error;
                                    LinearLayout rlError = (LinearLayout) root.findViewById(R.id.rl_error);
                                    if (rlError != null) {
                                        RelativeLayout rootLayout = (RelativeLayout) root;
                                        SeekBar seekBarBr = (SeekBar) root.findViewById(R.id.seek_bar_br);
                                        if (seekBarBr != null) {
                                            RelativeLayout share = (RelativeLayout) root.findViewById(R.id.share);
                                            if (share != null) {
                                                // Reached only when all ten looked-up views exist.
                                                // The root is passed twice, once as the binding root
                                                // and once as the root layout.
                                                FullscreenBinding binding = new FullscreenBinding(rootLayout, blueFilterChb,
                                                        exit, llFilter, overlayGreyFilter, overlayOrangeFilter, rl,
                                                        rlContainer, rlError, rootLayout, seekBarBr, share);
                                                this.binding = binding;
                                                setContentView(rootLayout);
                                                // FLAG_LAYOUT_NO_LIMITS lets the window extend past
                                                // the screen bounds, so the layout is not clipped to
                                                // the area inside the system bars.
                                                getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                                                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                                                // checkPermissions also opens the system settings
                                                // page for whatever is missing. Its result listeners
                                                // are registered here in onCreate, before the
                                                // activity starts, which registerForActivityResult
                                                // requires.
                                                if (checkPermissions()) {
                                                    binding.permissionErrorLayout.setVisibility(View.GONE);
                                                    binding.controlsLayout.setVisibility(View.VISIBLE);
                                                } else {
                                                    binding.controlsLayout.setVisibility(View.GONE);
                                                    binding.permissionErrorLayout.setVisibility(View.VISIBLE);
                                                }
                                                return;
                                            }
                                            missingId = R.id.share;
                                        } else {
                                            missingId = R.id.seek_bar_br;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a failed lookup. For example, a layout without seek_bar_br throws an
        // error naming that resource.
        String resourceName = root.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on every resume, so the applyBrightnessSettings call below reads the saved
        // preference rather than the seek bar.
        seekBarControlled = false;

        // Restarts the service unless the overlay is paused, passing the saved progress (default
        // 300) and filter flag (default on).
        if (canWriteSettings && canDrawOverlays) {
            Context applicationContext = getApplicationContext();
            String state = applicationContext.getSharedPreferences(applicationContext.getPackageName(), Context.MODE_PRIVATE)
                    .getString("overlay_state_prefs", null);
            if ((state == null ? OverlayState.OVERLAY_STATE_DISABLED : OverlayState.valueOf(state))
                    != OverlayState.OVERLAY_STATE_PAUSED) {
                int brightnessValue = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("overlay_brightness_value_prefs", 300);

                boolean booleanExtra = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("overlay_filter_prefs", true);

                Context applicationContext2 = this;
                Intent intent = new Intent(applicationContext2, DrawOverAppsService.class);
                intent.putExtra("extra_brightness_value", brightnessValue);
                intent.putExtra("extra_blue_filter", booleanExtra);
                // Uses startForegroundService on Android O and later and startService below it;
                // the inner check repeats the outer one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(applicationContext2, intent);
                    } else {
                        applicationContext2.startService(intent);
                    }
                } else {
                    applicationContext2.startService(intent);
                }
            }
        }

        // Repeats the permission condition to fill the controls from preferences and to make them
        // visible.
        if (canWriteSettings && canDrawOverlays) {
            FullscreenBinding binding = this.binding;
            CheckBox checkBox = binding.blueFilterCheckBox;
            checkBox.setChecked(getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("overlay_filter_prefs", true));

            FullscreenBinding binding2 = this.binding;
            binding2.controlsLayout.setAlpha(1.0f);

            FullscreenBinding binding3 = this.binding;
            binding3.permissionErrorLayout.setVisibility(View.GONE);

            FullscreenBinding binding4 = this.binding;
            binding4.controlsLayout.setVisibility(View.VISIBLE);

            // The share row is shown only once rate_disabled is true; otherwise its visibility is
            // left as the layout set it.
            boolean value = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("rate_disabled", false);
            if (value) {
                FullscreenBinding binding5 = this.binding;
                binding5.shareLayout.setVisibility(View.VISIBLE);
            }

            String string = getString(R.string.support_email);
            // Rebuilt on every resume with the support address. Its settings are assigned after
            // construction, with the automatic prompt switched off.
            FeedbackPrompt feedbackPrompt = new FeedbackPrompt(this, string);
            this.feedbackPrompt = feedbackPrompt;
            feedbackPrompt.googlePlayMessage = getString(R.string.gplay_message);
            feedbackPrompt.promptEnabled = false;
            feedbackPrompt.askForFeedback = true;
            feedbackPrompt.scaleBarSize = 4;
            feedbackPrompt.minLaunchesUntilInquiry = 5;
            feedbackPrompt.minDaysUntilInquiry = 3;

            // Remember the system brightness from before the overlay changes it
            originalBrightness = Settings.System.getInt(getContentResolver(), "screen_brightness", 0);
            // Stored under brightness_default_prefs and overwritten on every resume.
            SharedPreferences.Editor defaultEditor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
            defaultEditor.putInt("brightness_default_prefs", originalBrightness);
            defaultEditor.apply();

            // The progress source depends on whether the filter was toggled or the service is
            // running: the saved preference if so, otherwise the current system brightness.
            if (!seekBarControlled || DrawOverAppsService.isRunning) {
                if ((blueFilterToggled || DrawOverAppsService.isRunning)) {
                    brightnessProgress = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("overlay_brightness_value_prefs", 300);
                } else {
                    // Integer division maps brightness onto 200 to 300. For example, 128 gives
                    // 12800 / 255 = 50, so 250; 255 gives 300; 0 gives 200.
                    brightnessProgress = originalBrightness * 100 / 255 + 200;
                }

                FullscreenBinding binding6 = this.binding;
                binding6.brightnessSeekBar.setProgress(brightnessProgress);

                // -1 makes the applyBrightnessSettings call below start the service with this
                // progress.
                currentBrightness = -1;
                SharedPreferences.Editor progressEditor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                progressEditor.putInt("overlay_brightness_value_prefs", brightnessProgress);
                progressEditor.apply();
            }

            FullscreenBinding binding7 = this.binding;
            // Attached after setProgress above, so that programmatic change is not reported to
            // this listener.
            binding7.brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(this));

            applyBrightnessSettings();
        }

        // Posted 500 ms after every resume, whether or not the permissions are granted.
        handler.postDelayed(new BrightnessObserverTask(this), 500);

        if (!receiverRegistered) {
            registerReceiver(stopReceiver, new IntentFilter("net.alnolor.nightscreen.action.stop"));
            receiverRegistered = true;
        }
    }

    @Override
    public void onStop() {
        // Preferences are saved only when both permissions are held. Without them the older saved
        // values stay.
        if (canWriteSettings && canDrawOverlays) {
            Integer valueOf = brightnessProgress;
            SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
            if (valueOf != null) {
                int intValue = valueOf;
                editor.putInt("overlay_brightness_value_prefs", intValue);
            }
            editor.apply();

            FullscreenBinding binding = this.binding;
            Boolean isChecked = binding.blueFilterCheckBox.isChecked();
            SharedPreferences.Editor editor1 = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
            if (isChecked != null) {
                boolean booleanValue = isChecked;
                editor1.putBoolean("overlay_filter_prefs", booleanValue);
            }
            editor1.apply();

            // Detached on every stop that has both permissions.
            getContentResolver().unregisterContentObserver(brightnessObserver);

            // Only an explicit exit stops the overlay; a plain stop keeps the service running.
            if (exitRequested) {
                stopService(new Intent(this, DrawOverAppsService.class));

                Context applicationContext = getApplicationContext();
                ContentResolver contentResolver = applicationContext.getContentResolver();

                int intValue2 = Settings.System.getInt(contentResolver, "screen_brightness", 0);
                // Restore the brightness the screen had before the overlay dimmed it
                if (intValue2 < originalBrightness) {
                    Context applicationContext2 = getApplicationContext();
                    ContentResolver contentResolver2 = applicationContext2.getContentResolver();
                    // Switches to manual mode before writing, so the restored value is the
                    // brightness in effect rather than being left to automatic adjustment.
                    Settings.System.putInt(contentResolver2, "screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                    int originalBrightness2 = originalBrightness;
                    // Only values within the system range 0 to 255 are written back.
                    boolean isBrightnessAdjustable = originalBrightness2 >= 0 && originalBrightness2 <= 255;

                    if (isBrightnessAdjustable) {
                        ContentResolver resolver = getContentResolver();
                        Settings.System.putInt(resolver, "screen_brightness", originalBrightness2);
                    }
                }

            }
        }

        // The flag is cleared before unregistering. The catch covers a receiver that is no longer
        // registered.
        if (receiverRegistered) {
            receiverRegistered = false;
            try {
                unregisterReceiver(stopReceiver);
            } catch (IllegalArgumentException e) {
                // The receiver was not registered
            }
        }

        super.onStop();
    }

    /**
     * On Android M and later, each missing permission opens its system settings page, and the
     * result goes to a listener. The return value reflects the state at call time, not after the
     * user returns. Because of registerForActivityResult, this must run before the activity
     * starts, as onCreate does.
     */
    public final boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context applicationContext = getApplicationContext();

            boolean canWrite = Settings.System.canWrite(applicationContext);
            this.canWriteSettings = canWrite;

            if (!canWrite) {
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                ActivityResultLauncher<Intent> writeSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new WriteSettingsListener(this));
                writeSettingsLauncher.launch(settingsIntent, null);
            }
        } else {
            canWriteSettings = true;
        }

        // Below Android M, drawing over other apps needs no grant, so the value is true.
        boolean canDraw = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(this) : true;
        boolean overlaysCannotBeDrawn = !canDraw;
        this.canDrawOverlays = !overlaysCannotBeDrawn;

        if (overlaysCannotBeDrawn) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            ActivityResultLauncher<Intent> overlayPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new OverlayPermissionListener(this));
            overlayPermissionLauncher.launch(intent, null);
        }


        return canDrawOverlays && canWriteSettings;

    }

    /**
     * Sends a plain-text message with a subject, the app name and its store link through the
     * system chooser.
     */
    public final void share(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " \n" + "https://play.google.com/store/apps/details?id=net.alnolor.nightscreen");
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Marks the exit before finishing, so onStop stops the service and restores brightness.
     */
    public final void exit(View view) {
        exitRequested = true;
        finish();
    }

    /**
     * The flag makes later resumes keep the saved progress. The apply and save work is posted to
     * run after this click returns.
     */
    public final void toggleBlueFilter(View view) {
        blueFilterToggled = true;
        handler.post(new ApplyAndSaveTask(this));
    }

    /**
     * Does nothing after destruction or without both permissions. Otherwise it converts the
     * progress to a target system brightness and starts the service only when currentBrightness
     * holds the -1 marker.
     */
    public final void applyBrightnessSettings() {
        if (canWriteSettings && canDrawOverlays && !isDestroyed()) {
            brightnessUpdating = true;

            if (seekBarControlled) {
                FullscreenBinding binding = this.binding;
                brightnessProgress = binding.brightnessSeekBar.getProgress();
            } else {
                brightnessProgress = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("overlay_brightness_value_prefs", 300);
            }

            int progress = brightnessProgress - 200;
            // The first 200 steps stay at 0. For example, 250 gives 50 * 255 / 100 = 127.5, cast
            // to 127; 300 gives 255; 150 gives a negative value, clamped to 0.
            targetBrightness = progress < 0 ? 0 : (int) (progress * 255 / 100.0f);

            Context applicationContext = getApplicationContext();
            String state = applicationContext.getSharedPreferences(applicationContext.getPackageName(), Context.MODE_PRIVATE)
                    .getString("overlay_state_prefs", null);
            boolean isPaused = (state == null ? OverlayState.OVERLAY_STATE_DISABLED : OverlayState.valueOf(state))
                    == OverlayState.OVERLAY_STATE_PAUSED;


            boolean isRunning = DrawOverAppsService.isRunning;

            // A paused overlay that is still running is left alone
            if (isPaused && isRunning) {
                // brightnessUpdating stays raised on this early return.
                return;
            }

            // The observer stores a read brightness here before calling this method, so its calls
            // do not restart the service the way onResume's call does.
            if (currentBrightness == -1) {
                int progress2 = brightnessProgress;

                FullscreenBinding binding = this.binding;
                boolean isChecked = binding.blueFilterCheckBox.isChecked();

                Context context = this;
                Intent intent = new Intent(context, DrawOverAppsService.class);
                intent.putExtra("extra_brightness_value", progress2);
                intent.putExtra("extra_blue_filter", isChecked);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(context, intent);
                    } else {
                        context.startService(intent);
                    }
                } else {
                    context.startService(intent);
                }
            }
        }
    }

    /**
     * Shows the controls only when both stored flags are true and the error panel otherwise. It
     * does not re-check the permissions itself.
     */
    public final void updateViewVisibility() {
        if (canDrawOverlays && canWriteSettings) {
            FullscreenBinding binding = this.binding;
            binding.permissionErrorLayout.setVisibility(View.GONE);

            FullscreenBinding binding2 = this.binding;
            binding2.controlsLayout.setVisibility(View.VISIBLE);
        } else {
            FullscreenBinding binding = this.binding;
            binding.controlsLayout.setVisibility(View.GONE);

            FullscreenBinding binding2 = this.binding;
            binding2.permissionErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to changes of the system brightness setting and pulls outside changes into the seek
     * bar.
     */
    public final ContentObserver brightnessObserver;

    {
        // A Handler built without a looper binds to the constructing thread's looper. The activity
        // is constructed on the main thread, so callbacks run there.
        final Handler handler = new Handler();
        brightnessObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                ContentResolver contentResolver = getContentResolver();
                int brightness = Settings.System.getInt(contentResolver, "screen_brightness", 0);
                // The brightness was changed outside of this screen. While an update of this
                // screen's own is under way (brightnessUpdating), such changes are ignored.
                if (brightness != targetBrightness) {
                    if (brightnessUpdating) return;
                    currentBrightness = brightness;
                    // Same mapping as onResume: an outside value of 128 gives progress 250.
                    // applyBrightnessSettings then recomputes the target as 127, not 128.
                    brightnessProgress = (currentBrightness * 100 / 255) + 200;
                    FullscreenBinding binding = FullscreenActivity.this.binding;
                    binding.brightnessSeekBar.setProgress(brightnessProgress);
                    // applyBrightnessSettings overwrites this target from the progress just set.
                    targetBrightness = currentBrightness;
                    applyBrightnessSettings();
                    // Cleared only after the call, so if the seek bar was the source it supplied
                    // the progress set just above.
                    FullscreenActivity.this.seekBarControlled = false;
                } else {
                    // A value equal to the target is taken as this screen's own write arriving.
                    // ResetFlagTask is posted to run 200 ms later.
                    FullscreenActivity.this.handler.postDelayed(new ResetFlagTask(FullscreenActivity.this), 200);
                }
            }
        };
    }
}
