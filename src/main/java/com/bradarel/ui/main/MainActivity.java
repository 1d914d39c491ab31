/*
 * Hosts the three-tab main screen, where each tab owns its own fragment container that is shown or
 * hidden instead of being rebuilt on every switch. initModule fills all three containers with
 * their root fragments. openModule maps a module id to one of the showFragment_ methods, which
 * either reveal the fragment already in a container or replace it, then update tab selection and
 * currentMode. One broadcast receiver, registered in onCreate, handles a few actions itself and
 * forwards every other intent through three main-thread handlers to whichever BaseFragment sits in
 * each container. Back and menu keys go to the current tab's fragment unless that tab shows its
 * root page, in which case the activity handles them.
 */
package com.bradarel.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.app.Application;
import com.bradarel.cache.FileManager;
import com.bradarel.cache.Logs;
import com.bradarel.logic.MessageHandler;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.ui.BaseActivity;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.main.cloudoc.CloudocFragment;
import com.bradarel.ui.main.cloudoc.CompanyDoc;
import com.bradarel.ui.main.cloudoc.FavoriteDoc;
import com.bradarel.ui.main.cloudoc.MineDoc;
import com.bradarel.ui.main.cloudoc.RecycleDoc;
import com.bradarel.ui.main.cloudoc.ShareDoc;
import com.bradarel.ui.main.message.Interest;
import com.bradarel.ui.main.message.MessageFragment;
import com.bradarel.ui.main.message.TalkRemind;
import com.bradarel.ui.main.message.Users;
import com.bradarel.ui.main.message.Workshop;
import com.bradarel.ui.main.recent.ColleageDoc;
import com.bradarel.ui.main.recent.MyHistoryDoc;
import com.bradarel.ui.main.recent.RecentFragment;
import com.bradarel.ui.main.recent.Task;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.ImageUtils;
import com.bradarel.utils.OpenFileUtils;
import com.bradarel.utils.PreferencesUtils;

import java.io.File;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	static final String TAG = MainActivity.class.getName();

	/**
	 * Tab buttons; initModule and the showFragment_ methods set their selected flags together with
	 * currentMode, so exactly one reads as selected after either runs.
	 */
	RelativeLayout layout_message;
	RelativeLayout layout_cloudoc;
	RelativeLayout layout_recent;
	/**
	 * One container per tab, all attached at once; after a tab is shown exactly one is VISIBLE and
	 * the other two are GONE, so hidden tabs keep their fragments and state.
	 */
	FrameLayout layout_container_m;
	FrameLayout layout_container_c;
	FrameLayout layout_container_r;
	
	/**
	 * Tab whose container is visible; null until initModule or a showFragment_ method sets it, and
	 * isHome, showHome and onClick all treat null as "no tab chosen yet".
	 */
	TabMode currentMode;
	
	/**
	 * Banner with a retry area (layout_disconnect) and a dismiss icon (iv_disconnect); onClick
	 * tells them apart by view id.
	 */
	RelativeLayout layout_disconnect;
	TextView txt_disconnect;
	ImageView iv_disconnect;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
	 * the activity exists; a null action is ignored.
	 */
	final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logs.v(TAG, "MainActivity BroadcastReceiver : " + action);
			
			if (null != action) {
				// A document edit finished elsewhere; every field is read from the extras with 0
				// as the default for missing ids, and a dialog bound to this activity asks whether
				// to commit the edit.
				if (action.equals("BROADCAST_ACTION_DOCFILE_EDITED")) {
					long fileId = intent.getLongExtra("fileId", 0L);
					long serverId = intent.getLongExtra("serverId", 0L);
					String fileName = intent.getStringExtra("fileName");
					String version = intent.getStringExtra("version");
					String filePath = intent.getStringExtra("filePath");
					DialogUtils.showCommitEditDialog(fileId, serverId, fileName, version, filePath, MainActivity.this);
				} else if (action.equals(MessageHandler.CHANGE_LANGUAGE)) {
					// setContentView inside initView inflates fresh views with the new language
					// resources, so every view field is rebound; initModule then puts new root
					// fragments in all three containers and keeps the visible tab, which drops any
					// inner page opened in a tab.
					initView();
					initModule(currentMode);
				} else {

					// When a download completes, the file is opened only if the server code
					// resolves to a ServerInfo and the file exists on disk under the current main
					// code; otherwise nothing is opened, but the intent is still forwarded below.
					if (action.equals("DocUDService.BROADCAST_TASK_COMPLETED")) {
						String taskType = intent
								.getStringExtra("DATA_ACTION");
						if (taskType.equals("ACTION_DOWNLOAD")) {
							long fileId = intent.getLongExtra(
									"DATA_FILEID", 0l);
							String version = intent
									.getStringExtra("DATA_VERSION");
							String fileName = intent
									.getStringExtra("DATA_FILENAME");
							String serverCode = intent
									.getStringExtra("DATA_SERVERCODE");
							ServerInfo serverInfo = HostUtils.getServerInfo(
									getApplicationContext(), serverCode);
							if (serverInfo != null) {
								String mainCode = StateManager.getMainCode(getApplicationContext());
								File file = FileManager.getDocFile(fileId,
										version, mainCode);
								if (file.exists()) {
									OpenFileUtils.openFile(fileId,
											serverInfo.getServerId(), version,
											fileName, mainCode,
											getApplicationContext());
								}
							}
						}
					}

					// Every intent not handled by the first two branches, including a completed
					// download, goes to all three handlers, so each tab's fragment hears it even
					// while hidden; posting delays onReceiver to a later main-looper turn instead
					// of calling it inside onReceive.
					if (messageHandler != null) {
						messageHandler.sendMessage(messageHandler.obtainMessage(
								1, intent));
					}
					if (cloudocHandler != null) {
						cloudocHandler.sendMessage(cloudocHandler
								.obtainMessage(1, intent));
					}
					if (recentHandler != null) {
						recentHandler.sendMessage(recentHandler.obtainMessage(
								1, intent));
					}
				}
			}
		}

	};
	
	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so it runs
	 * on that thread's looper. The fragment is looked up when the message is handled, so the
	 * intent reaches whatever occupies the container at that moment, and an empty container or a
	 * non-BaseFragment is skipped.
	 */
	final Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Fragment mF = getSupportFragmentManager().findFragmentById(R.id.fragment_container_main_message);
			if (mF != null && mF instanceof BaseFragment) {
				((BaseFragment) mF).onReceiver(MainActivity.this, (Intent)msg.obj);
			}
		}
		
	};
	
	/**
	 * Same delivery as messageHandler, but for the fragment in the cloudoc container.
	 */
	final Handler cloudocHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Fragment cF = getSupportFragmentManager().findFragmentById(R.id.fragment_container_main_cloudoc);
			if (cF != null && cF instanceof BaseFragment) {
				((BaseFragment) cF).onReceiver(MainActivity.this, (Intent)msg.obj);
			}
		}
		
	};
	
	/**
	 * Same delivery as messageHandler, but for the fragment in the recent container.
	 */
	final Handler recentHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Fragment rF = getSupportFragmentManager().findFragmentById(R.id.fragment_container_main_recent);
			if (rF != null && rF instanceof BaseFragment) {
				((BaseFragment) rF).onReceiver(MainActivity.this, (Intent)msg.obj);
			}
		}
		
	};
	
	/** {@link Activity} override method. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The saved language is applied to the resources before initView inflates the layout, so
		// the first screen already uses it; with no saved language the device default stays.
		String language = PreferencesUtils.getLanguage(getApplication());
		if (language != null) {
			AppUtils.settingLanguage(language, getResources());
		}

		initView();
		
		// currentMode is not set anywhere before this line in a new instance, so the message tab
		// is always the starting tab and all three root fragments are created here.
		if (currentMode == null) {
			initModule(TabMode.MESSAGE);
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MessageHandler.SERVER_ONLINE);
		intentFilter.addAction(MessageHandler.SERVER_OFFLINE);
		intentFilter.addAction(MessageHandler.TALK_REFRESH);
		intentFilter.addAction(MessageHandler.INTEREST_REFRESH);
		intentFilter.addAction(MessageHandler.TALKGROUP_REFRESH);
		intentFilter.addAction(MessageHandler.CHANGE_LANGUAGE);
		intentFilter.addAction("com.bradarel.service.PushService.BROADCAST_USER_ONLINE_OFFLINE");
		intentFilter.addAction("com.bradarel.service.PushService.BROADCAST_FOLDER_OR_FILE_CHANGE");
		intentFilter.addAction("com.bradarel.service.PushService.BROADCAST_FILE_LOCK");
		intentFilter.addAction("com.bradarel.service.PushService.BROADCAST_FILE_UNLOCK");
		intentFilter.addAction("MsgUService_action_broadcast_upload_progress");
        intentFilter.addAction("MsgUService_action_broadcast_upload_complete");
        intentFilter.addAction("DocUDService.BROADCAST_TASK_START");
        intentFilter.addAction("DocUDService.BROADCAST_TASK_STOP");
        intentFilter.addAction("DocUDService.BROADCAST_TASK_PROGRESS");
        intentFilter.addAction("DocUDService.BROADCAST_TASK_COMPLETED");
        intentFilter.addAction("DocUDService.BROADCAST_TASK_WAIT");
        intentFilter.addAction("DocUDService.BROADCAST_TASK_ERROR");
        intentFilter.addAction("DocUDService.BROADCAST_TASK_EXIT");
        intentFilter.addAction(WebServiceManager.ACTION_SETFILESHARE);
        intentFilter.addAction(WebServiceManager.ACTION_SETFOLDERSHARE);
        intentFilter.addAction(WebServiceManager.ACTION_ADDFILEFAVORITE);
        intentFilter.addAction(WebServiceManager.ACTION_ADDFOLDERFAVORITE);
        intentFilter.addAction(WebServiceManager.ACTION_DELFILEFAVORITE);
        intentFilter.addAction(WebServiceManager.ACTION_DELFOLDERFAVORITE);
        intentFilter.addAction(WebServiceManager.ACTION_ADDFILEINTEREST);
        intentFilter.addAction(WebServiceManager.ACTION_ADDFOLDERINTEREST);
        intentFilter.addAction(WebServiceManager.ACTION_DELFILEINTEREST);
        intentFilter.addAction(WebServiceManager.ACTION_DELFOLDERINTEREST);
        intentFilter.addAction(WebServiceManager.ACTION_LOCKFILE);
        intentFilter.addAction(WebServiceManager.ACTION_UNLOCKFILE);
        intentFilter.addAction("BROADCAST_ACTION_DOCFILE_EDITED");
		// Every action in the filter must be listed here to reach the receiver; adding a new
		// broadcast for the tabs means adding its action, or the fragments never see it.
		AppUtils.registerReceiver(this, receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		
		Logs.v(TAG, "onCreate()");
	}

	/**
	 * Also run again on a language change, so it must rebind every view field and listener,
	 * because the previous views are thrown away by setContentView.
	 */
	void initView() {
		setContentView(R.layout.activity_main_tabs);

		layout_disconnect = (RelativeLayout)findViewById(R.id.layout_disconnect);
		layout_disconnect.setOnClickListener(this);
		txt_disconnect = (TextView)findViewById(R.id.tv_disconnect);
		// The banner text is formatted with 0 as its initial count.
		String text = getString(R.string.main_msg_disconnect, 0);
		txt_disconnect.setText(text);
		iv_disconnect = (ImageView)findViewById(R.id.iv_disconnect);
		iv_disconnect.setOnClickListener(this);
		
		layout_message = (RelativeLayout) findViewById(R.id.tab_item_1);
		layout_cloudoc = (RelativeLayout) findViewById(R.id.tab_item_2);
		layout_recent = (RelativeLayout) findViewById(R.id.tab_item_3);
		layout_container_m = (FrameLayout) findViewById(R.id.fragment_container_main_message);
		layout_container_c = (FrameLayout) findViewById(R.id.fragment_container_main_cloudoc);
		layout_container_r = (FrameLayout) findViewById(R.id.fragment_container_main_recent);
		layout_message.setOnClickListener(this);
		layout_cloudoc.setOnClickListener(this);
		layout_recent.setOnClickListener(this);
		
		// 文件袋
		ImageView iv_tab_folder = (ImageView) findViewById(R.id.iv_tab_folder);
		// A language-specific tab image on disk takes precedence; if the file is missing, or
		// loading and scaling yield no bitmap, the bundled drawable is used instead.
		String language = PreferencesUtils.getLanguage(getApplication());
		File file = new File(FileManager.getResourcePath(this, "tab_folder.png", language));
		Logs.i(TAG, "logo : " + file.exists());
		if (file.exists()) {
			Bitmap bitmap = ImageUtils.getLoacalBitmap(file);
			bitmap = ImageUtils.zoomBitmap(bitmap, this);
			if (bitmap != null) {
				iv_tab_folder.setImageBitmap(bitmap);
			} else {
				iv_tab_folder.setImageResource(R.drawable.tab_folder);
			}
		} else {
			iv_tab_folder.setImageResource(R.drawable.tab_folder);
		}
		
	}
	
	/** {@link Activity} override method. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Logs.v(TAG, "onDestroy()");
		// Balances the registration in onCreate; without it the receiver would keep a reference to
		// this destroyed activity.
		unregisterReceiver(receiver);
	}
	
	/** {@link Activity} override method. */
	@Override
	protected void onResume() {
		super.onResume();
		
		((Application) getApplication()).onResume();
		Logs.v(TAG, "onResume()");
		
		// An intent may carry a "data" bundle whose "OpenId" selects a module for openModule; 0 or
		// a missing key opens nothing, but the bundle is still passed to the fragment when a
		// module is opened.
		Bundle data = getIntent().getBundleExtra("data");
		Logs.i(TAG, "onResume data:" + data);
		if (data != null) {
			int openId = data.getInt("OpenId", 0);
			if (openId != 0) {
				openModule(openId, false, data);
			}
			// Removing the extra stops the same module from being opened again on every later
			// onResume; onNewIntent stores new intents with setIntent, so a launch that reuses
			// this activity is still read here.
			getIntent().removeExtra("data");
		}
	}
	
	/** {@link Activity} override method. */
	@Override
	protected void onPause() {
		super.onPause();
		
		((Application) getApplication()).onPause();
		Logs.v(TAG, "onPause()");
	}
	
	/** {@link Activity} override method. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		
		switch(keyCode) {
		// On the root page of the current tab (or with no tab yet), back sends the app to the home
		// screen instead of finishing the activity; on any inner page the tab's fragment decides
		// what back does.
		case KeyEvent.KEYCODE_BACK:
			if (isHome(currentMode)) {
				AppUtils.home(this);
			} else if (currentMode != null) {
				FragmentManager fm = getSupportFragmentManager();
				if (currentMode == TabMode.MESSAGE) {
					Fragment mF = fm.findFragmentById(R.id.fragment_container_main_message);
					if (mF instanceof BaseFragment) {
						((BaseFragment)mF).onKeyDown(keyCode, event, MainActivity.this, null);
					}
				} else if (currentMode == TabMode.CLOUDOC) {
					Fragment cF = fm.findFragmentById(R.id.fragment_container_main_cloudoc);
					if (cF instanceof BaseFragment) {
						((BaseFragment)cF).onKeyDown(keyCode, event, MainActivity.this, null);
					}
				} else if (currentMode == TabMode.RECENT) {
					Fragment rF = fm.findFragmentById(R.id.fragment_container_main_recent);
					if (rF instanceof BaseFragment) {
						((BaseFragment)rF).onKeyDown(keyCode, event, MainActivity.this, null);
					}
				}
			}
			// Back is always reported as handled, so the default finish() never runs for this key.
			handled = true;
			break;
			
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		
		return handled;
	}
	
	/** {@link Activity} override method. */
	@Override  
    public boolean onMenuOpened(int featureId, Menu menu) {
		// Mirrors the back-key routing: on a root page the app-wide menu dialog is shown,
		// otherwise the current tab's fragment shows its own menu.
		if (isHome(currentMode)) {
			DialogUtils.showBaseMenu(this);
		} else if (currentMode != null) {
			FragmentManager fm = getSupportFragmentManager();
			if (currentMode == TabMode.MESSAGE) {
				Fragment mF = fm.findFragmentById(R.id.fragment_container_main_message);
				if (mF instanceof BaseFragment) {
					((BaseFragment)mF).onMenuOpened(this);
				}
			} else if (currentMode == TabMode.CLOUDOC) {
				Fragment cF = fm.findFragmentById(R.id.fragment_container_main_cloudoc);
				if (cF instanceof BaseFragment) {
					((BaseFragment)cF).onMenuOpened(this);
				}
			} else if (currentMode == TabMode.RECENT) {
				Fragment rF = fm.findFragmentById(R.id.fragment_container_main_recent);
				if (rF instanceof BaseFragment) {
					((BaseFragment)rF).onMenuOpened(this);
				}
			}
		}
        // Returning false keeps the platform options menu from opening, so only the dialogs shown
        // above appear.
        return false;
    }
	
	/** {@link Activity} override method. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single placeholder item makes the options menu non-empty, which is what lets the
		// menu key reach onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
	
	/** {@link Activity} override method. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
	}
	
	/**
	 * Called with changeTab true only when switching in from another tab: if the container already
	 * holds a fragment and no bundle is given, that fragment is shown again and refreshed, keeping
	 * the page the user left. In every other case the given fragment, with the bundle as its
	 * arguments, replaces the container's content.
	 */
	private void showFragment_message(BaseFragment fragment, Bundle bundle, boolean changeTab) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment mF = getSupportFragmentManager().findFragmentById(R.id.fragment_container_main_message);
        if (mF != null && bundle == null && changeTab) {
        	ft.show(mF);
        	if (mF instanceof BaseFragment) {
        		((BaseFragment) mF).onRefresh(true);
        	}
        } else {
        	if (bundle != null) {
        		fragment.setArguments(bundle);
        	}
  			ft.replace(R.id.fragment_container_main_message, fragment);
        }
		// Allowing state loss lets this commit run after the state has been saved, for example
		// from a click or broadcast arriving late, at the cost of the change not being restored.
		ft.commitAllowingStateLoss();
	    
		layout_container_m.setVisibility(View.VISIBLE);
		layout_container_c.setVisibility(View.GONE);
		layout_container_r.setVisibility(View.GONE);
		layout_message.setSelected(true);
		layout_cloudoc.setSelected(false);
		layout_recent.setSelected(false);
		
		currentMode = TabMode.MESSAGE;
	}
	
	/**
	 * Same show-or-replace rule as showFragment_message, for the cloudoc container.
	 */
	private void showFragment_cloudoc(BaseFragment fragment, Bundle bundle, boolean changeTab) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment cF = getSupportFragmentManager().findFragmentById(R.id.fragment_container_main_cloudoc);
        if (cF != null && bundle == null && changeTab) {
    		ft.show(cF);
    		if (cF instanceof BaseFragment) {
        		((BaseFragment) cF).onRefresh(true);
        	}
        } else {
			if (bundle != null) {
				fragment.setArguments(bundle);
			}
			ft.replace(R.id.fragment_container_main_cloudoc, fragment);
        }
		ft.commitAllowingStateLoss();
		
		layout_container_m.setVisibility(View.GONE);
		layout_container_c.setVisibility(View.VISIBLE);
		layout_container_r.setVisibility(View.GONE);
		layout_message.setSelected(false);
		layout_cloudoc.setSelected(true);
		layout_recent.setSelected(false);
		
		currentMode = TabMode.CLOUDOC;
	}
	
	/**
	 * Same show-or-replace rule as showFragment_message, for the recent container.
	 */
	private void showFragment_recent(BaseFragment fragment, Bundle bundle, boolean changeTab) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment rF = getSupportFragmentManager().findFragmentById(R.id.fragment_container_main_recent);
        if (rF != null && bundle == null && changeTab) {
    		ft.show(rF);
    		if (rF instanceof BaseFragment) {
        		((BaseFragment) rF).onRefresh(true);
        	}
        } else {
			if (bundle != null) {
				fragment.setArguments(bundle);
			}
			ft.replace(R.id.fragment_container_main_recent, fragment);
        }
		ft.commitAllowingStateLoss();
		
		layout_container_m.setVisibility(View.GONE);
		layout_container_c.setVisibility(View.GONE);
		layout_container_r.setVisibility(View.VISIBLE);
		layout_message.setSelected(false);
		layout_cloudoc.setSelected(false);
		layout_recent.setSelected(true);
		
		currentMode = TabMode.RECENT;
	}
	
	/**
	 * Resets the current tab to its root fragment: changeTab is false, so the container is
	 * replaced. For example, with currentMode CLOUDOC this replaces the cloudoc container with a
	 * new CloudocFragment; with no tab yet it opens the message tab.
	 */
	public void showHome() {
		if (currentMode == null || currentMode == TabMode.MESSAGE) {
			openModule(R.id.tab_item_1, false, null);
		} else if (currentMode == TabMode.CLOUDOC) {
			openModule(R.id.tab_item_2, false, null);
        } else if (currentMode == TabMode.RECENT) {
			openModule(R.id.tab_item_3, false, null);
		}
	}
	
	/**
	 * A tab counts as home when its container holds that tab's root fragment type; for example,
	 * mode RECENT with a Task page in the recent container gives false, and a null mode gives
	 * true.
	 */
	public boolean isHome(TabMode mode) {
		// no tab selected yet counts as home
		boolean ret = true;
		if (mode != null) {
			ret = false;
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_main_message);
			if (mode == TabMode.MESSAGE && fragment instanceof MessageFragment) {
				ret = true;
			} else {
				fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_main_cloudoc);
				if (mode == TabMode.CLOUDOC && fragment instanceof CloudocFragment) {
					ret = true;
				} else {
					fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_main_recent);
					if (mode == TabMode.RECENT && fragment instanceof RecentFragment) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	
	/** {@link OnClickListener} override method. */
	@Override
	public void onClick(View v) {
		// Tapping another tab switches with changeTab true, which keeps that tab's current page.
		// Tapping the tab already shown goes through showHome and resets it to the root: with
		// currentMode MESSAGE, tapping tab_item_1 replaces the message container with a new
		// MessageFragment.
		if (v.getId() == R.id.tab_item_1) {
			if (currentMode == null) {
				
				openModule(R.id.tab_item_1, false, null);
			} else if (currentMode != TabMode.MESSAGE) {
				openModule(R.id.tab_item_1, true, null);
			} else {
				showHome();
			}
		} else if (v.getId() == R.id.tab_item_2) {
			if (currentMode == null) {
				
				openModule(R.id.tab_item_2, false, null);
			} else if (currentMode != TabMode.CLOUDOC) {
				openModule(R.id.tab_item_2, true, null);
			} else {
				showHome();
			}
		} else if (v.getId() == R.id.tab_item_3) {
			if (currentMode == null) {
				
				openModule(R.id.tab_item_3, false, null);
			} else if (currentMode != TabMode.RECENT) {
				openModule(R.id.tab_item_3, true, null);
			} else {
				showHome();
			}
		} else if (v.getId() == R.id.layout_disconnect) {
			// Asks each server currently marked offline to restart its push service, then hides
			// the banner without waiting for any result.
			for (String code : StateManager.getOfflineServer(getApplicationContext())) {
				Logs.v(TAG, "restart service code:" + code);
				StateManager.restartPushService(this, code);
			}

			layout_disconnect.setVisibility(View.GONE);
		} else if (v.getId() == R.id.iv_disconnect) {
			// The icon only dismisses the banner; no service is restarted.
			layout_disconnect.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Says which of the three containers is visible, and so which fragment receives back and menu
	 * keys.
	 */
	enum TabMode {
		MESSAGE,
		CLOUDOC,
		RECENT,
		;
	}

	/**
	 * Replaces all three containers in one transaction, so any inner page open in any tab is
	 * dropped; only the visible tab and the selection flags depend on tabMode, and a null tabMode
	 * leaves them unchanged.
	 */
	public void initModule(TabMode tabMode) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container_main_message, new MessageFragment());
		ft.replace(R.id.fragment_container_main_cloudoc, new CloudocFragment());
        ft.replace(R.id.fragment_container_main_recent, new RecentFragment());
		ft.commitAllowingStateLoss();
		
		if (tabMode == TabMode.MESSAGE) {
			layout_container_m.setVisibility(View.VISIBLE);
			layout_container_c.setVisibility(View.GONE);
			layout_container_r.setVisibility(View.GONE);
			layout_message.setSelected(true);
			layout_cloudoc.setSelected(false);
			layout_recent.setSelected(false);
			
			currentMode = TabMode.MESSAGE;
		} else if (tabMode == TabMode.CLOUDOC) {
			layout_container_m.setVisibility(View.GONE);
			layout_container_c.setVisibility(View.VISIBLE);
			layout_container_r.setVisibility(View.GONE);
			layout_message.setSelected(false);
			layout_cloudoc.setSelected(true);
			layout_recent.setSelected(false);
			
			currentMode = TabMode.CLOUDOC;
		} else if (tabMode == TabMode.RECENT) {
			layout_container_m.setVisibility(View.GONE);
			layout_container_c.setVisibility(View.GONE);
			layout_container_r.setVisibility(View.VISIBLE);
			layout_message.setSelected(false);
			layout_cloudoc.setSelected(false);
			layout_recent.setSelected(true);
			
			currentMode = TabMode.RECENT;
		}
	}

	/**
	 * Module ids 1 to 4 open pages in the message tab, 5 to 9 in the cloudoc tab, and 10 to 12 in
	 * the recent tab; the tab_item ids open each tab's root fragment. Any other id does nothing
	 * and leaves currentMode as it was.
	 */
	public void openModule(int moduleId, boolean changeTab, Bundle bundle) {
		switch (moduleId) {
		case 1 :
			TalkRemind talkRemind = new TalkRemind();
			showFragment_message(talkRemind, bundle, changeTab);
			break;
		case 2 :
			Interest interest = new Interest();
			showFragment_message(interest, bundle, changeTab);
			break;
		case 3 :
			Users users = new Users();
			showFragment_message(users, bundle, changeTab);
			break;
			
		case 4 :
			Workshop workshop = new Workshop();
			showFragment_message(workshop, bundle, changeTab);
			break;
		case 5 :
			CompanyDoc companyDoc = new CompanyDoc();
			// If bundle is not null, showFragment_cloudoc sets it as the arguments again on the
			// replace path; on the show path the new CompanyDoc is not used.
			companyDoc.setArguments(bundle);
			showFragment_cloudoc(companyDoc, bundle, changeTab);
			break;
		case 6 :
			MineDoc mineDoc = new MineDoc();
			showFragment_cloudoc(mineDoc, bundle, changeTab);
			break;
		case 7 :
			ShareDoc shareDoc = new ShareDoc();
			showFragment_cloudoc(shareDoc, bundle, changeTab);
			break;
		case 8 :
			FavoriteDoc favoriteDoc = new FavoriteDoc();
			showFragment_cloudoc(favoriteDoc, bundle, changeTab);
			break;
		case 9 :
			RecycleDoc recycleDoc = new RecycleDoc();
			showFragment_cloudoc(recycleDoc, bundle, changeTab);
			break;
		case 10 :
			MyHistoryDoc myHistory = new MyHistoryDoc();
			showFragment_recent(myHistory, bundle, changeTab);
			break;
		case 11 :
			ColleageDoc colleageDoc = new ColleageDoc();
			showFragment_recent(colleageDoc, bundle, changeTab);
			break;
		case 12 :
			Task task = new Task();
			showFragment_recent(task, bundle, changeTab);
			break;


		// Tab root cases. With changeTab true and a fragment already in the container, the new
		// root instance is not used and the existing page is shown instead.
		case R.id.tab_item_1 :
			MessageFragment mF = new MessageFragment();
			showFragment_message(mF, bundle, changeTab);
			break;
		case R.id.tab_item_2 :
			CloudocFragment cF = new CloudocFragment();
			showFragment_cloudoc(cF, bundle, changeTab);
			break;
		case R.id.tab_item_3 :
			RecentFragment rF = new RecentFragment();
			showFragment_recent(rF, bundle, changeTab);
			break;
		default:
			break;
		}
	}
}
