/*
 * Sign-in screen fragment that passes every user action to a LoginFragmentDelegate, given through
 * getNewInstance or setLoginFragmentDelegate. onCreateView inflates the layout, then wires the
 * buttons and fields against root. Sign-in, or Done on the password keyboard, first reports an ad
 * hoc event, then checks that email and password are filled in. It then either asks the delegate
 * to log in, with the biometrics toggle state, or shows an inline error. The host calls
 * onIncorrectNamePassword after a failed login to show the same error UI with another message.
 * With no delegate set, taps still validate but request nothing.
 */
package com.beltenex.baby.registration;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.beltenex.baby.R;
import com.beltenex.baby.utils.RunOnMainAfterDelayTask;

public class LoginFragment extends Fragment {
    /**
     * Each callback is only invoked when a delegate has been set.
     */
    public interface LoginFragmentDelegate {
        void requestAdHoc(@NonNull String adHocId);
        void requestLogin(@NonNull String email, @NonNull String password, boolean setupBiometrics);
        void signUpRequested();
        void onForgotPassword();
    }

    /**
     * Labels above the input fields, recoloured on error; the editable fields themselves are
     * looked up from root each time.
     */
    @Nullable private TextView emailText;
    @Nullable private TextView passwordText;
    @Nullable private View incorrectPasswordRoot;
    /**
     * Null until onCreateView runs; the configure methods and error handlers use it directly.
     */
    @Nullable private View root;
    /**
     * May be set before the view exists; configureEmail copies it into the field once root is
     * built.
     */
    @Nullable private String userEmail;
    @Nullable private LoginFragmentDelegate delegate;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation must come first because every configure step below looks up views in root.
        root = inflater.inflate(R.layout.signin, container, false);
        configureSignInButton();
        configureSignUpButton();
        configureForgotPassword();
        configureEmail();
        configurePassword();
        startOutWithNoFocus();
        return root;
    }

    private void configureForgotPassword() {
        root.findViewById(R.id.signin_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null)
                    delegate.onForgotPassword();
            }
        });
    }

    private void configureSignUpButton() {
        root.findViewById(R.id.signin_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null)
                    delegate.signUpRequested();
            }
        });

        Button btnSignUp = ((Button) root.findViewById(R.id.signin_signup));
        // Clearing the transformation method drops any text transformation, such as theme
        // all-caps, so the label shows as written.
        btnSignUp.setTransformationMethod(null);
    }

    private void configureSignInButton() {
        root.findViewById(R.id.signin_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginProcess();
            }
        });

        Button btnSignIn = ((Button) root.findViewById(R.id.signin_login_button));
        btnSignIn.setTransformationMethod(null);
    }

    /**
     * The ad hoc event fires before validation, so attempts with empty fields are still reported.
     */
    private void startLoginProcess() {
        if (delegate != null) {
            delegate.requestAdHoc("login-bby_reg-login_bby");
        }

        boolean enoughData = true;

        String email = getEmailFromUI();
        // Both values must be non-null and non-empty. For example email "a@b" with password ""
        // fails and shows the empty-field error. Text is not trimmed, so a lone space counts as
        // filled.
        enoughData = enoughData && email != null && !email.isEmpty();

        String password = getPasswordFromUI();
        enoughData = enoughData && password != null && !password.isEmpty();

        if (enoughData) {
            if (delegate != null)
                delegate.requestLogin(getEmailFromUI(), getPasswordFromUI(), getCreatePinFromUI());
        } else {
            onEmptyPasswordEmail();
        }
    }

    private void configurePassword() {
        passwordText = ((TextView) root.findViewById(R.id.signin_password_text));
        incorrectPasswordRoot = (root.findViewById(R.id.signin_email_password_error_root));
        EditText editText = (EditText) root.findViewById(R.id.signin_password);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean accepted = false;
                // Only the Done action submits and hides the keyboard. Other actions return false
                // so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startLoginProcess();
                    accepted = true;
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                }
                return accepted;
            }
        });
    }

    private void configureEmail() {
        emailText = (TextView) root.findViewById(R.id.signin_email_text);
        EditText editText = (EditText) root.findViewById(R.id.signin_email);
        // A null userEmail leaves the field empty.
        editText.setText(userEmail);
    }

    private void startOutWithNoFocus() {
        // Focusing the container, not a field, means neither input starts out focused.
        View focusRoot = root.findViewById(R.id.signin_user_data_root);
        focusRoot.requestFocus();
    }

    private boolean getCreatePinFromUI() {
        boolean ret = false;

        if (root != null) {
            View view = root.findViewById(R.id.signin_create_pin_toggle);

            // On ICE_CREAM_SANDWICH and later the toggle is cast to SwitchCompat, otherwise to
            // CheckBox. The layout's view type must match the branch, or the cast throws
            // ClassCastException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                SwitchCompat switchView = (SwitchCompat) view;
                ret = switchView.isChecked();
            } else {
                CheckBox checkBox = (CheckBox) view;
                ret = checkBox.isChecked();
            }
        }

        return ret;
    }

    /**
     * Returns null only when root or the field is missing; otherwise the text, possibly empty.
     */
    private String getEmailFromUI() {
        String ret = null;

        if (root != null) {
            EditText editText = (EditText) root.findViewById(R.id.signin_email);

            if (editText != null) {
                ret = editText.getText().toString();
            }
        }

        return ret;
    }

    private String getPasswordFromUI() {
        String ret = null;

        if (root != null) {
            EditText editText = (EditText) root.findViewById(R.id.signin_password);

            if (editText != null) {
                ret = editText.getText().toString();
            }
        }

        return ret;
    }

    /**
     * Before onCreateView, the address is only stored; afterwards it is written into the field at
     * once.
     */
    public void setUserEmail(@Nullable String email) {
        userEmail = email;
        if (root != null) {
            configureEmail();
        }
    }

    /**
     * Needs the view to exist, since root is dereferenced without a check. Recolours both labels,
     * shows the invalid-combination message and reveals the error container. Focus moves to the
     * email field.
     */
    public void onIncorrectNamePassword() {
        if (emailText != null)
            emailText.setTextColor(Color.parseColor("#AD1812"));

        TextView errorMessage = (TextView) root.findViewById(R.id.signin_email_password_error_msg);
        if (errorMessage != null)
            errorMessage.setText("Email/Password combination is not valid.");
        moveFocusToEmail();

        if (passwordText != null)
            passwordText.setTextColor(Color.parseColor("#AD1812"));
        if (incorrectPasswordRoot != null)
            incorrectPasswordRoot.setVisibility(View.VISIBLE);
    }

    private void moveFocusToEmail() {
        final EditText editText = (EditText) root.findViewById(R.id.signin_email);
        if (editText != null) {
            // Focus and the keyboard are requested after a 100 ms delay rather than right away.
            RunOnMainAfterDelayTask runOnMainAfterDelayTask = new RunOnMainAfterDelayTask(100);
            runOnMainAfterDelayTask.execute(new RunOnMainAfterDelayTask.RunOnMain() {
                @Override
                public void runOnMain() {
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 1);
                }
            });
        }
    }

    /**
     * Same error display as onIncorrectNamePassword, but with the empty-fields message.
     */
    private void onEmptyPasswordEmail() {
        if (emailText != null)
            emailText.setTextColor(Color.parseColor("#AD1812"));

        TextView errorMessage = (TextView) root.findViewById(R.id.signin_email_password_error_msg);
        if (errorMessage != null)
            errorMessage.setText("Please enter your email & password");
        moveFocusToEmail();
        if (passwordText != null)
            passwordText.setTextColor(Color.parseColor("#AD1812"));
        if (incorrectPasswordRoot != null)
            incorrectPasswordRoot.setVisibility(View.VISIBLE);
    }

    public void setLoginFragmentDelegate(@Nullable LoginFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Creates the fragment with its delegate already attached.
     */
    @NonNull
    public static LoginFragment getNewInstance(@Nullable LoginFragmentDelegate delegate) {
        LoginFragment ret = new LoginFragment();
        ret.setLoginFragmentDelegate(delegate);
        return ret;
    }
}
