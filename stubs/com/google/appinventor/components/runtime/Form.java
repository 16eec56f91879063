// Stand-in for the App Inventor runtime's Form (the screen of an app), which the host program
// that loads this extension provides; only the members that Util calls.
package com.google.appinventor.components.runtime;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;

public class Form extends Activity {

  /** Opens an asset of the packaged app. */
  public InputStream openAsset(String asset) throws IOException {
    return getAssets().open(asset);
  }
}
