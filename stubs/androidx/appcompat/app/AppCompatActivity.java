package androidx.appcompat.app;

import androidx.activity.ComponentActivity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity. The real library can't be linked here:
 * its resources need attributes that the build's framework resources lack, and its own R. The
 * project only needs the activity-result API, which androidx.activity's ComponentActivity has.
 */
public class AppCompatActivity extends ComponentActivity {
}
