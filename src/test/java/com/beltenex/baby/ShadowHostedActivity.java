package com.beltenex.baby;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Host part: where Robolectric's Activity shadow differs from Android in what the app relies on.
 * getParent() is answered from the shadow's own field, so an activity that an ActivityGroup
 * (LocalActivityManager) hosts would not see the parent Android hands it at attach; showDialog
 * asks only onCreateDialog(int), where Android asks onCreateDialog(int, Bundle).
 */
@Implements(Activity.class)
public class ShadowHostedActivity extends ShadowActivity {

    @RealObject
    private Activity hosted;

    @Implementation
    @Override
    protected Activity getParent() {
        return parentOf(hosted, super.getParent());
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return show(this, hosted, id, args);
    }

    static Activity parentOf(Activity activity, Activity shadowParent) {
        return shadowParent != null ? shadowParent : (Activity) ReflectionHelpers.getField(activity, "mParent");
    }

    static boolean show(ShadowActivity shadow, Activity activity, int id, Bundle args) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadow, "dialogForId");
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
                    ReflectionHelpers.ClassParameter.from(int.class, id),
                    ReflectionHelpers.ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog",
                ReflectionHelpers.ClassParameter.from(int.class, id),
                ReflectionHelpers.ClassParameter.from(Dialog.class, dialog),
                ReflectionHelpers.ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }

    /**
     * The same for ActivityGroup, whose current activity Robolectric also answers from its own
     * field. Reach its shadow through Shadow.extract, not shadowOf(ActivityGroup).
     */
    @Implements(ActivityGroup.class)
    public static class ShadowHostGroup extends ShadowHostedActivity {

        @RealObject
        private ActivityGroup group;

        @Implementation
        public Activity getCurrentActivity() {
            return group.getLocalActivityManager().getCurrentActivity();
        }
    }
}
