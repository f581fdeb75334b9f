package com.beltenex.baby.capture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.beltenex.baby.AppHost;
import com.beltenex.baby.Application;
import com.beltenex.baby.MasterActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.babyProfile.AddOrEditBabyProfileActivity;
import com.beltenex.baby.babyProfile.ProfileSteps;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.stubserver.StubServers;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helper: a user signs in through the login form; a new account adds its baby through the baby form. */
public final class SignedInBaby {

    public static final String EMAIL = "parent@example.com";

    private SignedInBaby() {
    }

    /** Signs in as EMAIL; on the account's first sign-in it adds Mia, about 90 days old. */
    public static MasterActivity signIn(StubServers servers) {
        return signIn(servers, EMAIL, "Mia");
    }

    /**
     * Signs in through the login form from the app's start; on the account's first sign-in, adds the
     * baby (a girl about 90 days old) through the baby form. Returns the home screen the app opened.
     */
    public static MasterActivity signIn(StubServers servers, String email, String babyName) {
        Activity next = ProfileSteps.signIn(servers, email, "secret1");
        if (next instanceof AddOrEditBabyProfileActivity) {
            ProfileSteps.fill(next, babyName, ProfileSteps.daysFromToday(-90), true, 0, 1);
            next.findViewById(R.id.add_baby_done_button).performClick();
            AppHost.run(2500);
            next = ProfileSteps.follow();
        }
        assertTrue(String.valueOf(next), next instanceof MasterActivity);
        AppHost.run(1500);
        // the screens the sign-in and start-up asked for are behind us: the test reads only what its own steps start
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return (MasterActivity) next;
    }

    /** The baby the app has selected, as saved. */
    public static Babies baby() {
        return BabyDataManager.getCurrentBaby(RuntimeEnvironment.getApplication());
    }

    /** Saves a gallery photo as a new memory through NewMediaActivity, as its caller starts it; returns its row. */
    public static Photos saveNewPhoto(String name) throws IOException {
        File picked = writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name));
        NewMediaActivity screen = (NewMediaActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), NewMediaActivity.class)
                .putExtra("com.beltenex.baby.EXTRA_PHOTO_URI", Uri.parse(picked.getAbsolutePath()))
                .putExtra("com.beltenex.baby.EXTRA_PHOTO_TYPE", "choose")
                .putExtra("com.beltenex.baby.EXTRA_MEDIA_TYPE", 1));
        AppHost.run(1000);
        screen.onSaveClick(null);
        AppHost.run(3000);
        Photos photo = Photos.findOneBy(Application.get().getDatabaseManager(), null, "local_url",
                Application.get().get_babybook_directory() + name);
        assertNotNull(photo);
        return photo;
    }

    /** The next service of that class the app asked to start (skipping others); null if none. */
    public static Intent startedService(Class<?> type) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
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
