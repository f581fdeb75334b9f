/*
 * Single shared entry point that turns the app's Babies records into Dependent objects and
 * forwards dependent and user-id calls to a ProfileAPI. getInstance builds or replaces the API and
 * stores the application context, which subscribe needs for settings and newsletter sign-up. Every
 * getInstance call replaces the ProfileAPI and context held by the one shared instance, so the
 * latest call decides which backend later calls use.
 */
package com.beltenex.baby.regapi;

import android.content.Context;
import android.text.format.DateFormat;

import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.newsletter.SubscribeService;
import com.beltenex.baby.utils.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WBProfileService {

    /**
     * Created on the first getInstance call and reused afterwards; access is not synchronized.
     */
    private static WBProfileService instance;

    private Context context;

    private ProfileAPI api;

    private WBProfileService(ProfileAPI api) {

        this.api = api;
    }

    /**
     * Reads the base URL from the registration_base_url setting, falling back to a fixed domain
     * only when no context is given. The cookie provider reads the auth_cookies setting on each
     * request and returns null when there is no context.
     */
    public static WBProfileService getInstance(Context context) {

        final Context finalContext = getAppContext(context);

        String domain = "https://member.regservice.example/api/invitation";
        if(finalContext != null) {
            domain = Settings.singleton(finalContext).getSetting("registration_base_url",
                    "https://www.regservice.example");
        }

        final ProfileAPI api = new NetworkProfileAPI(domain, new GetCookie() {
            @Override
            public String getCookie() {
                if (finalContext != null) {
                    return Settings.singleton(finalContext.getApplicationContext()).getSetting("auth_cookies", "");
                }
                return null;
            }
        });

        return getInstance(finalContext, api);
    }

    /**
     * Passing a null api installs a NetworkProfileAPI on the default domain whose cookie provider
     * reads settings through the context, so a context is then required.
     */
    public static WBProfileService getInstance(Context context, ProfileAPI api) {

        final Context finalContext = getAppContext(context);

        if(api == null) {
            api = new NetworkProfileAPI("https://www.regservice.example", new GetCookie() {
                @Override
                public String getCookie() {
                    return Settings.singleton(finalContext.getApplicationContext()).getSetting("auth_cookies", "");
                }
            });
        }

        // An existing instance keeps its identity but gets the new api, so handlers of earlier
        // calls still in flight are unaffected while new calls use the replacement.
        if(instance == null) {
            instance = new WBProfileService(api);
        } else {
            instance.api = api;
        }

        instance.context = finalContext;

        return instance;
    }

    /**
     * Prefers the application context so the long-lived singleton does not hold an activity; falls
     * back to the given context, which may be null.
     */
    private static Context getAppContext(Context context) {
        return (context != null && context.getApplicationContext() != null) ? context.getApplicationContext() : context;
    }

    /**
     * Nothing is sent and the handler is never called when the converted list is empty.
     */
    public void updateDependents(List<Babies> babies, NetworkResponseHandler handler) {

        List<Dependent> dependents = convertBabyToDependent(babies);

        if(dependents != null && !dependents.isEmpty()) {
            api.updateDependents(dependents, handler);
        }
    }

    public void addDependentsWithBabies(List<Babies> babies, NetworkResponseHandler handler) {

        List<Dependent> dependents = convertBabyToDependent(babies);

        if(dependents != null && !dependents.isEmpty()) {
            api.addDependents(dependents, handler);
        }
    }

    /**
     * Subscribes at most once per setting of the subscribe_newsletter flag: the flag is cleared
     * before subscribing, so a second call does nothing until it is set again. A baby whose owner
     * is set and is not "Y" clears the flag first, so no subscription happens; a null owner leaves
     * the flag as it is.
     */
    public void subscribe(Babies baby) {

        if(context != null) {
            if(baby.getOwner() != null && !baby.getOwner().equalsIgnoreCase("Y")) {
                // babies not owned by the user don't trigger the newsletter subscription
                Settings.singleton(context).saveBoolean("subscribe_newsletter", false);
            }

            if(Settings.singleton(context).getBoolean("subscribe_newsletter", false)) {
                Settings.singleton(context).saveBoolean("subscribe_newsletter", false);

                String email = Settings.singleton(context).getUserEmail();
                SubscribeService.getInstance(context).subscribe(baby, email);
            }
        }
    }

    // convert from baby to dependent
    // @return list of dependents
    public List<Dependent> convertBabyToDependent(List<Babies> babies) {

        // babies must not be null. Each baby yields one Dependent in the same order.
        List<Dependent> dependents = new ArrayList<>();
        for(Babies baby : babies) {
            Dependent dependent = new Dependent();
            if(baby.getScreenName() != null) {
                dependent.firstNameField = baby.getScreenName();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(baby.getDobAsDate());
            // The birth date is formatted as month/day/year and split, for example 5 March 2020
            // gives "03/05/2020", so the month is "03", the day "05" and the year "2020".
            String temp = (String) DateFormat.format("MM/dd/yyyy", calendar);
            String[] array = temp.split("/");

            dependent.mOBField = array[0];
            dependent.dOBField = array[1];
            dependent.yOBField = array[2];

            // Gender "male" in any letter case maps to "1", any other non-null value to "2", and a
            // null gender leaves genderField unset.
            if(baby.getGender() != null) {
                if(baby.getGender().toLowerCase().equals("male")) {
                    dependent.genderField = "1";
                } else {
                    dependent.genderField = "2";
                }
            }

            dependent.personIdField = baby.getDependentId();

            // Concatenating with "" turns the relationship mapping into its string form.
            dependent.relationshipField = baby.getRelationshipServerMapping() + "";
            dependents.add(dependent);
        }

        return dependents;
    }

    public void getDependents(NetworkResponseHandler handler) {

        api.getDependents(handler);
    }

    public void deleteDependents(List<String> dependentIds, NetworkResponseHandler handler) {

        api.deleteDependents(dependentIds, handler);
    }

    public void getUserId(NetworkResponseHandler handler) {

        api.getUserId(handler);
    }
}
