package com.garsavex.guide;

import java.util.List;

/**
 * Posted with the purchases the server restored.
 */
public class RestorePurchasesSuccessfulEvent {
  private final List<GuideRestoredPurchase> mGuideRestoredPurchases;
  private final List<PackageRestoredPurchase> mPackageRestoredPurchases;

  public RestorePurchasesSuccessfulEvent(List<GuideRestoredPurchase> guideRestoredPurchases, List<PackageRestoredPurchase> packageRestoredPurchases) {
    mGuideRestoredPurchases = guideRestoredPurchases;
    mPackageRestoredPurchases = packageRestoredPurchases;
  }

  public List<GuideRestoredPurchase> getGuideRestoredPurchases() {
    return mGuideRestoredPurchases;
  }

  public List<PackageRestoredPurchase> getPackageRestoredPurchases() {
    return mPackageRestoredPurchases;
  }
}
