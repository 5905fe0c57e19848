/*
 * Routes log messages: every call is first echoed to logcat, then, depending on the constructor's
 * flags, copied to logcat under a second tag, appended to a string preference, or appended to a
 * text file at the external storage root. File writes run on an AsyncTask, so add returns before
 * the text reaches disk. Plain messages go further only when flagged, which by default means
 * verbose logging is on; exceptions are routed whenever logging is enabled.
 */
package com.ixberio.roomdisplay.v4.library.log;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * Simple Logger class which sends information to the console,
 * a log file or to preferences depending on the value of global parameters.
 *
 */
public class Logging
{
    public static final String TAG="Logging";
	private SharedPreferences _prefs;
	/**
	 * _console starts false; together with _log and _memory it selects the destination in both add
	 * overloads.
	 */
	private Boolean _console = false, _memory;
	private Boolean _verbose, _log;

    /**
     * Log file name, resolved against the external storage root.
     */
    private static String _fileName="roomdisplay-log.txt";
    /**
     * Shared by every logToFile task and replaced on each write.
     */
    private static BufferedWriter _fileWriter;

	/**
	 * @param _verboseLogging If the logging should be verbose.
     *
	 */
	public Logging(boolean log, Boolean logToMemory, SharedPreferences preferences, String version, boolean _verboseLogging)
    {
        _prefs = preferences;
        // logToMemory is boxed; a null value makes the routing test in add throw
        // NullPointerException, which add catches and logs, so nothing is persisted.
        _memory = logToMemory;
		_verbose = _verboseLogging;
		_log = log;
        // Passes true so the start banner is persisted whenever a destination is enabled, whatever
        // the verbosity.
        add("\n\n\nLogger started!\nversion: "+version+" verbose: "+_verbose+"\n\n\n", true); //NON-NLS
	}

    /**
     * Adds a message to the log depending on preferences and global parameters.
     * @param inputMessage The message to be written.
     */
    public void add(String inputMessage)
    {
        // With verbose logging off, single-argument messages reach only logcat.
        add(inputMessage, _verbose);
    }

	public void add(String inputMessage, boolean only4Verbose)
	{
        // Emitted on every call, whatever the flags, under a tag separate from the console route.
        Log.d("Room Display Foundation", inputMessage);

		try
        {
			// Logging off writes nothing more; console on writes to logcat; memory on appends to
			// the preference; the file is used only when logging is on and both console and memory
			// are off.
			if(!_log || _console || _memory)
            {
                if(_log && _console)
                {
                    Log.d("Room Display", inputMessage); //NON-NLS
                } else if(_log && only4Verbose)
                {
                    try
                    {
                        //Write log to memory
                        inputMessage = (new Date()) + " info: " + inputMessage; //NON-NLS
                        // Each message rereads and rewrites the whole stored log, so its size and
                        // the cost of each call grow with every entry.
                        String currentLog = PreferenceWrapper.getString(_prefs, "pref_v4_debug_log", ""); //NON-NLS
                        _prefs.edit().putString("pref_v4_debug_log", currentLog + "\n" + inputMessage).apply(); //NON-NLS
                    } catch (OutOfMemoryError e)
                    {
                        // When the string can no longer be built, the stored log is discarded and
                        // replaced by this notice, then a collection is requested.
                        _prefs.edit().putString("pref_v4_debug_log", "Flushed logg since memory full\n\n").apply(); //NON-NLS
                        Runtime.getRuntime().gc();
                        Log.e("Logging", "add", e);
                    } catch (Exception e)
                    {
                        Log.e("Logging", "add", e);
                    }
                }
            } else
            {
                //Log to text file
                if(only4Verbose)
                {
                    // When only4Verbose is false, nothing is written to the file.
                    logToFile("\n" + (new Date()) + " info: " + inputMessage, _prefs); //NON-NLS
                }
            }
		} catch (Exception ex)
        {
            Log.e("Logging", "add", ex);
		}
	}

    public void add(Exception err)
    {
        Log.e("Room Display Foundation", "error", err);

        try
        {
            // Same routing as add(String, boolean) but without any verbosity check, so enabled
            // logging always records the exception.
            if(!_log || _console || _memory)
            {
                //Logging to console
                if(_log && _console)
                {
                    Log.e("Room Display", "error", err); //NON-NLS
                } else if(_log)
                {
                    //Write log to memory
                    try
                    {
                        // Formatting happens inside this try, so an OutOfMemoryError while
                        // building the text also resets the stored log.
                        String inputMessage = getErrorMessage(err);

                        String currentLog = PreferenceWrapper.getString(_prefs, "pref_v4_debug_log", "");
                        String newLog = currentLog + "\n" + inputMessage;
                        _prefs.edit().putString("pref_v4_debug_log", newLog).apply();
                    } catch (OutOfMemoryError e)
                    {
                        String newerLog = "Flushed logg since memory full\n\n"; //NON-NLS
                        _prefs.edit().putString("pref_v4_debug_log", newerLog).apply();
                        Runtime.getRuntime().gc();
                    } catch (Throwable e)
                    {
                        Log.e("Logging", "add", e);
                    }
                }
            } else //Logging to text file
            {
                logToFile(getErrorMessage(err), _prefs);
            }
        } catch (Exception ex)
        {
            Log.e("Logging", "add", ex);
        }
    }

    private String getErrorMessage(Throwable err)
    {
        String errorMessage="";
        try
        {
            // A null error yields an empty string.
            if(err!=null)
            {
                // An IOException with message x and no cause gives the date line, Error1: x,
                // Error2: x, Error3: java.io.IOException: x, then the stack frames in brackets; a
                // cause appends its ErrorT lines directly after Error3 with no separator.
                errorMessage = "\n" + (new Date()) + "\n" +
                        parseErrorMessage(err, false) +
                        parseErrorMessage(err.getCause(), true) +
                        "\n" + Arrays.toString(err.getStackTrace());
            }
        } catch (Throwable ex)
        {
            Log.e("Logging", "getErrorMessage", ex);
        }
        return errorMessage;
    }

    private String parseErrorMessage(Throwable err, boolean cause)
    {
        String errorMessage="";
        if(err!=null)
        {
            String firstChar;
            if (cause)
            {
                firstChar = "ErrorT"; //NON-NLS
            } else
            {
                firstChar = "Error"; //NON-NLS
            }
            // Error1 and Error2 differ only when the exception overrides getLocalizedMessage.
            errorMessage = firstChar + "1: " + err.getMessage() + "\n" + //NON-NLS
                    firstChar + "2: " + err.getLocalizedMessage() + "\n" + //NON-NLS
                    firstChar + "3: " + err; //NON-NLS
        }
        return errorMessage;
    }

    /*******************************
     * Start internal file handler *
     *******************************/
    public static synchronized void logToFile(final String debug_msg, final SharedPreferences prefs)
    {
        // synchronized covers only creating and scheduling the task; the write itself runs later
        // on a background thread.
        new AsyncTask<String, Void, Void>()
        {
            @Override
            protected Void doInBackground(String... debug_message)
            {
                try
                {
                    String state = Environment.getExternalStorageState();
                    // When external storage is not mounted the message is dropped without any log
                    // entry.
                    if (Environment.MEDIA_MOUNTED.equals(state))
                    {// We can read and write the media
                        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                        File log_File = new File(baseDir, _fileName);

                        if (!log_File.exists())
                        {
                            log_File.createNewFile();
                        }

                        // Opened in append mode and closed after each batch, so every call reopens
                        // the file.
                        FileWriter filewriter = new FileWriter(log_File, true);
                        _fileWriter = new BufferedWriter(filewriter);

                        try
                        {
                            for (String msg : debug_message)
                            {
                                _fileWriter.write(msg);
                            }
                        } finally
                        {
                            _fileWriter.close();
                        }
                    }
                } catch (IOException ex)
                {
                    Log.e("Logger", "Could not write logfile!", ex);
                    if (prefs != null)
                    {
                        // Sets the memory-logging preference after a failed write; this instance's
                        // own flags are not changed by it.
                        prefs.edit().putBoolean("pref_v4_debug_log_to_memory", true).apply();
                    }
                } catch (Throwable ex)
                {
                    Log.e("Logger", "Unknown error when writing to logfile!", ex);
                }
                return null;
            }
        }.execute(debug_msg);
    }
    /*****************************
     * End internal file handler *
     *****************************/
}
