/*
 * Helpers for an App Inventor extension that turn user-supplied names, colours and paths into
 * Android values: icon names become drawable resource ids, colour values become ARGB ints, and
 * image paths become Bitmap or Icon objects. loadBitmap is the main path for images. It classifies
 * the source string as a URL, a file-system path or an asset, and in the companion (ReplForm) it
 * rewrites asset paths to a folder on storage. It then passes the result to
 * BitmapFactory.decodeFile, to the shared BitmapFromURLAsync object, or to getBitmapFromAsset.
 * Shared static state is limited to the IconIds table and that one BitmapFromURLAsync instance,
 * and every bitmap loader reports failure by returning null instead of throwing.
 */
package de.pelneren.ursai2medianotification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.util.YailList;

import gnu.math.IntNum;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

class Util {

  /**
   * Tag for the Log.d call in loadBitmap when a file cannot be decoded.
   */
  static final String LOG_TAG = "MEDIA";


  /**
   * Lookup table from a bare drawable field name to its framework resource id, filled by the
   * instance initializer of an anonymous HashMap subclass when Util is loaded. getSystemIcon reads
   * it; the shown code never changes it after that.
   */
  static Map<String, Integer> IconIds = new HashMap<String, Integer>() {
    // so that we don't get a warning about missing serialVersionUID
    static final long serialVersionUID = 1L;
    {
      // Each key spells out the field name exactly as declared in android.R.drawable, so text left
      // after the prefix is stripped matches directly. For example, "ic_media_play" yields
      // android.R.drawable.ic_media_play, and a name not listed here is not found.
      put("alert_dark_frame", android.R.drawable.alert_dark_frame);
      put("alert_light_frame", android.R.drawable.alert_light_frame);
      put("arrow_down_float", android.R.drawable.arrow_down_float);
      put("arrow_up_float", android.R.drawable.arrow_up_float);
      put("bottom_bar", android.R.drawable.bottom_bar);
      put("btn_default", android.R.drawable.btn_default);
      put("btn_default_small", android.R.drawable.btn_default_small);
      put("btn_dialog", android.R.drawable.btn_dialog);
      put("btn_dropdown", android.R.drawable.btn_dropdown);
      put("btn_minus", android.R.drawable.btn_minus);
      put("btn_plus", android.R.drawable.btn_plus);
      put("btn_radio", android.R.drawable.btn_radio);
      put("btn_star", android.R.drawable.btn_star);
      put("btn_star_big_off", android.R.drawable.btn_star_big_off);
      put("btn_star_big_on", android.R.drawable.btn_star_big_on);
      put("button_onoff_indicator_off", android.R.drawable.button_onoff_indicator_off);
      put("button_onoff_indicator_on", android.R.drawable.button_onoff_indicator_on);
      put("checkbox_off_background", android.R.drawable.checkbox_off_background);
      put("checkbox_on_background", android.R.drawable.checkbox_on_background);
      put("dark_header", android.R.drawable.dark_header);
      put("dialog_frame", android.R.drawable.dialog_frame);
      put("dialog_holo_dark_frame", android.R.drawable.dialog_holo_dark_frame);
      put("dialog_holo_light_frame", android.R.drawable.dialog_holo_light_frame);
      put("divider_horizontal_bright", android.R.drawable.divider_horizontal_bright);
      put("divider_horizontal_dark", android.R.drawable.divider_horizontal_dark);
      put("divider_horizontal_dim_dark", android.R.drawable.divider_horizontal_dim_dark);
      put("divider_horizontal_textfield", android.R.drawable.divider_horizontal_textfield);
      put("edit_text", android.R.drawable.edit_text);
      put("editbox_background", android.R.drawable.editbox_background);
      put("editbox_background_normal", android.R.drawable.editbox_background_normal);
      put("editbox_dropdown_dark_frame", android.R.drawable.editbox_dropdown_dark_frame);
      put("editbox_dropdown_light_frame", android.R.drawable.editbox_dropdown_light_frame);
      put("gallery_thumb", android.R.drawable.gallery_thumb);
      put("ic_btn_speak_now", android.R.drawable.ic_btn_speak_now);
      put("ic_delete", android.R.drawable.ic_delete);
      put("ic_dialog_alert", android.R.drawable.ic_dialog_alert);
      put("ic_dialog_dialer", android.R.drawable.ic_dialog_dialer);
      put("ic_dialog_email", android.R.drawable.ic_dialog_email);
      put("ic_dialog_info", android.R.drawable.ic_dialog_info);
      put("ic_dialog_map", android.R.drawable.ic_dialog_map);
      put("ic_input_add", android.R.drawable.ic_input_add);
      put("ic_input_delete", android.R.drawable.ic_input_delete);
      put("ic_input_get", android.R.drawable.ic_input_get);
      put("ic_lock_idle_alarm", android.R.drawable.ic_lock_idle_alarm);
      put("ic_lock_idle_charging", android.R.drawable.ic_lock_idle_charging);
      put("ic_lock_idle_lock", android.R.drawable.ic_lock_idle_lock);
      put("ic_lock_idle_low_battery", android.R.drawable.ic_lock_idle_low_battery);
      put("ic_lock_lock", android.R.drawable.ic_lock_lock);
      put("ic_lock_power_off", android.R.drawable.ic_lock_power_off);
      put("ic_lock_silent_mode", android.R.drawable.ic_lock_silent_mode);
      put("ic_lock_silent_mode_off", android.R.drawable.ic_lock_silent_mode_off);
      put("ic_media_ff", android.R.drawable.ic_media_ff);
      put("ic_media_next", android.R.drawable.ic_media_next);
      put("ic_media_pause", android.R.drawable.ic_media_pause);
      put("ic_media_play", android.R.drawable.ic_media_play);
      put("ic_media_previous", android.R.drawable.ic_media_previous);
      put("ic_media_rew", android.R.drawable.ic_media_rew);
      put("ic_menu_add", android.R.drawable.ic_menu_add);
      put("ic_menu_agenda", android.R.drawable.ic_menu_agenda);
      put("ic_menu_always_landscape_portrait", android.R.drawable.ic_menu_always_landscape_portrait);
      put("ic_menu_call", android.R.drawable.ic_menu_call);
      put("ic_menu_camera", android.R.drawable.ic_menu_camera);
      put("ic_menu_close_clear_cancel", android.R.drawable.ic_menu_close_clear_cancel);
      put("ic_menu_compass", android.R.drawable.ic_menu_compass);
      put("ic_menu_crop", android.R.drawable.ic_menu_crop);
      put("ic_menu_day", android.R.drawable.ic_menu_day);
      put("ic_menu_delete", android.R.drawable.ic_menu_delete);
      put("ic_menu_directions", android.R.drawable.ic_menu_directions);
      put("ic_menu_edit", android.R.drawable.ic_menu_edit);
      put("ic_menu_gallery", android.R.drawable.ic_menu_gallery);
      put("ic_menu_help", android.R.drawable.ic_menu_help);
      put("ic_menu_info_details", android.R.drawable.ic_menu_info_details);
      put("ic_menu_manage", android.R.drawable.ic_menu_manage);
      put("ic_menu_mapmode", android.R.drawable.ic_menu_mapmode);
      put("ic_menu_month", android.R.drawable.ic_menu_month);
      put("ic_menu_more", android.R.drawable.ic_menu_more);
      put("ic_menu_my_calendar", android.R.drawable.ic_menu_my_calendar);
      put("ic_menu_mylocation", android.R.drawable.ic_menu_mylocation);
      put("ic_menu_myplaces", android.R.drawable.ic_menu_myplaces);
      put("ic_menu_preferences", android.R.drawable.ic_menu_preferences);
      put("ic_menu_recent_history", android.R.drawable.ic_menu_recent_history);
      put("ic_menu_report_image", android.R.drawable.ic_menu_report_image);
      put("ic_menu_revert", android.R.drawable.ic_menu_revert);
      put("ic_menu_rotate", android.R.drawable.ic_menu_rotate);
      put("ic_menu_save", android.R.drawable.ic_menu_save);
      put("ic_menu_search", android.R.drawable.ic_menu_search);
      put("ic_menu_send", android.R.drawable.ic_menu_send);
      put("ic_menu_set_as", android.R.drawable.ic_menu_set_as);
      put("ic_menu_share", android.R.drawable.ic_menu_share);
      put("ic_menu_slideshow", android.R.drawable.ic_menu_slideshow);
      put("ic_menu_sort_alphabetically", android.R.drawable.ic_menu_sort_alphabetically);
      put("ic_menu_sort_by_size", android.R.drawable.ic_menu_sort_by_size);
      put("ic_menu_today", android.R.drawable.ic_menu_today);
      put("ic_menu_upload", android.R.drawable.ic_menu_upload);
      put("ic_menu_upload_you_tube", android.R.drawable.ic_menu_upload_you_tube);
      put("ic_menu_view", android.R.drawable.ic_menu_view);
      put("ic_menu_week", android.R.drawable.ic_menu_week);
      put("ic_menu_zoom", android.R.drawable.ic_menu_zoom);
      put("ic_notification_clear_all", android.R.drawable.ic_notification_clear_all);
      put("ic_notification_overlay", android.R.drawable.ic_notification_overlay);
      put("ic_partial_secure", android.R.drawable.ic_partial_secure);
      put("ic_popup_disk_full", android.R.drawable.ic_popup_disk_full);
      put("ic_popup_reminder", android.R.drawable.ic_popup_reminder);
      put("ic_popup_sync", android.R.drawable.ic_popup_sync);
      put("ic_search_category_default", android.R.drawable.ic_search_category_default);
      put("ic_secure", android.R.drawable.ic_secure);
      put("list_selector_background", android.R.drawable.list_selector_background);
      put("menu_frame", android.R.drawable.menu_frame);
      put("menu_full_frame", android.R.drawable.menu_full_frame);
      put("menuitem_background", android.R.drawable.menuitem_background);
      put("picture_frame", android.R.drawable.picture_frame);
      put("presence_audio_away", android.R.drawable.presence_audio_away);
      put("presence_audio_busy", android.R.drawable.presence_audio_busy);
      put("presence_audio_online", android.R.drawable.presence_audio_online);
      put("presence_away", android.R.drawable.presence_away);
      put("presence_busy", android.R.drawable.presence_busy);
      put("presence_invisible", android.R.drawable.presence_invisible);
      put("presence_offline", android.R.drawable.presence_offline);
      put("presence_online", android.R.drawable.presence_online);
      put("presence_video_away", android.R.drawable.presence_video_away);
      put("presence_video_busy", android.R.drawable.presence_video_busy);
      put("presence_video_online", android.R.drawable.presence_video_online);
      put("progress_horizontal", android.R.drawable.progress_horizontal);
      put("progress_indeterminate_horizontal", android.R.drawable.progress_indeterminate_horizontal);
      put("radiobutton_off_background", android.R.drawable.radiobutton_off_background);
      put("radiobutton_on_background", android.R.drawable.radiobutton_on_background);
      put("screen_background_dark", android.R.drawable.screen_background_dark);
      put("screen_background_dark_transparent", android.R.drawable.screen_background_dark_transparent);
      put("screen_background_light", android.R.drawable.screen_background_light);
      put("screen_background_light_transparent", android.R.drawable.screen_background_light_transparent);
      put("spinner_background", android.R.drawable.spinner_background);
      put("spinner_dropdown_background", android.R.drawable.spinner_dropdown_background);
      put("star_big_off", android.R.drawable.star_big_off);
      put("star_big_on", android.R.drawable.star_big_on);
      put("star_off", android.R.drawable.star_off);
      put("star_on", android.R.drawable.star_on);
      put("stat_notify_call_mute", android.R.drawable.stat_notify_call_mute);
      put("stat_notify_chat", android.R.drawable.stat_notify_chat);
      put("stat_notify_error", android.R.drawable.stat_notify_error);
      put("stat_notify_missed_call", android.R.drawable.stat_notify_missed_call);
      put("stat_notify_more", android.R.drawable.stat_notify_more);
      put("stat_notify_sdcard", android.R.drawable.stat_notify_sdcard);
      put("stat_notify_sdcard_prepare", android.R.drawable.stat_notify_sdcard_prepare);
      put("stat_notify_sdcard_usb", android.R.drawable.stat_notify_sdcard_usb);
      put("stat_notify_sync", android.R.drawable.stat_notify_sync);
      put("stat_notify_sync_noanim", android.R.drawable.stat_notify_sync_noanim);
      put("stat_notify_voicemail", android.R.drawable.stat_notify_voicemail);
      put("stat_sys_data_bluetooth", android.R.drawable.stat_sys_data_bluetooth);
      put("stat_sys_download", android.R.drawable.stat_sys_download);
      put("stat_sys_download_done", android.R.drawable.stat_sys_download_done);
      put("stat_sys_headset", android.R.drawable.stat_sys_headset);
      put("stat_sys_phone_call", android.R.drawable.stat_sys_phone_call);
      put("stat_sys_phone_call_forward", android.R.drawable.stat_sys_phone_call_forward);
      put("stat_sys_phone_call_on_hold", android.R.drawable.stat_sys_phone_call_on_hold);
      put("stat_sys_speakerphone", android.R.drawable.stat_sys_speakerphone);
      put("stat_sys_upload", android.R.drawable.stat_sys_upload);
      put("stat_sys_upload_done", android.R.drawable.stat_sys_upload_done);
      put("stat_sys_vp_phone_call", android.R.drawable.stat_sys_vp_phone_call);
      put("stat_sys_vp_phone_call_on_hold", android.R.drawable.stat_sys_vp_phone_call_on_hold);
      put("stat_sys_warning", android.R.drawable.stat_sys_warning);
      put("status_bar_item_app_background", android.R.drawable.status_bar_item_app_background);
      put("status_bar_item_background", android.R.drawable.status_bar_item_background);
      put("sym_action_call", android.R.drawable.sym_action_call);
      put("sym_action_chat", android.R.drawable.sym_action_chat);
      put("sym_action_email", android.R.drawable.sym_action_email);
      put("sym_call_incoming", android.R.drawable.sym_call_incoming);
      put("sym_call_missed", android.R.drawable.sym_call_missed);
      put("sym_call_outgoing", android.R.drawable.sym_call_outgoing);
      put("sym_contact_card", android.R.drawable.sym_contact_card);
      put("sym_def_app_icon", android.R.drawable.sym_def_app_icon);
      put("title_bar", android.R.drawable.title_bar);
      put("title_bar_tall", android.R.drawable.title_bar_tall);
      put("toast_frame", android.R.drawable.toast_frame);
      put("zoom_plate", android.R.drawable.zoom_plate);
    }
  };

  /**
   * Resolves an icon name to a resource id, accepting either the bare name or the fully qualified
   * form. For example, " android.R.drawable.ic_media_pause " is trimmed, stripped to
   * "ic_media_pause" and looked up in IconIds. Unknown names return 0, and a null name throws at
   * trim.
   */
  static int getSystemIcon(String iconName, Context context) {
    //
    // E.g. iconName may be android.R.drawable.alert_dark_frame
    //
    iconName = iconName.trim();
    if (iconName.startsWith("android.R.drawable.")) {
      // 19 is the length of "android.R.drawable.", so only the field name remains.
      iconName = iconName.substring(19);
    }
    // 0 stays the result when nothing matches, and 0 is never a valid resource id, so callers can
    // test for it.
    int icon = 0;

    // "ic_launcher" is absent from IconIds and is checked first, mapping to this application's own
    // icon from its ApplicationInfo.
    if (iconName.equals("ic_launcher")) {
      icon = context.getApplicationInfo().icon;
    } else {
      Integer id = IconIds.get(iconName);
      if (id != null) {
        icon = id;
      }
    }
    return icon;
  }

  /**
   * Accepts a colour either as a string for Color.parseColor, such as "#FF0000", which yields
   * 0xFFFF0000 with full alpha added, or as an App Inventor integer (gnu.math.IntNum) already
   * holding ARGB bits. Any other type fails the cast with ClassCastException, and an unparseable
   * string makes parseColor throw IllegalArgumentException.
   */
  public static int getColorInt(Object color) {
    int colorInt;
    if (color instanceof String) {
      colorInt = Color.parseColor((String) color);
    } else {
      colorInt = ((IntNum) color).intValue();
    }
    return colorInt;
  }

  static Bitmap getBitmapFromAsset(Context context, String assetPath) {
    Bitmap bitmap = null;

    // In the companion, assets are not packaged in the APK, so they are opened through the form's
    // own openAsset instead of the AssetManager.
    if (context instanceof ReplForm) {
      Form form = (Form) context;
      try {
        InputStream stream = form.openAsset(assetPath);
        // An IOException on open leaves bitmap null, and undecodable data makes decodeStream return
        // null, so callers must handle a null result.
        bitmap = BitmapFactory.decodeStream(stream);
        stream.close();
      } catch (IOException e) {
      }
    } else {
      // Outside the companion, the asset path is relative to the APK's assets folder.
      AssetManager assetManager = context.getAssets();
      try {
        InputStream stream = assetManager.open(assetPath);
        bitmap = BitmapFactory.decodeStream(stream);
        stream.close();
      } catch (IOException e) {
      }
    }
    return bitmap;
  }

  /**
   * Returns null below API 23 (M), because android.graphics.drawable.Icon only exists from that
   * level on.
   */
  static Icon getIconFromAssets(Context context, String iconName) {
    Icon iconObject = null;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return iconObject;

    try {
      Bitmap iconBitmap = getBitmapFromAsset(context, iconName);
      // A null bitmap from a missing or undecodable asset, or any other failure while building the
      // Icon, is swallowed by the catch, so the caller gets null.
      iconObject = Icon.createWithBitmap(iconBitmap);
    } catch (Exception e) {
    }
    return iconObject;
  }


  /**
   * Path of the app-specific directory on primary external storage. loadBitmap uses it as the root
   * of the companion's assets folder on Android Q and later.
   */
  static String ApplicationSpecificDirectory(Context context) {
    return context.getExternalFilesDir(null).toString();
  }

  /**
   * Single shared loader for remote images. doWork opens the URL, decodes the stream and returns
   * the Bitmap; a malformed URL, a network error or undecodable data all end in the catch and
   * produce null.
   */
  static UrsAsyncFunctionEx<String, Bitmap> BitmapFromURLAsync = new UrsAsyncFunctionEx<String, Bitmap>() {
    @Override
    protected Bitmap doWork(String src) {
      Bitmap bmp = null;
      try {
        URL url = new URL(src);
        InputStream inputStream = url.openStream();
        bmp = BitmapFactory.decodeStream(inputStream);
        inputStream.close();
      } catch (Exception e) {
      }
      return bmp;
    }
  };

  /**
   * Returns whatever execute produces for the shared BitmapFromURLAsync instance.
   */
  static Bitmap getBitmapFromURLAsync(String src) {
    return BitmapFromURLAsync.execute(src);
  }

  static Bitmap loadBitmap(Form form, String sourcePath) {
    File sd = Environment.getExternalStorageDirectory();
    boolean isRepl = form instanceof ReplForm;
    String type;
    String completeFileName;

    // Determine the form of the path and convert to what we finally want:
    // A resolved absolute path to a file on the SD card or a URL

    if (sourcePath.startsWith("http")) {
      // Load from web
      type = "URL";
      // The "http" prefix also matches "https", so both schemes reach the URL loader unchanged.
      completeFileName = sourcePath;
    } else if (sourcePath.startsWith("file:///")) {
      // Load from SD card
      type = "SDCARD";
      completeFileName = sourcePath.substring(7);
    } else if (sourcePath.startsWith("//")) {
      // Load from APK assets
      type = "ASSET";
      completeFileName = sourcePath.substring(2);
    } else if (sourcePath.startsWith("/")) {
      // We have an absolute path.
      type = "SDCARD";
      // A path that already begins with the external storage root is kept as is, so the root is
      // not added twice.
      if (!sourcePath.startsWith(sd.getPath())) {
        // Prepend with SD-Card root
        completeFileName = sd + sourcePath;
      } else {
        completeFileName = sourcePath;
      }
    } else { // Assume ASSETS
      type = "ASSET";
      completeFileName = sourcePath;
    }
    // In the companion, assets are files on storage, so an ASSET path is turned into an absolute
    // SDCARD path. From Android Q on it sits under the app-specific directory; before that it sits
    // under a Makeroid or AppInventor folder at the storage root, chosen by whether the package
    // name contains "makeroid".
    if (type.equals("ASSET") && isRepl) {
      // In the Companion the assets are read from an assets folder
      // in the file system instead of the APK.
      type = "SDCARD";
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        completeFileName = ApplicationSpecificDirectory(form) + "/assets/" + completeFileName;
      } else if (form.getPackageName().contains("makeroid")) {
        completeFileName = sd.getPath() + "/Makeroid/assets/" + completeFileName;
      } else {
        completeFileName = sd.getPath() + "/AppInventor/assets/" + completeFileName;
      }
    }
    Bitmap bitmap;
    if (type.equals("SDCARD")) {
      // load from file system, an absolute path is assumed

      try {
        // decodeFile returns null for a missing or unreadable file. The catch covers the cases
        // that throw, logs the caller's original path rather than the resolved one, and also
        // returns null.
        bitmap = BitmapFactory.decodeFile(completeFileName, null);
      } catch (Exception e) {
        Log.d(LOG_TAG, "loadBitmap, file invalid: " + sourcePath);
        bitmap = null;
      }

    } else if (type.equals("URL")) {
      // A URL is passed through unchanged, and any loading failure shows up as a null bitmap.
      bitmap = getBitmapFromURLAsync(completeFileName);
    } else {
      // Only non-companion assets reach this branch, because companion assets were converted to
      // SDCARD above.
      bitmap = getBitmapFromAsset(form, completeFileName);
    }
    return bitmap;
  }

  /**
   * Finds the top directory of the volume holding the given file by walking up parents while each
   * reports the same getTotalSpace. It stops at the first directory whose parent is missing or
   * reports a different total, which marks a mount boundary. For example, if
   * ".../0/Android/data/pkg/files" and its ancestors up to "/storage/emulated/0" share one total
   * but "/storage/emulated" differs, the result is "/storage/emulated/0". A null file gives null.
   */
  private static String getRootOfInnerSdCardFolder(File file) {
    if (file == null) {
      return null;
    }
    long totalSpace = file.getTotalSpace();
    while (true) {
      File parentFile = file.getParentFile();
      // getTotalSpace returns 0 for a path that cannot be read, so an inaccessible parent also
      // ends the walk at the current directory.
      if (parentFile == null || parentFile.getTotalSpace() != totalSpace) {
        return file.getAbsolutePath();
      }
      file = parentFile;
    }
  }

  static YailList getVolumes(Context context, String prefix) {
    File[] dirs;
    String[] names;
    String volName;

    dirs = context.getExternalFilesDirs(null);
    names = new String[dirs.length];

    for (int i = 0; i < dirs.length; i++) {
      volName = getRootOfInnerSdCardFolder(dirs[i]);
      names[i] = prefix + volName + "/";
    }
    return YailList.makeList(names);
  }


  /**
   * Uses the localized label resource when labelRes is nonzero; a labelRes of 0 means the label
   * was given as plain text, so nonLocalizedLabel is returned instead.
   */
  public static String getApplicationName(Context context) {
    ApplicationInfo applicationInfo = context.getApplicationInfo();
    int stringId = applicationInfo.labelRes;
    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
  }
}
