/*
 * Runs the sign-up screen: it inflates the layout, wires every tap target, and on submit checks
 * the email, password and date of birth before passing them to the delegate. Validation writes one
 * message per field into the errors map, keyed by the three constants, and onErrors then shows or
 * clears each field's error views from that map. The chosen birth date is stored only as
 * MM/dd/yyyy text in dobTextView, and the age check parses it back from there. onCreateView must
 * run first, since every other method reads views through root.
 */
package com.beltenex.baby.registration;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.beltenex.baby.R;
import com.beltenex.baby.utils.DateUtil;
import com.beltenex.baby.utils.RunOnMainAfterDelayTask;
import com.beltenex.baby.views.AlertDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Fragment for displaying the sign up screen
 */
public class RegistrationFragment extends Fragment {

    /**
     * Constants
     */
    private static final int BAD_EMAIL_ERROR = 1;
    /**
     * Used only as keys into the errors map, so each field holds at most one message at a time.
     */
    private static final int BAD_PASSWORD_ERROR = 2;
    private static final int BAD_DOB_ERROR = 3;

    /**
     * TextView showing the selected date of birth
     */
    private TextView dobTextView;

    /**
     * Interface into which delegate handlers are passed in
     */
    public interface RegistrationFragmentDelegate {

        /**
         * User has requested to sign in
         */
        void signInRequested();

        /**
         * A request sign up.
         *
         * @param email      Email
         * @param password   Password
         * @param dob        date of birth
         */
        void requestSignUp(String email, String password, String dob,
                           boolean shouldCreatePin, boolean shouldSubscribe);

        /**
         * User has decided to cancel this fragment. Typically this is only called if you are using
         * the fragment in full screen mode
         */
        void requestCancel();

        /**
         * Called when the terms link is tapped, if a delegate is set.
         */
        void termsAndConditions();

        void privacyPolicy();

        /**
         * Called by validate when the date of birth gives an age under 13 or cannot be parsed.
         */
        void onUnderAge();

        /**
         * Receives fixed metric strings: one on every submit tap, and one for the first field that
         * fails validation.
         */
        void onRequestAdHocMetric(String value);
    }

    /**
     * Holds the delegate for this fragment
     */
    private RegistrationFragmentDelegate delegate;

    /**
     * Holds the errors for this fragment for each error type
     */
    private Map<Integer, String> errors = new HashMap<>();

    /**
     * Raw root for this fragment
     */
    private View root;

    /**
     * Pattern - useful for email address validation
     */
    private final static Pattern IS_EMAIL = Pattern.compile(
            "(?i)\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b");

    /**
     * Creates the sign up view
     *
     * @param inflater           Android Inflater
     * @param container          Container
     * @param savedInstanceState -
     * @return Android View
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false, and the configure calls below depend on
        // root being assigned first.
        this.root = inflater.inflate(R.layout.signup, container, false);
        // This has to come before anything that reads dobTextView, because this call assigns that
        // field.
        this.configureDateOfBirth();
        this.configureSubmit();
        this.configureTermsAndConditions();
        this.configurePrivacyPolicy();
        this.configureHeader();
        this.configureShowHidePassword();
        this.configurePassword();
        this.configureAgree();
        this.configureCancel();
        this.configureSubscribe();
        return this.root;
    }

    /**
     * Setting a null transformation method removes any text transformation, such as all-caps, so
     * the label shows exactly as written.
     */
    private void configureCancel() {
        final Button cancel = (Button) this.root.findViewById(R.id.signup_cancel_button);
        cancel.setTransformationMethod(null);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.requestCancel();
                }
            }
        });
    }

    /**
     * The whole row toggles the checkbox, not just the box itself. Its state is read later by
     * isTermsAndPrivacyAccepted.
     */
    private void configureAgree() {
        final CheckBox cb = (CheckBox) this.root.findViewById(R.id.signup_agree);
        this.root.findViewById(R.id.signup_agree_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb.setChecked(!cb.isChecked());
            }
        });
    }

    private void configureSubscribe() {
        final CheckBox cb = (CheckBox) this.root.findViewById(R.id.signup_subscribe);
        // Starts checked, so shouldSubscribe returns true unless the user unticks it.
        cb.setChecked(true);
        this.root.findViewById(R.id.signup_subscribe_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb.setChecked(!cb.isChecked());
            }
        });

    }

    /**
     * Tapping anywhere in the password row focuses the field.
     */
    private void configurePassword() {
        final EditText password = (EditText) this.root.findViewById(R.id.signup_password);
        this.root.findViewById(R.id.signup_password_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password.requestFocus();
            }
        });
    }

    /**
     * The label text is the only state here. If it reads exactly "SHOW", the password becomes
     * plain text; any other text hides it again, so the layout's initial label decides what the
     * first tap does.
     */
    private void configureShowHidePassword() {
        final EditText password = (EditText) this.root.findViewById(R.id.signup_password);
        final TextView showHidePassword = (TextView) this.root.findViewById(R.id.signup_show_hide_password);
        showHidePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showHidePassword.getText().toString().equals("SHOW")) {
                    showHidePassword.setText("HIDE");
                    password.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    showHidePassword.setText("SHOW");
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                //put the cursor at end
                password.setSelection(password.getText().length());
            }
        });
    }

    /**
     * On KitKat and later, the header's top margin is set to the status bar height. Older versions
     * instead get fixed top and bottom padding from a dimension resource.
     */
    private void configureHeader() {
        // Adjust the margin of status bar according to the device's screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            float statusBarHeight = getStatusBarHeight();

            View headerContent = this.root.findViewById(R.id.signup_header);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerContent
                    .getLayoutParams();

            // The layout params object is changed in place without a requestLayout call; this runs
            // from onCreateView, before the first layout pass.
            layoutParams.setMargins(0, (int) statusBarHeight, 0, 0);
        } else {
            this.root.findViewById(R.id.signup_signup).setPadding(0, (int) getResources().getDimension(R.dimen.sign_up_padding), 0, (int) getResources().getDimension(R.dimen.sign_up_padding));
        }
    }

    /**
     * Looks up the platform dimension by name. getIdentifier returns 0 when the name is not found,
     * so the method then returns 0 and the margin becomes 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void configurePrivacyPolicy() {
        this.root.findViewById(R.id.signup_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RegistrationFragment.this.delegate != null) {
                    RegistrationFragment.this.delegate.privacyPolicy();
                }
            }
        });
    }

    private void configureTermsAndConditions() {
        this.root.findViewById(R.id.signup_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RegistrationFragment.this.delegate != null) {
                    RegistrationFragment.this.delegate.termsAndConditions();
                }
            }
        });
    }

    /**
     * The metric is reported on every tap, before validation, so it counts failed attempts as
     * well.
     */
    private void configureSubmit() {
        this.root.findViewById(R.id.signup_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RegistrationFragment.this.delegate != null) {
                    RegistrationFragment.this.delegate.onRequestAdHocMetric("register-bby_reg-new2_bby");
                }

                handleSubmit();
            }
        });

        ((Button) this.root.findViewById(R.id.signup_done_button)).setTransformationMethod(null);
    }

    /**
     * validate rebuilds the errors map before anything is read. On success, the three values are
     * read again from the views, and the date goes to the delegate as the MM/dd/yyyy text set by
     * setDob. If the delegate is null, nothing is sent.
     */
    private void handleSubmit() {
        if (validate()) {
            String email = this.getEmailFromUI();
            String password = this.getPasswordFromUI();
            String date = this.getDateOfBirthFromUI();
            if (email != null && password != null && date != null) {
                if (this.delegate != null) {
                    this.delegate.requestSignUp(
                            email,
                            password,
                            date,
                            this.shouldCreatePin(),
                            this.shouldSubscribe());
                }
            }
        } else {
            // This also runs when validate fails only because terms were not accepted. The map is
            // empty then, so every error view is cleared.
            this.onErrors();
        }
    }

    private boolean shouldSubscribe() {
        return ((CheckBox) this.root.findViewById(R.id.signup_subscribe)).isChecked();
    }

    /**
     * Set the email error. Can be called at any point in time (even after validation, in which
     * case you must call #onErrors)
     *
     * @param error Error
     */
    public void setEmailError(final String error) {
        // Lets a caller add a message after validation, for example from a sign-up response; it
        // appears only once onErrors runs. The next submit replaces the map, which drops it.
        if (this.errors != null) {
            this.errors.put(BAD_EMAIL_ERROR, error);
        }
    }

    /**
     * Set the password error. Can be called at any point in time (even after validation, in which
     * case you must call #onErrors)
     *
     * @param error Error
     */
    public void setPasswordError(final String error) {
        if (this.errors != null) {
            this.errors.put(BAD_PASSWORD_ERROR, error);
        }
    }

    /**
     * Displays the errors in the fragment
     */
    public void onErrors() {
        // Email is handled first so its return value can stop the password from also taking focus.
        // The date-of-birth error never moves focus.
        if (this.errors != null && this.root != null) {
            boolean emailError = handleEmail();
            handlePassword(emailError);
            handleDobError();
        }
    }

    private void moveFocusToEmail() {
        moveFocusToEditText(R.id.signup_email);
    }

    private void moveFocusToPassword() {
        moveFocusToEditText(R.id.signup_password);
    }

    /**
     * Focus and the soft keyboard are requested 100 ms later on the main thread. getActivity is
     * checked inside because the fragment may have been detached by then.
     */
    private void moveFocusToEditText(final int editTextId) {
        final EditText editText = (EditText) RegistrationFragment.this.root.findViewById(editTextId);
        if (editText != null) {
            (new RunOnMainAfterDelayTask(100)).execute(new RunOnMainAfterDelayTask.RunOnMain() {
                @Override
                public void runOnMain() {
                    if (getActivity() == null) {
                        return;
                    }
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_IMPLICIT asks for the keyboard without forcing it, and the system may
                    // decline.
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * Both branches set every view each time, so a field that was fixed loses its red label and
     * error box on the next onErrors. The prompt text is hidden while the error message is shown
     * and restored otherwise.
     */
    private void handleDobError() {
        String error = this.errors.get(BAD_DOB_ERROR);

        View errorRoot = this.root.findViewById(R.id.signup_dob_error_root);
        View heyLetsGetRolling = this.root.findViewById(R.id.signup_enter_your_birthdate_text);
        TextView dob = (TextView) this.root.findViewById(R.id.signup_dob_text);

        if (error != null && !error.isEmpty()) {
            if (errorRoot != null) {
                errorRoot.setVisibility(View.VISIBLE);
            }

            TextView errorMsg = (TextView) this.root.findViewById(R.id.signup_dob_error_msg);
            if (errorMsg != null) {
                errorMsg.setText(error);
            }

            if (dob != null) {
                // ARGB: fully opaque red.
                dob.setTextColor(0xFFFF0000);
            }

            if (heyLetsGetRolling != null) {
                heyLetsGetRolling.setVisibility(View.GONE);
            }
        } else {
            if (errorRoot != null) {
                errorRoot.setVisibility(View.GONE);
            }

            if (dob != null) {
                dob.setTextColor(getResources().getColor(R.color.signup_text_color));
            }

            if (heyLetsGetRolling != null) {
                heyLetsGetRolling.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true only when an email message is shown, which also queues the email field for
     * focus.
     */
    private boolean handleEmail() {
        String error = this.errors.get(BAD_EMAIL_ERROR);
        View errorRoot = this.root.findViewById(R.id.signup_email_error_root);
        TextView emailText = (TextView) this.root.findViewById(R.id.signup_email_text);
        if (error != null && !error.isEmpty()) {
            if (errorRoot != null) {
                errorRoot.setVisibility(View.VISIBLE);
            }
            if (emailText != null) {
                emailText.setTextColor(0xFFFF0000);
            }
            TextView errorMsg = (TextView) this.root.findViewById(R.id.signup_email_error_msg);
            if (errorMsg != null) {
                errorMsg.setText(error);
            }
            this.moveFocusToEmail();
            return true;
        } else {
            if (errorRoot != null) {
                errorRoot.setVisibility(View.GONE);
            }
            if (emailText != null) {
                emailText.setTextColor(getResources().getColor(R.color.signup_text_color));
            }
            return false;
        }
    }

    /**
     * Works like handleEmail, but takes focus only when emailError is false, so the email field
     * keeps priority. On error the "use at least" hint is hidden in favour of the message.
     */
    private void handlePassword(final boolean emailError) {
        String error = this.errors.get(BAD_PASSWORD_ERROR);
        TextView password = (TextView) this.root.findViewById(R.id.signup_password_text);
        View errorRoot = this.root.findViewById(R.id.signup_password_error_root);
        View useAtLeastEightCharsText = this.root.findViewById(R.id.signup_use_at_least_text);
        if (error != null && !error.isEmpty()) {
            if (errorRoot != null) {
                errorRoot.setVisibility(View.VISIBLE);
            }
            TextView errorMsg = (TextView) this.root.findViewById(R.id.signup_password_error_msg);
            if (errorMsg != null) {
                errorMsg.setText(error);
            }
            if (!emailError) {
                this.moveFocusToPassword();
            }

            if (password != null) {
                password.setTextColor(0xFFFF0000);
            }

            if (useAtLeastEightCharsText != null) {
                useAtLeastEightCharsText.setVisibility(View.GONE);
            }
        } else {
            if (errorRoot != null) {
                errorRoot.setVisibility(View.GONE);
            }

            if (password != null) {
                password.setTextColor(getResources().getColor(R.color.signup_text_color));
            }

            if (useAtLeastEightCharsText != null) {
                useAtLeastEightCharsText.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Reads the checkbox toggled by the row in configureAgree.
     */
    private boolean isTermsAndPrivacyAccepted() {
        CheckBox checkBox = (CheckBox) this.root.findViewById(R.id.signup_agree);
        return checkBox.isChecked();
    }

    /**
     * The same id is cast to SwitchCompat on Ice Cream Sandwich and later, and to CheckBox below
     * that. If the inflated view is of the other type, the cast throws ClassCastException.
     */
    private boolean shouldCreatePin() {
        View toggle = this.root.findViewById(R.id.signup_create_pin_toggle);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return ((SwitchCompat) toggle).isChecked();
        } else {
            return ((CheckBox) toggle).isChecked();
        }
    }

    /**
     * Four views share one listener, so any tap on the date-of-birth area opens the picker at the
     * default date.
     */
    private void configureDateOfBirth() {
        final View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        };

        // save for future
        dobTextView = (TextView) this.root.findViewById(R.id.signup_selected_dob);

        this.root.findViewById(R.id.signup_dob_root).setOnClickListener(onClick);
        this.root.findViewById(R.id.signup_dob_inner_root).setOnClickListener(onClick);
        this.root.findViewById(R.id.signup_dob_text).setOnClickListener(onClick);
        dobTextView.setOnClickListener(onClick);
    }

    /**
     * @param year     calendar year
     * @param month    calendar month
     * @param dayOfMon calendar dayofmonth
     * @return return true if the user "might" be entering a child's birth date instead of their own.
     */
    private boolean isPossiblyBabyDOBInsteadOfUser(int year, int month, int dayOfMon) {
        // The calendar starts at the current time and only year, month and day are replaced. Any
        // result of 4 or less from DateUtil.getAgeInYears counts as possibly a child's date.
        Calendar selCal = Calendar.getInstance();
        selCal.set(year, month, dayOfMon);
        return DateUtil.getAgeInYears(selCal, Calendar.getInstance()) <= 4;
    }

    /**
     * When the picked date looks like a small child's, a confirmation dialog opens. "Yes" stores
     * the date; "No, Edit" reopens the picker preset to that same date, so the user adjusts it
     * instead of starting from the default.
     */
    private void showDatePicker(final int year, final int month, final int dayOfMon) {
        DatePickerFragment dpf = DatePickerFragment.getNewInstance(true, year, month, dayOfMon, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                if (!isPossiblyBabyDOBInsteadOfUser(y, m, d)) {
                    setDob(y, m, d);
                } else {
                    AlertDialogFragment adf;
                    adf = AlertDialogFragment.newInstance(null, "Are you sure this is YOUR birth date?", "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setDob(y, m, d);
                        }
                    }, "No, Edit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDatePicker(y, m, d);
                        }
                    });
                    adf.show(getFragmentManager(), "dob");
                }
            }
        });
        dpf.show(getFragmentManager(), "timePicker");
    }

    private void showDatePicker() {
        // Calendar months are zero-based, so 0 is January.
        showDatePicker(1986, 0, 1);
    }

    /**
     * The same MM/dd/yyyy pattern is parsed in isUnderAge, so both must change together. Example:
     * m=0 and d=5 format to "01/05/" followed by the four-digit year.
     */
    private void setDob(int y, int m, int d) {
        Calendar selCal = Calendar.getInstance();
        selCal.set(y, m, d);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        this.setDob(sdf.format(selCal.getTime()));
    }

    /**
     * Writes to the view cached by configureDateOfBirth; nothing happens if that view is null.
     */
    private void setDob(String sdf) {
        TextView selectedDOB = this.dobTextView;
        if (selectedDOB != null) {
            selectedDOB.setText(sdf);
        }
    }

    /**
     * Returns null only when root or the view is missing. The text is not trimmed, so surrounding
     * spaces reach the email check.
     */
    private String getEmailFromUI() {
        String value = null;
        if (this.root != null) {
            EditText email = (EditText) this.root.findViewById(R.id.signup_email);
            if (email != null) {
                value = email.getText().toString();
            }
        }
        return value;
    }

    private String getPasswordFromUI() {
        String value = null;
        if (this.root != null) {
            EditText password = (EditText) this.root.findViewById(R.id.signup_password);
            if (password != null) {
                value = password.getText().toString();
            }
        }
        return value;
    }

    private boolean isEmailAddressValid() {
        boolean ok = false;
        String value = this.getEmailFromUI();
        if (value != null) {
            ok = IS_EMAIL.matcher(value).matches();
        }
        return ok;
    }

    /**
     * Only checks that the password is not empty, so a one-character password passes. The
     * letter-and-digit rule is checked separately.
     */
    private boolean isPasswordValidLength() {
        boolean ok = false;
        String value = this.getPasswordFromUI();
        if (value != null) {
            ok = value.length() > 0;
        }
        return ok;
    }

    /**
     * Null or empty text counts as missing; anything else, even text that does not parse as a
     * date, counts as filled.
     */
    private boolean isDobNotEmpty() {
        boolean isDobFilled = true;
        TextView dob = this.dobTextView;
        if (dob == null || dob.getText() == null || dob.getText().toString().isEmpty()) {
            isDobFilled = false;
        }

        return isDobFilled;
    }

    /**
     * Returns true under 13. It also returns true when the text fails to parse as MM/dd/yyyy, so
     * such text is treated as underage.
     */
    private boolean isUnderAge() {
        // validate age
        boolean shouldNotSignUp = true;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        try {
            Date date1 = dateFormat.parse(dobTextView.getText().toString());
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date1);
            if (DateUtil.getAgeInYears(cal2, Calendar.getInstance()) < 13) {
                shouldNotSignUp = true;
            } else {
                shouldNotSignUp = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return true;
        }

        return shouldNotSignUp;
    }

    /**
     * Replacing the map discards messages added through the public setters. Checks run in order:
     * email, password (empty first, then letters and digits), empty date, underage. A field metric
     * is sent only when no earlier field failed. The underage case returns at once after notifying
     * the delegate. Terms are checked only when no field has an error, and true is returned only
     * then and only if terms are accepted.
     */
    private boolean validate() {
        this.errors = new HashMap<Integer, String>();
        boolean emailError = false;
        boolean passError = false;
        if (!isEmailAddressValid()) {
            this.errors.put(BAD_EMAIL_ERROR, "We can\u2019t validate that email address. Are you sure you entered it correctly?");
            emailError = true;

            if (this.delegate != null) {
                this.delegate.onRequestAdHocMetric("register-bby_reg-error-field-bby_2");
            }
        }

        if (!isPasswordValidLength()) {
            this.errors.put(BAD_PASSWORD_ERROR, "Please enter a password to continue with Registration.");
            passError = true;

            if (!emailError) {
                if (this.delegate != null) {
                    this.delegate.onRequestAdHocMetric("register-bby_reg-error-field-bby_6");
                }
            }
        } else if (!isPasswordContainsLettersAndNumbers()) {
            this.errors.put(BAD_PASSWORD_ERROR, "Password must have at least one letter and one number.");
            passError = true;

            if (!emailError) {
                if (this.delegate != null) {
                    this.delegate.onRequestAdHocMetric("register-bby_reg-error-field-bby_6");
                }
            }
        }

        if (!isDobNotEmpty()) {
            this.errors.put(BAD_DOB_ERROR, "Please enter your Birth Date to continue with Registration.");
        }

        // The empty check is repeated here so isUnderAge is skipped when there is no date; an
        // empty date keeps the message set just above.
        if (isDobNotEmpty() && isUnderAge()) {
            this.errors.put(BAD_DOB_ERROR, "We are committed to protecting the privacy of children. The BelteNex sites are not intended or designed to attract children.");

            if (!passError && !emailError) {
                if (this.delegate != null) {
                    this.delegate.onRequestAdHocMetric("register-bby_reg-error-field-bby_11");
                }
            }

            if (this.delegate != null) {
                this.delegate.onUnderAge();
            }

            return false;
        }

        // The map can hold no underage entry at this point, because that case has already
        // returned.
        if (this.errors.isEmpty()) {
            // Validate T&C
            if (!isTermsAndPrivacyAccepted()) {
                // The terms dialog is shown only when a delegate is set, but false is returned
                // either way.
                if (this.delegate != null) {
                    AlertDialogFragment adf;
                    adf = AlertDialogFragment.newInstance("Required",
                            "To Sign Up, you must agree to abide by the BelteNex Terms and Conditions and BelteNex Privacy Policy.",
                            "OK", null, null, null);
                    adf.show(getFragmentManager(), "");
                }
                return false;
            }

            return true;
        }

        return false;

    }

    /**
     * Only ASCII letters and digits count: "abc1" passes, while "abcdef" and "1234" fail. The
     * patterns are compiled again on every call.
     */
    private boolean isPasswordContainsLettersAndNumbers() {
        String password = this.getPasswordFromUI();

        if (password != null) {
            boolean containsDigit = Pattern.compile("[0-9]").matcher(password).find();
            boolean containsLetter = Pattern.compile("[a-zA-Z]").matcher(password).find();

            return containsLetter && containsDigit;
        }

        return false;
    }

    /**
     * Reads the same view as dobTextView, looked up fresh from root.
     */
    private String getDateOfBirthFromUI() {
        String value = null;
        if (this.root != null) {
            TextView date = (TextView) this.root.findViewById(R.id.signup_selected_dob);
            if (date != null) {
                value = date.getText().toString();
            }
        }
        return value;
    }

    /**
     * Set the delegate to use
     *
     * @param delegate Delegate
     */
    public void setRegistrationFragmentDelegate(final RegistrationFragmentDelegate delegate) {
        // May be null; every call site checks before use.
        this.delegate = delegate;
    }

    /**
     * Retrieve a fragment which has the delegate installed
     *
     * @param delegate Delegate
     * @return Fragment
     */
    public static RegistrationFragment getNewInstance(final RegistrationFragmentDelegate delegate) {
        // The delegate is kept only in the field, not in the fragment arguments. An instance the
        // framework recreates starts with no delegate until setRegistrationFragmentDelegate is
        // called.
        RegistrationFragment fragment = new RegistrationFragment();
        fragment.setRegistrationFragmentDelegate(delegate);
        return fragment;
    }
}
