/*
 * Inflates the push_tools layout and places a PushFragment in R.id.fragment_root. When a support
 * action bar exists, it gets a white "Push Tools" title on a blue background.
 */
package com.beltenex.baby.push;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.beltenex.baby.R;

public class PushToolsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_tools);
        ActionBar supportActionBar = getSupportActionBar();
        // Themes without an action bar return null here, so styling is skipped rather than
        // failing.
        if (supportActionBar != null) {
            supportActionBar.setTitle(Html.fromHtml("<font color='#ffffff'>Push Tools</font>"));
            supportActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3F51B5")));
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_root, new PushFragment()).commit();
    }
}
