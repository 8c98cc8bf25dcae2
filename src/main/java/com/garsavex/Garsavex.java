/*
 * Collects app-wide constants as static final fields: a notification intent category string, three
 * request or platform codes, and integer message IDs grouped by the operation they report on, such
 * as guide, map, photo, deletion and database work. Nothing here holds state or runs code; other
 * classes read the values directly. Because these are compile-time constants, Java inlines their
 * values into the classes that use them, so changing one needs those users recompiled too.
 */
package com.garsavex;

/**
 * Application-wide constants: request and result codes, notification category and message IDs.
 */
public final class Garsavex
{
  public static final String GARSAVEX_NOTIFICATION_INTENT_CATEGORY = "com.garsavex.intent.category.GARSAVEX_NOTIFICATION";
  public static final int RETURN_CODE_GOOGLE_PLAY_BILLING = 12343;
  public static final int REQUEST_CODE_WEB_PURCHASE = 10;
  public static final int MOBILE_NOTIFICATION_PLATFORM_ID = 3;

  /**
   * The only negative message ID, kept apart from the positive run that every other message group
   * uses.
   */
  public static final int MESSAGE_VACUUMING_DATABASE = -1;

  /**
   * Guide messages take 3 through 8; the values 1, 2 and 9 are not assigned to any constant here.
   */
  public static final int MESSAGE_GUIDE_DOWNLOAD_PROGRESS = 3;
  public static final int MESSAGE_GUIDE_IMPORT_PROGRESS = 4;
  public static final int MESSAGE_GUIDE_ADD_START = 5;
  public static final int MESSAGE_GUIDE_ADD_DONE = 6;
  public static final int MESSAGE_GUIDE_ADD_FAILED = 7;
  public static final int MESSAGE_NO_SPACE_LEFT = 8;

  public static final int MESSAGE_MAP_DOWNLOAD_PROGRESS = 10;
  public static final int MESSAGE_MAP_DOWNLOAD_START = 11;
  public static final int MESSAGE_MAP_DOWNLOAD_DONE = 12;
  public static final int MESSAGE_MAP_DOWNLOAD_FAILED = 13;

  public static final int MESSAGE_PHOTO_DOWNLOAD_PROGRESS = 14;
  public static final int MESSAGE_PHOTO_DOWNLOAD_START = 15;
  public static final int MESSAGE_PHOTO_DOWNLOAD_DONE = 16;
  public static final int MESSAGE_PHOTO_DOWNLOAD_FAILED = 17;

  /**
   * Guide, photo and map deletions share the progress, done and failed IDs 21 to 23; only the
   * start IDs 18 to 20 tell which kind of deletion began.
   */
  public static final int MESSAGE_DELETION_GUIDE_START = 18;
  public static final int MESSAGE_DELETION_PHOTO_START = 19;
  public static final int MESSAGE_DELETION_MAP_START = 20;
  public static final int MESSAGE_DELETION_PROGRESS = 21;
  public static final int MESSAGE_DELETION_DONE = 22;
  public static final int MESSAGE_DELETION_FAILED = 23;

  public static final int MESSAGE_OPERATION_CANCELED = 24;
  public static final int MESSAGE_DOWNLOAD_OPERATION_DONE = 25;

  /**
   * Guide node index database messages continue the sequence at 26 to 33, after the general cancel
   * and download-done IDs 24 and 25.
   */
  public static final int MESSAGE_GUIDE_NODE_INDEX_DB_UNPACK_PROGRESS = 26;
  public static final int MESSAGE_GUIDE_NODE_INDEX_DB_DOWNLOAD_PROGRESS = 27;
  public static final int MESSAGE_GUIDE_NODE_INDEX_DB_IMPORT_PROGRESS = 28;
  public static final int MESSAGE_GUIDE_NODE_INDEX_DB_ADD_START = 29;
  public static final int MESSAGE_GUIDE_NODE_INDEX_DB_ADD_DONE = 30;
  public static final int MESSAGE_GUIDE_NODE_INDEX_DB_ADD_FAILED = 31;
  public static final int MESSAGE_GUIDE_NODE_INDEX_DB_UNPACK_FAILED = 32;
  public static final int MESSAGE_DELETION_GUIDE_NODE_INDEX_DB_START = 33;

  public static final int MESSAGE_GUIDE_PURCHASE_CREATED_COUPON = 34;

  /**
   * Map download stages take the values 35 to 43.
   */
  public static final int MESSAGE_MAP_META_DOWNLOAD_PROGRESS = 35;
  public static final int MESSAGE_MAP_COUNTRY_OVERVIEW_DOWNLOAD_PROGRESS = 36;
  public static final int MESSAGE_MAP_MAIN_PACKAGE_DOWNLOAD_PROGRESS = 37;
  public static final int MESSAGE_MAP_TEXTURES_DOWNLOAD_PROGRESS = 38;
  public static final int MESSAGE_MAP_NAVIGATION_INDEX_DOWNLOAD_PROGRESS_1 = 39;
  public static final int MESSAGE_MAP_NAVIGATION_INDEX_DOWNLOAD_PROGRESS_2 = 40;
  public static final int MESSAGE_MAP_PROVIDER_INITIALIZATION_START = 41;
  public static final int MESSAGE_MAP_PROVIDER_INITIALIZATION_FINISH = 42;
  public static final int MESSAGE_MAP_FILES_COUNT = 43;

  /**
   * These facilities and phrasebook IDs reuse the values 35 to 43 already taken by the map stage
   * messages above, so for example MESSAGE_FACILITIES_DB_UNPACK_PROGRESS and
   * MESSAGE_MAP_META_DOWNLOAD_PROGRESS are both 35; a receiver cannot tell the two groups apart by
   * value alone, and one switch cannot list both as case labels.
   */
  public static final int MESSAGE_FACILITIES_DB_UNPACK_PROGRESS = 35;
  public static final int MESSAGE_FACILITIES_DB_DOWNLOAD_PROGRESS = 36;
  public static final int MESSAGE_FACILITIES_DB_IMPORT_PROGRESS = 37;
  public static final int MESSAGE_FACILITIES_DB_ADD_START = 38;
  public static final int MESSAGE_FACILITIES_DB_ADD_DONE = 39;
  public static final int MESSAGE_FACILITIES_DB_ADD_FAILED = 40;
  public static final int MESSAGE_FACILITIES_DB_UNPACK_FAILED = 41;
  public static final int MESSAGE_DELETION_FACILITIES_DB_START = 42;
  public static final int MESSAGE_PHRASEBOOK_DB_DOWNLOAD_PROGRESS = 43;
}
