/*
 * Empty Activity subclass that adds no behaviour to the platform Activity.
 */
package jp.co.seldevex.printrush.view;

import android.annotation.SuppressLint;
import android.app.Activity;

@SuppressLint("Registered")
public class BaseLoadingActivity extends Activity {

}
