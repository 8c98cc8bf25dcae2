package com.garsavex.guide;

import com.garsavex.models.Language;

import java.io.Serializable;
import java.util.Date;

/**
 * A package purchase the server restored from the store's purchase records.
 */
public class PackageRestoredPurchase implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Language mLanguage;
  private final String mName;
  private final long mLinkedUserId;
  private final String mLinkedUserEmail;
  private final long mMobileSaleId;
  private final Date mDate;

  public PackageRestoredPurchase(Language language, String name, long linkedUserId, String linkedUserEmail,
                                 long mobileSaleId, Date date) {
    mLanguage = language;
    mName = name;
    mLinkedUserId = linkedUserId;
    mLinkedUserEmail = linkedUserEmail;
    mMobileSaleId = mobileSaleId;
    mDate = date;
  }

  public Language getLanguage() {
    return mLanguage;
  }

  public String getName() {
    return mName;
  }

  public long getLinkedUserId() {
    return mLinkedUserId;
  }

  public String getLinkedUserEmail() {
    return mLinkedUserEmail;
  }

  public long getMobileSaleId() {
    return mMobileSaleId;
  }

  /**
   * The purchase date, or null when the server sent none.
   */
  public Date getDate() {
    return mDate;
  }
}
