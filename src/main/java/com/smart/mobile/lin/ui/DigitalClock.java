/*
 * Shows the time, date and an AM/PM label using child views that are looked up once inflation
 * finishes. While attached, it listens for time-tick, time, timezone and locale broadcasts and for
 * any System settings change, and each one triggers a refresh. The time format comes from the
 * stored key_24_hours_format preference, default 24-hour, which also hides or shows the AM/PM
 * label. onFinishInflate must run before the view is attached, because updateTime uses the
 * calendar and the views created there.
 */
package com.smart.mobile.lin.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smart.mobile.lin.util.Preferences;
import com.smart.mobile.lin.util.SettingsUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DigitalClock extends RelativeLayout {

    private Calendar calendar;
    private String format;
    private ContentObserver settingsObserver;
    private final Handler handler = new Handler();
    private Context context;

    private TextView timeView;
    private TextView dateView;
    private AmPmView amPmView;

    public DigitalClock(Context context) {
        this(context, null);

        this.context = context;
    }

    public DigitalClock(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These ids must exist in the inflated layout; otherwise the setTypeface calls below throw
        // a NullPointerException.
        timeView = findViewById(com.smart.mobile.lin.blinds.keypad.locker.R.id.clock_time);

        dateView = findViewById(com.smart.mobile.lin.blinds.keypad.locker.R.id.display_date);

        Typeface font = SettingsUtil.getTypeface(context);

        timeView.setTypeface(font);
        dateView.setTypeface(font);

        int color = SettingsUtil.getTextColor(context);
        timeView.setTextColor(color);
        dateView.setTextColor(color);

        // AmPmView has to exist before updateFormat runs, because updateFormat calls setVisible on
        // it.
        amPmView = new AmPmView(this, font, color);

        calendar = Calendar.getInstance();

        this.updateFormat();
        this.updateDate();
    }

    private void updateDate() {
        dateView.setText(SettingsUtil.formatDate(calendar, context));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);

        // Registered on attach and unregistered on detach, so the receiver and observer live only
        // while the view is on screen.
        context.registerReceiver(timeReceiver, filter);

        settingsObserver = new SettingsObserver();
        // notifyForDescendants is true, so a change to any System setting reloads the format and
        // the time.
        context.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                settingsObserver);
        this.updateTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Exceptions from unregistering, such as detaching without a matching attach, are printed
        // and ignored.
        try {
            context.unregisterReceiver(timeReceiver);
            context.getContentResolver().unregisterContentObserver(
                    settingsObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A timezone change replaces the Calendar so that it uses the new default zone; every
            // other action only refreshes the text.
            if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                calendar = Calendar.getInstance();
            } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            }

            // The refresh is posted through the Handler so that it runs on the thread that created
            // the view.
            handler.post(tickRunnable);
        }
    };

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            updateDate();
        }
    };

    /**
     * Sets the current time, re-reads the format, reloads the AM/PM strings for the current
     * locale, and then writes the text, so a format or locale change shows up on the same update.
     */
    public final void updateTime() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        this.updateFormat();
        amPmView.reloadStrings();

        timeView.setText(DateFormat.format(format, calendar));
        // For example, at 14:05 the AM_PM field is PM, so pmString is shown, and the label is
        // visible only in 12-hour mode.
        amPmView.showAmPm(calendar.get(Calendar.AM_PM) == Calendar.AM);
    }

    private void updateFormat() {
        // This uses the app's stored preference, not the system 24-hour setting, and defaults to
        // 24-hour.
        boolean use24Hour = Preferences.getBoolean(context,
                "key_24_hours_format", true);
        format = use24Hour ? SettingsUtil.TIME_FORMAT_24H : "h:mm";
        amPmView.setVisible(!use24Hour);
    }

    final class SettingsObserver extends ContentObserver {
        private DigitalClock owner;

        public SettingsObserver() {
            super(new Handler());

            owner = DigitalClock.this;
        }

        @Override
        public final void onChange(boolean selfChange) {
            owner.updateFormat();
            owner.updateTime();
        }
    }

    static final class AmPmView {
        private TextView amPmText;
        private String amString;
        private String pmString;

        AmPmView(View view, Typeface font, int color) {
            amPmText = view
                    .findViewById(com.smart.mobile.lin.blinds.keypad.locker.R.id.clock_am);
            if (font != null) {
                amPmText.setTypeface(font);
            }
            amPmText.setTextColor(color);
            // Taken from the default locale; index 0 is the AM string and index 1 is the PM
            // string.
            String[] amPm = new DateFormatSymbols().getAmPmStrings();
            amString = amPm[0];
            pmString = amPm[1];
        }

        final void setVisible(boolean visible) {
            amPmText.setVisibility(visible ? VISIBLE : GONE);
        }

        final void showAmPm(boolean am) {
            amPmText.setText(am ? amString : pmString);
        }

        /**
         * Re-read on every update so that a locale change shows the markers in the new language.
         */
        final void reloadStrings() {
            String[] amPm = new DateFormatSymbols().getAmPmStrings();
            amString = amPm[0];
            pmString = amPm[1];
        }
    }
}
