package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for the support library's AppCompatActivity, which no registry serves: the app uses
 * only what r7's FragmentActivity already gives, such as getSupportFragmentManager.
 */
public class AppCompatActivity extends FragmentActivity {
}
