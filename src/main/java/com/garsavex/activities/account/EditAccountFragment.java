/*
 * Lets a signed-in user edit account details in place, saving each field as it changes instead of
 * through a save button. Username, first name and last name go to the server through
 * UserAccountManager.updateUserDataAsync one second after typing stops, or at once when the field
 * loses focus. The date of birth is set or cleared through a date picker. Results come back as
 * EventBus events tagged with a request code, and showResponse uses that code to update the
 * matching field's progress bar and error. Orientation is locked while a dialog or request is
 * pending and unlocked on dismiss or on the result event.
 */
package com.garsavex.activities.account;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.SetPasswordSuccessfulEvent;
import com.garsavex.account.SignOutFailedEvent;
import com.garsavex.account.SignOutSuccessfulEvent;
import com.garsavex.account.UpdateUserDataFailedEvent;
import com.garsavex.account.UpdateUserDataSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserData;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.privacy.PrivacySettingsActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.api.UpdateUserDataRequest;
import com.garsavex.view.ViewTextWatcher;
import com.garsavex.view.ViewTextWatcherProxy;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ListIterator;

public class EditAccountFragment extends AbstractFragment implements DatePickerDialog.OnDateSetListener, ViewTextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * Milliseconds used both as the typing debounce before a field update is sent and as the wait
     * before scrolling to a newly focused input.
     */
    private static final long INPUT_CHANGE_CHECK_DELAY = 1000;
    /**
     * The request code for the Edit User Data API.
     */
    private static final String REQUEST_CODE_USERNAME = "USERNAME";
    /**
     * Request codes tag each updateUserDataAsync call, and the result events carry them back so
     * showResponse can route the outcome to the right field.
     */
    private static final String REQUEST_CODE_DATE_OF_BIRTH = "DATE_OF_BIRTH";
    private static final String REQUEST_CODE_FIRST_NAME = "FIRST_NAME";
    private static final String REQUEST_CODE_LAST_NAME = "LAST_NAME";
    private static final String REQUEST_CODE_NEWSLETTER_CHECKED = "NEWSLETTER";

    private ScrollView mScrollView;
    private TextInputLayout mUsernameInputLayout;
    private EditText mUsernameInput;
    private ViewTextWatcherProxy mUsernameTextWatcher;
    private ProgressBar mUsernameProgress;

    private TextInputLayout mFirstNameInputLayout;
    private EditText mFirstNameInput;
    private ViewTextWatcherProxy mFirstNameTextWatcher;
    private ProgressBar mFirstNameProgress;

    private TextInputLayout mLastNameInputLayout;
    private EditText mLastNameInput;
    private ViewTextWatcherProxy mLastNameTextWatcher;
    private ProgressBar mLastNameProgress;

    /**
     * Holds the date of birth last chosen in the picker, and is later compared with the date in
     * the server response to drop results that are out of date.
     */
    private Calendar mCalendar;
    private TextView mDateOfBirthError;
    private TextView mDateOfBirthValue;
    private TextView mPasswordValue;
    private ProgressBar mDateOfBirthProgress;

    /**
     * Debounce runnables posted on the text inputs, kept so later keystrokes and onDestroyView can
     * cancel them.
     */
    private List<Runnable> mPendingInputChecksForTextChange;
    /**
     * Only the most recent scroll job is kept, so a new focus change cancels the previous scroll
     * before it runs.
     */
    private Runnable mPendingScrollRunnable;

    private Button mSignOutButton;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_edit_account;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When nobody is signed in the fragment finishes at once, and mCalendar is left unset.
        super.onCreate(savedInstanceState);

        // Let the user edit his data only if he is signed in!
        if (UserAccountManager.getInstance().getSignedInUser() == null) {
            TwLog.e(getClass(), "No user is currently signed in!");
            showGenericErrorToast();
            finish();
            return;
        }

        mCalendar = new GregorianCalendar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Call the base implementation
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        // Initialize the component references
        mScrollView = (ScrollView) findViewById(R.id.edit_account_fragment_scroll_view);
        mUsernameInputLayout = (TextInputLayout) findViewById(R.id.edit_account_fragment_text_input_layout_username);
        mUsernameInput = (EditText) findViewById(R.id.edit_account_fragment_input_username);
        mUsernameProgress = (ProgressBar) findViewById(R.id.edit_account_fragment_progress_username);
        mFirstNameInputLayout = (TextInputLayout) findViewById(R.id.edit_account_fragment_text_input_layout_first_name);
        mFirstNameInput = (EditText) findViewById(R.id.edit_account_fragment_input_first_name);
        mFirstNameProgress = (ProgressBar) findViewById(R.id.edit_account_fragment_progress_first_name);
        mLastNameInputLayout = (TextInputLayout) findViewById(R.id.edit_account_fragment_text_input_layout_last_name);
        mLastNameInput = (EditText) findViewById(R.id.edit_account_fragment_input_last_name);
        mLastNameProgress = (ProgressBar) findViewById(R.id.edit_account_fragment_progress_last_name);
        mPasswordValue = (TextView) findViewById(R.id.edit_account_fragment_password_value);
        mDateOfBirthValue = (TextView) findViewById(R.id.edit_account_fragment_date_of_birth_value);
        mDateOfBirthError = (TextView) findViewById(R.id.edit_account_fragment_date_of_birth_error);
        mDateOfBirthProgress = (ProgressBar) findViewById(R.id.edit_account_fragment_progress_date_of_birth);
        mSignOutButton = (Button) findViewById(R.id.edit_account_fragment_button_sign_out);

        // Create the container for pending runnables
        mPendingInputChecksForTextChange = new ArrayList<>(3);

        // Show the current data
        showData(UserAccountManager.getInstance().getSignedInUser().getUserData());

        // Initialize the text watchers proxies
        mUsernameTextWatcher = new ViewTextWatcherProxy(mUsernameInput);
        mFirstNameTextWatcher = new ViewTextWatcherProxy(mFirstNameInput);
        mLastNameTextWatcher = new ViewTextWatcherProxy(mLastNameInput);

        // Set the callbacks
        mUsernameInput.setOnEditorActionListener(this);
        mFirstNameInput.setOnEditorActionListener(this);
        mLastNameInput.setOnEditorActionListener(this);
        // The fragment itself handles these clicks, and onClick tells them apart by view id.
        findViewById(R.id.edit_account_fragment_container_email).setOnClickListener(this);
        findViewById(R.id.edit_account_fragment_container_password).setOnClickListener(this);
        findViewById(R.id.edit_account_fragment_container_date_of_birth).setOnClickListener(this);
        findViewById(R.id.edit_account_fragment_container_privacy).setOnClickListener(this);
        mSignOutButton.setOnClickListener(this);

        // Register to the event bus
        EventBus.getDefault().register(this);

        // Return the content view
        return mContentView;
    }

    /**
     * Null names become empty strings. A missing date of birth and a missing password both show a
     * "tap to set" prompt instead of a value.
     */
    private void showData(UserData userData) {
        mUsernameInput.setText(userData.getUsername());
        mPasswordValue.setText(userData.hasPassword() ? R.string.common_tap_to_change : R.string.common_tap_to_set);
        mFirstNameInput.setText(userData.getFirstName() == null ? "" : userData.getFirstName());
        mLastNameInput.setText(userData.getLastName() == null ? "" : userData.getLastName());
        mDateOfBirthValue.setText(userData.getDateOfBirth() != null ? DateFormat.getLongDateFormat(getActivity()).format(userData.getDateOfBirth()) : getString(R.string.common_tap_to_set));
    }

    @Override
    public void onPause() {

        // Remove the callbacks
        mUsernameInput.setOnFocusChangeListener(null);
        mFirstNameInput.setOnFocusChangeListener(null);
        mLastNameInput.setOnFocusChangeListener(null);
        mUsernameTextWatcher.setViewTextWatcher(null);
        mFirstNameTextWatcher.setViewTextWatcher(null);
        mLastNameTextWatcher.setViewTextWatcher(null);

        // Call the base implementation
        super.onPause();
    }

    @Override
    public void onResume() {

        // Call the base implementation
        super.onResume();

        // Set the callbacks
        mUsernameInput.setOnFocusChangeListener(this);
        mFirstNameInput.setOnFocusChangeListener(this);
        mLastNameInput.setOnFocusChangeListener(this);
        // Every text change on the three inputs reaches onTextChanged here, with the source
        // EditText passed as sender.
        mUsernameTextWatcher.setViewTextWatcher(this);
        mFirstNameTextWatcher.setViewTextWatcher(this);
        mLastNameTextWatcher.setViewTextWatcher(this);
    }

    @Override
    public void onDestroyView() {

        // Unregister from the event bus
        EventBus.getDefault().unregister(this);

        // Remove all pending runnables
        for (Runnable runnable : mPendingInputChecksForTextChange) {
            mUsernameInput.removeCallbacks(runnable);
            mFirstNameInput.removeCallbacks(runnable);
            mLastNameInput.removeCallbacks(runnable);
            mPendingInputChecksForTextChange = null;
        }
        mPendingInputChecksForTextChange = null;

        // Reset the references if required
        mUsernameInputLayout = null;
        mUsernameInput = null;
        mUsernameProgress = null;
        mFirstNameInputLayout = null;
        mFirstNameInput = null;
        mFirstNameProgress = null;
        mLastNameInputLayout = null;
        mLastNameInput = null;
        mLastNameProgress = null;
        mPasswordValue = null;
        mDateOfBirthValue = null;
        mSignOutButton = null;

        // Call the base implementation
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_account_fragment_button_sign_out:
                // A resource flag decides whether sign-out asks for confirmation first or starts
                // at once.
                if (getResources().getBoolean(R.bool.edit_account_show_sign_out_confirmation_message)) {
                    showSignOutConfirmation();
                }
                else
                    signOutAsync();
                break;
            case R.id.edit_account_fragment_container_date_of_birth:
                showDateOfBirthPicker(UserAccountManager.getInstance().getSignedInUser().getUserData());
                break;
            case R.id.edit_account_fragment_container_email:
                startActivity(ChangeEmailActivity.newIntent(getActivity()));
                break;
            case R.id.edit_account_fragment_container_password:
                // The password row opens the change screen if the user already has a password and
                // the set screen if not.
                startActivity(UserAccountManager.getInstance().getSignedInUser().hasPassword() ? ChangePasswordActivity.newIntent(getActivity()) : SetPasswordActivity.newIntent(getActivity()));
                break;
            case R.id.edit_account_fragment_container_privacy:
                startActivity(PrivacySettingsActivity.newIntent(getActivity()));
                break;
        }
    }

    private void showSignOutConfirmation() {
        // Orientation is locked while the prompt is shown and unlocked in the dismiss listener, so
        // the dialog is not recreated midway. Choosing Yes locks it again through signOutAsync
        // until a sign-out result arrives.
        ActivityHelper.lockOrientation(getActivity());
        getDialogManager().showPromptUser(getString(R.string.common_are_you_sure), getString(R.string.edit_account_fragment_sign_out_confirmation_message),
                null, getString(R.string.dialog_yes), getString(R.string.dialog_cancel), null).setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the positive button starts sign-out, and Cancel just closes the prompt.
                if (i == DialogInterface.BUTTON_POSITIVE)
                    signOutAsync();
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ActivityHelper.unlockOrientation(getActivity());
            }
        });
    }

    private void signOutAsync() {
        // The lock and the waiting dialog stay up until SignOutFailedEvent or
        // SignOutSuccessfulEvent arrives and undoes both.
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        UserAccountManager.getInstance().signOutAsync();
    }

    private void smoothScrollToInput(final EditText input) {

        // Ensure the view is not destroyed
        if (isViewDestroyed())
            return;

        // Remove the pending "scroll to" job
        mScrollView.removeCallbacks(mPendingScrollRunnable);

        // Scroll to the input after a while
        Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {

                // Check if the view is destroyed
                if (isViewDestroyed() || input == null)
                    return;

                // Get the required view to be visible
                View toShow = null;
                // Each input maps to its surrounding container row, so the whole row, label
                // included, is scrolled into view. If the container is not found, the input itself
                // is used.
                if (input == mUsernameInput)
                    toShow = findViewById(R.id.edit_account_fragment_container_username);
                else if (input == mFirstNameInput)
                    toShow = findViewById(R.id.edit_account_fragment_container_first_name);
                else if (input == mLastNameInput)
                    toShow = findViewById(R.id.edit_account_fragment_container_last_name);
                else
                    return;
                if (toShow == null)
                    toShow = input; // Fallback

                // Scroll to the required position
                mScrollView.smoothScrollTo(0, toShow.getTop());
            }
        };
        mPendingScrollRunnable = scrollRunnable;
        mScrollView.postDelayed(scrollRunnable, INPUT_CHANGE_CHECK_DELAY);
    }

    private void showDateOfBirthPicker(UserData userData) {

        // Lock the activity orientation
        ActivityHelper.lockOrientation(getActivity());

        // Get the date of birth
        Date dateOfBirth = userData.getDateOfBirth();
        // The picker opens on the stored date of birth, or on today's date if none is set.
        mCalendar.setTime(dateOfBirth == null ? new Date(System.currentTimeMillis()) : dateOfBirth);

        // Create the instance
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

        // If the date of birth exists, show the option to clear it
        if (dateOfBirth != null) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.common_clear), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which != DialogInterface.BUTTON_NEUTRAL)
                        return;

                    // Clear the date of birth
                    updateDateOfBirthAsync(null);
                }
            });
        }

        // Do things on dismiss
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Unlock the activity orientation
                ActivityHelper.unlockOrientation(getActivity());
            }
        });

        // Show the dialog
        dialog.show();
    }

    /**
     * Shows the new value at once, hides any earlier error and shows the progress bar. It then
     * sends a request carrying only the date, and UserAccountManager gets a copy of the current
     * user data with the new date.
     */
    private void updateDateOfBirthAsync(Date dateOfBirth) {

        // Lock the activity orientation
        ActivityHelper.lockOrientation(getActivity());

        // Start waiting!
        mDateOfBirthError.setVisibility(View.GONE);
        mDateOfBirthValue.setVisibility(View.VISIBLE);
        mDateOfBirthValue.setText(dateOfBirth != null ? DateFormat.getLongDateFormat(getActivity()).format(dateOfBirth) : getString(R.string.common_tap_to_set));
        mDateOfBirthProgress.setVisibility(View.VISIBLE);

        // Update the date of birth
        UserAccountManager userAccountManager = UserAccountManager.getInstance();
        UserData userData = new UserData.Builder(userAccountManager.getSignedInUser().getUserData()).setDateOfBirth(dateOfBirth).build();
        UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest(getApplicationContext(), getLanguage());
        updateUserDataRequest.setDateOfBirth(dateOfBirth);
        userAccountManager.updateUserDataAsync(userData, updateUserDataRequest, REQUEST_CODE_DATE_OF_BIRTH);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The month is zero-based, as from DatePicker and as Calendar expects. Only the date
        // fields change, so the hour and minute set earlier by setTime stay in mCalendar.
        mCalendar.set(year, month, day);

        // Update the date of birth
        updateDateOfBirthAsync(mCalendar.getTime());
    }

    @Override
    public void afterTextChanged(EditText sender, Editable s) {
        // Do nothing
    }

    @Override
    public void onTextChanged(EditText sender, CharSequence s, int start, int before, int count) {

        // Ensure the view is not destroyed
        if (isViewDestroyed())
            return;

        // Update the data
        updateUserDataForInputAsync(sender, true);
    }

    @Override
    public void beforeTextChanged(EditText sender, CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // Ensure the view is not destroyed
        if (isViewDestroyed())
            return;

        // Ensure the view is an EditText
        if (!(view instanceof EditText))
            return;
        EditText input = (EditText) view;

        // If the input gained focus, smooth scroll to it
        if (hasFocus) {
            smoothScrollToInput(input);
        }
        // If the input lost focus, update its data
        else {
            updateUserDataForInputAsync(input, false);
        }
    }

    /**
     * Reads the trimmed text of the sender and builds two things: a copy of the signed-in user's
     * data with that one field replaced, and a request carrying only that field. It also clears
     * the field's error. An EditText other than the three inputs is ignored.
     */
    private void updateUserDataForInputAsync(final EditText sender, boolean checkForChanges) {

        // Update the corresponding data
        final UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest(getApplicationContext(), getLanguage());
        final String userInput = sender.getText().toString().trim();
        UserData userData = null;
        final ProgressBar progressBar;
        final String requestCode;
        final UserAccountManager userAccountManager = UserAccountManager.getInstance();
        final UserData currentUserData = userAccountManager.getSignedInUser().getUserData();
        if (sender == mUsernameInput) {
            progressBar = mUsernameProgress;
            // The field's old error is cleared as soon as a new value is about to be sent.
            mUsernameInputLayout.setError("");
            userData = new UserData.Builder(currentUserData).setUsername(userInput).build();
            updateUserDataRequest.setUsername(userInput);
            requestCode = REQUEST_CODE_USERNAME;
        } else if (sender == mFirstNameInput) {
            progressBar = mFirstNameProgress;
            mFirstNameInputLayout.setError("");
            userData = new UserData.Builder(currentUserData).setFirstName(userInput).build();
            updateUserDataRequest.setFirstName(userInput);
            requestCode = REQUEST_CODE_FIRST_NAME;
        } else if (sender == mLastNameInput) {
            progressBar = mLastNameProgress;
            mLastNameInputLayout.setError("");
            userData = new UserData.Builder(currentUserData).setLastName(userInput).build();
            updateUserDataRequest.setLastName(userInput);
            requestCode = REQUEST_CODE_LAST_NAME;
        } else {
            return;
        }
        final UserData newUserData = userData;

        // If need to check for changes, do it after some delay
        if (checkForChanges) {

            // Remove previous "check for change" runnables
            for (ListIterator<Runnable> iterator = mPendingInputChecksForTextChange.listIterator(); iterator.hasNext(); ) {
                if (sender.removeCallbacks(iterator.next()))
                    iterator.remove();
            }

            // Create a runnable for input change checks
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    // Ensure the view isn't destroyed
                    if (isViewDestroyed())
                        return;

                    // Start the progress bar
                    progressBar.setVisibility(View.VISIBLE);

                    // Lock the activity orientation
                    ActivityHelper.lockOrientation(getActivity());

                    // Update the user data
                    userAccountManager.updateUserDataAsync(newUserData, updateUserDataRequest, requestCode);
                }
            };
            mPendingInputChecksForTextChange.add(runnable);

            // Post the updater in some time
            sender.postDelayed(runnable, INPUT_CHANGE_CHECK_DELAY);
        } else {

            // Start the progress bar
            progressBar.setVisibility(View.VISIBLE);

            // Lock the activity orientation
            ActivityHelper.lockOrientation(getActivity());

            // Update the user data
            userAccountManager.updateUserDataAsync(newUserData, updateUserDataRequest, requestCode);
        }
    }

    /**
     * Several requests for the same field can be in flight at once, so a response is applied only
     * if its value still equals the trimmed text in the input. If "ann" is answered while the
     * field reads "anna", the response is ignored and the progress bar stays until the "anna"
     * response arrives.
     */
    private void showResponseForInput(String errorMessage, UserData updatedUserData, String requestCode) {

        // Get the required UI components
        TextInputLayout inputLayout;
        ProgressBar progressBar;
        String currentInput;
        String updatedInput;
        switch (requestCode) {
            case REQUEST_CODE_USERNAME:
                inputLayout = mUsernameInputLayout;
                progressBar = mUsernameProgress;
                currentInput = mUsernameInput.getText().toString().trim();
                updatedInput = updatedUserData.getUsername();
                break;
            case REQUEST_CODE_FIRST_NAME:
                inputLayout = mFirstNameInputLayout;
                progressBar = mFirstNameProgress;
                currentInput = mFirstNameInput.getText().toString().trim();
                updatedInput = updatedUserData.getFirstName();
                break;
            case REQUEST_CODE_LAST_NAME:
                inputLayout = mLastNameInputLayout;
                progressBar = mLastNameProgress;
                currentInput = mLastNameInput.getText().toString().trim();
                updatedInput = updatedUserData.getLastName();
                break;
            default:
                // Should never get here
                return;
        }

        // Make sure the current input equals to the updated one
        if (!currentInput.equals(updatedInput == null ? "" : updatedInput))
            return;

        // Stop the progress indicator
        progressBar.setVisibility(View.GONE);

        // Show the error
        inputLayout.setError(errorMessage);
    }

    private void showResponse(String requestCode, UserData updatedUserData, String errorMessage) {

        // Check if the request succeeded
        boolean success = errorMessage == null;

        // Handle each request separately
        switch (requestCode) {
            case REQUEST_CODE_USERNAME:
            case REQUEST_CODE_FIRST_NAME:
            case REQUEST_CODE_LAST_NAME:
                showResponseForInput(errorMessage, updatedUserData, requestCode);
                break;
            case REQUEST_CODE_DATE_OF_BIRTH:

                // Ensure the response matches the current status
                if (updatedUserData.getDateOfBirth() != null && mCalendar.getTime().compareTo(updatedUserData.getDateOfBirth()) != 0) {
                    break;
                }

                // Hide the waiting indicator
                mDateOfBirthProgress.setVisibility(View.GONE);

                // Show the response
                mDateOfBirthValue.setVisibility(success ? View.VISIBLE : View.GONE);
                mDateOfBirthError.setVisibility(success ? View.GONE : View.VISIBLE);
                mDateOfBirthError.setText(success ? "" : errorMessage);
                break;

            default:
                break;
        }
    }

    // Event Bus ///////////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("unused")
    public void onEventMainThread(SignOutFailedEvent event) {
        // Undoes the orientation lock and the waiting dialog from signOutAsync, then tells the
        // user that sign-out failed.
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SignOutSuccessfulEvent event) {

        // Unlock the orientation
        ActivityHelper.unlockOrientation(getActivity());

        // Dismiss the waiting dialog
        dismissWaitingDialog();

        // If the user is still in the same fragment, forward him to the start screen
        if (isVisibleToUser()) {

            // Restart the activity
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(intent);

            // Select the hub page as the required page
            EventBus.getDefault().postSticky(MainActivity.StartScreenPageSelectedEvent.HUB_PAGE_INSTANCE);
        }

        // Finish this activity
        finish();

        // Send a signed out event
        AnalyticsManager.getInstance().logSignedOut(event.isInteractive(), event.getProvider());
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(UpdateUserDataFailedEvent event) {
        // Unlocking comes first so that every exit path below releases the lock taken when the
        // request was sent.
        ActivityHelper.unlockOrientation(getActivity());

        // Handle special errors
        if (event.getErrorCode() == 1001) {
            finish();
            return;
        }

        // Show the response
        showResponse(event.getRequestCode(), event.getUpdatedUserData(), event.getErrorMessage() == null ? getString(R.string.common_general_error) : event.getErrorMessage());
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(UpdateUserDataSuccessfulEvent event) {
        ActivityHelper.unlockOrientation(getActivity());

        // Show the response
        showResponse(event.getRequestCode(), event.getUser().getUserData(), null);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SetPasswordSuccessfulEvent event) {

        // Update the UI to indicate the password exists
        mPasswordValue.setText(R.string.common_tap_to_change);
    }

    // InputMethod related callbacks ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {

        // On the "Done" action, hide the keyboard and clear the inputs' focus
        if (id == EditorInfo.IME_ACTION_DONE) {
            // Clearing focus from the inputs fires onFocusChange with hasFocus false, which sends
            // the focused field's value at once. The main container then takes focus, so no input
            // keeps it.
            hideSoftTouchKeyboard(null);
            mFirstNameInput.clearFocus();
            mLastNameInput.clearFocus();
            mUsernameInput.clearFocus();
            findViewById(R.id.edit_account_fragment_main_container).requestFocus();
        }

        // Return false to let the system handle the action as well
        return false;
    }
}
