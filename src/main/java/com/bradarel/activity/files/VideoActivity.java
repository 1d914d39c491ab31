/*
 * Plays a video streamed from a server URL in a VideoView with a MediaController, and closes
 * itself when playback ends. onCreate reads the file id, code and source from the launching
 * Intent, looks up the connection for the code, and sets either the talk URL or the document URL
 * as the video path. Playback starts only in onResume: at once on Wi-Fi, otherwise after the user
 * confirms a dialog. onPause saves the position in mSeekPosition so the next resume can seek back
 * to it. The player callbacks show and hide the loading view, while onPrepared and
 * onConfigurationChanged feed the video size and orientation into initVideoView to size the view.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.log.Log;
import com.bradarel.preferences.Servers;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.NetWorkValidator;
import com.bradarel.webservice.URL;
import com.bradarel.widget.MessageDialog;

public class VideoActivity extends ClouDocActivity implements MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    static final String TAG = VideoActivity.class.getName();

    /**
     * 视频来源。
     */
    public static final int SOURCE_TALK = 2;
    /**
     * Default source when DATA_SOURCE is absent; any value other than SOURCE_TALK takes the
     * document URL branch.
     */
    public static final int SOURCE_DOC = 1;

    /**
     * Intent extra keys read in onCreate; a missing long or int extra reads as 0.
     */
    public static final String DATA_SOURCE = "data_source";
    public static final String DATA_FILE_ID = "data_fileId";
    public static final String DATA_NAME = "data_name";
    public static final String DATA_CODE = "data_code";
    public static final String DATA_VERSION = "data_version";
    public static final String DATA_RIGHTS = "data_rights";
    public static final String DATA_FOLDER_ID = "data_folderId";

    /**
     * Playback position in milliseconds saved in onPause; 0 means onResume starts without seeking.
     */
    int mSeekPosition = 0;
    /**
     * Starts as portrait and is updated only by onConfigurationChanged; it picks the sizing branch
     * in initVideoView.
     */
    int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Video size in pixels, set in onPrepared; while both are 0 neither comparison in
     * initVideoView holds, so the view stays MATCH_PARENT in both directions.
     */
    int mVideoWidth = 0;
    int mVideoHeight = 0;

    VideoView mVideoView;
    MediaController mController;
    View mLoad;

    private int mSource;
    private long mFileId;
    private long mFolderId;
    private int mRights;
    private String mName;
    private String mCode;
    private String mVersion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays while
        // preview security is on.
        if (UIHelper.isPreviewSecurity(getApplicationContext())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_preview_video);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        mLoad = findViewById(R.id.layout_load);

        mController = new MediaController(this);

        mVideoView.setMediaController(mController);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnInfoListener(this);

        Intent intent = getIntent();
        mFileId = intent.getLongExtra(DATA_FILE_ID, 0);
        mName = intent.getStringExtra(DATA_NAME);
        mCode = intent.getStringExtra(DATA_CODE);
        mVersion = intent.getStringExtra(DATA_VERSION);
        mFolderId = intent.getLongExtra(DATA_FOLDER_ID, 0);
        mRights = intent.getIntExtra(DATA_RIGHTS, 0);

        ConnectInfo connect = Servers.getConnect(mCode, getApplicationContext());
        // Without a file id or a known connection no path is set and the controller is disabled,
        // so the VideoView has nothing to play.
        if (mFileId == 0 || connect == null) {
            mController.setEnabled(false);
            return;
        }

        mSource = intent.getIntExtra(DATA_SOURCE, SOURCE_DOC);
        if (mSource == SOURCE_TALK) {
            String url = URL.mediaTalk(mCode, getApplicationContext(), mFileId);
            mVideoView.setVideoPath(url);

        } else {
            String url = URL.media(mCode, getApplicationContext(), mFileId);
            mVideoView.setVideoPath(url);
        }

        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (NetWorkValidator.isWifiNetWork(getApplicationContext())) {
            // Only a positive saved position seeks, so the first resume plays from the start.
            if (mSeekPosition > 0) {
                mVideoView.seekTo(mSeekPosition);
            }
            mVideoView.start();
            // The loading view stays up until onPrepared, or a rendering-start or buffering-end
            // info while playing, hides it.
            mLoad.setVisibility(View.VISIBLE);
        } else {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.dialog_un_wifi_msg);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    if (mSeekPosition > 0) {
                        mVideoView.seekTo(mSeekPosition);
                    }
                    mVideoView.start();
                    mLoad.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNegative() {

                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read the position before pausing so the next onResume can seek back to it.
        mSeekPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through back() so leaving looks the same as reaching the end: finished with no
        // transition.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mOrientation = newConfig.orientation;
        initVideoView();
    }


    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering start shows the loading view; rendering start or buffering end hide it only
        // while the player is actually playing. Returning true marks the info as handled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                mLoad.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (mp.isPlaying()) {
                    mLoad.setVisibility(View.GONE);
                }
                break;
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mVideoWidth = mediaPlayer.getVideoWidth();
        mVideoHeight = mediaPlayer.getVideoHeight();

        mLoad.setVisibility(View.GONE);

        initVideoView();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The loading view stays up and the video is hidden; returning false lets VideoView apply
        // its default error handling.
        mLoad.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        back();
    }

    private void back() {
        finish();
        // Passing 0 for both animations turns off the exit transition.
        overridePendingTransition(0, 0);
    }

    private void initVideoView() {
        float width = getResources().getDisplayMetrics().widthPixels;
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // A wide video in portrait is fitted to the screen width, e.g. screen 1080, video
            // 1920x1080: scale 0.5625, height 607.
            if (mVideoWidth > mVideoHeight) {
                float scale = width / mVideoWidth;
                params.height = (int) (mVideoHeight * scale);
            }
            mVideoView.setLayoutParams(params);
        } else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE || mOrientation == Configuration.ORIENTATION_UNDEFINED) {
            ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // A tall video in landscape gets width videoWidth × screenWidth / videoHeight, e.g.
            // screen 1920, video 720x1280: scale 1.5, width 1080; other orientation values leave
            // the params unchanged.
            if (mVideoHeight > mVideoWidth) {
                float scale = width / mVideoHeight;
                params.width = (int) (mVideoWidth * scale);
            }
            mVideoView.setLayoutParams(params);
        }
    }
}
