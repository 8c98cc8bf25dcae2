/*
 * Holds a user's profile fields and privacy consents as an immutable value. Its Builder can start
 * empty or from an existing instance, have fields replaced one at a time, and then produce a new
 * UserData. The constructor turns blank first and last names into null, and getFullName and
 * isSubscribedToNewsletter derive their answers from the stored fields. The consents list is
 * stored and handed out by reference, not copied, so the object stays unchanged only while no code
 * modifies that list.
 */
package com.garsavex.account;

import com.garsavex.activities.privacy.PrivacyConsent;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.filtering.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Immutable class used to encapsulate user data.
 */
public final class UserData implements Serializable
{
  /**
   * Mutable staging object; fields left unset stay null or false until build is called.
   */
  public static final class Builder
  {
    private String mUsername;
    private String mEmail;
    private String mFirstName;
    private String mLastName;
    private Date mDateOfBirth;
    private String mProfilePictureUrl;
    private String mPasswordHint;
    private boolean mHasPassword;
    private List<PrivacyConsent> privacyConsents;

    public Builder()
    {
    }

    public Builder(UserData source)
    {
      mUsername = source.getUsername();
      mEmail = source.getEmail();
      mFirstName = source.getFirstName();
      mLastName = source.getLastName();
      mDateOfBirth = source.getDateOfBirth();
      mProfilePictureUrl = source.getProfilePictureUrl();
      mPasswordHint = source.getPasswordHint();
      mHasPassword = source.hasPassword();

      // Takes the source's consent list reference itself, so the built object shares that list
      // with the source.
      privacyConsents = source.userPrivacyConsents;
    }

    public UserData build()
    {
      // A null consent list becomes a new empty ArrayList, so objects made through the Builder
      // never carry null consents, unlike objects made with the public constructor directly.
      return new UserData(mUsername, mEmail, mFirstName, mLastName, mDateOfBirth,
                          mProfilePictureUrl, mPasswordHint, mHasPassword,
                          privacyConsents != null ? privacyConsents : new ArrayList<PrivacyConsent>());
    }

    /**
     * Each setter returns this so calls can be chained before build.
     */
    public Builder setUsername(String value) { mUsername = value; return this; }
    public Builder setEmail(String value) { mEmail = value; return this; }
    public Builder setFirstName(String value) { mFirstName = value; return this; }
    public Builder setLastName(String value) { mLastName = value; return this; }
    public Builder setDateOfBirth(Date value) { mDateOfBirth = value; return this; }
    public Builder setProfilePictureUrl(String value) { mProfilePictureUrl = value; return this; }
    public Builder setPasswordHint(String value) { mPasswordHint = value; return this; }
    public Builder setHasPassword(boolean value) { mHasPassword = value; return this; }
    public Builder setPrivacyConsents(List<PrivacyConsent> consents) { privacyConsents = consents; return this; }
  }

  private final String mUsername;
  private final String mEmail;
  private final String mFirstName;
  private final String mLastName;
  private final Date mDateOfBirth;
  private final String mProfilePictureUrl;
  private final String mPasswordHint;
  private final boolean mHasPassword;
  private final List<PrivacyConsent> userPrivacyConsents;

  public UserData(String username, String email, String firstName, String lastName,
                  Date dateOfBirth, String profilePictureUrl, String passwordHint, boolean hasPassword,
                  List<PrivacyConsent> userPrivacyConsents)
  {
    mUsername = username;
    mEmail = email;
    // A name that is null, empty or only whitespace, such as "  ", is stored as null; any other
    // name keeps its surrounding spaces, because the trimmed value is used only for the test.
    mFirstName = (firstName == null || firstName.trim().isEmpty()) ? null : firstName;
    mLastName = (lastName == null || lastName.trim().isEmpty()) ? null : lastName;
    mDateOfBirth = dateOfBirth;
    mProfilePictureUrl = profilePictureUrl;
    mPasswordHint = passwordHint;
    mHasPassword = hasPassword;
    this.userPrivacyConsents = userPrivacyConsents;
  }

  public String getUsername() { return mUsername; }
  public String getEmail() { return mEmail; }
  public String getFirstName() { return mFirstName; }
  public String getLastName() { return mLastName; }

  public String getFullName()
  {
    // Joins the present parts with one space: "Ann" and "Lee" give "Ann Lee", only "Lee" gives
    // "Lee", and neither gives null.
    if (mFirstName != null && mLastName != null)
      return mFirstName + " " + mLastName;
    if (mFirstName != null)
      return mFirstName;
    if (mLastName != null)
      return mLastName;

    return null;
  }

  public Date getDateOfBirth() { return mDateOfBirth; }
  public String getProfilePictureUrl() { return mProfilePictureUrl; }
  public String getPasswordHint() { return mPasswordHint; }

  public boolean hasPassword() { return mHasPassword; }

  public boolean isSubscribedToNewsletter()
  {
    // Searches for a consent whose type is NEWSLETTER and that is granted, and reports whether the
    // search returned one; a NEWSLETTER consent that is not granted does not count.
    return CollectionUtils.find(userPrivacyConsents, new Predicate<PrivacyConsent>()
    {
      @Override
      public boolean apply(PrivacyConsent item)
      {
        return item.type == PrivacyConsentType.NEWSLETTER && item.granted;
      }
    }) != null;
  }

  public List<PrivacyConsent> getUserPrivacyConsents()
  {
    // Returns the stored list itself, which is null if the public constructor was given null.
    return userPrivacyConsents;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    UserData userData = (UserData) o;

    // All fields take part, consents included; mUsername and mEmail are dereferenced without a
    // null check, so calling equals on an instance whose username or email is null throws a
    // NullPointerException.
    if (mHasPassword != userData.mHasPassword) return false;
    if (userPrivacyConsents != null ? !userPrivacyConsents.equals(userData.userPrivacyConsents) : userData.userPrivacyConsents != null)
      return false;
    if (!mUsername.equals(userData.mUsername)) return false;
    if (!mEmail.equals(userData.mEmail)) return false;
    if (mFirstName != null ? !mFirstName.equals(userData.mFirstName) : userData.mFirstName != null)
      return false;
    if (mLastName != null ? !mLastName.equals(userData.mLastName) : userData.mLastName != null)
      return false;
    if (mDateOfBirth != null ? !mDateOfBirth.equals(userData.mDateOfBirth) : userData.mDateOfBirth != null)
      return false;
    if (mProfilePictureUrl != null ? !mProfilePictureUrl.equals(userData.mProfilePictureUrl) : userData.mProfilePictureUrl != null)
      return false;
    return !(mPasswordHint != null ? !mPasswordHint.equals(userData.mPasswordHint) : userData.mPasswordHint != null);

  }

  @Override
  public int hashCode()
  {
    // Combines the same fields as equals with the usual 31 multiplier so equal objects hash alike;
    // like equals, it needs a non-null username and email.
    int result = mUsername.hashCode();
    result = 31 * result + mEmail.hashCode();
    result = 31 * result + (mFirstName != null ? mFirstName.hashCode() : 0);
    result = 31 * result + (mLastName != null ? mLastName.hashCode() : 0);
    result = 31 * result + (mDateOfBirth != null ? mDateOfBirth.hashCode() : 0);
    result = 31 * result + (mProfilePictureUrl != null ? mProfilePictureUrl.hashCode() : 0);
    result = 31 * result + (mPasswordHint != null ? mPasswordHint.hashCode() : 0);
    result = 31 * result + (mHasPassword ? 1 : 0);
    result = 31 * result + (userPrivacyConsents != null ? userPrivacyConsents.hashCode() : 0);
    return result;
  }

  @Override
  public String toString()
  {
    // The password hint is left out of this text, while every other field is printed.
    return "UserData{" +
            "mUsername='" + mUsername + '\'' +
            ", mEmail='" + mEmail + '\'' +
            ", mFirstName='" + mFirstName + '\'' +
            ", mLastName='" + mLastName + '\'' +
            ", mDateOfBirth=" + mDateOfBirth +
            ", mProfilePictureUrl='" + mProfilePictureUrl + '\'' +
            ", mHasPassword=" + mHasPassword +
            ", userPrivacyConsents=" + userPrivacyConsents +
            '}';
  }
}
