/*
 * Hosts the sign-up form fragment and answers its delegate callbacks: a sign-up request shows a
 * progress dialog, saves the inputs for a retry and calls the registration service. The service
 * result is routed by its code. On success the user is sent either back to the caller with a
 * PIN-creation intent or into the initial server sync. On failure the result code selects an error
 * dialog or field errors posted to the fragment, and one code offers a retry that replays the
 * saved inputs. Tracking metrics are recorded at page view, failure and each link tap.
 */
package com.beltenex.baby.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import com.beltenex.baby.Application;
import com.beltenex.baby.CreatePinActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.StartupManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.regapi.NetworkResponseHandler;
import com.beltenex.baby.regapi.WBRegistrationService;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Operation;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.views.AlertDialogFragment;
import com.beltenex.core.Tracking;

import java.util.Hashtable;
import java.util.Map;

public class RegistrationActivity extends BaseStylingRegistrationActivity implements RegistrationFragment.RegistrationFragmentDelegate {

    /**
     * Inputs of the latest sign-up, replaced on every requestSignUp call and null until the first
     * one; retrySignup replays them.
     */
    private LastSignUpRequest lastSignUpRequest;
    /**
     * Set in configureFragment and used by handleErrorMessages to show field errors on the form.
     */
    private RegistrationFragment frag;

    /**
     * Plain holder with one field per requestSignUp argument.
     */
    private class LastSignUpRequest {
        public String email;
        public String password;
        public String dob;
        public boolean createPin;
        public boolean subscribe;
    }

    /**
     * The createPin flag of the latest request, read after a successful sign-up to choose the PIN
     * route or the server-sync route.
     */
    protected boolean mShowPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_root);

        // Runs after setContentView because the fragment goes into the signup_fragment_root
        // container of that layout.
        configureFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each step is null-checked because the beacon map or the key may be absent; the flag
        // matches "true" in any case.
        if (Application.get().getmBeacon()!=null && Application.get().getmBeacon().get("finishing_all_but_home") != null && Application.get().getmBeacon().get("finishing_all_but_home").equalsIgnoreCase("true")){
            Application.get().getmBeacon().put("dont_send_metric", "true");
        }
        // Page-view data is rebuilt and sent on every resume, not only on first creation.
        Hashtable<String, String> mOmnitureData;
        mOmnitureData = new Hashtable<>();
        mOmnitureData.put("pageName", "beltenex.com/app-bby-registration/register-bby");
        mOmnitureData.put("prop5", "web account");
        mOmnitureData.put("prop6", "registration");
        mOmnitureData.put("prop37", "app-bby-registration");
        mOmnitureData.put("prop30", "registration-nosp");

        Tracking.getInstance(this).OmnitureTrackingPage(mOmnitureData);
        // Paired with onPause, which clears the flag again.
        Application.get().setIsAppActive(true);
}

    @Override
    protected void onPause() {
        super.onPause();
        Application.get().setIsAppActive(false);
        // Hides any progress dialog still shown by a pending sign-up when the activity leaves the
        // foreground.
        Application.get().hideProgress();
    }
    private void configureFragment(){
        frag = RegistrationFragment.getNewInstance(this);
        // replace swaps out whatever fragment is already in the container for this new instance.
        getSupportFragmentManager().beginTransaction().replace(R.id.signup_fragment_root, frag).commit();
    }

    /*  MARK : UI Communication Callbacks */

    @Override
    public void requestSignUp(String email, String password, String dob, boolean createPin, boolean subscribe) {

        // Stored before the network call because the success callback reads it later, in
        // navigateToPinOrBabyProfileFromSignUp.
        mShowPin = createPin;
        Settings.singleton(this).saveBoolean("subscribe_newsletter", subscribe);
        Application.get().showProgress(this, "Registration","Registering, please wait...", false);
        // Saved before the call so that a later retry can resend the same values.
        saveSignUpParametersForRetry(email, password, dob, createPin, subscribe);
        // Success passes the result code to onSuccessfulSignUp; failure passes the code and, when
        // data is a Map, that map to handleFailure, otherwise null.
        WBRegistrationService.getInstance(this).signUpThenSignInOnSuccess(email, password, dob, new NetworkResponseHandler() {
            @Override
            public void onResult(boolean success, Object data, String error, int code) {
                if (success) {
                    onSuccessfulSignUp(code);
                } else {
                    if (data instanceof Map) {
                        try {
                            // The generic cast is unchecked, so a ClassCastException raised while
                            // the map is read lands here and the failure is handled again with no
                            // map.
                            handleFailure(code, (Map<String, String>) data);
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                            handleFailure(code, null);
                        }
                    } else {
                        handleFailure(code, null);
                    }
                }
            }
        });
    }

    private void saveSignUpParametersForRetry(String email, String password, String dob, boolean createPin, boolean subscribe) {
        lastSignUpRequest = new LastSignUpRequest();
        lastSignUpRequest.email = email;
        lastSignUpRequest.password = password;
        lastSignUpRequest.dob = dob;
        lastSignUpRequest.createPin = createPin;
        lastSignUpRequest.subscribe = subscribe;
    }

    /**
     * Hides the progress dialog first, then records an ad-hoc error metric, then picks the user
     * message from the result code.
     */
    private void handleFailure(int code, Map<String, String> errors) {
        Application.get().hideProgress();

        Hashtable<String, String> mOmnitureData = new Hashtable<>();
        mOmnitureData.put("prop20", "beltenex.com/app-bby-registration/register-bby_reg-error_f-bby");
        Tracking.getInstance(this).OmnitureTrackingAdHoc(mOmnitureData);



        // Each listed code has its own message; 1023412 first tries to show field errors, 4349230
        // adds a Try Again button, and any unlisted code gets the generic message.
        switch (code) {
            case 2415123:
                                     AlertDialogFragment.newInstance("Error", "There was an issue registering. Please try again later.", "OK", null, null, null).show(getSupportFragmentManager(), "error");

                break;
            case 140242:
                AlertDialogFragment.newInstance("Error", "Registration Successful. Login failure, cannot connect. Try signing in", "OK", null, null, null).show(getSupportFragmentManager(), "error");
                break;
            case 9940242:
                AlertDialogFragment.newInstance("Error", "Registration Successful, cannot login due to unexpected error.", "OK", null, null, null).show(getSupportFragmentManager(), "error");
                break;
            case 1023412:
                // The generic dialog appears only when no password or email error could be posted,
                // including when the map or fragment is null.
                if (!handleErrorMessages(errors)) {
                    AlertDialogFragment.newInstance("Error", "There was an issue registering. Please try again later.", "OK", null, null, null).show(getSupportFragmentManager(), "error");
                }
                break;
            case 4349230:
                // Try Again replays the saved request through retrySignup, and OK only dismisses
                // the dialog.
                AlertDialogFragment.newInstance("Error", "There was a connection issue. Please try again later.", "Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retrySignup();
                    }
                },"OK", null).show(getSupportFragmentManager(), "error");
                break;
            default:
                AlertDialogFragment.newInstance("Error", "There was an issue registering. Please try again later.", "OK", null, null, null).show(getSupportFragmentManager(), "error");

                break;
        }
    }

    private void retrySignup() {
        // Does nothing if no request has been made yet.
        if (lastSignUpRequest != null) {
            // Goes back through requestSignUp, so the progress dialog is shown again and the saved
            // inputs are stored again.
            requestSignUp(lastSignUpRequest.email, lastSignUpRequest.password, lastSignUpRequest.dob, lastSignUpRequest.createPin, lastSignUpRequest.subscribe);
        }
    }

    /**
     * Checks for errors and posts them to fragment UI if possible
     *
     * @param errorMap api errors
     * @return a bool   true if errors found and posted, false if it could not handle errors
     */
    private boolean handleErrorMessages(Map<String, String> errorMap) {
        // Checks the password and email keys separately so both errors can show at once; null or
        // empty values are skipped, and onErrors runs once only if at least one was set. Example:
        // {"email":"taken"} calls setEmailError("taken"), then onErrors, and returns true.
        boolean handledErrors = false;
        if (frag != null && errorMap != null) {
            String passwordError = errorMap.get("password");
            if (passwordError != null && !passwordError.isEmpty()) {
                handledErrors = true;
                frag.setPasswordError(passwordError);
            }
            String emailError = errorMap.get("email");
            if (emailError != null && !emailError.isEmpty()) {
                handledErrors = true;
                frag.setEmailError(emailError);
            }
            if (handledErrors) {
                frag.onErrors();
            }
            return handledErrors;
        } else {
            return false;
        }
    }

    private void onSuccessfulSignUp(int code) {

        // Hides progress before choosing the metric and navigating.
        Application.get().hideProgress();

        // Codes 1 and 2 store different prop20 values in the beacon; any other success code stores
        // none but still navigates.
        switch (code) {
            case 1:
                Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-registration/register-bby_reg-success_f-bby");
                break;
            case 2:
                Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-registration/register-bby_reg-upgrd-suc_bby");
                break;
        }

        navigateToPinOrBabyProfileFromSignUp();
    }


    @Override
    public void signInRequested() {
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-registration/register-bby_bby-ctl-si");
        Intent intent = new Intent(this, LoginActivity.class);
        // Request code 1018 is matched in onActivityResult to handle a finished login.
        startActivityForResult(intent, 1018);
    }

    @Override
    public void termsAndConditions() {
        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-registration/register-bby_bby-prv_trms");

        // The same terms URL is passed both as the intent data and as the article URL extra.
        Intent intent = new Intent(this, InformationWebViewActivity.class);
        intent.putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL", "https://www.m.beltenex.com/about-beltenex-policies/about-terms-and-conditions-of-use");
        intent.putExtra("header","Terms of Use");
        intent.putExtra("headertitle","Terms of Use");
        intent.setData(Uri.parse("https://www.m.beltenex.com/about-beltenex-policies/about-terms-and-conditions-of-use"));
        intent.putExtra("pageName", "beltenex.com/app-bby-registration/beltenex-terms");
        intent.putExtra("prop37", "app-bby-registration");
        intent.putExtra("prop5", "web account");
        intent.putExtra("prop6", "registration");
        intent.putExtra("prop30", "registration-nosp");
        startActivity(intent);
    }

    @Override
    public void privacyPolicy() {

        Application.get().getmBeacon().put("prop20", "beltenex.com/app-bby-registration/register-bby_bby-prv_prvy");

        Intent intent = new Intent(this, InformationWebViewActivity.class);
        intent.setData(Uri.parse("https://www.beltenex.com/about-beltenex-policies/about-privacy-policy"));
        intent.putExtra("header","Privacy Policy");
        intent.putExtra("com.beltenex.baby.EXTRA_BABY_ARTICLE_URL", "https://www.beltenex.com/about-beltenex-policies/about-privacy-policy");
        intent.putExtra("headertitle","Privacy Policy");
        intent.putExtra("pageName", "beltenex.com/app-bby-registration/privacy-policy");
        intent.putExtra("prop37", "app-bby-registration");
        intent.putExtra("prop5", "web account");
        intent.putExtra("prop6", "registration");
        intent.putExtra("prop30", "registration-nosp");
        startActivity(intent);
    }

    @Override
    public void onUnderAge() {
        // Records the under-age flag, then opens login with CLEAR_TOP and finishes this screen so
        // it is not left on the back stack.
        Settings.setUserUnderAge(true);
        Intent loginActIntent = new Intent(this, LoginActivity.class);
        loginActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginActIntent);
        finish();
    }

    @Override
    public void requestCancel() {
        // Cancelling behaves exactly like pressing back.
        onBackPressed();
    }

    @Override
    public void onRequestAdHocMetric(String s) {
        // A null suffix records nothing; otherwise the suffix is appended to the registration path
        // and sent as prop20.
        if (s!=null){
            Hashtable mOmnitureData=new Hashtable<>();
            mOmnitureData.put("prop20", "beltenex.com/app-bby-registration/" + s);
            Tracking.getInstance(this).OmnitureTrackingAdHoc(mOmnitureData);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Login Success, navigate to PIN or BabyProfileActivity
        if(requestCode == 1018 && resultCode == RESULT_OK){
            // Recycles the background bitmap of main_content before finishing; an exception from
            // recycle is printed and ignored.
            BitmapDrawable background = (BitmapDrawable) findViewById(R.id.main_content).getBackground();
            if(background != null){
                try {
                    background.getBitmap().recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            finish();
            // Starts the intent returned by login unless pin_creation_skipped is true; the
            // activity finishes either way.
            if(!Settings.singleton(this).getBoolean("pin_creation_skipped", false))
                startActivity(data);
        }

    }

    /* MARK : Private methods */

    private void navigateToPinOrBabyProfileFromSignUp() {

        // Marks the user as logged in before either route is taken.
        Settings.singleton(this).saveSetting("preference_logged_in_status", "true");

        if (mShowPin) {
            // On this route the PIN intent is handed back to the caller as the result with
            // SHOW_REG_SUCCESS set; this activity does not start it itself.
            Intent pinIntent = new Intent(this, CreatePinActivity.class);
            pinIntent.putExtra("com.beltenex.baby.SHOW_REG_SUCCESS", true);
            setResult(RESULT_OK, pinIntent);
            finish();


        } else {
            // Runs 150 ms later on the main thread and shows a loading dialog; the dialog is not
            // hidden here.
            Operation.runOnMainAfterDelay(150L, new Runnable() {
                @Override
                public void run() {
                    Application.get().showProgress(RegistrationActivity.this, null,
                            "Loading...");
                    String email = Settings.singleton(RegistrationActivity.this).getSetting("preference_user_email", "");
                    // An empty stored email skips the cleanup, but the sync below still runs with
                    // that empty email.
                    if (!email.equalsIgnoreCase("")) {
                        // Cleanup runs only when at least one baby row has a username with no "@"
                        // in it.
                        if (Babies.findAllBabiesAsList(Application.get().getDatabaseManager(), "username not like \"%@%\"", null).size() > 0) {
                            BabyUtils.cleanupUsersDb(email);
                        }
                    }
                    // parseBoolean yields true only for "true" in any case, so a missing setting
                    // gives false.
                    boolean babyUpgrade = Boolean.parseBoolean(Settings.singleton(RegistrationActivity.this).getSetting("preference_app_upgrade", "false"));
                    serverSync(babyUpgrade, email);
                }
            });
        }

    }

    private void serverSync(boolean babyUpgrade, String email) {

        // Starts the initial sync with this activity as context, passing the upgrade flag and
        // email through unchanged.
        StartupManager.startInitialServerSync(this, babyUpgrade, email, true);
    }

}
