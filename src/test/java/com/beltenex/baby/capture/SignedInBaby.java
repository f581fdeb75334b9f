package com.beltenex.baby.capture;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.Settings;
import com.beltenex.stubserver.AccountService;
import com.beltenex.stubserver.StubServers;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helper: a user signed in as LoginActivity leaves them, with one owned baby saved through the app's DAO. */
public final class SignedInBaby {

    public static final String EMAIL = "parent@example.com";

    private SignedInBaby() {
    }

    /** Signs the account in on the stand-in server and stores the settings a login stores; returns the baby. */
    public static Babies signIn(StubServers servers, String dependentId) {
        AccountService.Account account = servers.accounts.account(EMAIL);
        if (account == null) {
            account = servers.accounts.createAccount(EMAIL, "secret1", "01/01/1990");
        }
        String cookies = servers.accounts.signIn(EMAIL);
        Settings settings = Settings.singleton(RuntimeEnvironment.getApplication());
        settings.saveSetting("preference_user_email", EMAIL);
        settings.saveSetting("auth_cookies", cookies);
        BabyUtils.updateRegIDinSP(RuntimeEnvironment.getApplication(), cookies);
        BabyUtils.saveServerId(RuntimeEnvironment.getApplication(), account.userId);
        settings.saveSetting("preference_logged_in_status", "true");

        Babies baby = new Babies(Application.get().getDatabaseManager());
        baby.setUsername(EMAIL);
        baby.setScreenName("Mia");
        baby.setGender("F");
        baby.setColor("#FF8800");
        baby.setDob(System.currentTimeMillis() - 90L * 24 * 3600 * 1000);
        baby.setOwner("Y");
        baby.setAccessLevel(0);
        baby.setMediaOptIn(1);
        baby.setDependentId(dependentId);
        baby.setGuid("baby-guid-" + dependentId);
        baby.setDeleted(0);
        baby.save();
        settings.saveSetting("preference_selected_baby", String.valueOf(baby.getId()));
        return baby;
    }

    /** A JPEG as a camera or gallery app writes it. */
    static File writeJpeg(File file) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
