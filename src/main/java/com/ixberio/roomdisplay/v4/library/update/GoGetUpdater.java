/*
 * Checks for, downloads and installs a newer APK of the running app. checkForUpdate starts one
 * worker thread that optionally waits five minutes. download then reads a version number from the
 * server, compares it with the installed versionCode, saves the APK to external storage and
 * records the downloaded version in preferences. The result goes to the handler, which calls
 * triggerChanged to notify observers. hasUpdate compares the recorded version with the installed
 * one, and doUpdate checks the APK's signature, then installs through a root shell or the system
 * installer. _isRunning and _isUpdating block re-entry and silence notifications while either is
 * set.
 */
package com.ixberio.roomdisplay.v4.library.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.HTTPUtils;
import com.ixberio.v4.library.R;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class GoGetUpdater extends GenericObservable {

    /**
     * URL kinds for getBaseUrl; any value other than BETA_URL resolves to the release path.
     */
    private static final int BETA_URL = 0;
    private static final int RELEASE_URL = 1;
    private static final int OFFLINE_URL = 2;
    /**
     * Message codes; the handler treats both alike, and observers learn the outcome through
     * hasUpdate.
     */
    private static final int NO_UPDATE = 0;
    private static final int HAS_UPDATE = 1;

    private static final String TAG = "GoGetUpdater";
    private WeakReference<GoGetActivity> _weakActivity;
    /**
     * Application context, held strongly so the updater can outlive the activity, which is held
     * only weakly.
     */
    private final Context _context;
    private SharedPreferences _prefs;
    /**
     * Appended to the base URL for downloads; _appFile is also the local file name in the external
     * storage root.
     */
    private String _versionFile;
    private String _appFile;

    private boolean _isRunning, _isUpdating;

    /**
     * Read once in the constructor; it is 0 if the lookup fails, so then any positive online
     * version counts as newer.
     */
    private int _installedVersion;
    private int _onlineVersion;
    private int _downloadeVersion;

    /**
     * checkForUpdate sets this and stopUpdater clears it; the waiting loop compares its own
     * captured copy against it to detect cancellation.
     */
    private volatile Thread _trd;

    /**
     * Created without a looper, so it binds to the looper of the thread that constructs the
     * updater, and that is where triggerChanged runs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NO_UPDATE:
                    break;

                case HAS_UPDATE:
                default:
                    break;
            }

            // Every message ends here, and the override below only notifies when neither flag is
            // set.
            triggerChanged();
        }
    };

    public GoGetUpdater(GoGetActivity activity, SharedPreferences prefs, String versionFile, String appFile) {
        _weakActivity = new WeakReference<>(activity);

        _context = activity.getApplicationContext();

        _isRunning = false;
        _isUpdating = false;

        _versionFile = versionFile;
        _appFile = appFile;

        _onlineVersion = 0;
        _prefs = prefs;

        PackageManager pm = _context.getPackageManager();
        String packageName = _context.getPackageName();
        int flags = PackageManager.GET_PERMISSIONS;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            _installedVersion = packageInfo.versionCode;
        } catch (Exception e) {
            _installedVersion = 0;
        }
    }

    /**
     * Blocking network call, so it must run off the main thread; force downloads even when the
     * online version is not newer.
     */
    public boolean download(boolean force, boolean noSleep, boolean useBeta) {

        boolean newVersion = false;

        final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();

        String versionUrl = getBaseUrl(useBeta ? BETA_URL : RELEASE_URL) + _versionFile;
        String appUrl = getBaseUrl(useBeta ? BETA_URL : RELEASE_URL) + _appFile;

        String versionStr = HTTPUtils.doHTTP(versionUrl);
        // The response must be a plain integer; anything else throws NumberFormatException outside
        // the try, which reaches the catch in checkForUpdate and is reported as NO_UPDATE.
        _onlineVersion = Integer.parseInt(versionStr);

        // For example, installed 41 and online 42 downloads; online 41 downloads only when force
        // is set.
        if (force || _onlineVersion > _installedVersion) {
            try {

                URL url = new URL(appUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoInput(true);
                c.connect();

                // Overwrites any earlier download of the same file name.
                FileOutputStream fos = new FileOutputStream(new File(baseDir, _appFile));

                InputStream is = c.getInputStream();

                byte[] buffer = new byte[1024];
                int len = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                newVersion = true;
                // A forced download records installed+1, e.g. 41 gives 42, so hasUpdate reports
                // true even if the server version is not newer.
                _prefs.edit().putInt(
                        _context.getString(R.string.rd4_update_downloaded_version),
                        (force ? _installedVersion + 1 : _onlineVersion)).apply();
            } catch (Exception e) {
                // A failed download records 0, so hasUpdate reports false.
                _prefs.edit().putInt(_context.getString(R.string.rd4_update_downloaded_version), 0).apply();

                GoGetActivity activity = _weakActivity.get();
                if (activity != null) {
                    activity.addMessage(TAG, e);
                }

            }
        }

        return newVersion;
    }

    @NonNull
    private String getBaseUrl(int urlType) {
        GoGetActivity activity = _weakActivity.get();
        if (activity != null && activity.isStrictOfflineMode()) {

            String url = _prefs.getString(_context.getString(R.string.config_offline_hostname), null);
            if (url != null) {
                return String.format("http://%s:8080/", url);
            }

        }

        String s;
        switch (urlType) {
            case BETA_URL:
                s = "https://www.vendor.example/download/beta/";
                break;

            case RELEASE_URL:
                s = "https://www.vendor.example/download/";
                break;

            default:
                s = "https://www.vendor.example/download/";
        }

        return s;
    }

    /**
     * The flag is set on the caller's thread before the worker starts, so a second call made
     * before this check finishes returns without starting another thread.
     */
    public void checkForUpdate(boolean force, boolean noSleep, boolean useBeta) {
        if (_isRunning) return;

        _isRunning = true;
        _trd = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    //Wait for 5min

                    if (!noSleep) {
                        // Captures this thread so that stopUpdater, which nulls _trd, is noticed
                        // within one 250 ms sleep and ends the run with NO_UPDATE.
                        Thread thisThread = _trd;
                        try {
                            long startTime = System.currentTimeMillis();
                            // 5 * 60 * 1000 = 300000 ms, polled every 250 ms, which is about 1200
                            // checks.
                            while (System.currentTimeMillis() < 5 * 60 * 1000 + startTime) {
                                if (thisThread != _trd) {
                                    _isRunning = false;
                                    handler.sendEmptyMessage(NO_UPDATE);
                                    return;
                                }
                                Thread.sleep(250);
                            }
                        } catch (InterruptedException ex) {
                            // An interrupt is logged, and the run goes on to the download straight
                            // away.
                            InformationHandler.logException(null, TAG, "checkForUpdate", ex);
                        }
                    }

                    // Cancellation is only checked during the wait; once the download starts,
                    // stopUpdater does not stop it.
                    boolean newVersion = download(force, noSleep, useBeta);
                    // Cleared before the result is posted, so triggerChanged passes it on
                    _isRunning = false;
                    handler.sendEmptyMessage(newVersion ? HAS_UPDATE : NO_UPDATE);
                } catch (Exception e) {
                    _isRunning = false;
                    handler.sendEmptyMessage(NO_UPDATE);
                }
            }
        });
        // Logs throwables that escape the Exception catch, such as Errors.
        _trd.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                InformationHandler.logException(_context, TAG, "checkForUpdate", ex);
            }
        });
        _trd.start();
    }

    /**
     * Reads the recorded download version, 0 meaning none; for example 42 recorded against 41
     * installed gives true.
     */
    public boolean hasUpdate() {
        boolean update = false;

        _downloadeVersion = PreferenceWrapper.getInt(_prefs, _context.getString(R.string.rd4_update_downloaded_version), 0);

        if (_downloadeVersion == 0) {
            // Writes 0 back so the key exists once a check has found nothing.
            _prefs.edit().putInt(_context.getString(R.string.rd4_update_downloaded_version), 0).apply();
        }

        update = (_downloadeVersion > _installedVersion);

        return update;
    }

    public void doUpdate() {
        if (_isUpdating) return;

        // Cleared before anything else so that a rejected or failed APK is not offered again until
        // a new download records a version.
        _prefs.edit().putInt(_context.getString(R.string.rd4_update_downloaded_version), 0).apply();

        // Checked before _isUpdating is set, so a rejected file leaves the updater free to try
        // again.
        if (!isSignedLikeInstalledPackage(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _appFile)) {
            return;
        }

        _isUpdating = true;
        boolean rootStyle = true;
        if (RootTools.isRootAvailable()) {
            String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            // pm install -r replaces the installed app and keeps its data; am start then launches
            // the component from getMainActivityName. On this path _isUpdating stays true, so
            // later doUpdate calls return early and notifications stay silent.
            Command command = new CommandCapture(0,
                    "pm install -r " + baseDir + "/" + _appFile,
                    "am start -n " + _context.getPackageName() + "/" + getMainActivityName());
            try {
                RootTools.getShell(true).add(command);
            } catch (Exception e) {
                // If no root shell can be obtained, the system installer is used instead.
                rootStyle = false;
            }
        } else {
            rootStyle = false;
        }

        if (!rootStyle) {
            String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _appFile;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A file URI with the package-archive MIME type opens the system package installer.
            intent.setDataAndType(Uri.fromFile(new File(filename)), "application/vnd.android.package-archive");
            // The installer takes over: if it fails or is cancelled the app goes on and may update again
            _isUpdating = false;
            _context.startActivity(intent);
        }
    }

    /**
     * Accepts the file only if it parses as this same package and its signature array equals the
     * installed one element by element, in order; a missing or unreadable file, or any exception,
     * gives false.
     */
    private boolean isSignedLikeInstalledPackage(String apkPath) {
        try {
            PackageManager pm = _context.getPackageManager();
            String packageName = _context.getPackageName();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !packageName.equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archiveInfo.signatures;
            Signature[] installedSignatures = installedInfo.signatures;
            return archiveSignatures != null && archiveSignatures.length > 0
                    && installedSignatures != null
                    && Arrays.equals(archiveSignatures, installedSignatures);
        } catch (Throwable ex) {
            InformationHandler.logException(_context, TAG, "isSignedLikeInstalledPackage", ex);
            return false;
        }
    }

    public boolean isRunning() {
        return _isRunning;
    }
    public boolean isUpdating() {
        return _isUpdating;
    }

    /**
     * Only affects the five-minute wait in checkForUpdate.
     */
    public void stopUpdater() {
        _trd = null;
    }

    /**
     * Returns the first exported activity in manifest order, or "" if there is none or the lookup
     * fails.
     */
    private String getMainActivityName() {
        PackageManager pm = _context.getPackageManager();
        String packageName = _context.getPackageName();
        int flags = PackageManager.GET_ACTIVITIES;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            for (ActivityInfo ai : packageInfo.activities) {
                if (ai.exported) {
                    return ai.name;
                }
            }
        } catch (Throwable ex) {
            InformationHandler.logException(_context, TAG, "getMainActivityName", ex);
        }

        return "";
    }

    /**
     * Observers are told only when no check or install is in progress; checkForUpdate clears
     * _isRunning before posting, so its result gets through.
     */
    @Override
    public void triggerChanged() {
        if (!_isRunning && !_isUpdating) {
            super.triggerChanged();
        }
    }
}
