package valnorio.dailyyoga.hips;

import android.app.Activity;

/**
 * Stand-in for the store screen that Home's tips button opens. The store is not rebuilt here, so
 * the screen is empty.
 */
public class shopActivity extends Activity {
}
