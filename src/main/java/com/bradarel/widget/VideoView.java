/*
 * Extends the platform video view with three jobs. After each video URI is set, it installs
 * process-wide HTTPS defaults whose socket factory and host-name verifier defer to the platform's
 * own checks. It resizes its layout params from the video's pixel size and a screen orientation
 * the caller passes in. It also keeps a media controller and a recorded playback position for
 * later reads. Call measure(width, height, orientation) once with real dimensions; later
 * measure(orientation) calls reuse the stored size, and sizing does nothing while either dimension
 * is zero.
 */
package com.bradarel.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class VideoView extends android.widget.VideoView {
    private int mVideoWidth, mVideoHeight;
    private MediaController mMediaController;
    private int mSeekPosition;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        // Runs after the parent has taken the URI. The defaults are static on HttpsURLConnection,
        // so they apply to later HTTPS connections across the whole process, not only to this
        // view's.
        resetSSL();
    }

    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        super.setVideoURI(uri, headers);
        resetSSL();
    }

    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
        mMediaController = controller;
    }

    public MediaController getMediaController() {
        return mMediaController;
    }

    public void measure(int videoWidth, int videoHeight, int orientation) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        measure(orientation);
    }

    public void measure(int orientation) {
        setLayoutParams(orientation);
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void setSeekPosition() {
        mSeekPosition = getCurrentPosition();
    }

    public int getSeekPosition() {
        return mSeekPosition;
    }

    private void setLayoutParams(int orientation) {
        // Zero width or height means no video size has been supplied yet; returning here also
        // keeps the divisions below from dividing by zero.
        if (mVideoWidth == 0 || mVideoHeight == 0) return;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            return;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // A landscape video shown in portrait keeps full width and gets a height that keeps
            // its aspect ratio, with upscaling capped at 2x. On a 1080 px wide screen, a 1920x1080
            // video gives scale 0.5625 and height 607, while a 320x240 video gives 3.375, capped
            // to 2, so height 480. Square and portrait videos stay MATCH_PARENT both ways.
            if (mVideoWidth > mVideoHeight) {
                float scale = Math.min(screenWidth / mVideoWidth, 2.0f);
                lp.height = (int) (mVideoHeight * scale);
            }
            super.setLayoutParams(lp);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The mirror case: a portrait video in landscape keeps full height and gets a
            // proportional width. On a 1920 px wide screen, a 1080x1920 video gives scale 1.0 and
            // width 1080. Orientations other than portrait or landscape leave the layout params
            // untouched.
            if (mVideoHeight > mVideoWidth) {
                float scale = Math.min(screenWidth / mVideoHeight, 2.0f);
                lp.width = (int) (mVideoWidth * scale);
            }
            super.setLayoutParams(lp);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Replaces the process-wide HTTPS defaults with ones backed by the platform's certificate and host-name checks
    private void resetSSL() {
        try {
            // Any exception from building or installing the defaults is printed and swallowed, so
            // setVideoURI does not throw because of it.
            HttpsURLConnection.setDefaultSSLSocketFactory(buildSSLSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SSLSocketFactory buildSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new javax.net.ssl.TrustManager[]{new TrustManager()},
                    new SecureRandom());

            return sslContext.getSocketFactory();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static class HostnameVerifier implements javax.net.ssl.HostnameVerifier {
        /**
         * Captured once, when the class is first initialised, so it holds whatever default
         * verifier was installed at that moment. Later resetSSL calls wrap this same instance
         * again rather than wrapping the previous wrapper.
         */
        private final static javax.net.ssl.HostnameVerifier _platformVerifier =
                HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return _platformVerifier.verify(hostname, session);
        }
    }

    private static class TrustManager implements X509TrustManager {
        private final X509TrustManager _platformTrustManager;

        /**
         * Initialising the factory with a null KeyStore loads the platform's default trusted
         * certificates. The first X509TrustManager returned is used; if none is found,
         * construction throws IllegalStateException, which buildSSLSocketFactory catches.
         */
        TrustManager() throws Exception {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (javax.net.ssl.TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                    break;
                }
            }
            if (found == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }
            _platformTrustManager = found;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            _platformTrustManager.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            _platformTrustManager.checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return _platformTrustManager.getAcceptedIssuers();
        }
    }

    public static class MediaController extends android.widget.MediaController {
        /**
         * Timeout in milliseconds handed to show(int), so a plain show() hides the controls after
         * five seconds.
         */
        private static final int sDefaultTimeout = 5000;

        public MediaController(Context context) {
            super(context);
        }

        @Override
        public void show() {
            super.show(sDefaultTimeout);
        }
    }

}
