/*
 * Loads a logo on a worker thread and shows it in an ImageView sized as a fraction of a main
 * view's width, or hides that ImageView when there is no logo. doLogoLoad stores the views,
 * preferences and size. Unless a load is running or the inherited _notFound flag is set, it starts
 * a thread that either clears the logo or loads it and then posts a message to the handler. The
 * logo comes from a bundled resource in demo mode, otherwise from the cached file or a download.
 * The handler, bound to the constructing thread's looper, sets or clears the logo and resets
 * _isWorking. Cache reuse depends on the stored URL, the stored orientation and the file, under
 * logo-specific keys.
 */
package com.ixberio.roomdisplay.v4.library.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.v4.library.R;

import java.lang.Thread.UncaughtExceptionHandler;

public class LogoLoader extends OnlineImageLoader {

	private static final String TAG = "LogoLoader";
	
	private static final int SET_LOGO = 0;
	private static final int CLEAR_LOGO = 1;
	private static final int ERROR_LOGO = 2;
		
	private View _mainView;
	private Context _context;
	private ImageView _logoView;
	
	private String _logoUrl;
	
	/**
	 * Fraction of the main view's width; 0.25 with a width of 1200 gives 300 pixels.
	 */
	private float _size;
	private boolean _logoLoaded;
	private boolean _demoModeEnabled;
	
	public LogoLoader(GoGetActivity main) {
		_main = main;
		
		setCacheFilename("rdf_image_logo_cache.png");
	}
	
	/**
	 * Every call overwrites the stored views and settings and resets _logoLoaded to false, even
	 * when no thread is started.
	 */
	public void doLogoLoad(Context context, SharedPreferences pref, ImageView logoView, View mainView, float size, boolean demoModeEnabled) {
		try {
			_logoView = logoView;
			_context = context;
			_prefs = pref;
			_mainView = mainView;
			_size = size;
			_logoLoaded = false;
			_demoModeEnabled = demoModeEnabled;
			// While _notFound is set, no load is attempted at all.
			if (!_isWorking && !_notFound) {
				Thread trd = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Looper.prepare();
							_isWorking = true;
							_logoUrl = PreferenceWrapper
									.getString(
											_prefs,
											_context.getString(R.string.config_v4_logo_url),
											"");
							
							// Demo mode loads the bundled logo even when no URL is configured.
							if (!_demoModeEnabled && _logoUrl.equals("")) {
								// With an empty URL, clearing here and again in the handler shows
								// no toast either time.
								clearLogo();
								handler.sendEmptyMessage(CLEAR_LOGO);
							} else {
								loadLogo();
								handler.sendEmptyMessage(SET_LOGO);
							}
						} catch (Throwable ex) {
							InformationHandler.logException(_main,
									TAG, "doLogoLoad", ex);
						} finally {
							try {
								Looper myLooper = Looper.myLooper();
								if (myLooper != null) {
									myLooper.quit();
								}
							} catch (Throwable ex) {
								InformationHandler.logException(_main,
										TAG, "doLogoLoad", ex);
							}
						}
					}
				});
				
				trd.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
					
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						InformationHandler.logException(_main,
								TAG, "doLogoLoad", ex);
					}
				});
				
				trd.start();
			}
		} catch (Exception ex) {
			InformationHandler.logException(_main, TAG, "doLogoLoad", ex);
		}
	}
	
	private void loadLogo() {
		try {
			boolean isInPortrait = true;
			// Demo mode bypasses the cache file and preferences entirely.
			if (_demoModeEnabled) {
				_main.addLog(TAG + ": loadLogo: demo start");
				_assetBitmap = BitmapFactory.decodeResource(_context.getResources(),
						R.drawable.ixberio_logo);
			} else {
				isInPortrait = ScreenUtils.getDeviceOrientation(_main) == Configuration.ORIENTATION_PORTRAIT;
				boolean orientationPortrait = PreferenceWrapper.getBoolean(_prefs, _main.getString(R.string.pref_v4_logo_orientation), false);
				String storedLogoUrl = PreferenceWrapper.getString(_prefs, _context.getString(R.string.pref_v4_logo_url), "");
				// Cleared first, so a bitmap from an earlier load is never mistaken for this one.
				_assetBitmap = null;
				_main.addLog(TAG + ": loadLogo: start");
				if (storedLogoUrl.equals(_logoUrl) && imageFileExists() && orientationPortrait == isInPortrait) {
					_assetBitmap = readImageFromFile();
					_main.addLog(TAG + ": loadLogo: Stored in memory: true");
				} else {
					_main.addLog(TAG + ": loadLogo: Stored in memory: false");
					try {
						if (_logoUrl != null && !_logoUrl.equals("")) {
							// The request is square: size 0.25 and a main view 1200 wide give
							// Point(300, 300). If the main view is not yet laid out, its width of
							// 0 gives Point(0, 0).
							int imgWidth = Math.round(_size * _mainView.getWidth());
							_assetBitmap = downloadBitmap(_logoUrl, new Point(imgWidth, imgWidth));
						}
						if (_assetBitmap != null) {
							writeImageToFile(_assetBitmap);
							// Recording the URL and orientation lets the next load reuse the file.
							_prefs.edit()
									.putString(_context.getString(R.string.pref_v4_logo_url), _logoUrl)
									.putBoolean(_main.getString(R.string.pref_v4_logo_orientation), isInPortrait)
									.apply();
							_main.addLog(TAG + ": loadLogo: Image cached in local storage.");
						} else {
							_main.addLog(TAG + ": loadLogo: Unable to cache image locally.");
						}
					} catch (Throwable ex) {
						InformationHandler.logException(_main, TAG, "loadLogo", ex);
						// On an Error such as OutOfMemoryError, a collection is requested and the
						// bitmap is dropped, so setLogo hides the logo.
						if (ex instanceof java.lang.Error) {
							Runtime.getRuntime().gc();
						}
						_assetBitmap = null;
					}
				}	
			}
		} catch (Throwable ex) {
			InformationHandler.logException(_main, TAG, "loadLogo", ex);
		}
	}
	
	/**
	 * Only the width is set from the size fraction; the height stays as in the layout params.
	 * _logoLoaded becomes true only when the posted runnable runs on the view's thread. A main
	 * view with zero width clears instead.
	 */
	protected void setLogo() {
		try {
			_main.addLog(TAG + ": setLogo: Load to screen");
			if (_assetBitmap != null && _logoView != null) {
				try {
					double w = _mainView.getWidth();
					if (w > 0) {
						final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) _logoView
								.getLayoutParams();
						params.width = (int) (_size * w);

						_logoView.post(new Runnable() {
							@Override
							public void run() {
								_logoView.setLayoutParams(params);
								_logoView.setImageBitmap(_assetBitmap);
								_logoView.invalidate();
								_logoView.setVisibility(View.VISIBLE);
								_logoLoaded = true;
							}
						});
					} else {
						clearLogo();
					}
				} catch (Exception ex) {
					Log.e("LogoLoader", "setLogo", ex);
					InformationHandler.logException(_main, TAG, "setLogo", ex);
					clearLogo();
				}
			} else {
				clearLogo();
			}

			if (_logoView != null) {
				_logoView.postInvalidate();
			}
		} catch (Exception ex) {
			Log.e("LogoLoader", "setLogo", ex);
			InformationHandler.logException(_main, TAG, "setLogo", ex);
		}
	}
	
	/**
	 * The toast only appears when a logo URL was configured. A null _logoUrl throws and is caught,
	 * which skips the toast. GONE removes the logo from the layout rather than leaving an empty
	 * space.
	 */
	private void clearLogo() {
		try {
			if (!_logoUrl.equals("")) {
				_main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(_context,
								_context.getString(R.string.text_logoloader_error),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		} catch (Exception ex) {
			InformationHandler.logException(_main, TAG, "clearLogo", ex);
		}
		
		try {
			// Removing the orientation key and the file means the next load cannot hit the cache.
			_prefs.edit().remove(_context.getString(R.string.pref_v4_logo_orientation)).apply();
			
			_assetBitmap = null;
			removeImageFile();
		} catch (Exception ex) {
			InformationHandler.logException(_main, TAG, "clearLogo", ex);
		}

		try {
			_logoView.post(new Runnable() {
				@Override
				public void run() {	
					_logoView.setVisibility(View.GONE);
				}
			});
		} catch (Exception ex) {
			InformationHandler.logException(_main, TAG, "clearLogo", ex);
		}
		_logoLoaded = false;
	}
	
	public Boolean logoLoaded() {
		return _logoLoaded;
	}
	
	/**
	 * ERROR_LOGO is handled exactly like CLEAR_LOGO. _isWorking is reset only if handling the
	 * message does not throw.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case SET_LOGO:
					setLogo();
					break;
				case CLEAR_LOGO:
					clearLogo();
					break;
				case ERROR_LOGO:
					clearLogo();
					break;
				}
				_isWorking = false;
			} catch (Exception ex) {
				InformationHandler.logException(_main, TAG, "handler", ex);
			}
		}
		
	};
	
	public Boolean isWorking() {
		return _isWorking;
	}
}
