package com.garsavex.guide;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds launcher shortcuts (API 25+) for a guide the user opened. Each shortcut is a link that the
 * launcher activity routes like any deep link.
 */
public final class GuideShortcutManager {

  /**
   * The kinds of guide shortcuts, with the deep link path each opens.
   */
  public enum ShortcutTemplate {
    OPEN_GUIDE("open_guide");

    private final String mPath;

    ShortcutTemplate(String path) {
      mPath = path;
    }

    String getShortcutId(Guide guide) {
      return name() + "_" + guide.getGuideId();
    }

    Uri getUri(Context context, Guide guide) {
      return Uri.parse("http://" + context.getPackageName() + "/" + mPath + "/" + guide.getGuideId());
    }
  }

  private static final String LAUNCHER_ACTIVITY = "com.garsavex.Main";

  private GuideShortcutManager() {
  }

  /**
   * Adds or updates the shortcuts of every template for the guide, if the guide is accessible to
   * the user. The icon is the app's when guideIcon is null.
   */
  public static void createAllShortcuts(Guide guide, long userId, Context context, Bitmap guideIcon) {
    if (guide == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
      return;
    }
    if (!GuideManager.getInstance().getCurrentGuideList().isAccessible(guide.getGuideId(), userId)) {
      return;
    }
    addShortcuts(guide, context, guideIcon);
  }

  @TargetApi(Build.VERSION_CODES.N_MR1)
  private static void addShortcuts(Guide guide, Context context, Bitmap guideIcon) {
    final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
    if (shortcutManager == null) {
      return;
    }
    final List<ShortcutInfo> shortcuts = new ArrayList<>();
    for (ShortcutTemplate template : ShortcutTemplate.values()) {
      final Intent intent = new Intent(Intent.ACTION_VIEW, template.getUri(context, guide));
      intent.setClassName(context, LAUNCHER_ACTIVITY);
      final String label = guide.getName() != null ? guide.getName() : context.getString(R.string.app_name);
      shortcuts.add(new ShortcutInfo.Builder(context, template.getShortcutId(guide))
          .setShortLabel(label)
          .setLongLabel(label)
          .setIcon(guideIcon != null ? Icon.createWithBitmap(guideIcon) : Icon.createWithResource(context, context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : R.drawable.ic_notification))
          .setIntent(intent)
          .build());
    }
    try {
      // Keep within the launcher's limit by dropping the oldest dynamic shortcuts.
      final List<ShortcutInfo> existing = new ArrayList<>(shortcutManager.getDynamicShortcuts());
      final int max = shortcutManager.getMaxShortcutCountPerActivity();
      final List<String> toRemove = new ArrayList<>();
      for (ShortcutInfo info : existing) {
        for (ShortcutInfo shortcut : shortcuts) {
          if (info.getId().equals(shortcut.getId())) {
            toRemove.add(info.getId());
          }
        }
      }
      int count = existing.size() - toRemove.size();
      for (ShortcutInfo info : existing) {
        if (count + shortcuts.size() <= max) break;
        if (!toRemove.contains(info.getId())) {
          toRemove.add(info.getId());
          count--;
        }
      }
      if (!toRemove.isEmpty()) {
        shortcutManager.removeDynamicShortcuts(toRemove);
      }
      shortcutManager.addDynamicShortcuts(shortcuts);
    } catch (RuntimeException e) {
      TwLog.e(GuideShortcutManager.class, "Could not add the shortcuts of guide " + guide.getGuideId(), e);
    }
  }
}
