/*
 * Lists the memories the user created for the current baby, one row each with its title and type,
 * and lets the user soft-delete them. onCreate builds a CursorAdapter over the cursor from
 * getCursor(). Each row has a circle that rotates and slides its action view in or out, and a
 * delete button. Deleting flags the memory, then swaps in a new adapter over a fresh cursor so the
 * row goes away. The cursor belongs to the adapter and is closed through changeCursor(null),
 * either when the adapter is replaced or in onDestroy.
 */
package com.beltenex.baby.capture;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.BaseActivity;
import com.beltenex.baby.R;
import com.beltenex.baby.database.managers.BabyDataManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.core.AnimationHelper;

public class UserCreatedMemoriesActivity extends BaseActivity {

    /**
     * Kept so onDestroy and onDeleteClicked can reach the adapter, and through it the cursor that
     * is open at that moment.
     */
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_memory_name_page);
        mListView = (ListView) findViewById(R.id.list);
        // This is the first cursor to open. From here on it belongs to the adapter and is closed
        // only when changeCursor(null) runs on it.
        UserCreatedMemoryNameAdapter adapter = new UserCreatedMemoryNameAdapter(UserCreatedMemoriesActivity.this, getCursor());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                                    int position, long id) {
                // Every row click opens the same screen for a new custom title; the position and
                // id are not used.
                Intent intent = new Intent(UserCreatedMemoriesActivity.this, AddCustomTitleActivity.class);
                intent.putExtra("pageName", "beltenex.com/app-bby-book/customtitle");
                startActivityForResult(intent, 1013);
            }
        });
    }

    /**
     * Picks the query by the current baby. With no baby, or a guid that is null or empty, it falls
     * back to a query that takes no baby guid. Otherwise it returns the non-deleted memories for
     * that guid. CursorAdapter needs an _id column, and bindView reads title, type and guid, so
     * both queries must return those columns.
     */
    private Cursor getCursor() {
        Babies baby = BabyDataManager.getCurrentBaby(UserCreatedMemoriesActivity.this);
        // Checking baby for null first means getGuid is never called on null.
        final String babyGuid = baby == null ? null : baby.getGuid();
        if (baby == null || babyGuid == null || babyGuid.isEmpty()) {
            return Memories.findManyByUserCreatedAsCursor(Application.get().getDatabaseManager(), 1, null);
        }
        return Memories.findNonDeletedManyByUserCreatedWithBabyGuidAsCursor(Application.get().getDatabaseManager(), babyGuid, null);
    }

    @Override
    public void onDestroy() {
        // mListView is null only if onCreate never reached findViewById. changeCursor(null) closes
        // the adapter's last cursor before the activity is torn down.
        if (mListView != null) {
            CursorAdapter adapter = (CursorAdapter) mListView.getAdapter();
            if (adapter != null) {
                adapter.changeCursor(null);
            }
        }
        super.onDestroy();
    }

    public void onDoneClick(View v) {
        finish();
    }

    public void onCancelClick(View v) {
        finish();
    }

    /**
     * The selected state of v sets the direction. When unselected, v rotates from 0 to 90 and the
     * action view slides out. When selected, v rotates from 90 back to 0 and the action view
     * slides in. The state flips only when the slide ends, so a second tap within those 250 ms
     * still sees the old state and runs the same direction again.
     */
    public void onCircleClicked(final View v, final View animationView){
        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end of the animation, a slide-out (v not yet selected) hides the action
                // view. A slide-in shows it. Then the flag flips, so the next tap reverses the
                // direction.
                if (!v.isSelected()){
                    animationView.setVisibility(View.GONE);
                } else {
                    animationView.setVisibility(View.VISIBLE);
                }
                v.setSelected(!v.isSelected());
            }
        };


        Animation rotateAnimation = null;
        Animation acionAnimation = null;

        // Only the slide gets this 250 ms duration; the rotation's timing comes from
        // AnimationHelper.rotate90.
        Long durationMillis = Long.valueOf(250);
        if (!v.isSelected()) {
            rotateAnimation = AnimationHelper.rotate90(0f, 90f);
            acionAnimation = AnimationHelper.createHorizontalSlideOut(true, durationMillis);
        } else {
            rotateAnimation = AnimationHelper.rotate90(90f, 0f);
            acionAnimation = AnimationHelper.createHorizontalSlideIn(false, durationMillis);
        }

        // The listener sits on the slide only, so the visibility and selection change when the
        // slide finishes, not when the rotation does.
        acionAnimation.setAnimationListener(listener);

        v.startAnimation(rotateAnimation);
        animationView.startAnimation(acionAnimation);
    }

    /**
     * Nothing happens unless titleView is present. An empty or null uuid skips the delete but
     * still rebuilds the list. The new adapter is set before the old cursor is closed, so the
     * ListView never points at a closed cursor.
     */
    public void onDeleteClicked(View view, View titleView, String uuid) {

        // titleView must be a TextView, or this cast throws ClassCastException.
        TextView title = (TextView) titleView;

        if (title != null) {
            if (uuid != null && !uuid.isEmpty()){
                deleteMemoryAndAssociatedObjects(uuid);
            }
            CursorAdapter oldAdapter = (CursorAdapter) mListView.getAdapter();
            UserCreatedMemoryNameAdapter newAdapter = new UserCreatedMemoryNameAdapter(UserCreatedMemoriesActivity.this, getCursor());
            mListView.setAdapter(newAdapter);
            if (oldAdapter != null) {
                oldAdapter.changeCursor(null);
            }
        }
    }

    private void deleteMemoryAndAssociatedObjects(String memoryGuid) {
        // If no memory has this guid, nothing is written. Only the memory row itself is changed
        // here.
        Memories memory = Memories.getMemoryByGuid(Application.get().getDatabaseManager(), memoryGuid);
        if (memory != null) {
            // Soft delete: flag the memory and mark it for sync
            memory.setIsDeleted(1);
            memory.setDirty(1);
            memory.save();
        }
    }

    /**
     * newView inflates a blank row. bindView fills it and rewires it each time the ListView
     * recycles the row for another cursor position.
     */
    private class UserCreatedMemoryNameAdapter extends CursorAdapter implements View.OnClickListener {

        public UserCreatedMemoryNameAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(final View view, Context context, final Cursor cursor) {
            // getColumnIndex returns -1 for a missing column, and getString then fails. The cursor
            // must carry all three names.
            final String titleText = cursor.getString(cursor.getColumnIndex("title"));
            final String typeText = cursor.getString(cursor.getColumnIndex("type"));
            final String memoryUuid = cursor.getString(cursor.getColumnIndex("guid"));

            TextView title = (TextView) view.findViewById(R.id.custom_memory_title);

            TextView type = (TextView) view.findViewById(R.id.custom_memory_type);

            title.setText(titleText);
            type.setText(typeText);

            View toggleView = view.findViewById(R.id.delete_unselected);
            View actionView = view.findViewById(R.id.animation_view);
            // A recycled row may still be mid-animation or collapsed from another memory.
            // Resetting it to unselected and visible keeps the row's look matched to the circle's
            // state, which onCircleClicked relies on.
            toggleView.clearAnimation();
            actionView.clearAnimation();
            toggleView.setSelected(false);
            actionView.setVisibility(View.VISIBLE);

            // The listeners are recreated on every bind so each one captures this row's memoryUuid
            // and row view. Otherwise a recycled row would delete the memory it showed before.
            view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onDeleteClicked(v, view.findViewById(R.id.custom_memory_title), memoryUuid);
                }
            });

            view.findViewById(R.id.delete_unselected).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCircleClicked(v,  view.findViewById(R.id.animation_view));
                }
            });

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The row is inflated with no parent; CursorAdapter then hands it to bindView.
            return View.inflate(context, R.layout.custom_memory_list_item, null);
        }

        @Override
        public void onClick(View v) {
        }
    }

}
