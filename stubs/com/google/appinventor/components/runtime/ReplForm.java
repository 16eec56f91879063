// Stand-in for the App Inventor runtime's ReplForm (the Companion's screen), which the host
// program that loads this extension provides; only the members that Util calls.
package com.google.appinventor.components.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReplForm extends Form {

  /** Opens an asset from the Companion's assets folder in the app-specific directory. */
  @Override
  public InputStream openAsset(String asset) throws IOException {
    return new FileInputStream(new File(getExternalFilesDir(null), "assets/" + asset));
  }
}
