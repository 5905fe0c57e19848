/*
 * Sends plain-text amenity mails and debug-log mails over SMTP with JavaMail, acting as its own
 * Authenticator for the configured user and password. The constructor loads the settings,
 * registers MIME content handlers and starts a looper thread. Callers post AmenitiesMailInfo or
 * DebugMail objects to getHandler(), and that thread passes each one to the matching send
 * overload. Each send path re-reads the settings from SharedPreferences, validates them and builds
 * a MimeMessage with a multipart body, then send(Message) connects, transmits and closes the
 * transport. Subject, body, mail type and multipart are shared mutable fields, and results are
 * reported through toasts, GoGetActivity messages, the log or the device menu fragment's handler.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.menu.amenities.AmenitiesButtonInfo;
import com.ixberio.roomdisplay.v4.library.menu.amenities.AmenitiesMailInfo;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuDeviceFragment;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Class to send the emails.
 */
public class SmtpTransport extends Authenticator {

	private static final String TAG = "SmtpTransport";

	private String _host;

	private String _port;

	private String _user;

	private String _pass;

	/**
	 * Starts empty, so isMailValid() fails until a caller or send(AmenitiesMailInfo) sets a
	 * subject.
	 */
	protected String _subject = "";

	/**
	 * Starts empty, so isMailValid() fails until a body is set.
	 */
	protected String _body = "";

	private String _from;



	/**
	 * Written into the "auth" property; when true, JavaMail asks getPasswordAuthentication() for
	 * credentials.
	 */
	private boolean _auth;

	private boolean _debuggable;

	/**
	 * Selects the "smtps" protocol instead of "smtp"; no separate SSL property is set.
	 */
	private boolean _ssl;

	private boolean _starttls;

	/**
	 * Always one element, read from preferences with an empty-string fallback that
	 * hasMailReceiver() treats as no receiver.
	 */
	private String[] _to_equipment;

	private String[] _to_services;

	/**
	 * SERVICE selects the service receiver; any other value selects the equipment receiver.
	 */
	private int _mailType;

	private String _filepath;

	/**
	 * When true, send(Message) reloads settings with fetchSmtpInformationRestricted(), so missing
	 * entries stay empty instead of taking the built-in defaults.
	 */
	protected boolean _notificationMail;

	private Context _context;

	private final SharedPreferences _prefs;

	private TransportListener _transportListener;
	// Setup Multipart
	protected Multipart _multipart;


	private SmtpMessageThread _handlerThread;

	/**
	 * Creates the transport and starts the thread that sends the mails.
	 * @param context
	 * @param prefs
	 */
	public SmtpTransport(Context context, SharedPreferences prefs) {

		
		_context = context;

		_prefs = prefs;

		// Needs _context and _prefs, so both must be assigned before this call.
		fetchSmtpInformation();

		// New transports address the equipment receiver until a mail sets another type.
		_mailType = AmenitiesButtonInfo.AmenitiesButtons.EQUIPMENT;
		// Makes every properties set carry mail.debug=true.
		_debuggable = true;
		_multipart = new MimeMultipart();

		// Registered before any message body is built, since writing text and multipart content
		// looks up these handlers.
		setMap();

		_handlerThread = new SmtpMessageThread();
		// The handler is created inside run(), so getHandler() can return null until the new
		// thread has prepared its looper.
		_handlerThread.start();
	}

	/**
	 * Stop thread that runs class.
	 */
	public void stopLooper() {
		
		try {
			// Quitting the looper ends Looper.loop() in run(), which ends the thread; if the
			// handler does not exist yet, the resulting exception is caught and logged here.
			_handlerThread._handler.getLooper().quit();
		}
		catch(Exception ex) {
			if (_context != null) {
				InformationHandler.logException(_context.getApplicationContext(), TAG, "stopLooper", ex);
			}
			
		}
	}

	/**
	 * Class thread to send messages.
	 *
	 */
	class SmtpMessageThread extends Thread {
		/**
		 * Assigned on the worker thread, so messages posted to it are handled there rather than on
		 * the caller's thread.
		 */
		public Handler _handler;

		/**
		 * Runs the looper of the thread.
		 */
		public void run() {
			// Must run before the no-argument Handler is created, because that Handler binds to
			// the current thread's looper.
			Looper.prepare();

			_handler = new Handler() {
				public void handleMessage(android.os.Message msg) {

					// Catching every exception keeps one failed mail from ending the loop and the
					// thread.
					try {
				        // This is where the actual send happens
						if(msg.obj instanceof AmenitiesMailInfo) {
							// Any other message object is ignored.
							AmenitiesMailInfo mb = (AmenitiesMailInfo) msg.obj;
							send(mb);
						} else if(msg.obj instanceof DebugMail) {
							DebugMail dm = (DebugMail) msg.obj;
							send(dm);
						}
					} catch (Exception e) {
						Log.e("SmtpMessageThread", "send", e);
					}
				}
			};


			// Blocks here, handling messages, until stopLooper() quits the looper.
			Looper.loop();
		}
	}

	/**
	 * Grab SMTP information.
	 */
	protected void fetchSmtpInformation() {

		// With this flag false, stored host, port, credentials and sender are ignored and the
		// built-in defaults below are used.
		boolean enabled = PreferenceWrapper.getBoolean(_prefs, _context.getString(R.string.config_v5_smtp_enabled), false);

		if (enabled) {
			// Each entry falls back to its own default when missing, so a partly filled
			// configuration mixes stored and default values.
			_host = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v5_smtp_host), "m.outlook.com");
			_port = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v5_smtp_port), "587");
			_user = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v5_smtp_username), "noreply@mailer.example");
			_pass = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v5_smtp_password), "SMTP_PASSWORD_PLACEHOLDER");
			_from = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v5_smtp_from), "noreply@mailer.example");

			_auth = PreferenceWrapper.getBoolean(_prefs, _context.getString(R.string.config_v5_smtp_auth_enabled), true);
			_ssl = PreferenceWrapper.getBoolean(_prefs, _context.getString(R.string.config_v5_smtp_ssl_enabled), false);
			_starttls = PreferenceWrapper.getBoolean(_prefs, _context.getString(R.string.config_v5_smtp_tls_enabled), true);
		} else {
			_host = "m.outlook.com";
			_port = "587";
			_user = "noreply@mailer.example";
			_pass = "SMTP_PASSWORD_PLACEHOLDER";
			_from = "noreply@mailer.example";

			_auth = true;
			_ssl = false;
			_starttls = true;
		}

		// Receivers are read whether or not the SMTP flag is set.
		_to_equipment = new String[1];
		_to_equipment[0] = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v5_amenities_smtp_equipment_receiver), "");
		_to_services = new String[1];
		_to_services[0] = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v5_amenities_smtp_service_receiver), "");


	}

	/**
	 * Grab SMTP information.
	 */
	protected void fetchSmtpInformationRestricted()
	{
		// Uses empty fallbacks, so an unset entry stays empty; receivers are left as last fetched.
		_host = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v5_smtp_host), "");
		_port = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v5_smtp_port), "");
		_user = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v5_smtp_username), "");
		_pass = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v5_smtp_password), "");
		_from = PreferenceWrapper.getString(_prefs, _context.getString(R.string.config_v5_smtp_from), "");

		_auth = PreferenceWrapper.getBoolean(_prefs, _context.getString(R.string.config_v5_smtp_auth_enabled), true);
		_ssl = PreferenceWrapper.getBoolean(_prefs, _context.getString(R.string.config_v5_smtp_ssl_enabled), false);
		_starttls = PreferenceWrapper.getBoolean(_prefs, _context.getString(R.string.config_v5_smtp_tls_enabled), true);
	}

	//Registers the content handlers for Javamail
	private void setMap() {
		// The cast requires the default CommandMap to be a MailcapCommandMap; the map is
		// process-wide, so these entries affect all JavaMail use in the process.
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		CommandMap.setDefaultCommandMap(mc);
	}

	/**
	 * Validates the mail to see if it has the correct information.
	 * @return returns a boolean if the Mail is Valid.
	 */
	private boolean isMailValid() {
		// True only when user, password, sender, subject and body are all non-empty and the
		// current mail type has a receiver.
		return (_user.equals("") || _pass.equals("") || !hasMailReceiver() || _from.equals("") || _subject.equals("") || _body.equals("")) != true;
	}

	private boolean isMailValid(String special) {
		// Checks the given fixed recipient instead of the configured receivers, and skips subject
		// and body because the debug path supplies its own.
		return (_user.equals("") || _pass.equals("") || special.equals("") || _from.equals("")) != true;
	}

	/**
	 * Check to see if SMTP has a receiver.
	 * @return
	 */
	private boolean hasMailReceiver() {
		boolean hasMailReceiver = true;
		// For example, a SERVICE mail with an empty service receiver gives false even when the
		// equipment receiver is set.
		if(_mailType == AmenitiesButtonInfo.AmenitiesButtons.SERVICE) {
			if( _to_services.length <= 0 || _to_services[0].length() <= 0) {
				hasMailReceiver = false;
			}
		} else {
			if(_to_equipment.length <= 0 ||  _to_equipment[0].length() <= 0) {
				hasMailReceiver = false;
			}
		}
		return hasMailReceiver;
	}

	/**
	 * Emails the debug log of the app to the debug mail recipient.
	 */
	private void send(DebugMail dm){

		try {

			// Reloaded on every send so preference changes made after construction take effect.
			fetchSmtpInformation();

			Properties props = _setProperties();


			// The recipient is the fixed debug address, not a configured receiver.
			if (!isMailValid(InformationHandler.DEBUG_MAIL_RECIPIENT)) {
				MenuDeviceFragment mdf = InformationHandler.getMenuDeviceFragment();
				if (mdf != null) {
					// Message code 1 tells the device menu fragment the log was not sent; 0
					// signals success.
					mdf.sendHandler.sendEmptyMessage(1);
				}

			} else {
				// The license key only serves to label the subject.
				String key = PreferenceWrapper.getString(_prefs, _context.getString(R.string.app_licensekey), "");
				Session session = Session.getInstance(props, this);

				MimeMessage msg = new MimeMessage(session);

				msg.setFrom(getFromAddress());

				msg.setRecipients(MimeMessage.RecipientType.TO, getToAddress(InformationHandler.DEBUG_MAIL_RECIPIENT));

				if (key.equals("")) {
					msg.setSubject("Room Display Foundation: Log File: Unlicensed device");
				} else {
					msg.setSubject("Room Display Foundation: Log File: " + key);
				}

				msg.setSentDate(new Date());

				// A fresh multipart keeps parts of an earlier mail out of this one.
				_multipart = new MimeMultipart();
				BodyPart messageBodyPart = new MimeBodyPart();
				// The in-memory log takes precedence over a file; with neither and an empty
				// filename, the multipart has no parts.
				if(PreferenceWrapper.getBoolean(_prefs, _context.getString(R.string.pref_v4_debug_log_to_memory), false)) {
					messageBodyPart.setText(PreferenceWrapper.getString(_prefs, _context.getString(R.string.pref_v4_debug_log), "Error reading debug log!"));
					_multipart.addBodyPart(messageBodyPart);
				} else if (!dm.getFilename().equals("")) {
					messageBodyPart.setText("See attachment for debug information.");
					_multipart.addBodyPart(messageBodyPart);
					MimeBodyPart fileBodyPart = new MimeBodyPart();
					String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
					// The filename is taken relative to the external storage root.
					File file = new File(baseDir + File.separator + dm.getFilename());
					DataSource source = new FileDataSource(file);
					fileBodyPart.setDataHandler(new DataHandler(source));
					fileBodyPart.setFileName(file.getName());
					_multipart.addBodyPart(fileBodyPart);
				}

				msg.setContent(_multipart);

				// send(Message) reloads the settings again, in restricted form when
				// _notificationMail is true.
				boolean success = send(msg);

				if (success) {
					Log.e(TAG, "Sent email!");

					// The stored log is cleared only after a successful send, so a failed attempt
					// keeps it for the next try.
					_prefs.edit().putString(_context.getString(R.string.pref_v4_debug_log), "").apply();

					MenuDeviceFragment mdf = InformationHandler.getMenuDeviceFragment();
					if (mdf != null) {
						mdf.sendHandler.sendEmptyMessage(0);
					}

				} else {
					MenuDeviceFragment mdf = InformationHandler.getMenuDeviceFragment();
					if (mdf != null) {
						mdf.sendHandler.sendEmptyMessage(1);
					}
				}
			}
		}
		catch(Exception ex) {
			if (_context != null) {
				InformationHandler.logException(_context.getApplicationContext(), TAG, "send", ex);
			}



		}
	}

	/**
	 * Handle the recourse mail type for equipment or services on whether or not to send to one or the other.
	 * @param mb
	 * @throws Exception
	 */
	private void send(AmenitiesMailInfo mb) throws Exception {

		// Stored in the shared fields that send() reads, replacing the previous mail's values.
		_subject = mb.getSubject();
		_body = mb.getMail();
		_mailType = mb.getMailInfo().getType();


		send();


	}

	/**
	 * Where the actual send out happens.
	 * @return returns false if the configuration is insufficient or the mail failed while the network is down.
	 * @throws Exception
	 */
	public boolean send() throws Exception {
		

		// Settings are re-read so the validity check below sees current preferences.
		fetchSmtpInformation();

		Properties props = _setProperties();

		// The toast appears only for a FragmentActivity context and is posted to its UI thread
		// because this runs on the sending thread.
		if (!isMailValid()) {
			if (_context != null && _context instanceof FragmentActivity) {
				((FragmentActivity) _context).runOnUiThread(new Runnable() {
					public void run() {

						Toast.makeText(_context, _context.getString(R.string.text_smtp_send_error_config), Toast.LENGTH_LONG).show();
					}
				});
			}
			// Checked separately from the toast, so a GoGetActivity that is also a
			// FragmentActivity gets both; any other context only logs.
			if (_context != null && _context instanceof GoGetActivity) {
				((GoGetActivity) _context).addMessage("SmtpTransport: Insufficient configurations email not sent.");
			} else {
				Log.e(TAG, "Insufficient configurations email not sent.");
			}

			return false;
		} else {
			Session session = Session.getInstance(props, this);

			MimeMessage msg = new MimeMessage(session);

			msg.setFrom(getFromAddress());

			// Recipients come from the service or equipment receivers according to _mailType.
			msg.setRecipients(MimeMessage.RecipientType.TO, getToAddress());

			msg.setSubject(_subject);

			msg.setSentDate(new Date());


			// Create a message part to represent the body text
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(_body);



			// Create a multi-part to combine the parts
			_multipart = new MimeMultipart();
			_multipart.addBodyPart(messageBodyPart);



			// Associate multi-part with message
			msg.setContent(_multipart);

			// Connection, authentication and transmission all happen inside send(Message), which
			// returns false on any exception.
			boolean success = send(msg);

			if (success) {
				Log.e(TAG, "Sent email!");
			} else {
				// Only reported as failed when the network is down
				if(NetworkUtils.getConnectivityStatus(_context) == NetworkUtils.TYPE_NOT_CONNECTED) {
					return false;
				}
			}
		}
		// Reached on success and also on a failed send while the network is up, so callers only
		// see false for invalid settings or a failure while disconnected.
		return true;
	}



	/**
	 * Where email is actually being sent out.
	 * @param msg
	 * @return returns a success for whether or not message was sent out.
	 */
	public boolean send(final Message msg) {
		
		// Notification mails use only the configured SMTP entries, otherwise the defaults may apply
		if( _notificationMail )
			fetchSmtpInformationRestricted();
		else
			fetchSmtpInformation();

		// Properties are rebuilt after the reload so host, port and flags match the settings just
		// read.
		Properties props = _setProperties();

		try {
			Session session = Session.getInstance(props, this);

			// The protocol name must match the property prefix used in _setProperties(), e.g.
			// "smtps" with "mail.smtps.host".
			final Transport transport = session.getTransport(getProtocol());

			// Stored in a field that each send replaces.
			_transportListener = new TransportListener() {

				@Override
				public void messagePartiallyDelivered(
						TransportEvent transportEvent) {

				}

				@Override
				public void messageNotDelivered(TransportEvent transportEvent) {
					//Network is up and valid addresses were left unsent
					if (NetworkUtils.getConnectivityStatus(_context) != NetworkUtils.TYPE_NOT_CONNECTED && transportEvent.getValidUnsentAddresses().length > 0) {

						// Reached when the network is up and some valid addresses were left
						// unsent.
						if (_context != null && _context instanceof FragmentActivity) {
							((FragmentActivity) _context).runOnUiThread(new Runnable() {
								public void run() {

									Toast.makeText(_context, _context.getString(R.string.text_smtp_send_error), Toast.LENGTH_LONG).show();

								}
							});
						}
						if (_context != null && _context instanceof GoGetActivity) {
							((GoGetActivity) _context).addMessage("SmtpTransport: " + _context.getString(R.string.text_smtp_send_error) + " Network is up.");
						}
						else {
							Log.e(TAG, "Email failed sending, Network is up.");
						}

					} else {

						// Covers a down network or no valid unsent addresses, which the log
						// message treats as an address error.
						if (_context != null && _context instanceof FragmentActivity) {
							((FragmentActivity) _context).runOnUiThread(new Runnable() {
								public void run() {

									Toast.makeText(_context, _context.getString(R.string.text_smtp_send_error), Toast.LENGTH_LONG).show();

								}
							});
						}
						if (_context != null && _context instanceof GoGetActivity) {
							((GoGetActivity) _context).addMessage("SmtpTransport: " + _context.getString(R.string.text_smtp_send_error));
						} else {
							Log.e(TAG, "Email failed not retrying due to error in address");
						}
					}

				}

				@Override
				public void messageDelivered(TransportEvent transportEvent) {

				}
			};
			transport.addTransportListener(_transportListener);

			// Connects with the host and port from the session properties and takes credentials
			// from this Authenticator.
			transport.connect();

			try {
				// Recipients are read back from the message, so whatever addresses the caller set
				// are used, including the fixed debug address or a notification list.
				transport.sendMessage(msg, msg.getAllRecipients());
			} finally {
				// Closing in finally releases the connection even when sending throws; the
				// exception then reaches the outer catch.
				transport.close();
			}

			// True means sendMessage returned without throwing.
			return true;

		} catch (Exception e) {
			// The extra log line marks failures of restricted notification mails.
			if(_notificationMail == true)
				Log.e(TAG, "Was unable to send email due to SMTP errors for notification mails.");


			if (_context != null && _context instanceof FragmentActivity) {
				((FragmentActivity) _context).runOnUiThread(new Runnable() {
					public void run() {

						Toast.makeText(_context, _context.getString(R.string.text_smtp_send_error), Toast.LENGTH_LONG).show();

					}
				});
			}
			if (_context != null && _context instanceof GoGetActivity) {
				((GoGetActivity) _context).addMessage("SmtpTransport: " + _context.getString(R.string.text_smtp_send_error), e);
			}
			else {
				Log.e(TAG, "Was unable to send email due to errors.", e);
			}


			// The caller decides how to react to false; this method has already reported the
			// failure.
			return false;
		}
	}

	/**
	 * Function to send notification emails.
	 * @param emails The email addresses of the people who should be notified.
	 */
	public void sendNotification(String emails)
	{
		// Validity still requires a receiver for the current mail type, even though this mail goes
		// to the given addresses.
		fetchSmtpInformation();

		Properties props = _setProperties();

		if (!isMailValid()) {
			if (_context != null && _context instanceof FragmentActivity) {
				((FragmentActivity) _context).runOnUiThread(new Runnable() {
					public void run() {

						Toast.makeText(_context, _context.getString(R.string.text_smtp_send_error_config), Toast.LENGTH_LONG).show();
					}
				});
			}
			if (_context != null && _context instanceof GoGetActivity) {
				((GoGetActivity) _context).addMessage("SmtpTransport: Insufficient configurations email not sent.");
			} else {
				Log.e(TAG, "Insufficient configurations email not sent.");
			}

		} else {
			Session session = Session.getInstance(props, this);

			MimeMessage msg = new MimeMessage(session);

			try {
				msg.setFrom(getFromAddress());
				// The string is parsed as a comma-separated address list.
				msg.setRecipients(MimeMessage.RecipientType.TO, emails);

				msg.setSubject(_subject);

				msg.setSentDate(new Date());


				// Create a message part to represent the body text
				BodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setText(_body);



				// Create a multi-part to combine the parts
				_multipart = new MimeMultipart();
				_multipart.addBodyPart(messageBodyPart);



				// Associate multi-part with message
				msg.setContent(_multipart);
			} catch (MessagingException e) {
				e.printStackTrace();
			}

			// A false result is reported only by send(Message) itself; this method returns
			// nothing.
			boolean success = send(msg);

			if (success) {
				Log.e(TAG, "Sent email!");
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.mail.Authenticator#getPasswordAuthentication()
	 */
	public PasswordAuthentication getPasswordAuthentication() {
		// Uses the user and password from the most recent settings fetch.
		return new PasswordAuthentication(_user, _pass);
	}

	/**
	 * Builds the mail properties from the fetched SMTP settings.
	 * @return returns a properties
	 */
	protected Properties _setProperties() {
		Properties props = new Properties();

		// With _debuggable set in the constructor this is always "true".
		props.put("mail.debug", Boolean.toString(_debuggable));

		// Keys carry the protocol, e.g. with _ssl true the host goes to "mail.smtps.host".
		props.put("mail." + getProtocol() + ".host", _host);

		props.put("mail." + getProtocol() + ".port", _port);

		props.put("mail." + getProtocol() + ".auth", Boolean.toString(_auth));

		props.put("mail." + getProtocol() + ".starttls.enable", Boolean.toString(_starttls));

		return props;
	}

	private String getProtocol() {
		return _ssl ? "smtps" : "smtp";
	}

	/**
	 * Grabed recipient to which is to site the email is to be send to.
	 * @return returns recipient
	 */
	public InternetAddress[] getToAddress(String special) {
		// Always one element, set to null when the address cannot be parsed.
		InternetAddress[] addressTo = new InternetAddress[1];

		try {
			addressTo[0] = new InternetAddress(special);
		} catch (Exception e) {
			addressTo[0] = null;
		}

		return addressTo;
	}

	public InternetAddress[] getToAddress() {
		String [] receivers = null;
		if(_mailType == AmenitiesButtonInfo.AmenitiesButtons.SERVICE) {
			receivers = _to_services;
		} else {
			receivers = _to_equipment;
		}
		// One address per receiver; a receiver that fails to parse becomes a null entry.
		InternetAddress[] addressTo = new InternetAddress[receivers.length];

		for (int i = 0; i < receivers.length; i++) {
			try {
				addressTo[i] = new InternetAddress(receivers[i]);
			} catch (AddressException e) {
				addressTo[i] = null;
			}
		}

		return addressTo;
	}

	/**
	 * Grab Email address to send email from.
	 * @return returns o which address email got from.
	 */
	public InternetAddress getFromAddress() {
		// Stays null when _from cannot be parsed, and that null is passed on to setFrom.
		InternetAddress address = null;
		try {
			address = new InternetAddress(_from);
		}
		catch(AddressException ae) {
			//skip
		}

		return address;
	}

	/**
	 * Get the handler of the thread in which the email is sent out to the server.
	 * @return returns the handler of the sending thread.
	 */
	public Handler getHandler() {
		// Null until the worker thread has run Looper.prepare() and created its handler.
		return _handlerThread._handler;
	}


}
