/*
 * Exercises the static helpers of Util under Robolectric, so Bitmap, Context and the asset manager
 * run on the JVM. png builds small images in memory, writePng saves them where a test needs a
 * file, and assertSize checks the decoded result by width and height. Companion cases build a
 * ReplForm, whose openAsset reads from an assets folder under the app-specific external directory
 * rather than the packaged assets. The URL test serves images from a local HTTP server that a
 * finally block always stops.
 */
package de.pelneren.ursai2medianotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.util.YailList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gnu.math.IntNum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

  // An asset that the host's AssetManager serves, 512x128.
  static final String LOGO = "images/android-logo-mask.png";

  /**
   * Tests set fields of this context's ApplicationInfo directly to arrange icon and label cases.
   */
  Context context = RuntimeEnvironment.getApplication();

  static byte[] png(int width, int height, int color) {
    // Returns the PNG encoding of a solid width by height bitmap; the quality of 100 has no effect
    // because PNG is lossless.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  static File writePng(File file, int width, int height) throws IOException {
    // Targets such as Pictures/ or assets/ may not exist yet, and FileOutputStream would throw
    // without their parent folders.
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    out.write(png(width, height, Color.BLUE));
    out.close();
    return file;
  }

  static void assertSize(int width, int height, Bitmap bitmap) {
    assertEquals(width, bitmap.getWidth());
    assertEquals(height, bitmap.getHeight());
  }

  @Test
  public void systemIconByName() {
    assertEquals(android.R.drawable.star_on, Util.getSystemIcon("star_on", context));
    // Surrounding spaces and the android.R.drawable. prefix are expected to be accepted.
    assertEquals(android.R.drawable.star_on,
        Util.getSystemIcon(" android.R.drawable.star_on ", context));
    assertEquals(android.R.drawable.dark_header, Util.getSystemIcon("dark_header", context));
    // ic_launcher is expected to map to the app's own icon, so that icon is set before the lookup.
    context.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
    assertEquals(android.R.drawable.sym_def_app_icon, Util.getSystemIcon("ic_launcher", context));
    // Lookup is expected to be case sensitive, and an unknown name yields 0 rather than an
    // exception.
    assertEquals(0, Util.getSystemIcon("Star_On", context));
    assertEquals(0, Util.getSystemIcon("no_such_icon", context));
  }

  @Test
  public void colorFromTextOrNumber() {
    assertEquals(Color.RED, Util.getColorInt("#FF0000"));
    // A number is read as ARGB, so 0xFF00FF00 is opaque green.
    assertEquals(Color.GREEN, Util.getColorInt(IntNum.make(0xFF00FF00L)));
    try {
      // Text that is not a colour must throw IllegalArgumentException; fail() catches a call that
      // returns instead.
      Util.getColorInt("no colour");
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void imageFromAssets() throws IOException {
    assertSize(512, 128, Util.getBitmapFromAsset(context, LOGO));
    assertNull(Util.getBitmapFromAsset(context, "missing.png"));
    ReplForm companion = Robolectric.buildActivity(ReplForm.class).create().get();
    // Placing the file under assets/ lets ReplForm.openAsset find it by the bare name pic.png.
    writePng(new File(companion.getExternalFilesDir(null), "assets/pic.png"), 7, 5);
    assertSize(7, 5, Util.getBitmapFromAsset(companion, "pic.png"));
  }

  @Test
  public void notificationIconFromAssets() {
    assertSize(512, 128, Util.getIconFromAssets(context, LOGO).getBitmap());
    assertNull(Util.getIconFromAssets(context, "missing.png"));
  }

  @Test
  public void applicationSpecificDirectory() {
    assertEquals(context.getExternalFilesDir(null).getPath(),
        Util.ApplicationSpecificDirectory(context));
  }

  @Test
  public void imageFromUrl() throws IOException {
    final byte[] image = png(6, 4, Color.RED);
    // Port 0 makes the system pick a free port, which is read back when building the base URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        boolean found = exchange.getRequestURI().getPath().equals("/pic.png");
        // A length of -1 sends the 404 with no body, while the 200 carries exactly the image
        // bytes.
        exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
        OutputStream body = exchange.getResponseBody();
        if (found) {
          body.write(image);
        }
        body.close();
      }
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      Bitmap bitmap = Util.getBitmapFromURLAsync(base + "pic.png");
      assertSize(6, 4, bitmap);
      // The pixel at the centre of the 6 by 4 image shows that the content, not just the size, was
      // decoded.
      assertEquals(Color.RED, bitmap.getPixel(3, 2));
      Form form = Robolectric.buildActivity(Form.class).create().get();
      assertSize(6, 4, Util.loadBitmap(form, base + "pic.png"));
      assertNull(Util.getBitmapFromURLAsync(base + "missing.png"));
      // A URL missing the colon after http is expected to yield null, like the 404 above.
      assertNull(Util.getBitmapFromURLAsync("http//127.0.0.1/pic.png"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void imageFromAnySourcePath() throws IOException {
    Form form = Robolectric.buildActivity(Form.class).create().get();
    File sd = Environment.getExternalStorageDirectory();
    File onSd = writePng(new File(sd, "Pictures/a.png"), 3, 2);
    assertSize(3, 2, Util.loadBitmap(form, "file://" + onSd.getPath()));
    assertSize(3, 2, Util.loadBitmap(form, "/Pictures/a.png"));
    assertSize(3, 2, Util.loadBitmap(form, onSd.getPath()));
    // A leading // is expected to mark the rest as an asset name.
    assertSize(512, 128, Util.loadBitmap(form, "//" + LOGO));
    assertSize(512, 128, Util.loadBitmap(form, LOGO));
    assertNull(Util.loadBitmap(form, "missing.png"));

    ReplForm companion = Robolectric.buildActivity(ReplForm.class).create().get();
    writePng(new File(Util.ApplicationSpecificDirectory(companion), "assets/b.png"), 4, 3);
    assertSize(4, 3, Util.loadBitmap(companion, "b.png"));
    // On the Companion, both the bare name and the // form read from the app-specific assets
    // folder.
    assertSize(4, 3, Util.loadBitmap(companion, "//b.png"));
  }

  @Test
  public void storageVolumes() {
    YailList volumes = Util.getVolumes(context, "vol:");
    File[] dirs = context.getExternalFilesDirs(null);
    assertEquals(dirs.length, volumes.size());
    String volume = (String) volumes.get(0);
    assertTrue(volume.startsWith("vol:") && volume.endsWith("/"));
    // Each entry is the prefix, the volume root and a slash, so 4 characters are cut from the
    // front and 1 from the end.
    File root = new File(volume.substring(4, volume.length() - 1));
    assertTrue(dirs[0].getPath().startsWith(root.getPath()));
    File parent = root.getParentFile();
    // The root is expected to be a mount point: any parent reports a different total space.
    assertTrue(parent == null || parent.getTotalSpace() != root.getTotalSpace());
  }

  @Test
  public void applicationName() {
    ApplicationInfo info = context.getApplicationInfo();
    // With labelRes at 0 the non-localized label is expected; once a resource is set, its string
    // is expected instead.
    info.labelRes = 0;
    info.nonLocalizedLabel = "Media Player";
    assertEquals("Media Player", Util.getApplicationName(context));
    info.labelRes = android.R.string.ok;
    assertEquals(context.getString(android.R.string.ok), Util.getApplicationName(context));
  }
}
