package net.belviren.boardwalkapp.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities: an AppCompatActivity, so each has the support action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
