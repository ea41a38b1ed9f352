package org.zaldetia.alertclient.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import org.zaldetia.alertclient.R;

/**
 * Only shows the motion layout and menu.
 */
public class MotionActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_motion);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.motion, menu);
    // Returning true makes the menu visible.
    return true;
  }

}
