/*
 * Represents one account as an immutable value: an identity provider, a numeric ID, a UserData
 * profile, and a device list with an active device limit. The profile getters delegate to the held
 * UserData. The copy constructors build a changed snapshot by taking every field from an existing
 * User except the ones passed in, all routed through the five-argument constructor. Equality and
 * hashing rest on the ID alone.
 */
package com.garsavex.account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Immutable class representing a Garsavex account.
 */
public final class User implements Serializable
{
  private final IdentityProvider mProvider;
  private final long mId;
  private final UserData mUserData;
  private final List<UserDevice> mDevices;
  private final int mActiveDeviceLimit;

  public User(IdentityProvider provider, long id, UserData userData, List<UserDevice> devices, int activeDeviceLimit)
  {
    mProvider = provider;
    mId = id;
    mUserData = userData;
    // Copies the given list before wrapping it, so later changes to the caller's list do not show
    // through; a null list becomes an empty one.
    mDevices = Collections.unmodifiableList(devices != null ? new ArrayList<>(devices) : Collections.<UserDevice>emptyList());
    mActiveDeviceLimit = activeDeviceLimit;
  }

  public User(IdentityProvider provider, long id, UserData userData)
  {
    // Starts with no devices and an active device limit of 0.
    this(provider, id, userData, Collections.<UserDevice>emptyList(), 0);
  }

  public User(User other, List<UserDevice> devices, int activeDeviceLimit)
  {
    this(other.getIdentityProvider(), other.getId(), other.getUserData(), devices, activeDeviceLimit);
  }

  public User(User other, UserData userData)
  {
    this(other.getIdentityProvider(), other.getId(), userData, other.getImmutableDeviceList(), other.getActiveDeviceLimit());
  }

  public User(User other)
  {
    this(other.getIdentityProvider(), other.getId(), other.getUserData(), other.getImmutableDeviceList(), other.getActiveDeviceLimit());
  }

  public IdentityProvider getIdentityProvider() { return mProvider; }
  public long getId() { return mId; }
  /**
   * The constructor does not check userData, so these delegating getters need a non-null UserData
   * or they throw a NullPointerException.
   */
  public String getUsername() { return mUserData.getUsername(); }
  public String getFullName() { return mUserData.getFullName(); }
  public String getEmail() { return mUserData.getEmail(); }
  public String getFirstName() { return mUserData.getFirstName(); }
  public String getLastName() { return mUserData.getLastName(); }
  public Date getDateOfBirth() { return mUserData.getDateOfBirth(); }
  public String getProfilePictureUrl() { return mUserData.getProfilePictureUrl(); }
  public String getPasswordHint() { return mUserData.getPasswordHint(); }
  public boolean hasPassword() { return mUserData.hasPassword(); }
  public boolean isSubscribedToNewsletter() { return mUserData.isSubscribedToNewsletter(); }

  public UserData getUserData() { return mUserData; }
  public List<UserDevice> getImmutableDeviceList() { return mDevices; }
  public int getActiveDeviceLimit() { return mActiveDeviceLimit; }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    User user = (User) o;

    // Only the ID is compared, so two snapshots of the same account with different profiles or
    // device lists are equal.
    return mId == user.mId;
  }

  @Override
  public int hashCode()
  {
    // Folds the 64-bit ID into 32 bits as Long.hashCode does; for example an ID of 4294967296 has
    // high word 1 and low word 0, giving 1.
    return (int) (mId ^ (mId >>> 32));
  }

  @Override
  public String toString()
  {
    return "User{" +
            "mProvider=" + mProvider.getUniqueProviderName() +
            ", mId=" + mId +
            ", mUserData=" + mUserData +
            ", mDevices=" + mDevices +
            ", mActiveDeviceLimit=" + mActiveDeviceLimit +
            '}';
  }
}
