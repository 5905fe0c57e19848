/*
 * Loads a configured background image off the calling thread and applies it to a view, falling
 * back to a portrait or landscape resource drawable. doBackgroundLoad starts a worker thread that
 * reads the configured URL. The worker then either skips loading, reuses the cached image file, or
 * downloads a fresh image (grayscaled in room-display mode) and records its URL and orientation in
 * preferences. It then posts a message to the handler, which applies or clears the background and
 * resets the inherited _isWorking flag, so only one load runs at a time. Error clears feed a retry
 * counter that decides what backgroundLoaded reports.
 */
package com.ixberio.roomdisplay.v4.library.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.v4.library.R;

import java.lang.Thread.UncaughtExceptionHandler;

public class BackgroundLoader extends OnlineImageLoader {

	public static final String TAG = "BackgroundLoader";
	
	/**
	 * Message codes the worker thread sends to the handler.
	 */
	private static final int SET_BACKGROUND = 0;
	private static final int CLEAR_BACKGROUND = 1;
	private static final int ERROR_BACKGROUND = 2;
	
	/**
	 * With 5, error clears one to five leave backgroundLoaded false while the counter climbs to 5.
	 * The sixth sees 5, which is not below 5, so it resets the counter to 0 and reports true.
	 */
	private static final int LOAD_RETRY = 5;
	
	private String _backgroundUrl;
	
	private View _backgroundView;
	/**
	 * When true, the worker ignores any configured URL and clears to the resource background.
	 */
	private boolean _defaultBackground;
	
	private int _numberOfLoadRetry = 0;
	
	/**
	 * Drawable resource ids used by getBackgroundFromResources for the current orientation.
	 */
	private int _bgPort;
	
	private int _bgLand;
	
	private boolean _backgroundLoaded;

	public BackgroundLoader(GoGetActivity main, SharedPreferences pref,
			int bgPort, int bgLand) {
		_prefs = pref;
		_main = main;
		_backgroundLoaded = false;
		_bgPort = bgPort;
		_bgLand = bgLand;
		
		// A separate cache file name keeps the background's cached image apart from the logo
		// loader's.
		setCacheFilename("rdf_image_bg_cache.png");
	}
	
	/**
	 * The view and flag are stored even while a load runs, so the running worker and its later
	 * handler message use the latest ones. Otherwise, a call made while _isWorking is true starts
	 * nothing.
	 */
	public void doBackgroundLoad(final View backgroundView, boolean defaultBackground) {
		_backgroundView = backgroundView;
		_defaultBackground = defaultBackground;
		if (!_isWorking) {
			// Set before the thread starts, so a second call made right after this one is
			// rejected.
			_isWorking = true;
			
			Thread trd = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Each call makes a new thread, so the looper is prepared only once per
						// thread; the finally block quits it.
						Looper.prepare();
						_isWorking = true;
						_backgroundUrl = PreferenceWrapper
								.getString(
										_prefs,
										_main.getString(R.string.config_v4_background_url),
										"");
						
						// An empty URL or a forced default clears without touching the cache check
						// or the network.
						if (_backgroundUrl.equals("")
								|| _defaultBackground) {
							_main.addLog(TAG + ": loadSettings: Background: not found");
							handler.sendEmptyMessage(CLEAR_BACKGROUND);
						} else {
							loadBackground();
							// SET_BACKGROUND is sent even when loadBackground produced no bitmap.
							// setBackground then chooses between an error clear and a plain clear.
							handler.sendEmptyMessage(SET_BACKGROUND);
						}
					} catch (Throwable ex) {
						InformationHandler.logException(_main, TAG,
								"doBackgroundLoad", ex);
					} finally {
						try {
							Looper myLooper = Looper.myLooper();
							if (myLooper != null) {
								myLooper.quit();
							}
						} catch (Throwable ex) {
							InformationHandler.logException(_main, TAG,
									"doBackgroundLoad", ex);
						}
					}
				}
			});
			
			trd.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
				
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					InformationHandler.logException(_main, TAG,
							"doBackgroundLoad", ex);
				}
			});
			
			trd.start();
		}
	}
	
	/**
	 * The cache is reused only when the stored URL equals the current one, the file exists, and
	 * the stored orientation matches the device. For example, an image cached in portrait is
	 * downloaded again once the device is in landscape. A missing orientation preference reads as
	 * false, which counts as landscape.
	 */
	private void loadBackground() {
		boolean isInPortrait = true;

		String storedBackgroundUrl = PreferenceWrapper.getString(_prefs, _main.getString(R.string.pref_v4_background_url), "");
		
		boolean orientationPortrait = PreferenceWrapper.getBoolean(_prefs, _main.getString(R.string.pref_v4_background_orientation), false);
		_main.addLog(TAG + ": loadBackground: trying to load background from storage");
		try{
			isInPortrait = ScreenUtils.getDeviceOrientation(_main) == Configuration.ORIENTATION_PORTRAIT;
			if (storedBackgroundUrl.equals(_backgroundUrl) && imageFileExists() && orientationPortrait == isInPortrait) {
				_assetBitmap = readImageFromFile();
				_main.addLog(TAG + ": loadBackground: Found saved image on storage.");
			} else {
				_main.addLog(TAG + ": loadBackground: No image present on storage. Fetching new version.");
				try {
					if (_backgroundUrl != null && !_backgroundUrl.equals("")) {
						// The download is requested at the screen size reported by ScreenUtils.
						_assetBitmap = downloadBitmap(_backgroundUrl, ScreenUtils.getScreenSize(_main));
						if (_main.isRoomDisplay() && _assetBitmap != null) {
							_assetBitmap = toGrayscale(_assetBitmap);
						}
					}
					if (_assetBitmap != null) {
						writeImageToFile(_assetBitmap);
						// Recording the URL and orientation lets the next load match the cache
						// check above.
						_prefs.edit()
								.putString(_main.getString(R.string.pref_v4_background_url), _backgroundUrl)
								.putBoolean(_main.getString(R.string.pref_v4_background_orientation), isInPortrait)
								.apply();
						_main.addLog(TAG + ": loadBackground: Image cached in local storage.");
					} else {
						_main.addLog(TAG + ": loadBackground: Unable to cache image locally.");
					}
				} catch (Throwable ex) {
					InformationHandler.logException(_main, TAG, "loadBackground", ex);
					// On an Error such as OutOfMemoryError, a collection is requested. The bitmap
					// is then dropped so that setBackground takes its error path.
					if (ex instanceof java.lang.Error) {
						Runtime.getRuntime().gc();
					}
					_assetBitmap = null;
				}
			}
		} catch (Throwable ex) {
			InformationHandler.logException(_main, TAG, "loadBackground", ex);
		}
	} 
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this loader, so
	 * the view work runs there. _isWorking is reset after every message, including unknown codes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SET_BACKGROUND:
				setBackground();
				break;
			case CLEAR_BACKGROUND:
				clearBackground(false);
				break;
			case ERROR_BACKGROUND:
				errorClearBackground();
				break;		
			}
			_isWorking = false;
		}
		
	};

	@SuppressLint("NewApi")
	private void setBackground() {
		_main.addLog(TAG + ": setBackground: Load to screen");
		try {
			if (_assetBitmap != null) {	
				int h = _backgroundView.getHeight();
				int w = _backgroundView.getWidth();
				
				if (h > 0 && w > 0) {
					BitmapDrawable scaledBG = new BitmapDrawable(_main.getResources(),
							Bitmap.createScaledBitmap(_assetBitmap, w, h,
									true));
					
					changeBackgroundInView(_backgroundView, scaledBG);
				} else {
					BitmapDrawable scaledBG = new BitmapDrawable(_backgroundView.getResources(),
							_assetBitmap);
					
					changeBackgroundInView(_backgroundView, scaledBG);
				}
				
				_backgroundLoaded = true;
				_main.addLog(TAG + ": setBackground:  Bitmap loaded");
			} else {
				// No bitmap while a URL is configured counts as an error, with a toast and retry
				// counting. Without a URL it is a plain clear.
				if (!PreferenceWrapper.getString(_prefs, _main.getString(R.string.config_v4_background_url), "").equals("")) {
					// something's wrong
					errorClearBackground();
					_main.addLog(TAG + ": setBackground: No Bitmap loaded somethings wrong.");
				} else {
					clearBackground(false);
					_main.addLog(TAG + ": setBackground:  No Bitmap loaded");
				}
			}
			_backgroundView.postInvalidate();	
		} catch (Throwable ex) {
			InformationHandler.logException(_main, TAG, "setBackground", ex);
			// Any failure while applying the bitmap falls back to an error clear.
			clearBackground(true);
		}
	}

	/**
	 * Removes the orientation preference and cache file, then forgets the bitmap and URL so the
	 * next load cannot hit the cache. It then shows the orientation's resource drawable and
	 * updates the retry state.
	 */
	private void clearBackground(boolean error) {	
		try {
			_prefs.edit().remove(_main.getString(R.string.pref_v4_background_orientation)).apply();
			removeImageFile();
			
			_assetBitmap = null;
			_backgroundUrl = "";
		} catch (Throwable ex) {
			InformationHandler.logException(_main, TAG,
					"clearBackground", ex);
		}

		try {
			// Below Honeycomb, the view's current background is left as it is.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (_backgroundView.getHeight() > 0
						&& _backgroundView.getWidth() > 0) {
					// A null result from getBackgroundFromResources makes getBitmap throw; the
					// catch below logs it.
					BitmapDrawable bd = getBackgroundFromResources(_main);
					Bitmap bg = bd.getBitmap();
					BitmapDrawable scaledBG = new BitmapDrawable(_main.getResources(), Bitmap.createScaledBitmap(bg,
							_backgroundView.getWidth(), _backgroundView.getHeight(),
							true));
					changeBackgroundInView(_backgroundView, scaledBG);
			   } else {
					changeBackgroundInView(_backgroundView, getBackgroundFromResources(_main));
			   }
			}
		} catch (Throwable ex) {
			InformationHandler.logException(_main, TAG,
					"clearBackground", ex);
		}
		
		// error is true only on error paths; a plain clear always resets the counter and reports
		// loaded.
		if (error && _numberOfLoadRetry < LOAD_RETRY) {
			_numberOfLoadRetry++;
			_backgroundLoaded = false;
		} else {
			_numberOfLoadRetry = 0;
			_backgroundLoaded = true;
		}
	}

	private void showErrorToast() {
		// Skipped when the URL is empty, which is why errorClearBackground shows the toast before
		// clearBackground blanks the URL.
		if (_main != null && !_backgroundUrl.equals("")) {
			_main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							_main,
							_main.getString(R.string.text_backgroundloader_error),
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * A missing id or a drawable that is not a BitmapDrawable is logged, and null is returned.
	 */
	private BitmapDrawable getBackgroundFromResources(Context context) {
		BitmapDrawable bd = null;
		try {
			if (ScreenUtils.getDeviceOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
				bd = (BitmapDrawable) context.getResources().getDrawable(_bgPort);
			}
			else {
				bd = (BitmapDrawable) context.getResources().getDrawable(_bgLand);
			}
		} catch (Throwable ex) {
			InformationHandler.logException(_main, TAG, "getBackgroundFromResources", ex);
		}
		return bd;
	}
	
	public boolean backgroundLoaded() {
		return _backgroundLoaded;
	}
	
	public Boolean isWorking() {
		return _isWorking;
	}

	/**
	 * The order matters: the toast needs _backgroundUrl, which clearBackground then resets to
	 * empty.
	 */
	private void errorClearBackground() {
		try {
			showErrorToast();
		} catch (Throwable ex) {
			InformationHandler.logException(_main, TAG,
					"clearBackground", ex);
		}
		clearBackground(true);
	}
}
