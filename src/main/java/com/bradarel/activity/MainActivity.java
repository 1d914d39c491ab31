/*
 * Runs the app's main screen: a bottom bar of tabs, each tied to one fragment in a shared
 * container, where switching hides the current fragment and shows the chosen one instead of
 * replacing it. The Files and Settings tabs are always built, while Message and Works appear only
 * when the matching setting is on. mTab holds the shown tab's tag, and every tag lookup depends on
 * it: tab switches, forwarded activity results and back presses. Broadcasts reaching onReceive are
 * handled here for connectivity and for the external editor's save and close actions, and all
 * other actions are passed to every attached AppCompatFragment.
 */
package com.bradarel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bradarel.R;
import com.bradarel.activity.main.FilesFragment;
import com.bradarel.activity.main.ImFragment;
import com.bradarel.activity.main.OnTabPushListener;
import com.bradarel.activity.main.SettingFragment;
import com.bradarel.activity.main.WorksFragment;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.core.services.worker.ObserverWorker;
import com.bradarel.dao.SQLite;
import com.bradarel.model.OpenFileInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.PermissionUtils;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.dialog.MessageDialog;
import com.bradarel.utils.AppUtils;

/**
 * onMessage and onWorks come from OnTabPushListener and only set the visibility of the red dot
 * icons on the Message and Works tabs.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, OnTabPushListener {
  static final String TAG = MainActivity.class.getName();
  /**
   * These four strings serve both as switchTab keys and as fragment tags for findFragmentByTag, so
   * a tab and its fragment are always found by the same string.
   */
  public static final String TAB_MESSAGE = "message";
  public static final String TAB_FILES = "files";
  public static final String TAB_WORKS = "works";
  public static final String TAB_SETTINGS = "settings";
  /**
   * onSaveInstanceState writes true under this key, so a recreated activity can tell that the
   * system restored its fragments.
   */
  static final String BACKGROUND = "isBackground";
  /**
   * The saved-state key that initializeView removes before it rebuilds the tab fragments.
   */
  static final String ANDROID_SUPPORT_FRAGMENTS = "android:support:fragments";

  /**
   * Bound to the main looper, so the posted runnables run on the UI thread and can touch views and
   * show dialogs.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final Runnable mLoginRemindRunnable = new LoginRemindRunnable();
  private final Runnable mCheckPermissionRunnable = new CheckPermissionRunnable();
  /**
   * Delays in milliseconds: the login notice comes 1 s after onCreate, the permission checks 2 s
   * after it, and editor events run 0.5 s after the latest save or close broadcast.
   */
  private static final int LOGIN_REMIND_DELAY = 1000;
  private static final int PERMISSION_DELAY = 1000 * 2;
  private static final int WPS_DELAY = 500;
  // WPS is another app: its save and close broadcasts come through this exported receiver, as the
  // base class's receiver hears the app's own broadcasts alone.
  private final BroadcastReceiver mWpsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts with no action are dropped, and the rest go through the same switch as the base
      // class's broadcasts.
      if (intent.getAction() != null) MainActivity.this.onReceive(intent, intent.getAction());
    }
  };

  /**
   * Tag of the tab now shown. It starts as TAB_FILES and changes only in fragment() once the
   * target fragment exists.
   */
  private String mTab;
  private ImageView iv_main_tab_message_red;
  private ImageView iv_main_tab_works_red;
  private LinearLayout layout_main_bottom_tab;
  private TextView tv_main_tab_message;
  private TextView tv_main_tab_files;
  private TextView tv_main_tab_works;
  private TextView tv_main_tab_settings;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    IntentFilter wps = new IntentFilter("cn.wps.moffice.file.save");
    wps.addAction("cn.wps.moffice.broadcast.AfterSaved");
    wps.addAction("cn.wps.moffice.file.close");
    wps.addAction("cn.wps.moffice.broadcast.AfterClosed");
    // Registered as exported so broadcasts from another package can arrive. onDestroy unregisters
    // it to match.
    AppUtils.registerReceiver(this, mWpsReceiver, wps, Context.RECEIVER_EXPORTED);
    layout_main_bottom_tab = findViewById(R.id.layout_main_bottom_tab);
    // This is false on a first launch (null bundle) and true only when an earlier instance saved
    // its state.
    boolean isBackground = savedInstanceState != null && savedInstanceState.getBoolean(BACKGROUND, false);
    initializeView(isBackground, savedInstanceState);
    mHandler.postDelayed(mLoginRemindRunnable, LOGIN_REMIND_DELAY);
    mHandler.postDelayed(mCheckPermissionRunnable, PERMISSION_DELAY);
    // Both singletons receive the application context rather than the activity.
    SQLite.instance(getApplicationContext());
    ServicesManager manager = ServicesManager.newInstance(getApplicationContext());
    manager.keepAlive();
  }

  @Override
  protected void onDestroy() {
    // Pending runnables are removed so a delayed dialog or permission check does not run against a
    // destroyed activity.
    mHandler.removeCallbacks(mLoginRemindRunnable);
    mHandler.removeCallbacks(mCheckPermissionRunnable);
    unregisterReceiver(mWpsReceiver);
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Called after super so the marker goes into the same bundle as the fragment state.
    savedInstanceState.putBoolean(BACKGROUND, true);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Without setIntent, getIntent would keep returning the intent that first launched the
    // activity.
    setIntent(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the fragment of the shown tab receives the result; hidden tab fragments do not.
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(mTab);
    if (fragment instanceof AppCompatFragment) {
      fragment.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The current tab's fragment handles back first. If it does not consume the event, the task
    // moves to the background instead of finishing, so the activity and its tabs stay alive.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Fragment fragment = getSupportFragmentManager().findFragmentByTag(mTab);
      if (fragment instanceof AppCompatFragment) {
        if (((AppCompatFragment) fragment).onKeyDown(keyCode, event)) {
          return true;
        }
      }
      return moveTaskToBack(true);
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.layout_main_bottom_tab_message) {
      switchTab(TAB_MESSAGE);
    } else if (id == R.id.layout_main_bottom_tab_files) {
      switchTab(TAB_FILES);
    } else if (id == R.id.layout_main_bottom_tab_works) {
      switchTab(TAB_WORKS);
    } else if (id == R.id.layout_main_bottom_tab_settings) {
      switchTab(TAB_SETTINGS);
    }
  }

  @Override
  protected ReceiveInfo onReceiveInfo() {
    // CONNECTIVITY_ACTION is the only action here that has its own case in onReceive; each other
    // action falls to the default branch and goes to the fragments.
    return ReceiveInfo.get(new String[]{
            ConnectivityManager.CONNECTIVITY_ACTION,
            "ACTION_BROADCAST_UPDATE",
            "com.bradarel.broadcast.action.refresh",
            "com.bradarel.broadcast.action.refresh.message",
            "com.bradarel.broadcast.action.refresh.message.read",
            "com.bradarel.broadcast.action.refresh.colleague",
            "com.bradarel.broadcast.action.refresh.online",
            "com.bradarel.broadcast.action.refresh.workshop",
            "com.bradarel.broadcast.action.refresh.doc",
            "com.bradarel.broadcast.action.refresh.edit.lock",
            "com.bradarel.broadcast.action.refresh.process",
            "com.bradarel.broadcast.action.refresh.authorize",
            "com.bradarel.broadcast.action.refresh.link",
            "com.bradarel.broadcast.action.refresh.log",
            "com.bradarel.broadcast.action.refresh.doc.interest",
            "com.bradarel.broadcast.action.refresh.doc.notify",
            "com.bradarel.broadcast.action.refresh.doc.signing",
            "com.bradarel.broadcast.action.refresh.exchange.rule",
            "im_service_action_broadcast_push_message",
            "im_service_action_broadcast_recall_message",
            "im_service_action_broadcast_refresh_initialize"});
  }

  /**
   * Connectivity broadcasts are sticky, so one arrives as soon as a receiver is registered. This
   * flag lets that first one pass, and every later change enqueues the keep-alive worker with
   * true.
   */
  private boolean mConnectivityReceived;

  @Override
  protected void onReceive(Intent intent, String action) {
    Logger.v(TAG, action);
    switch (action) {
      case ConnectivityManager.CONNECTIVITY_ACTION:
        if (mConnectivityReceived) {
          ServicesManager manager = ServicesManager.newInstance(getApplicationContext());
          manager.enqueueKeepAliveWorker(true);
        }
        mConnectivityReceived = true;
        break;
      case "cn.wps.moffice.broadcast.AfterSaved":
      case "cn.wps.moffice.file.save": {
        // The callback data is built from two package extras, and nothing is scheduled unless it
        // passes Json.check.
        final String json = OpenDoc.getWpsCallbackData(intent.getStringExtra("ThirdPartyPackage"),
                intent.getStringExtra("ThirdPackage"), getApplicationContext());
        if (Json.check(json)) {
          // Save and close events are debounced on one slot. For example, a save at 0 ms posts a
          // runnable for 500 ms, then a close at 200 ms cancels it and posts one for 700 ms, so
          // only the close event (editing false) runs.
          if (mWpsRunnable != null) mHandler.removeCallbacks(mWpsRunnable);
          mWpsRunnable = new WpsRunnable(json, true);
          mHandler.postDelayed(mWpsRunnable, WPS_DELAY);
        }
        break;
      }
      case "cn.wps.moffice.broadcast.AfterClosed":
      case "cn.wps.moffice.file.close": {
        final String json = OpenDoc.getWpsCallbackData(intent.getStringExtra("ThirdPartyPackage"),
                intent.getStringExtra("ThirdPackage"), getApplicationContext());
        if (Json.check(json)) {
          if (mWpsRunnable != null) mHandler.removeCallbacks(mWpsRunnable);
          mWpsRunnable = new WpsRunnable(json, false);
          mHandler.postDelayed(mWpsRunnable, WPS_DELAY);
        }
        break;
      }
      default:
        // Every attached AppCompatFragment receives the action, hidden tabs included, together
        // with the application context.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
          if (fragment instanceof AppCompatFragment) {
            AppCompatFragment f = (AppCompatFragment) fragment;
            f.onReceive(getApplicationContext(), intent, action);
          }
        }
    }
  }

  @Override
  public void onMessage(int count) {
    // A count of 0 or below hides the dot. The null check covers a call made before initializeView
    // has found the view.
    if (iv_main_tab_message_red != null) {
      if (count > 0) {
        iv_main_tab_message_red.setVisibility(View.VISIBLE);
      } else {
        iv_main_tab_message_red.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onWorks(boolean isRed) {
    if (isRed) {
      iv_main_tab_works_red.setVisibility(View.VISIBLE);
    } else {
      iv_main_tab_works_red.setVisibility(View.GONE);
    }
  }

  /** Hides the bottom tabs when shown and shows them when hidden (a list's edit bar takes their place). */
  public void toggleTab() {
    layout_main_bottom_tab.setVisibility(layout_main_bottom_tab.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
  }

  /**
   * Builds the tab bar and the tab fragments. On a restored instance it first commits a separate
   * transaction that removes the system-restored fragments, so each tag then points only at the
   * fragments created below.
   */
  private void initializeView(boolean isBackground, Bundle savedInstanceState) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    if (isBackground) {
      // 移除系统恢复的fragment,下面重新创建
      savedInstanceState.remove(ANDROID_SUPPORT_FRAGMENTS);
      Fragment message = fragmentManager.findFragmentByTag(TAB_MESSAGE);
      Fragment files = fragmentManager.findFragmentByTag(TAB_FILES);
      Fragment works = fragmentManager.findFragmentByTag(TAB_WORKS);
      Fragment settings = fragmentManager.findFragmentByTag(TAB_SETTINGS);
      if (message != null) transaction.remove(message);
      if (files != null) transaction.remove(files);
      if (works != null) transaction.remove(works);
      if (settings != null) transaction.remove(settings);
      transaction.commit();
    }

    LayoutInflater inflater = LayoutInflater.from(this);
    // The bar is cleared so a rebuild never doubles the tab views.
    layout_main_bottom_tab.removeAllViews();
    // All four tabs are inflated without being attached, and their text views are kept. switchTab
    // can then call setSelected on each one even when its tab is left out of the bar.
    View tabMessage = inflater.inflate(R.layout.layout_main_bottom_tab_message,
            layout_main_bottom_tab, false);
    tv_main_tab_message = tabMessage.findViewById(R.id.tv_main_tab_message);
    iv_main_tab_message_red = tabMessage.findViewById(R.id.iv_main_tab_message_red);
    tabMessage.setOnClickListener(this);

    View tabFiles = inflater.inflate(R.layout.layout_main_bottom_tab_files,
            layout_main_bottom_tab, false);
    tv_main_tab_files = tabFiles.findViewById(R.id.tv_main_tab_files);
    tabFiles.setOnClickListener(this);

    View tabWorks = inflater.inflate(R.layout.layout_main_bottom_tab_works,
            layout_main_bottom_tab, false);
    tv_main_tab_works = tabWorks.findViewById(R.id.tv_main_tab_works);
    iv_main_tab_works_red = tabWorks.findViewById(R.id.iv_main_tab_works_red);
    tabWorks.setOnClickListener(this);

    View tabSettings = inflater.inflate(R.layout.layout_main_bottom_tab_settings,
            layout_main_bottom_tab, false);
    tv_main_tab_settings = tabSettings.findViewById(R.id.tv_main_tab_settings);
    tabSettings.setOnClickListener(this);

    transaction = fragmentManager.beginTransaction();
    // Each added tab uses MATCH_PARENT (-1) both ways with weight 1, so the tabs in the bar split
    // its width evenly; with Message and Works disabled, Files and Settings each take half.
    if (SettingsUtils.isEnableIM(getApplicationContext())) {
      layout_main_bottom_tab.addView(tabMessage,
              new LinearLayout.LayoutParams(-1, -1, 1));
      Fragment message = new ImFragment();
      transaction.add(R.id.fragment_container, message, TAB_MESSAGE);
      transaction.hide(message);
    }
    layout_main_bottom_tab.addView(tabFiles,
            new LinearLayout.LayoutParams(-1, -1, 1));
    Fragment files = new FilesFragment();
    transaction.add(R.id.fragment_container, files, TAB_FILES);
    // Files is the only fragment shown at start; every other added fragment is hidden until its
    // tab is picked.
    transaction.show(files);

    if (SettingsUtils.isCooperation(getApplicationContext())) {
      layout_main_bottom_tab.addView(tabWorks,
              new LinearLayout.LayoutParams(-1, -1, 1));
      Fragment works = new WorksFragment();
      transaction.add(R.id.fragment_container, works, TAB_WORKS);
      transaction.hide(works);
    }

    layout_main_bottom_tab.addView(tabSettings,
            new LinearLayout.LayoutParams(-1, -1, 1));
    Fragment settings = new SettingFragment();
    transaction.add(R.id.fragment_container, settings, TAB_SETTINGS);
    transaction.hide(settings);
    transaction.commit();

    // The selection state and mTab both start on Files, matching the single fragment shown.
    tv_main_tab_message.setSelected(false);
    tv_main_tab_files.setSelected(true);
    tv_main_tab_works.setSelected(false);
    tv_main_tab_settings.setSelected(false);
    mTab = TAB_FILES;
  }

  private void switchTab(String tab) {
    // Tapping the tab that is already shown does nothing, so no empty transaction is committed.
    if (mTab != null && mTab.equals(tab)) {
      return;
    }
    // A tag matching no branch changes neither the selection nor the fragments.
    if (tab.equals(TAB_MESSAGE)) {
      tv_main_tab_message.setSelected(true);
      tv_main_tab_files.setSelected(false);
      tv_main_tab_works.setSelected(false);
      tv_main_tab_settings.setSelected(false);
      fragment(TAB_MESSAGE);
    } else if (tab.equals(TAB_FILES)) {
      tv_main_tab_message.setSelected(false);
      tv_main_tab_files.setSelected(true);
      tv_main_tab_works.setSelected(false);
      tv_main_tab_settings.setSelected(false);
      fragment(TAB_FILES);
    } else if (tab.equals(TAB_WORKS)) {
      tv_main_tab_message.setSelected(false);
      tv_main_tab_files.setSelected(false);
      tv_main_tab_works.setSelected(true);
      tv_main_tab_settings.setSelected(false);
      fragment(TAB_WORKS);
    } else if (tab.equals(TAB_SETTINGS)) {
      tv_main_tab_message.setSelected(false);
      tv_main_tab_files.setSelected(false);
      tv_main_tab_works.setSelected(false);
      tv_main_tab_settings.setSelected(true);
      fragment(TAB_SETTINGS);
    }
  }

  private void fragment(String tab) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    // If no fragment ends up found or created, this transaction is never committed, so the hide on
    // the current tab does not take effect either.
    FragmentTransaction transmit = fragmentManager.beginTransaction();
    Fragment t = fragmentManager.findFragmentByTag(mTab);
    if (t != null) transmit.hide(t);
    Fragment f = fragmentManager.findFragmentByTag(tab);
    // A tab with no fragment under its tag gets a new one, added under that tag so later lookups
    // find it.
    if (f == null) {
      if (tab.equals(TAB_MESSAGE)) {
        f = new ImFragment();
      } else if (tab.equals(TAB_FILES)) {
        f = new FilesFragment();
      } else if (tab.equals(TAB_WORKS)) {
        f = new WorksFragment();
      } else if (tab.equals(TAB_SETTINGS)) {
        f = new SettingFragment();
      }
      if (f != null) transmit.add(R.id.fragment_container, f, tab);
    }
    if (f != null) {
      transmit.show(f);
      // commitAllowingStateLoss avoids the exception that commit throws after state has been
      // saved, but a switch made then may not survive recreation.
      transmit.commitAllowingStateLoss();
      mTab = tab;
    }
  }

  /**
   * Shows the login notice only while the preference is on and the text is non-empty. The negative
   * button turns the preference off so later launches skip it, and the positive button only closes
   * the dialog.
   */
  private final class LoginRemindRunnable implements Runnable {

    @Override
    public void run() {
      Context context = getApplicationContext();
      if (!Preferences.Basic.isLoginRemind(context)) return;

      final String notice = SettingsUtils.loginRemindText(context);
      if (!TextUtils.isEmpty(notice)) {
        MessageDialog dialog = new MessageDialog(MainActivity.this);
        dialog.setCancelable(false);//禁用返回键
        dialog.setCanceledOnTouchOutside(false);//禁用空白处
        dialog.setMessage(notice);
        dialog.scrolling(true);
        dialog.setNegative(R.string.login_remind_n);
        dialog.setNegativeColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
        dialog.setPositive(R.string.dialog_positive);
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
          @Override
          public void onNegative() {
            Preferences.Basic.setLoginRemind(false, getApplicationContext());
          }

          @Override
          public void onPositive() {

          }
        });
        dialog.show();
      }
    }
  }

  /**
   * Turns the debounced JSON into an OpenFileInfo and passes it to an ObserverWorker task. The
   * editing flag is true for save actions and false for close actions.
   */
  private final class WpsRunnable implements Runnable {
    private final String mJson;
    private final boolean mEditing;

    WpsRunnable(final String json, boolean editing) {
      mJson = json;
      mEditing = editing;
    }

    @Override
    public void run() {
      OpenFileInfo fileInfo = Json.fromJson(mJson, OpenFileInfo.class);
      ObserverWorker.Task task = ObserverWorker.Task.newInstance(
              getApplicationContext(), fileInfo);
      task.onWpsEvent(mEditing);
    }
  }

  /**
   * Keeps the latest pending editor runnable so a newer broadcast can cancel it before it runs.
   */
  private WpsRunnable mWpsRunnable;

  /**
   * Runs three permission checks in a fixed order, 2 s after onCreate.
   */
  private final class CheckPermissionRunnable implements Runnable {

    @Override
    public void run() {
      PermissionUtils.checkSelfPermission(MainActivity.this);
      PermissionUtils.checkNotificationPermission(MainActivity.this);
      PermissionUtils.checkSyncPermission(MainActivity.this);
    }
  }
}
