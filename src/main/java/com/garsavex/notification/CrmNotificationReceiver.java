package com.garsavex.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;

/**
 * Receives the CRM alarms scheduled by {@link TwNotificationManager} and shows the notification
 * when it is still due.
 */
public class CrmNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (TwNotificationManager.ACTION_NO_GUIDE_REMINDER.equals(action)) {
            if (TwNotificationManager.isNoGuideReminderDue()) {
                UserSharedPreferences.get().incrementCrmNoGuideReminderNotificationCount();
                TwNotificationManager.showReminder(context, CrmNotificationType.NO_GUIDE_REMINDER, 0, TwNotificationManager.NO_GUIDE_REMINDER_ID,
                        TwNotificationManager.getNoGuideReminderMessage(context));
                // The next reminder, if more are allowed.
                TwNotificationManager.scheduleNoGuideReminders(context);
            }
        } else if (TwNotificationManager.ACTION_PREVIEW_UPGRADE_REMINDER.equals(action)) {
            final Guide guide = (Guide) intent.getSerializableExtra(TwNotificationManager.EXTRA_GUIDE);
            if (guide == null || GuideManager.getInstance().getCurrentGuideList().isPurchased(guide.getGuideId(),
                    UserAccountManager.getInstance().getSignedInUserId())) {
                return;
            }
            final UserSharedPreferences preferences = UserSharedPreferences.get();
            if (preferences.getCrmPreviewUpgradeReminderNotificationCount(guide.getGuideId(), guide.getGuideId(), guide.getLanguage())
                    >= TwNotificationManager.getPreviewUpgradeReminderMaxCount()) {
                return;
            }
            preferences.incrementCrmPreviewUpgradeReminderNotificationCount(guide.getGuideId(), guide.getGuideId(), guide.getLanguage());
            TwNotificationManager.showReminder(context, CrmNotificationType.PREVIEW_UPGRADE_REMINDER, guide.getGuideId(),
                    TwNotificationManager.PREVIEW_UPGRADE_REMINDER_ID_BASE + guide.getGuideId(),
                    TwNotificationManager.getPreviewUpgradeReminderMessage(context, guide));
            TwNotificationManager.schedulePreviewPurchaseReminders(context, guide);
        } else if (TwNotificationManager.ACTION_EVENT_BASED_DISCOUNT_START.equals(action)) {
            final String name = TwNotificationManager.getCrmString(CrmNotificationAttributes.EVENT_BASED_DISCOUNT_NAME);
            if (name != null && !UserSharedPreferences.get().isEventBasedDiscountFinished(name)) {
                TwNotificationManager.startEventBasedDiscount(context, name);
            }
        } else if (TwNotificationManager.ACTION_EVENT_BASED_DISCOUNT_END.equals(action)) {
            final String name = TwNotificationManager.getCrmString(CrmNotificationAttributes.EVENT_BASED_DISCOUNT_NAME);
            if (name != null) {
                TwNotificationManager.endEventBasedDiscount(name);
            }
        }
    }
}
