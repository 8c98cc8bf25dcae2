package com.garsavex.account;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.account.SilentSignInFailedActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.Base64DecoderException;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.CheckSessionRequest;
import com.garsavex.network.api.CheckSessionResponse;
import com.garsavex.network.api.CheckUserInputRequest;
import com.garsavex.network.api.CheckUserInputResponse;
import com.garsavex.network.api.DeactivateDeviceRequest;
import com.garsavex.network.api.DeactivateDeviceResponse;
import com.garsavex.network.api.GetUserDataRequest;
import com.garsavex.network.api.GetUserDataResponse;
import com.garsavex.network.api.GetUserDevicesRequest;
import com.garsavex.network.api.GetUserDevicesResponse;
import com.garsavex.network.api.SendEmailChangeEmailRequest;
import com.garsavex.network.api.SendEmailChangeEmailResponse;
import com.garsavex.network.api.SendResetPasswordEmailRequest;
import com.garsavex.network.api.SendResetPasswordEmailResponse;
import com.garsavex.network.api.SendSignUpEmailRequest;
import com.garsavex.network.api.SendSignUpEmailResponse;
import com.garsavex.network.api.SignInRequest;
import com.garsavex.network.api.SignInResponse;
import com.garsavex.network.api.SignOutRequest;
import com.garsavex.network.api.SignOutResponse;
import com.garsavex.network.api.SignUpRequest;
import com.garsavex.network.api.SignUpResponse;
import com.garsavex.network.api.UpdateUserDataRequest;
import com.garsavex.network.api.UpdateUserDataResponse;
import com.garsavex.network.api.VerifyCodeRequest;
import com.garsavex.network.api.VerifyCodeResponse;
import com.garsavex.notification.ChannelTemplate;
import com.garsavex.notification.TwNotificationManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Only one instance exists, built by LazyHolder. Its state is reached from the UI thread, Asyncer
 * background threads and the main-thread handler, so the methods that read or replace the user,
 * cipher or pending sign-in synchronize on this instance.
 */
public final class UserAccountManager {

    /**
     * Stored data is found only under these names. Renaming the key preference, for example, makes
     * initializeEncryption generate a fresh key; the existing user file then fails to decrypt and
     * getSerializedSignedInUser deletes it.
     */
    private static final String SERIALIZED_SIGNED_IN_USER_FILE_NAME = "S_S_I_U";
    private static final String USER_ACCOUNT_MANAGER_SHARED_PREFERENCES_FILE_NAME = "U_A_M_S_P";
    private static final String ACCOUNT_ENCRYPTION_RAW_ENCRYPTION_KEY = "A_E_R_E_K";
    private static final String ACCOUNT_ENCRYPTION_RAW_INITIALIZATION_VECTOR = "A_E_R_I_V";
    private static final String LAST_SIGNED_IN_USER_ID = "L_S_I_U_I_D";
    private static final String LAST_SIGNED_IN_USER_EMAIL = "L_S_I_U_E_M";
    /**
     * The key spec is built for plain AES, while the cipher uses CBC with PKCS5 padding. CBC is
     * why a 16-byte IV, one AES block, is generated alongside the key.
     */
    private static final String KEY_ENCRYPTION_ALGORITHM = "AES";
    private static final String ENCRYPTION_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Applied only to the foreground prompt, which is posted to the main looper after this many
     * milliseconds.
     */
    private static final long SILENT_SIGN_IN_FAILED_PROMPT_DELAY = 2000; // in milliseconds
    // SharedPreferences
    private static final String LAST_CHECKED_SESSION_TIME = "L_C_S_T";

    /**
     * Initialization-on-demand holder: the JVM loads this class, and so constructs the instance,
     * only on the first getInstance call, and class loading guarantees a single construction even
     * across threads.
     */
    private static final class LazyHolder {
        private static final UserAccountManager INSTANCE = new UserAccountManager();
    }

    public static UserAccountManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    private SharedPreferences mUserAccountManagerSharedPreferences;
    private File mSerializedSignedInUserFile;
    /**
     * Volatile so a thread reading it sees the latest assignment. Null means signed out, or not
     * yet restored from the file by getSignedInUser.
     */
    private volatile User mSignedInUser;
    private Context mApplicationContext;
    private SecretKeySpec mUserEncryptionKey;
    /**
     * Shared cipher that encryptUser re-initializes before every write. It stays null if setup
     * failed, and the mEncryptionInitialized flag keeps it from being used then.
     */
    private Cipher mUserEncryptCypher;
    /**
     * Gate checked before every read or write of the user file, so user data only reaches storage
     * in encrypted form.
     */
    private boolean mEncryptionInitialized;
    /**
     * Used to run authenticator calls and the delayed prompt on the main looper when the caller is
     * a background thread.
     */
    private Handler mMainThreadHandler;
    /**
     * Written by extendSession on a background thread and read by the onEventMainThread handlers
     * on the main thread, hence volatile.
     */
    private volatile PendingIdentityProviderSilentSignIn mPendingIdentityProviderSilentSignIn;

    /**
     * Private so that LazyHolder is the only place an instance is created.
     */
    private UserAccountManager() {
    }

    /**
     * This method can be called multiple times but only initializes once.
     */
    public void initialize(final Context applicationContext) {
        // The stored context doubles as the initialized flag. A later call, even with a different
        // context, keeps the first one.
        if (mApplicationContext != null) {
            return; // Only initialize once
        }

        mApplicationContext = applicationContext;
        mUserAccountManagerSharedPreferences = mApplicationContext.getSharedPreferences(USER_ACCOUNT_MANAGER_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // The encrypted user lives under StorageManager's internal files directory.
        mSerializedSignedInUserFile = new File(StorageManager.getInstance().getInternalFilesDir(), SERIALIZED_SIGNED_IN_USER_FILE_NAME);

        // Must come after the preferences are opened, because the stored key and IV are read from
        // them.
        initializeEncryption(false);

        // Bound to the main looper whatever thread called initialize.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Sets up the AES/CBC key and cipher from a 16-byte key and a 16-byte IV kept Base64-encoded in
     * the private preferences. On any failure it retries once with forceNewKey. A failure on that
     * retry leaves mEncryptionInitialized false, and the user then lives in memory only.
     */
    @SuppressLint("ApplySharedPref")
    private void initializeEncryption(final boolean forceNewKey) {
        // Both stay null when forceNewKey is set, which sends the code below into the generate
        // branch.
        String rawEncryptionKeyString = null;
        String rawInitializationVectorString = null;

        if (!forceNewKey) {
            rawEncryptionKeyString = mUserAccountManagerSharedPreferences.getString(ACCOUNT_ENCRYPTION_RAW_ENCRYPTION_KEY, null);
            rawInitializationVectorString = mUserAccountManagerSharedPreferences.getString(ACCOUNT_ENCRYPTION_RAW_INITIALIZATION_VECTOR, null);
        }

        try {
            final byte[] rawEncryptionKey;
            final byte[] rawInitializationVector;

            // If either value is missing, both are regenerated together, so a key is never paired
            // with an IV from another run.
            if (rawEncryptionKeyString == null || rawInitializationVectorString == null) {
                final SecureRandom secureRandom = new SecureRandom();
                // 16 bytes make a 128-bit AES key, and CBC needs an IV of the 16-byte block size.
                rawEncryptionKey = new byte[16];
                rawInitializationVector = new byte[16];

                secureRandom.nextBytes(rawEncryptionKey);
                secureRandom.nextBytes(rawInitializationVector);

                // commit() writes synchronously, so the key and IV are on disk before any user
                // file is encrypted with them; the lint suppression covers this.
                mUserAccountManagerSharedPreferences.edit().putString(ACCOUNT_ENCRYPTION_RAW_ENCRYPTION_KEY, Base64.encode(rawEncryptionKey)).commit();
                mUserAccountManagerSharedPreferences.edit().putString(ACCOUNT_ENCRYPTION_RAW_INITIALIZATION_VECTOR, Base64.encode(rawInitializationVector)).commit();
            } else {
                // Corrupt stored text throws Base64DecoderException. A decoded key of the wrong
                // length fails at cipher init with a GeneralSecurityException. Both lead to the
                // retry with a new key.
                rawEncryptionKey = Base64.decode(rawEncryptionKeyString);
                rawInitializationVector = Base64.decode(rawInitializationVectorString);
            }

            // Create the key
            final SecretKeySpec encryptionKey = new SecretKeySpec(rawEncryptionKey, KEY_ENCRYPTION_ALGORITHM);
            // The cipher gets its own copy of the IV bytes, so it does not share the array.
            final IvParameterSpec encryptInitializationVector = new IvParameterSpec(Arrays.copyOf(rawInitializationVector, rawInitializationVector.length));

            // Can throw NoSuchAlgorithmException or NoSuchPaddingException, both handled by the
            // catch below.
            mUserEncryptCypher = Cipher.getInstance(ENCRYPTION_TRANSFORMATION);

            // Initializing here proves that the key and IV are usable before the flag is set; each
            // encryptUser call initializes the cipher again.
            mUserEncryptCypher.init(Cipher.ENCRYPT_MODE, encryptionKey, encryptInitializationVector);
            mUserEncryptionKey = encryptionKey;

            // Reached only when every step above succeeded.
            mEncryptionInitialized = true;
        } catch (GeneralSecurityException | Base64DecoderException e) {
            // The recursion is at most one level deep: the retry passes true, and the true branch
            // only logs.
            if (!forceNewKey) {
                final String exceptionMessage = "Could not initialize user data encryption!" + "Retrying with new key/vector.";
                TwLog.e(getClass(), exceptionMessage, e);
                CrashLogger.getInstance().logException(new RuntimeException(exceptionMessage, e));
                initializeEncryption(true);
            } else {
                final String exceptionMessage = "Could not initialize user data encryption!" + "User data will not be serialized to file storage.";
                TwLog.e(getClass(), exceptionMessage, e);
                CrashLogger.getInstance().logException(new RuntimeException(exceptionMessage, e));
            }
        }
    }

    /**
     * Cipher objects carry state between operations, so encryption and decryption go through the
     * instance monitor. Each write gets a new random IV, which the sealed object keeps with the
     * data; decryption reads it from there.
     */
    private synchronized SealedObject encryptUser(final User user) throws IOException, GeneralSecurityException {
        // SealedObject serializes the user and encrypts it with the cipher as it is configured at
        // that moment, so the init must come first. Both steps run under the same lock, so no
        // other call can re-initialize the cipher in between.
        mUserEncryptCypher.init(Cipher.ENCRYPT_MODE, mUserEncryptionKey, new SecureRandom());
        return new SealedObject(user, mUserEncryptCypher);
    }

    private synchronized User decryptUser(final SealedObject encryptedUser) throws ClassNotFoundException, GeneralSecurityException, IOException {
        // getObject with a key reads the algorithm and parameters stored in the sealed object and
        // builds its own cipher, so the shared cipher is not touched. The file is written in this
        // class only by setSerializedSignedInUser, with a User inside.
        return (User) encryptedUser.getObject(mUserEncryptionKey);
    }

    /**
     * 0 when nobody has signed in since the preferences were last cleared. Signing out does not
     * reset it, because setSignedInUser only writes it for a non-null user.
     */
    public long getLastSignedInUserId() {
        return mUserAccountManagerSharedPreferences.getLong(LAST_SIGNED_IN_USER_ID, 0);
    }

    @SuppressLint("ApplySharedPref")
    private synchronized void setLastSignedInUserId(final long lastSignedInUserId) {
        mUserAccountManagerSharedPreferences.edit().putLong(LAST_SIGNED_IN_USER_ID, lastSignedInUserId).commit();
    }

    @SuppressLint("ApplySharedPref")
    private synchronized void setLastSignedUserEmail(final String lastSignedInUserEmail) {
        mUserAccountManagerSharedPreferences.edit().putString(LAST_SIGNED_IN_USER_EMAIL, lastSignedInUserEmail).commit();
    }

    /**
     * Empty string when no email is stored. Like the ID, it survives sign-out.
     */
    public String getLastSignedInUserEmail() {
        return mUserAccountManagerSharedPreferences.getString(LAST_SIGNED_IN_USER_EMAIL, "");
    }

    /**
     * @return The currently signed in user, or null if none.
     */
    public synchronized User getSignedInUser() {
        // Restores the user from the file on first access after a process start. If decryption
        // fails, the file is deleted, so later calls do not retry it. Without encryption, the file
        // is still there and each call reads nothing from it.
        if (mSignedInUser == null && mSerializedSignedInUserFile.exists()) {
            final User serializedSignedInUser = getSerializedSignedInUser();
            // The parameter is to prevent re-saving to file the user
            // data just obtained from file
            setSignedInUser(serializedSignedInUser, false);
        }

        return mSignedInUser;
    }

    /**
     * @return The current user's ID, or 0 if not signed in.
     */
    public synchronized long getSignedInUserId() {
        final User signedInUser = getSignedInUser();
        // 0 stands for "no user" here, just as in getLastSignedInUserId and getUserId.
        return (signedInUser != null) ? signedInUser.getId() : 0;
    }

    private synchronized User getSerializedSignedInUser() {
        // Without a key the file cannot be read. Returning null leaves the user signed out.
        if (!mEncryptionInitialized) {
            return null;
        }

        // When loadObject gives null, the method returns null and leaves the file as it is.
        final SealedObject encryptedUser = (SealedObject) FileHelper.loadObject(mSerializedSignedInUserFile);
        User user = null;

        if (encryptedUser != null) {
            try {
                user = decryptUser(encryptedUser);
            } catch (ClassNotFoundException | GeneralSecurityException | IOException e) {
                TwLog.e(getClass(), "Could not decrypt serialized signed in user!", e);
                CrashLogger.getInstance().logException(new RuntimeException("Could not decrypt serialized user!", e));

                // Delete the unreadable file and return null
                if (!mSerializedSignedInUserFile.delete()) {
                    TwLog.e(getClass(), "Could not delete serialized signed in user file!");
                }
            }
        }

        return user;
    }

    /**
     * True when the file now matches the argument, including null with no file present. False when
     * encryption is off, a delete fails, or the write fails or throws.
     */
    public synchronized boolean setSerializedSignedInUser(final User user) {
        if (!mEncryptionInitialized) {
            TwLog.w(getClass(), "Encryption not initialized. Must not serialize unencrypted user data to file storage.");
            return false;
        }

        // A null user means "remove the file"; a missing file already satisfies that.
        if (user == null && mSerializedSignedInUserFile.exists()) {
            if (!mSerializedSignedInUserFile.delete()) {
                TwLog.e(getClass(), "Could not delete serialized signed in user file!");
                return false;
            }
        }
        if (user == null) return true;

        try {
            // A false result from writeObject falls through to return false without being logged.
            if (FileHelper.writeObject(encryptUser(user), mSerializedSignedInUserFile)) {
                return true;
            }
        } catch (IOException | GeneralSecurityException e) {
            final String exceptionMessage = "Could not save serialized signed in user to file!";
            TwLog.e(getClass(), exceptionMessage, e);
            CrashLogger.getInstance().logException(new RuntimeException(exceptionMessage, e));
        }

        return false;
    }

    /**
     * mSignedInUser is replaced before the file write, so a false return still leaves the new user
     * in memory. Callers only learn that the file could not be updated.
     */
    private synchronized boolean setSignedInUser(final User user, final boolean shouldSerialize) {
        // IDs are compared rather than objects. Refreshing the same user (ID 42 to 42) starts no
        // OnUserChangedTask, while sign-out (42 to 0) starts it with 0.
        final long oldUserId = (mSignedInUser != null) ? mSignedInUser.getId() : 0;
        final long newUserId = (user != null) ? user.getId() : 0;

        // The last ID and email are only ever overwritten, never cleared, so they still name the
        // previous user after sign-out.
        if (user != null) {
            setLastSignedUserEmail(user.getEmail());
            setLastSignedInUserId(user.getId());
        } else if (mSignedInUser != null) {
            // Get rid of old session ID
            NetworkManager.getInstance().clearSession();
            // Sign out from identity provider. IdentityProvider.Authenticator.* methods may be
            // executed on the main thread only.
            final IdentityProvider oldIdentityProvider = mSignedInUser.getIdentityProvider();
            // The old provider is captured before mSignedInUser is cleared below, because this
            // runnable runs later on the main thread. The network session and the provider session
            // are dropped only on a real transition from a user to none.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    oldIdentityProvider.newAuthenticator().invalidateSession(mApplicationContext);
                }
            });
        }

        // Assigned inside the monitor, so getSignedInUser never sees a half-finished switch.
        mSignedInUser = user;

        // Persist the user and notify when the signed in user changed
        if (shouldSerialize) {
            // No user-change notification is sent if the file could not be made to match.
            if (!setSerializedSignedInUser(mSignedInUser)) {
                return false;
            }

            if (oldUserId != newUserId) {
                // The app language is read now, on the calling thread, and handed to the task. The
                // task runs on AsyncTask's shared thread pool, not on the serial default executor.
                new OnUserChangedTask(newUserId, LanguageManager.getInstance().getAppLanguage(), mApplicationContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        return true;
    }

    /**
     * Blocks the calling thread for two requests, sign-in and then user data, and both must pass.
     * Returns null on failure after posting SignInFailedEvent. checkResponse may already have
     * cleared a previous local user for certain codes.
     */
    public User signIn(final IdentityProvider identityProvider, final String email, final Location location, final String countryIso, final boolean isInteractive, final boolean noCreate, final Boolean newsletterAccepted, final Language language) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final SignInResponse logInResponse = networkManager.execute(new SignInRequest(identityProvider, email, location, countryIso, isInteractive, noCreate, newsletterAccepted, language, mApplicationContext));

        if (!checkResponse(logInResponse)) {
            EventBus.getDefault().post(new SignInFailedEvent(getErrorMessage(logInResponse), getErrorCode(logInResponse), getUserId(logInResponse), getCode(logInResponse), getDeviceList(logInResponse), getActiveDeviceLimit(logInResponse)));
            return null;
        }

        final GetUserDataResponse getUserDataResponse = networkManager.execute(new GetUserDataRequest(mApplicationContext, language));

        if (!checkResponse(getUserDataResponse)) {
            // The error message and code come from the failed user-data request. The user ID,
            // code, devices and device limit still come from the successful sign-in response.
            EventBus.getDefault().post(new SignInFailedEvent(getErrorMessage(getUserDataResponse), getErrorCode(getUserDataResponse), getUserId(logInResponse), getCode(logInResponse), getDeviceList(logInResponse), getActiveDeviceLimit(logInResponse)));
            return null;
        }

        // The user ID comes from the sign-in response and the profile from the second request. The
        // provider is the one the caller passed in.
        final User signedInUser = new User(identityProvider, logInResponse.getUserId(), getUserDataResponse.getUserData());
        setSignedInUser(signedInUser, true);

        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

        // 0 means nothing has been recorded yet. The app start count at the first successful
        // sign-in is stored once and then kept.
        if (userSharedPreferences.getFirstSignInSession() == 0) {
            userSharedPreferences.setFirstSignInSession(userSharedPreferences.getAppStartCount());
        }

        TwLog.i(getClass(), "Successfully signed in: " + signedInUser);
        EventBus.getDefault().post(new SignInSuccessfulEvent(signedInUser));
        return signedInUser;
    }

    /**
     * Returns at once; the outcome is only visible through the events that signIn posts.
     */
    public void signInAsync(final IdentityProvider identityProvider, final String email, final Location location, final String countryIso, final boolean isInteractive, final boolean noCreate, final Boolean newsletterAccepted, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                signIn(identityProvider, email, location, countryIso, isInteractive, noCreate, newsletterAccepted, language);
            }
        });
    }

    /**
     * Returns the raw response, which may be null or a failure, unlike signIn, which maps failure
     * to null.
     */
    public SendSignUpEmailResponse sendSignupEmail(final String email, final Location location, final String countryIso, final Language language, Boolean newsletter) {
        final SendSignUpEmailRequest sendSignUpEmailRequest = new SendSignUpEmailRequest(email, location, countryIso, language, newsletter, mApplicationContext);
        final SendSignUpEmailResponse sendSignUpEmailResponse = NetworkManager.getInstance().execute(sendSignUpEmailRequest);

        if (!checkResponse(sendSignUpEmailResponse)) {
            EventBus.getDefault().post(new SendSignUpEmailFailedEvent(getErrorMessage(sendSignUpEmailResponse), getErrorCode(sendSignUpEmailResponse)));
        } else {
            TwLog.i(getClass(), "Signup email was sent to: " + email);
            EventBus.getDefault().post(new SendSignUpEmailSuccessfulEvent());
        }

        return sendSignUpEmailResponse;
    }

    /**
     * The primitive newsletter flag is boxed into the Boolean parameter, so it is never null on
     * this path.
     */
    public void sendSignupEmailAsync(final String email, final Location location, final String countryIso, final Language language, final boolean newsletterAccepted) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                sendSignupEmail(email, location, countryIso, language, newsletterAccepted);
            }
        });
    }

    /**
     * With no user, posts SignOutFailedEvent with a null message and code -1 and returns null.
     */
    public SignOutResponse signOut() {
        final User signedInUser = getSignedInUser();

        if (signedInUser == null) {
            TwLog.e(getClass(), "User not signed in!");
            EventBus.getDefault().post(new SignOutFailedEvent(getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        SignOutRequest signOutRequest = new SignOutRequest(mApplicationContext);
        SignOutResponse signOutResponse = NetworkManager.getInstance().execute(signOutRequest);
        // A failed server sign-out does not stop the local sign-out. checkResponse may already
        // have cleared the user for certain codes, and the setSignedInUser(null) below then only
        // deletes a file that is no longer there.
        if (!checkResponse(signOutResponse)) {
            TwLog.w(getClass(), "Could not formally sign out the user on the server. Invalidating the local session and proceeding as if successful...");
            // Intentional fall-through here. If we failed to log out on the server,
            // it's still better to invalidate the session locally and lie about having
            // logged out on the server
        }

        // Invalidate session and clear user data
        setSignedInUser(null, true);
        // The user captured at the start is used for the log and the event, because mSignedInUser
        // is already null here. The true flag marks a requested sign-out; invalidateSession posts
        // false.
        TwLog.i(getClass(), "Signed out: " + signedInUser);
        EventBus.getDefault().post(new SignOutSuccessfulEvent(true, signedInUser.getIdentityProvider()));

        // May be null or a failed response even though success was posted.
        return signOutResponse;
    }

    public void signOutAsync() {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                signOut();
            }
        });
    }

    /**
     * Leaves the local user untouched; the successful event carries the whole response for
     * subscribers.
     */
    public VerifyCodeResponse verifyCode(final String code, final String countryIso, final Language language) {
        VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(code, countryIso, language, mApplicationContext);
        VerifyCodeResponse verifyCodeResponse = NetworkManager.getInstance().execute(verifyCodeRequest);

        if (!checkResponse(verifyCodeResponse)) {
            EventBus.getDefault().post(new VerifyCodeFailedEvent(getErrorMessage(verifyCodeResponse), getErrorCode(verifyCodeResponse)));
        } else {
            EventBus.getDefault().post(new VerifyCodeSuccessfulEvent(verifyCodeResponse));
        }

        return verifyCodeResponse;
    }

    public void verifyCodeAsync(final String code, final String countryIso, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                verifyCode(code, countryIso, language);
            }
        });
    }

    /**
     * The inputs are echoed in both events so subscribers can match a result to the request that
     * produced it.
     */
    public CheckUserInputResponse checkUserInput(final long userId, final String username, final String password, final Language language) {
        CheckUserInputRequest request = new CheckUserInputRequest(userId, username, password, language, mApplicationContext);
        CheckUserInputResponse response = NetworkManager.getInstance().execute(request);

        if (!checkResponse(response)) {
            EventBus.getDefault().post(new CheckUserInputFailedEvent(getErrorMessage(response), getErrorCode(response), userId, username, password));
        } else {
            EventBus.getDefault().post(new CheckUserInputSuccessfulEvent(userId, username, password));
        }

        return response;
    }

    public void checkUserInputAsync(final long userId, final String username, final String password, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                checkUserInput(userId, username, password, language);
            }
        });
    }

    /**
     * Unlike signIn, the user ID for the new User comes from the argument, not from a response.
     * Both failure paths post SignUpFailedEvent carrying that same userId.
     */
    public User signUp(final long userId, final String verificationCode, final IdentityProvider igentityProvider, final String username, final Location location, final String countryIso, final Language language) {
        final NetworkManager networkManager = NetworkManager.getInstance();
		final SignUpRequest signUpRequest = new SignUpRequest(mApplicationContext, language);
        signUpRequest.setUserId(userId);
		signUpRequest.setCode(verificationCode);
		signUpRequest.setUsername(username);
        signUpRequest.setProvider(igentityProvider);
		signUpRequest.setLocation(location);
		signUpRequest.setCountryIso(countryIso);
		final SignUpResponse signUpResponse = networkManager.execute(signUpRequest);

        if (!checkResponse(signUpResponse)) {
            EventBus.getDefault().post(new SignUpFailedEvent(userId, getErrorMessage(signUpResponse), getErrorCode(signUpResponse)));
            return null;
        }

        // The user-data request reports its own error code when it fails, even though the sign-up
        // itself succeeded.
        final GetUserDataResponse getUserDataResponse = networkManager.execute(new GetUserDataRequest(mApplicationContext, language));
        if (!checkResponse(getUserDataResponse)) {
            final int errorCode = getErrorCode(getUserDataResponse);
            EventBus.getDefault().post(new SignUpFailedEvent(userId, getErrorMessage(getUserDataResponse), errorCode));
            return null;
        }

        // Success is announced as SignInSuccessfulEvent, the same event signIn posts, so sign-in
        // subscribers also see sign-ups.
        final User signedInUser = new User(igentityProvider, userId, getUserDataResponse.getUserData());
        setSignedInUser(signedInUser, true);
        TwLog.i(getClass(), "Signup successful and automatically signed in: " + signedInUser);
        EventBus.getDefault().post(new SignInSuccessfulEvent(signedInUser));
        return signedInUser;
    }

    public void signUpAsync(final long userId, final String verificationCode, final IdentityProvider identityProvider, final String username, final Location location, final String countryIso, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                signUp(userId, verificationCode, identityProvider, username, location, countryIso, language);
            }
        });
    }

    /**
     * Needs no signed-in user and changes no local state; the response is returned whatever
     * happened.
     */
    public SendResetPasswordEmailResponse sendResetPasswordEmail(final String email, final Language language) {
        final SendResetPasswordEmailRequest sendResetPasswordEmailRequest = new SendResetPasswordEmailRequest(email, language, mApplicationContext);
        final SendResetPasswordEmailResponse sendSignUpEmailResponse = NetworkManager.getInstance().execute(sendResetPasswordEmailRequest);

        if (!checkResponse(sendSignUpEmailResponse)) {
            EventBus.getDefault().post(new SendResetPasswordEmailFailedEvent(getErrorMessage(sendSignUpEmailResponse), getErrorCode(sendSignUpEmailResponse)));
        } else {
            TwLog.i(getClass(), "Signup email was sent to: " + email);
            EventBus.getDefault().post(new SendResetPasswordEmailSuccessfulEvent());
        }

        return sendSignUpEmailResponse;
    }

    public void sendResetPasswordEmailAsync(final String email, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                sendResetPasswordEmail(email, language);
            }
        });
    }

    /**
     * Needs no signed-in user and changes no local state; the address is only logged on success.
     */
    public SendEmailChangeEmailResponse sendEmailChangeEmail(final String email, final Language language) {
        SendEmailChangeEmailRequest request = new SendEmailChangeEmailRequest(email, language, mApplicationContext);
        SendEmailChangeEmailResponse response = NetworkManager.getInstance().execute(request);

        if (!checkResponse(response)) {
            EventBus.getDefault().post(new SendEmailChangeEmailFailedEvent(getErrorMessage(response), getErrorCode(response)));
        } else {
            TwLog.i(getClass(), "Email change email was sent to: " + email);
            EventBus.getDefault().post(new SendEmailChangeEmailSuccessfulEvent());
        }

        return response;
    }

    public void sendEmailChangeEmailAsync(final String email, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                sendEmailChangeEmail(email, language);
            }
        });
    }

    /**
     * Identified by userId and code instead of a signed-in user. The local user is not touched,
     * and the response is returned on both paths.
     */
    public UpdateUserDataResponse resetPassword(final long userId, final String code, final String newPassword, final Language language) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final UpdateUserDataRequest setPasswordRequest = new UpdateUserDataRequest(mApplicationContext, language);
        setPasswordRequest.setUserId(userId);
        setPasswordRequest.setCode(code);
        setPasswordRequest.setPassword(newPassword);
        final UpdateUserDataResponse setPasswordResponse = networkManager.execute(setPasswordRequest);

        if (!checkResponse(setPasswordResponse)) {
            EventBus.getDefault().post(new ResetPasswordFailedEvent(userId, getErrorMessage(setPasswordResponse), getErrorCode(setPasswordResponse)));
            return setPasswordResponse;
        }

        TwLog.i(getClass(), "User with ID " + userId + " successfully reset their password.");
        EventBus.getDefault().post(new ResetPasswordSuccessfulEvent());

        return setPasswordResponse;
    }

    public void resetPasswordAsync(final long userId, final String code, final String newPassword, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                resetPassword(userId, code, newPassword, language);
            }
        });
    }

    /**
     * Re-fetches the profile and combines it with the current user through User's copy
     * constructor, so the identity provider and ID come from the existing object.
     */
    public User refreshUserData(final Language language) {
        final User signedInUser = getSignedInUser();

        if (signedInUser == null) {
            TwLog.e(getClass(), "User not signed in!");
            EventBus.getDefault().post(new RefreshUserDataFailedEvent(getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        final GetUserDataRequest getUserDataRequest = new GetUserDataRequest(mApplicationContext, language);
        final GetUserDataResponse getUserDataResponse = NetworkManager.getInstance().execute(getUserDataRequest);

        if (!checkResponse(getUserDataResponse)) {
            EventBus.getDefault().post(new RefreshUserDataFailedEvent(getErrorMessage(getUserDataResponse), getErrorCode(getUserDataResponse)));
            return null;
        }

        // Saved through setSignedInUser with the same ID, so OnUserChangedTask does not run.
        final User refreshedUser = new User(signedInUser, getUserDataResponse.getUserData());
        setSignedInUser(refreshedUser, true);
        TwLog.i(getClass(), "Refreshed user data for: " + refreshedUser);
        EventBus.getDefault().post(new RefreshUserDataSuccessfulEvent(refreshedUser));
        return refreshedUser;
    }

    public void refreshUserDataAsync(final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                refreshUserData(language);
            }
        });
    }

    /**
     * Same flow as refreshUserData, but replaces only the device list and active device limit on a
     * copy of the current user.
     */
    public User refreshDeviceList(final Language language) {
        final User signedInUser = getSignedInUser();

        if (signedInUser == null) {
            TwLog.e(getClass(), "User not signed in!");
            EventBus.getDefault().post(new RefreshDeviceListFailedEvent(getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        final GetUserDevicesRequest getUserDevicesRequest = new GetUserDevicesRequest(mApplicationContext, language);
        final GetUserDevicesResponse getUserDevicesResponse = NetworkManager.getInstance().execute(getUserDevicesRequest);

        if (!checkResponse(getUserDevicesResponse)) {
            EventBus.getDefault().post(new RefreshDeviceListFailedEvent(getErrorMessage(getUserDevicesResponse), getErrorCode(getUserDevicesResponse)));
            return null;
        }

        // Persisted with an unchanged ID, so the file is rewritten and no user-change task starts.
        final User refreshedUser = new User(signedInUser, getUserDevicesResponse.getDevices(), getUserDevicesResponse.getActiveDeviceLimit());
        setSignedInUser(refreshedUser, true);
        TwLog.i(getClass(), "Refreshed device list for: " + refreshedUser);
        EventBus.getDefault().post(new RefreshDeviceListSuccessfulEvent(refreshedUser));
        return refreshedUser;
    }

    public void refreshDeviceListAsync(final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                refreshDeviceList(language);
            }
        });
    }

    /**
     * Blocking: refreshes the device list of the signed-in user; empty when nobody is signed in or
     * the refresh failed.
     */
    public List<UserDevice> getSignedInUserDeviceList(final Language language) {
        // Blocks for a network round trip and posts the RefreshDeviceList events as a side effect.
        final User user = refreshDeviceList(language);
        return user != null ? user.getImmutableDeviceList() : Collections.<UserDevice>emptyList();
    }

    /**
     * Deactivates the device for the signed-in user; returns when the server answered. Throws when
     * the deactivation failed.
     */
    public void deactivateSignedInUserDeviceAsync(final UserDevice userDevice) {
        // Runs on the calling thread with no code. With nobody signed in, the user ID sent is 0.
        // deactivateDevice has already posted its own events before the throw, and a null response
        // makes the message end in "null".
        final DeactivateDeviceResponse response = deactivateDevice(getSignedInUserId(), null, userDevice, LanguageManager.getInstance().getAppLanguage());
        if (response == null || !response.isApiStatusOK()) {
            throw new IllegalStateException("Could not deactivate " + userDevice + ": " + getErrorMessage(response));
        }
    }

    /**
     * Makes the guide the current guide, the user's last opened one, and loads its preview
     * restrictions. False when the restrictions could not be loaded.
     */
    public boolean _setActiveGuideAsync(final Context context, final com.garsavex.models.Guide guide) {
        // Runs on the calling thread. The last opened guide is stored twice, once keyed by the
        // signed-in user ID and once as the guide itself. Restrictions reload only when the
        // restriction manager holds another guide or has nothing loaded. A RuntimeException gives
        // false, and steps finished before it stay done.
        try {
            DataController.getInstance().setCurrentGuide(guide);
            UserSharedPreferences.get().setLastOpenedGuide(guide.getGuideId(), getSignedInUserId());
            UserSharedPreferences.get().setLastOpenedGuide(guide);
            final com.garsavex.preview.PreviewRestrictionManager restrictionManager = com.garsavex.preview.PreviewRestrictionManager.getInstance();
            if (!restrictionManager.isCurrentGuide(guide) || !restrictionManager.areGuideRestrictionsLoaded()) {
                restrictionManager.loadGuideRestrictions(guide);
            }
            return true;
        } catch (RuntimeException e) {
            TwLog.e(getClass(), "Could not make guide " + guide.getGuideId() + " active", e);
            return false;
        }
    }

    /**
     * The guides the user opened last, most recent first, at most three.
     */
    public List<Integer> getPreferredLastOpenedGuideIds(final User user) {
        // The stored list is copied before reversing, so the stored order is untouched. For
        // example, stored [5, 8, 2, 9] becomes [9, 2, 8, 5] and yields [9, 2, 8]. A null user
        // reads the list kept under ID 0.
        final List<Integer> ids = new java.util.ArrayList<>(UserSharedPreferences.get().getLastOpenedGuides(user != null ? user.getId() : 0));
        Collections.reverse(ids);
        return ids.size() > 3 ? ids.subList(0, 3) : ids;
    }

    /**
     * The trips the user opened last, most recent first, at most three.
     */
    public List<java.util.UUID> getPreferredLastOpenedUserTripIds(final User user) {
        // Same copy, reverse and cut to three as the guide list, here over trip UUIDs. A null user
        // reads ID 0.
        final List<java.util.UUID> ids = new java.util.ArrayList<>(UserSharedPreferences.get().getLastOpenedTrips(user != null ? user.getId() : 0));
        Collections.reverse(ids);
        return ids.size() > 3 ? ids.subList(0, 3) : ids;
    }

    /**
     * The code may be null, as deactivateSignedInUserDeviceAsync passes. The raw response is
     * returned on both paths.
     */
    public DeactivateDeviceResponse deactivateDevice(final long userId, final String code, final UserDevice userDevice, final Language language) {
        final DeactivateDeviceRequest deactivateDeviceRequest = new DeactivateDeviceRequest(userId, code, userDevice, mApplicationContext, language);
        final DeactivateDeviceResponse deactivateDeviceResponse = NetworkManager.getInstance().execute(deactivateDeviceRequest);

        if (!checkResponse(deactivateDeviceResponse)) {
            EventBus.getDefault().post(new DeactivateDeviceFailedEvent(getErrorMessage(deactivateDeviceResponse), getErrorCode(deactivateDeviceResponse)));
        } else {
            TwLog.i(getClass(), "User with ID " + userId + " deactivated " + userDevice + ".");
            EventBus.getDefault().post(new DeactivateDeviceSuccessfulEvent());
        }

        return deactivateDeviceResponse;
    }

    public void deactivateDeviceAsync(final long userId, final String code, final UserDevice userDevice, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                deactivateDevice(userId, code, userDevice, language);
            }
        });
    }

    /**
     * The caller builds the request and supplies the data it expects to result. The local user is
     * built from updatedUserData, not from the server reply, and requestCode is echoed in both
     * events.
     */
    public User updateUserData(final UserData updatedUserData, final UpdateUserDataRequest updateUserDataRequest, final String requestCode) {
        final User signedInUser = getSignedInUser();

        if (signedInUser == null) {
            EventBus.getDefault().post(new UpdateUserDataFailedEvent(updatedUserData, requestCode, getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        final UpdateUserDataResponse updateUserDataResponse = NetworkManager.getInstance().execute(updateUserDataRequest);

        if (!checkResponse(updateUserDataResponse)) {
            EventBus.getDefault().post(new UpdateUserDataFailedEvent(updatedUserData, requestCode, getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));
            return null;
        }

        // Saved with the same ID, so only the file is rewritten.
        final User updatedUser = new User(signedInUser, updatedUserData);
        setSignedInUser(updatedUser, true);
        TwLog.i(getClass(), "Updated user data for: " + updatedUser);
        EventBus.getDefault().post(new UpdateUserDataSuccessfulEvent(updatedUser, requestCode));
        return updatedUser;
    }

    public void updateUserDataAsync(final UserData updatedUserData, final UpdateUserDataRequest updateUserDataRequest, final String requestCode) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                updateUserData(updatedUserData, updateUserDataRequest, requestCode);
            }
        });
    }

    /**
     * With no user, posts SetPasswordFailedEvent and returns null. A server failure returns the
     * response instead of null.
     */
    public UpdateUserDataResponse setPassword(final String password, final Language language) {
        final User signedInUser = getSignedInUser();

        if (signedInUser == null) {
            EventBus.getDefault().post(new SetPasswordFailedEvent(getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        final UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest(mApplicationContext, language);
        updateUserDataRequest.setPassword(password);
        final UpdateUserDataResponse updateUserDataResponse = NetworkManager.getInstance().execute(updateUserDataRequest);

        if (!checkResponse(updateUserDataResponse)) {
            EventBus.getDefault().post(new SetPasswordFailedEvent(getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));
            return updateUserDataResponse;
        }

        // Swaps the identity provider for one built from the new password and sets the
        // has-password flag. The ID, device list and device limit carry over, so no user-change
        // task starts.
        final User userWithPassword = new User(new GarsavexIdentityProvider(password), signedInUser.getId(), new UserData.Builder(signedInUser.getUserData()).setHasPassword(true).build(), signedInUser.getImmutableDeviceList(), signedInUser.getActiveDeviceLimit());
        setSignedInUser(userWithPassword, true);
        TwLog.i(getClass(), "Successfully set password for: " + userWithPassword);
        EventBus.getDefault().post(new SetPasswordSuccessfulEvent(userWithPassword));
        return updateUserDataResponse;
    }

    public void setPasswordAsync(final String password, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                setPassword(password, language);
            }
        });
    }

    /**
     * With no user, posts SetPasswordFailedEvent; a server failure posts
     * ChangePasswordFailedEvent. The old password is sent for the server to check.
     */
    public UpdateUserDataResponse changePassword(final String oldPassword, final String newPassword, final Language language) {
        final User signedInUser = getSignedInUser();

        if (signedInUser == null) {
            EventBus.getDefault().post(new SetPasswordFailedEvent(getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        final UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest(mApplicationContext, language);
        updateUserDataRequest.setOldPassword(oldPassword);
        updateUserDataRequest.setPassword(newPassword);
        final UpdateUserDataResponse updateUserDataResponse = NetworkManager.getInstance().execute(updateUserDataRequest);

        if (!checkResponse(updateUserDataResponse)) {
            EventBus.getDefault().post(new ChangePasswordFailedEvent(getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));
            return updateUserDataResponse;
        }

        // Same rebuild as in setPassword, using the new password for the provider.
        final User userWithNewPassword = new User(new GarsavexIdentityProvider(newPassword), signedInUser.getId(), new UserData.Builder(signedInUser.getUserData()).setHasPassword(true).build(), signedInUser.getImmutableDeviceList(), signedInUser.getActiveDeviceLimit());
        setSignedInUser(userWithNewPassword, true);
        TwLog.i(getClass(), "Successfully changed password for: " + userWithNewPassword);
        EventBus.getDefault().post(new ChangePasswordSuccessfulEvent(userWithNewPassword));
        return updateUserDataResponse;
    }

    public void changePasswordAsync(final String oldPassword, final String newPassword, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                changePassword(oldPassword, newPassword, language);
            }
        });
    }

    /**
     * Performs the same request, local update and events as changePassword.
     */
    public UpdateUserDataResponse send(final String oldPassword, final String newPassword, final Language language) {
        final User signedInUser = getSignedInUser();

        if (signedInUser == null) {
            EventBus.getDefault().post(new SetPasswordFailedEvent(getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        final UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest(mApplicationContext, language);
        updateUserDataRequest.setOldPassword(oldPassword);
        updateUserDataRequest.setPassword(newPassword);
        final UpdateUserDataResponse updateUserDataResponse = NetworkManager.getInstance().execute(updateUserDataRequest);

        if (!checkResponse(updateUserDataResponse)) {
            EventBus.getDefault().post(new ChangePasswordFailedEvent(getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));
            return updateUserDataResponse;
        }

        final User userWithNewPassword = new User(new GarsavexIdentityProvider(newPassword), signedInUser.getId(), new UserData.Builder(signedInUser.getUserData()).setHasPassword(true).build(), signedInUser.getImmutableDeviceList(), signedInUser.getActiveDeviceLimit());
        setSignedInUser(userWithNewPassword, true);
        TwLog.i(getClass(), "Successfully changed password for: " + userWithNewPassword);
        EventBus.getDefault().post(new ChangePasswordSuccessfulEvent(userWithNewPassword));
        return updateUserDataResponse;
    }

    /**
     * Synchronized, so the session-check request holds the instance monitor until it returns.
     * force skips the holdoff and the check and goes straight to a silent re-sign-in.
     */
    public synchronized void extendSession(final boolean force, final boolean inForegroung, final boolean isNetworkConnected, final Language language) {
        final User signedInUser = getSignedInUser();

        if (signedInUser == null) {
            TwLog.i(getClass(), "No User locally signed in. Skipping session extension.");
            return;
        }

        if (!isNetworkConnected) { // Don't bother if there is no network connection
            TwLog.i(getClass(), "No active network connection found. Skipping session extension.");
            return;
        }

        final long currentTime = System.currentTimeMillis();
        final ServerConfig serverConfig = AppState.getInstance().getServerConfig();
        final NetworkManager networkManager = NetworkManager.getInstance();

        // Silently extend the session if we can
        if (!force) {
            // Skips when there is no config, the holdoff is not positive, or the elapsed whole
            // seconds do not exceed it. With holdoff 3600, a check made 3600.9 s ago truncates to
            // 3600 and is skipped; one made 4000 s ago proceeds. The default time of 0 always lets
            // the first check through.
            if (serverConfig == null || serverConfig.getSessionCheckHoldoffSeconds() <= 0 || TimeUnit.SECONDS.convert(currentTime - getLastCheckedSessionTime(), TimeUnit.MILLISECONDS) <= serverConfig.getSessionCheckHoldoffSeconds()) {
                TwLog.i(getClass(), "Too soon since last session check. Skipping session extension.");
                return;
            }

            final CheckSessionResponse checkSessionResponse = networkManager.execute(new CheckSessionRequest(mApplicationContext, language));

            // A missing or non-HTTP-OK answer leaves the check time unchanged, so the next call
            // tries again without waiting.
            if (checkSessionResponse == null || !checkSessionResponse.isHttpStatusOk()) {
                TwLog.i(getClass(), "Received invalid response from CheckSessionRequest. Skipping session extension.");
                return;
            } else {
                // Recorded for any HTTP-OK answer, including one whose API code then leads to a
                // silent re-sign-in.
                setLastCheckedSessionTime(currentTime);

                // Every API code except 1001 counts as a valid session. checkResponse is not
                // called here, so 1001 does not clear the local user; it leads to the re-sign-in
                // below.
                if (checkSessionResponse.getApiResponseCode() != 1001) {
                    TwLog.i(getClass(), "Successfully silently extended the session.");
                    return;
                }
            }
        }

        // The current time is kept so that a forced attempt can record it as the check time once
        // its sign-in gets an HTTP-OK reply.
        setPendingIdentityProviderSilentSignIn(new PendingIdentityProviderSilentSignIn(force, inForegroung, currentTime, language));

        final EventBus eventBus = EventBus.getDefault();

        // Avoids a second registration while one is pending, which EventBus rejects. The two
        // onEventMainThread handlers unregister again.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this); // Will be unregistered when completePendingIdentityProviderSilentSignIn() is called
        }

        // IdentityProvider.Authenticator.* methods may be executed on the main thread only.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the user captured at the start. The result comes back as an
                // AuthenticationSuccessfulEvent or an AuthenticationFailedEvent.
                signedInUser.getIdentityProvider().newAuthenticator().authenticateForSignInSilently(mApplicationContext);
            }
        });
    }

    public void extendSessionAsync(final boolean forceSignIn, final boolean isInForeground, final boolean isOnline, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                extendSession(forceSignIn, isInForeground, isOnline, language);
            }
        });
    }

    /**
     * Delivered on the main thread by EventBus's naming convention. Unregistering first keeps
     * later authentication events out. The pending request is taken and cleared before the network
     * work moves off the main thread.
     */
    public void onEventMainThread(final AuthenticationSuccessfulEvent authenticationSuccessfulEvent) {
        final EventBus eventBus = EventBus.getDefault();

        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        final PendingIdentityProviderSilentSignIn pendingIdentityProviderSilentSignIn = mPendingIdentityProviderSilentSignIn;
        setPendingIdentityProviderSilentSignIn(null);
        // The provider from the event replaces the stored one for the sign-in request and the
        // saved user.
        completePendingIdentityProviderSilentSignInAsync(pendingIdentityProviderSilentSignIn, authenticationSuccessfulEvent.getProvider());
    }

    /**
     * Same hand-off as the success handler, but it passes no provider, so completion reuses the
     * user's current one.
     */
    public void onEventMainThread(final AuthenticationFailedEvent authenticationFailedEvent) {
        final EventBus eventBus = EventBus.getDefault();

        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        final PendingIdentityProviderSilentSignIn pendingIdentityProviderSilentSignIn = mPendingIdentityProviderSilentSignIn;
        setPendingIdentityProviderSilentSignIn(null);
        completePendingIdentityProviderSilentSignInAsync(pendingIdentityProviderSilentSignIn, null);
    }

    /**
     * Synchronized so the assignment is ordered with the other monitor-guarded state changes.
     */
    private synchronized void setPendingIdentityProviderSilentSignIn(final PendingIdentityProviderSilentSignIn pendingIdentityProviderSilentSignIn) {
        mPendingIdentityProviderSilentSignIn = pendingIdentityProviderSilentSignIn;
    }

    /**
     * Runs on an Asyncer thread and unregisters without first checking whether this instance is
     * registered. A failed HTTP exchange leaves the user signed in. An HTTP-OK reply without API
     * success signs the user out and prompts.
     */
    public synchronized void completePendingIdentityProviderSilentSignIn(final PendingIdentityProviderSilentSignIn pendingIdentityProviderSilentSignIn, final IdentityProvider identityProvider) {
        EventBus.getDefault().unregister(this);

        // Null when an authentication event arrives with no extension pending, for example a
        // second event after the field was cleared.
        if (pendingIdentityProviderSilentSignIn == null) {
            final String message = "Pending sign-in is null! Skipping session extension.";
            TwLog.e(getClass(), message);
            return;
        }

        final User signedInUser = getSignedInUser();

        if (signedInUser == null) {
            TwLog.i(getClass(), "No User locally signed in. Skipping session extension.");
            return;
        }

        // A null argument, the failure case, means the silent sign-in is retried with the user's
        // existing provider.
        final IdentityProvider actualIdentityProvider = identityProvider == null ? signedInUser.getIdentityProvider() : identityProvider;

        // Sends no location, country or newsletter choice, with interactive and no-create both
        // false, and the user's stored email.
        final SignInRequest signInRequest = new SignInRequest(actualIdentityProvider, signedInUser.getEmail(), null, null, false, false, null, pendingIdentityProviderSilentSignIn.getLanguage(), mApplicationContext);
        final SignInResponse signInResponse = NetworkManager.getInstance().execute(signInRequest);


        // Only a missing response or HTTP failure lands here. The user stays signed in and no
        // check time is saved.
        if (signInResponse == null || !signInResponse.isHttpStatusOk()) {
            TwLog.i(getClass(), "Received invalid response from SignInRequest. Skipping session extension.");
            // getErrorCode gives -1 when the response is null.
            AnalyticsManager.getInstance().logSignInAttempted(signedInUser.getIdentityProvider(), false, false, getErrorCode(signInResponse));
            return;
        } else {
            // If this is a force sign in, save the new sign in check time
            if (pendingIdentityProviderSilentSignIn.isForceSign()) {
                // Only forced attempts save the time here, because non-forced ones already saved
                // it after the check request.
                setLastCheckedSessionTime(pendingIdentityProviderSilentSignIn.getNewLastCheckedSessionTime());
            }
        }


        // checkResponse is not used here, so codes such as 1005 or 1009 do not invalidate
        // automatically; the else branch signs out itself.
        if (signInResponse.isApiStatusOK()) {
            // We are still signed in (silently with new session)
            final User updatedUser = new User(actualIdentityProvider, signedInUser.getId(), signedInUser.getUserData());
            // Same ID with a possibly new provider, so the file is rewritten and no user-change
            // task starts.
            setSignedInUser(updatedUser, true);
            TwLog.i(getClass(), "Successfully silently signed in: " + updatedUser);
            // No need to report success to the UI
        } else {
            AnalyticsManager.getInstance().logSignInAttempted(signedInUser.getIdentityProvider(), false, false, getErrorCode(signInResponse));
            // The new session was also invalidated and we can't obtain it automatically. Force sign in
            // the user by showing him the appropriate prompt
            setSignedInUser(null, true);
            TwLog.i(getClass(), "Session was invalidated by the server and requires user action.");
            // The user is already cleared. The captured user still supplies the ID, provider and
            // email for the prompt.
            showSilentSignInFailedPrompt(signInResponse, signedInUser, pendingIdentityProviderSilentSignIn.isInForeground());
        }
    }

    private void completePendingIdentityProviderSilentSignInAsync(final PendingIdentityProviderSilentSignIn pendingIdentityProviderSilentSignIn, final IdentityProvider actualIdentityProvider) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                completePendingIdentityProviderSilentSignIn(pendingIdentityProviderSilentSignIn, actualIdentityProvider);
            }
        });
    }

    /**
     * Code 1009 builds an intent carrying the user, code, devices and device limit. Code 1005
     * builds a bare one. Any other code is only logged, with no prompt.
     */
    private synchronized void showSilentSignInFailedPrompt(final SignInResponse signInResponse, final User signedInUser, final boolean foreground) {
        final int apiResponseCode = signInResponse.getApiResponseCode();
        final Intent silentSignInFailedIntent;

        switch (apiResponseCode) {
            case 1009:
                silentSignInFailedIntent = SilentSignInFailedActivity.newIntent(apiResponseCode, signedInUser.getId(), signInResponse.getCode(), signedInUser.getIdentityProvider(), signedInUser.getEmail(), signInResponse.getDevices(), signInResponse.getActiveDeviceLimit(), mApplicationContext);
                break;
            case 1005:
                silentSignInFailedIntent = SilentSignInFailedActivity.newIntent(apiResponseCode, mApplicationContext);
                break;
            default:
                TwLog.w(getClass(), "Unhandled ApiResponseCode: " + signInResponse.getApiResponseCode() + ". Don't know how to prompt.");
                return;
        }

        // NEW_TASK is required to start an activity from the application context.
        // EXCLUDE_FROM_RECENTS keeps the prompt out of the recent-apps list.
        silentSignInFailedIntent.setFlags(silentSignInFailedIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // In the foreground the activity opens after the delay; in the background a notification
        // waits for a tap instead.
        if (foreground) {
            final Intent promptIntent = silentSignInFailedIntent;

            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mApplicationContext.startActivity(promptIntent);
                }
            }, SILENT_SIGN_IN_FAILED_PROMPT_DELAY);
        } else {
            // The millisecond clock truncated to int gives each failure its own notification ID,
            // so a new notice does not replace an older one.
            final int notificationId = (int) System.currentTimeMillis();
            final String contentText = mApplicationContext.getString(R.string.account_automatic_sign_in_error);
            // FLAG_CANCEL_CURRENT so that if this notification is reshown
            // and clicked, we reshow the prompt rather than show the old one
            final PendingIntent promptIntent = PendingIntent.getActivity(mApplicationContext, 0, silentSignInFailedIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Auto-cancel removes the notification once it is tapped. The text is shown in
            // big-text style, so it is not cut to one line.
            TwNotificationManager.show(new NotificationCompat.Builder(mApplicationContext)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentText(contentText)
                    .setContentTitle(mApplicationContext.getString(R.string.signed_out_account_fragment_action_sign_in))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                    .setContentIntent(promptIntent)
                    .setColor(ContextCompat.getColor(mApplicationContext, R.color.color_primary)), notificationId, ChannelTemplate.MY_ACCOUNT.build(mApplicationContext), mApplicationContext);
        }
    }

    /**
     * Returns true when the sign-out failed, the reverse of invalidateSession. Clearing the
     * preferences also drops the stored key and IV, so new ones are created and stored at once.
     */
    @SuppressLint("ApplySharedPref")
    public boolean clearData() {
        // Signs out before wiping the preferences. If deleting the file fails, it stays behind and
        // cannot be decrypted with the key created below, so getSerializedSignedInUser deletes it
        // on the next read. Clearing also drops the last user ID and email and the last check
        // time.
        final boolean failed = !invalidateSession();
        mUserAccountManagerSharedPreferences.edit().clear().commit();
        synchronized (this) {
            // Held under the monitor so encryptUser and decryptUser never see the key and cipher
            // while they are being replaced.
            initializeEncryption(true);
        }
        return failed;
    }

    public void clearDataAsync() {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                clearData();
            }
        });
    }

    @SuppressLint("ApplySharedPref")
    private void setLastCheckedSessionTime(final long lastCheckedSessionTimeMillis) {
        // commit() writes synchronously, so a process exit right after a check does not lose the
        // time.
        mUserAccountManagerSharedPreferences.edit().putLong(LAST_CHECKED_SESSION_TIME, lastCheckedSessionTimeMillis).commit();
    }

    private long getLastCheckedSessionTime() {
        // The default of 0 makes the elapsed time huge, so the first non-forced check always
        // passes the holdoff test.
        return mUserAccountManagerSharedPreferences.getLong(LAST_CHECKED_SESSION_TIME, 0);
    }

    /**
     * Checks the validity of a response. Does a session invalidation and user logout if necessary.
     *
     * @return True if the response has an OK API status.
     */
    public boolean checkResponse(final APIResponse response) {
        // A null response counts as failure without touching the session.
        if (response == null) {
            return false;
        }

        final int apiResponseCode = response.getApiResponseCode();

        // These three codes clear the local user before the caller handles its own failure.
        // invalidateSession posts SignOutSuccessfulEvent, so subscribers can see a sign-out
        // followed by, for example, SignInFailedEvent.
        if (apiResponseCode == 1001 || apiResponseCode == 1005 || apiResponseCode == 1009) {
            invalidateSession();
        }

        // The return value depends only on the API status, not on whether the session was just
        // invalidated.
        return response.isApiStatusOK();
    }

    /**
     * Signs out the local user, clears the web session and instructs the identity provider to invalidate the session (if any).
     *
     * @return True if the session is invalidated.
     */
    public boolean invalidateSession() {
        // With no user, there is nothing to invalidate; it returns true and posts no event.
        final User signedInUser = getSignedInUser();

        if (signedInUser != null) {
            // False only when the file could not be deleted. The in-memory user is already null at
            // that point.
            if (!setSignedInUser(null, true)) {
                EventBus.getDefault().post(new SignOutFailedEvent(getErrorMessage(null), getErrorCode(null)));
                return false;
            }

            // The false flag marks a sign-out that was not requested, unlike signOut's true.
            EventBus.getDefault().post(new SignOutSuccessfulEvent(false, signedInUser.getIdentityProvider()));
        }

        return true;
    }

    /**
     * -1 for a null response; the "not signed in" failures use it too.
     */
    private static int getErrorCode(final APIResponse apiResponse) {
        return apiResponse != null ? apiResponse.getApiResponseCode() : -1;
    }

    private static String getErrorMessage(final APIResponse apiResponse) {
        return apiResponse != null ? apiResponse.getUserMessage() : null;
    }

    /**
     * An empty list instead of null, so failure events always carry a list.
     */
    private static List<UserDevice> getDeviceList(final SignInResponse signInResponse) {
        return signInResponse == null ? Collections.<UserDevice>emptyList() : signInResponse.getDevices();
    }

    /**
     * 0 for a null response, the same "no user" ID used elsewhere.
     */
    private static long getUserId(final SignInResponse signInResponse) {
        return signInResponse != null ? signInResponse.getUserId() : 0;
    }

    private static String getCode(final SignInResponse signInResponse) {
        return signInResponse != null ? signInResponse.getCode() : null;
    }

    /**
     * 0 for a null response.
     */
    private static int getActiveDeviceLimit(final SignInResponse signInResponse) {
        return signInResponse != null ? signInResponse.getActiveDeviceLimit() : 0;
    }
}
