/*
 * Static helpers that build and style the app's dialogs, set up edge-to-edge drawing behind the
 * system bars, and add touch and entry animations to views. alert, confirm and input all go
 * through one private builder that fills a shared dialog layout, shows or hides the message, input
 * field and secondary button, and wires each button to dismiss first and then call back. sheet
 * builds its own vertical layout in code and uses the bottom-sheet form of the same entry
 * animation. applyEdgeToEdge sets bar colors and icon contrast by API level and night mode, then
 * pads the root view from live insets, falling back to statusBarHeight when no top inset is
 * reported.
 */
package com.prinerel.lanmesh.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.prinerel.lanmesh.R;
import com.prinerel.lanmesh.core.Util;

/** Small UI helpers for dialogs, system bar insets and view effects. */
public final class Ui {

    /**
     * Every member is static; the private constructor stops instances from being created.
     */
    private Ui() {}

    /**
     * Callback for a plain button tap, invoked after the dialog has been dismissed.
     */
    public interface OnClick { void onClick(); }
    /**
     * Receives the text in the input field as it was when the save button was tapped.
     */
    public interface OnText { void onText(String value); }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast truncates, e.g. 14dp at
     * density 2.625 is 36.75, plus 0.5 gives 37.25, which becomes 37.
     */
    public static int dp(Context c, float v) {
        DisplayMetrics m = c.getResources().getDisplayMetrics();
        return (int) (v * m.density + 0.5f);
    }

    public static int color(Context c, int resId) {
        // Context.getColor exists on API 23+; use the deprecated Resources form
        return c.getResources().getColor(resId);
    }

    public static void toast(Context c, String s) {
        // A null context or null text is ignored, so no toast appears and nothing is thrown.
        if (c == null || s == null) return;
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }

    // --- dialog builders ---

    public static Dialog alert(Activity a, String title, String message, String ok, final OnClick onOk) {
        // Passing a null cancel label hides the secondary button; the dialog can still be closed
        // by an outside touch, which calls no callback.
        return build(a, title, message, ok, onOk, null, null, false, null);
    }

    /**
     * onCancel runs only when the secondary button is tapped, not when the dialog is closed by
     * touching outside it.
     */
    public static Dialog confirm(Activity a, String title, String message, String ok,
                                 final OnClick onOk, String cancel, final OnClick onCancel) {
        return build(a, title, message, ok, onOk, cancel, onCancel, false, null);
    }

    /**
     * Uses the localized save and cancel labels; hint, initial text and callback are packed into
     * an Object array in that fixed order, which build reads back by index and casts.
     */
    public static Dialog input(Activity a, String title, final String hint, String initial,
                               final OnText onOk) {
        return build(a, title, null, a.getString(R.string.save), null,
                a.getString(R.string.cancel), null, true, new Object[]{ hint, initial, onOk });
    }

    /**
     * Order matters here: the title feature is requested before the content view is set, views are
     * looked up after it, the window is styled before show, and the entry animation runs after
     * show. When withInput is true, inputArgs must hold the hint, the initial text and an OnText
     * at indices 0, 1 and 2.
     */
    private static Dialog build(final Activity a, String title, String message, String okLabel,
                                final OnClick onOk, String cancelLabel, final OnClick onCancel,
                                final boolean withInput, final Object[] inputArgs) {
        final Dialog d = new Dialog(a, R.style.DarkDialogTheme);
        // Must come before setContentView, because the platform rejects window features requested
        // after content has been added.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_alert);
        // An outside touch closes the dialog without calling onOk or onCancel.
        d.setCanceledOnTouchOutside(true);

        TextView tTitle = d.findViewById(R.id.dlg_title);
        TextView tMsg = d.findViewById(R.id.dlg_message);
        final EditText tInput = d.findViewById(R.id.dlg_input);
        TextView bOk = d.findViewById(R.id.dlg_primary);
        TextView bNo = d.findViewById(R.id.dlg_secondary);

        tTitle.setText(Util.safe(title));
        // A null or empty message uses GONE, not INVISIBLE, so the message view takes no space.
        if (message == null || message.length() == 0) {
            tMsg.setVisibility(View.GONE);
        } else {
            tMsg.setVisibility(View.VISIBLE);
            tMsg.setText(message);
        }

        if (withInput && inputArgs != null) {
            tInput.setVisibility(View.VISIBLE);
            tInput.setHint(String.valueOf(inputArgs[0]));
            // A null initial value becomes empty text instead of the word null; any other value
            // goes through String.valueOf.
            tInput.setText(String.valueOf(inputArgs[1] == null ? "" : inputArgs[1]));
            // Puts the cursor after the prefilled text so typing appends to it.
            tInput.setSelection(tInput.getText().length());
            tInput.requestFocus();
            final OnText onTextCb = (OnText) inputArgs[2];
            bOk.setText(okLabel);
            bOk.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The text is read before the dialog is dismissed, and the keyboard is hidden
                    // while the field still belongs to a live window, so its window token is still
                    // valid.
                    String txt = tInput.getText().toString();
                    hideKeyboard(a, tInput);
                    d.dismiss();
                    if (onTextCb != null) onTextCb.onText(txt);
                }
            });
        } else {
            tInput.setVisibility(View.GONE);
            bOk.setText(okLabel);
            bOk.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    d.dismiss();
                    if (onOk != null) onOk.onClick();
                }
            });
        }

        // Only null hides the secondary button; an empty label still shows an empty, clickable
        // button.
        if (cancelLabel == null) {
            bNo.setVisibility(View.GONE);
        } else {
            bNo.setVisibility(View.VISIBLE);
            bNo.setText(cancelLabel);
            bNo.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    d.dismiss();
                    if (onCancel != null) onCancel.onClick();
                }
            });
        }

        // Window styling: transparent background, dimmed behind, centered, width capped at 420dp
        Window w = d.getWindow();
        // getWindow can return null, in which case all window styling is skipped and the dialog
        // uses the theme's defaults.
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // ADJUST_RESIZE lets the dialog window shrink when the keyboard opens, so the input
            // and buttons stay above it.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.6f;
            lp.gravity = Gravity.CENTER;
            w.setAttributes(lp);
            // Width is 88% of the screen, capped at 420dp, e.g. a 1080px screen gives 950px, under
            // the cap; a 2560px screen at density 2 gives 2252px, so the 840px cap is used.
            int width = (int) (a.getResources().getDisplayMetrics().widthPixels * 0.88f);
            w.setLayout(width > dp(a, 420) ? dp(a, 420) : width,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
        // Called after show so the decor view exists and can be animated.
        animateDialogIn(d, false);

        if (withInput) {
            // Show keyboard a tad after open
            tInput.postDelayed(new Runnable() {
                @Override public void run() {
                    // Posted on the input view, so it runs on the UI thread 200 ms after show;
                    // SHOW_IMPLICIT is only a request, which the system may decline.
                    InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(tInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);
        }
        return d;
    }

    /**
     * Any Throwable is swallowed so a failure to hide the keyboard never stops the click handler
     * from dismissing and delivering the text.
     */
    private static void hideKeyboard(Context c, View v) {
        try {
            InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Throwable ignored) { }
    }

    /** Is the system in night mode? Used for status/nav bar icon contrast. */
    public static boolean isNight(Context c) {
        // Masks the night bits out of uiMode; only NIGHT_YES counts as night, so an undefined
        // night mode is treated as day.
        return (c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Enable edge-to-edge drawing:
     *   - draw behind transparent status bar + nav bar
     *   - adapt bar icon contrast to night/light mode
     *   - listen to runtime inset changes (keyboard, orientation, gesture nav)
     *     and update padding automatically
     */
    public static void applyEdgeToEdge(final Activity a, final View root) {
        // The original padding is captured once, so each inset pass adds to it rather than
        // stacking onto padding from earlier passes.
        final boolean night = isNight(a);
        final int pl = root.getPaddingLeft();
        final int pt = root.getPaddingTop();
        final int pr = root.getPaddingRight();
        final int pb = root.getPaddingBottom();
        // Fallback status-bar height, used when insets report no top inset.
        final int statusFallback = statusBarHeight(a);

        Window w = a.getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            // Let system draw the root under the (transparent) bars.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Translucent status must be cleared, otherwise the status bar color set below has no
            // effect.
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= 23) {
                // Transparent is used from API 23 because the light-status-bar icon flag also
                // starts there, which keeps icons readable on light content.
                w.setStatusBarColor(Color.TRANSPARENT);
            } else {
                // On API 21-22, use the accent color in light mode;
                // use transparent in dark mode.
                w.setStatusBarColor(night ? Color.TRANSPARENT : a.getResources().getColor(R.color.accent));
            }
            if (Build.VERSION.SDK_INT >= 26) {
                w.setNavigationBarColor(Color.TRANSPARENT);
            } else {
                // Pre-API-26: in dark mode use transparent black; in light
                // mode use an opaque very dark color so white buttons stay visible.
                w.setNavigationBarColor(night ? 0x00000000 : 0xFF0A0B0F);
            }
            // The LAYOUT flags let the root draw behind both bars while the bars stay visible;
            // STABLE keeps reported insets steady when bars show or hide.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // Status bar icons turn dark when the system is not in night mode.
            if (Build.VERSION.SDK_INT >= 23 && !night) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            // Nav bar icon color: in dark mode prefer LIGHT icons (dark bg).
            if (Build.VERSION.SDK_INT >= 26 && !night) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            // Sets all flags in one call, replacing any system UI flags already on the decor view.
            w.getDecorView().setSystemUiVisibility(flags);
        } else {
            // Below API 21 only the status bar becomes translucent; the navigation bar is left as
            // it was.
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (Build.VERSION.SDK_INT >= 20) {
            ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
                @Override public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                    // A zero top inset, as can happen on an early pass, falls back to the status
                    // bar height from resources.
                    int topPad = sys.top > 0 ? sys.top : statusFallback;
                    // Takes the larger of the bar and keyboard insets, e.g. a 48px nav bar with an
                    // 800px keyboard gives 800, and 48 once the keyboard closes.
                    int bottomPad = Math.max(sys.bottom, ime.bottom);
                    v.setPadding(pl, pt + topPad, pr, pb + bottomPad);
                    // Insets are returned unconsumed so child views can still react to them.
                    return insets;
                }
            });
            // Asks for an immediate inset pass so padding applies now instead of waiting for the
            // next inset change.
            ViewCompat.requestApplyInsets(root);
        } else {
            // Below API 20 there is no inset listener, so only the fallback top padding is added,
            // once.
            root.setPadding(pl, pt + statusFallback, pr, pb);
        }
    }

    public static int statusBarHeight(Context c) {
        // Looks up the platform dimension by name; a result of 0 means it was not found, and 24dp
        // is used instead.
        int resId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) return c.getResources().getDimensionPixelSize(resId);
        return dp(c, 24);
    }

    /** Press-scale animation for any view. */
    public static void pressable(final View v) {
        if (v == null) return;
        // Replaces any touch listener already set on the view.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent e) {
                // Other actions such as MOVE are ignored, so the view stays shrunk until the
                // finger lifts or the gesture is cancelled.
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(110).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.animate().scaleX(1f).scaleY(1f).setDuration(180).start();
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's normal click handling
                // still runs.
                return false;
            }
        });
    }

    /** Set letter spacing on a TextView (API 21+). */
    public static void letterSpacing(TextView tv, float em) {
        if (tv == null) return;
        // Below API 21 this does nothing and the text keeps its default spacing.
        if (Build.VERSION.SDK_INT >= 21) tv.setLetterSpacing(em);
    }

    /**
     * Dialog entry animation: fades in, and either slides up (bottom sheet)
     * or scales up from slightly smaller (centered dialog).
     * Called after dialog.show().
     */
    public static void animateDialogIn(Dialog d, boolean bottomSheet) {
        if (d == null) return;
        Window w = d.getWindow();
        if (w == null) return;
        View v = w.getDecorView();
        // Sets the start state before animating; properties not used by the chosen mode are
        // already at their end values.
        v.setAlpha(0f);
        if (bottomSheet) {
            v.setTranslationY(dp(d.getContext(), 60));
        } else {
            v.setScaleX(0.94f); v.setScaleY(0.94f);
        }
        v.animate()
            .alpha(1f)
            .scaleX(1f).scaleY(1f)
            .translationY(0f)
            .setDuration(bottomSheet ? 280 : 220)
            .setInterpolator(new DecelerateInterpolator(1.6f))
            .start();
    }

    /** Sets a numeric input type on an EditText. */
    public static void numberKeyboard(EditText f) {
        // Replaces the whole input type: plain digits, with no sign or decimal flags.
        f.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /** Minimal bottom action sheet for card menu. */
    public static Dialog sheet(Activity a, String[] labels, final OnClick[] callbacks) {
        final Dialog d = new Dialog(a, R.style.DarkDialogTheme);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_sheet);
        int pad = dp(a, 12);
        box.setPadding(pad, pad, pad, pad);
        // labels must not be null; each entry becomes one full-width row separated by an 8dp
        // bottom margin.
        for (int i = 0; i < labels.length; i++) {
            TextView item = new TextView(a);
            item.setText(labels[i]);
            item.setTextColor(a.getResources().getColor(R.color.text));
            item.setTextSize(15f);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(a, 14), dp(a, 14), dp(a, 14), dp(a, 14));
            item.setBackgroundResource(R.drawable.bg_btn_ghost);
            LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                              ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(a, 8);
            box.addView(item, lp);
            final int idx = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    d.dismiss();
                    // The bounds check allows callbacks to be null or shorter than labels without
                    // throwing.
                    if (callbacks != null && idx < callbacks.length && callbacks[idx] != null)
                        callbacks[idx].onClick();
                }
            });
        }
        // A cancel row is always added last; it only dismisses and calls nothing.
        TextView cancel = new TextView(a);
        cancel.setText(a.getString(R.string.cancel));
        cancel.setTextColor(a.getResources().getColor(R.color.text_dim));
        cancel.setTextSize(14f);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, dp(a, 12), 0, dp(a, 8));
        box.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                           ViewGroup.LayoutParams.WRAP_CONTENT));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        });
        // Content is set after the title feature was requested, as the platform requires.
        d.setContentView(box);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.5f;
            // Bottom gravity with match-parent width anchors the sheet along the bottom edge of
            // the screen.
            lp.gravity = Gravity.BOTTOM;
            w.setAttributes(lp);
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
        // The bottom-sheet form starts 60dp lower and slides up over 280 ms while it fades in.
        animateDialogIn(d, true);
        return d;
    }
}
