package com.garsavex.guide;

/**
 * Posted when the current package list was rebuilt.
 */
public class PackageListUpdatedEvent {
  private final PackageList mPackageList;

  public PackageListUpdatedEvent(PackageList packageList) {
    mPackageList = packageList;
  }

  public PackageList getPackageList() {
    return mPackageList;
  }
}
