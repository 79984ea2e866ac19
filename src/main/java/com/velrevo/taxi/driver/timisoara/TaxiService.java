/*
 * Keeps one socket connection to the dispatcher on a background thread, turns each received line
 * into a Bundle message for registered clients, and sends their requests back as "AN#|" lines.
 * Received lines are posted to the main-thread handler, so the order list, the client list and the
 * cached values are changed on that thread, while socket writes go through a single-thread
 * executor. A one-second tick counts down pending offers. GPS fixes are cached and reported, and
 * voice messages are recorded, sent, saved and played here. A client gets nothing until it
 * registers with message 1.
 */
package com.velrevo.taxi.driver.timisoara;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the link to the dispatcher server and talks to MainActivity only through Messenger
 * messages. Every dispatcher line becomes the MainActivity message named by its first field.
 */
public class TaxiService extends Service {

	/**
	 * Static so isServiceRunning can be asked without binding; it is set in onCreate and cleared
	 * in onDestroy.
	 */
	private static boolean serviceRunning = false;

	// dispatcher line number -> Bundle key of the message it becomes
	private static final SparseArray<String> TEXT_KEYS = new SparseArray<String>();   // the rest of the line
	private static final SparseArray<String> INT_KEYS = new SparseArray<String>();    // the rest of the line as an int
	private static final SparseArray<String> LINE_KEYS = new SparseArray<String>();   // the whole line
	static {
		TEXT_KEYS.put(4, "raw_data");
		TEXT_KEYS.put(11, "indicativ");
		TEXT_KEYS.put(13, "bad_auth");
		TEXT_KEYS.put(15, "secretkey");
		// Codes 39 and 58 both use the key "mesaj" but are cached and sent under their own what
		// values, so clients see two message kinds with one key.
		TEXT_KEYS.put(39, "mesaj");
		TEXT_KEYS.put(40, "acceptStyle");
		TEXT_KEYS.put(41, "zonatarifare");
		TEXT_KEYS.put(45, "denumiredispecerat");
		TEXT_KEYS.put(48, "listaindicative");
		TEXT_KEYS.put(58, "mesaj");
		TEXT_KEYS.put(59, "regim_restrans_notificare");
		INT_KEYS.put(16, "statusdelucru");
		INT_KEYS.put(17, "trackingmode");
		INT_KEYS.put(55, "aplicatie_navigation");
		LINE_KEYS.put(36, "chatMsg");
		LINE_KEYS.put(52, "interlocutor_status");
		LINE_KEYS.put(53, "ultima_dispecera");
	}

	/**
	 * This messenger's handler and the plain handler are built during field setup on the main
	 * thread, so everything they run shares that thread.
	 */
	final Messenger messenger = new Messenger(new IncomingHandler());
	final Handler handler = new Handler();
	/**
	 * Registered reply messengers; an entry is dropped as soon as a send to it throws
	 * RemoteException.
	 */
	ArrayList<Messenger> clients = new ArrayList<Messenger>();
	// last message of each kind, handed to every new client
	LinkedHashMap<Integer, Bundle> lastValues = new LinkedHashMap<Integer, Bundle>();
	/**
	 * Kept sorted by ComandaComparator after each add; clients get the whole list on every change
	 * and every tick.
	 */
	ArrayList<Comanda> comenzi = new ArrayList<Comanda>();
	boolean connected = false;
	/**
	 * Set by client message 54; while it is 0, a newly added order also raises a system
	 * notification.
	 */
	int tracking = 1;
	/**
	 * Filled by code 45; voiceDir builds its folder name from it, so before that line arrives the
	 * folder name has no prefix.
	 */
	String dispatcherName = "";

	/**
	 * Cleared in onDestroy to end the link loop and make sendLine queue nothing more.
	 */
	volatile boolean running = true;
	/**
	 * Written by the link thread and read by the writer and main threads, hence volatile.
	 */
	volatile Socket socket;
	volatile PrintWriter out;
	/**
	 * A single thread, so lines reach the socket in the order sendLine was called.
	 */
	final ExecutorService writer = Executors.newSingleThreadExecutor();
	LocationManager locationManager;

	/**
	 * Non-null only between a successful startRecording and stopRecording; recordName and the two
	 * fromTo strings describe that same recording.
	 */
	MediaRecorder recorder;
	String recordName;
	String recordFromTo;
	String recordFromToIndicative;

	public static boolean isServiceRunning() {
		return serviceRunning;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		serviceRunning = true;
		new Thread(link).start();
		// The first tick runs one second after creation, and each tick posts the next one.
		handler.postDelayed(tick, 1000);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Without a looper argument the callbacks run on this main thread. A missing GPS
			// provider or permission throws here, and the service then runs without location.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
		} catch (RuntimeException e) {
			Log.v("TaxiService", "no GPS: " + e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		serviceRunning = false;
		// Stops the link loop; closeSocket below breaks the blocking readLine so the thread
		// reaches the flag after its pause.
		running = false;
		handler.removeCallbacks(tick);
		locationManager.removeUpdates(locationListener);
		closeSocket();
		// shutdown lets queued writes finish but accepts no new ones; sendLine already returns
		// early once running is false.
		writer.shutdown();
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Connects to the dispatcher from the settings, logs in and reads its lines until the link
	 * drops, then tries again a few seconds later.
	 */
	private final Runnable link = new Runnable() {
		@Override
		public void run() {
			// Each pass opens a fresh socket, so host, port, credentials and push token are read
			// again on every reconnect.
			while (running) {
				try {
					SharedPreferences p = prefs();
					// A non-numeric port throws NumberFormatException, which is caught below like
					// a failed connect and retried.
					Socket s = new Socket(p.getString("host", getString(R.string.default_host)), Integer.parseInt(p.getString("port", getString(R.string.default_port))));
					socket = s;
					out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
					// Clients hear connected=true as soon as the socket opens, before any reply to
					// the login.
					postConnected(true);
					// Example: username sofer and password parola give "AN#|1|sofer|parola|"
					// followed by the stored push token.
					sendLine("AN#|1|" + p.getString("username", "") + "|" + p.getString("password", "") + "|" + p.getString("push_token", ""));
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						final String received = line;
						// Posting keeps arrival order and runs handleLine on the main thread,
						// never alongside the tick or client requests.
						handler.post(new Runnable() {
							@Override
							public void run() {
								handleLine(received);
							}
						});
					}
				} catch (Exception e) {
					Log.v("TaxiService", "link: " + e);
				}
				// Clearing out first turns still-queued writes into no-ops instead of writes to a
				// closed socket.
				out = null;
				closeSocket();
				postConnected(false);
				try {
					// Three seconds between attempts; after onDestroy the loop ends once this
					// pause is over.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
		}
	};

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Posted, not done directly, because the link thread calls it and connected and clients belong
	 * to the main thread.
	 */
	private void postConnected(final boolean isConnected) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				connected = isConnected;
				Bundle data = new Bundle();
				data.putBoolean("connected", connected);
				sendToClients(6, data);
			}
		});
	}

	/**
	 * Writes one line to the dispatcher off the main thread; dropped while there is no link or
	 * once the service is destroyed.
	 */
	void sendLine(final String line) {
		if (!running) {
			return;
		}
		// The write runs on the executor, off the main thread, and reads out only at write time,
		// so a line queued during a reconnect goes to the newest link.
		writer.execute(new Runnable() {
			@Override
			public void run() {
				PrintWriter o = out;
				if (o != null) {
					o.println(line);
				}
			}
		});
	}

	void sendToClients(int what, Bundle data) {
		// Walks backwards so removing a dead client does not shift the indexes still to visit.
		for (int i = clients.size() - 1; i >= 0; i--) {
			if (!send(clients.get(i), what, data)) {
				clients.remove(i);
			}
		}
	}

	private boolean send(Messenger client, int what, Bundle data) {
		try {
			Message msg = Message.obtain(null, what);
			msg.setData(data);
			client.send(msg);
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * Each newly registered client gets these cached entries replayed; a LinkedHashMap keeps a
	 * key's first position when it is put again, so replay follows first arrival order.
	 */
	private void remember(int what, Bundle data) {
		lastValues.put(what, data);
		sendToClients(what, data);
	}

	private Bundle comenziData() {
		Bundle data = new Bundle();
		// A new list, so later adds and removals here do not show in one already sent; the Comanda
		// objects inside are the same instances.
		data.putParcelableArrayList("comenzi_data", new ArrayList<Comanda>(comenzi));
		return data;
	}

	private void sendComenzi() {
		sendToClients(12, comenziData());
	}

	/**
	 * A line that fails to parse is dropped; the service keeps running.
	 */
	void handleLine(String line) {
		try {
			// The -1 limit keeps trailing empty fields. Example: "41|Zona Nord" gives what 41 and
			// rest "Zona Nord"; a line without "|" gives an empty rest.
			String[] fields = line.split("\\|", -1);
			// A non-numeric first field, as in "abc", throws here and the catch drops the line.
			int what = Integer.parseInt(fields[0]);
			String rest = fields.length > 1 ? line.substring(line.indexOf('|') + 1) : "";
			Bundle data = new Bundle();
			if (what == 12) {
				addComanda(fields);
				return;
			} else if (what == 14) {
				removeComanda(fields[1]);
				return;
			} else if (what == 43) {
				receiveVoice(fields, line);
				return;
			} else if (TEXT_KEYS.get(what) != null) {
				data.putString(TEXT_KEYS.get(what), rest);
			} else if (INT_KEYS.get(what) != null) {
				// Example: "16|liber" fails parseInt and is dropped, and "16" alone fails too
				// because its rest is empty.
				data.putInt(INT_KEYS.get(what), Integer.parseInt(rest));
			} else if (LINE_KEYS.get(what) != null) {
				data.putString(LINE_KEYS.get(what), line);
			} else if (what != 38) {
				return;
			}
			// The dispatcher name is kept for voiceDir as well as cached for clients.
			if (what == 45) {
				dispatcherName = rest;
			}
			remember(what, data);
		} catch (RuntimeException e) {
			Log.v("TaxiService", "dropped line " + line + ": " + e);
		}
	}

	/**
	 * 12|orderId|eta|startTime|status code|pickup lat|pickup lon|address|priceEstimate[|notes]
	 */
	private void addComanda(String[] f) {
		// Fewer than nine fields, as in "12|502|3", throws and drops the line with nothing added;
		// an exception from the constructor drops it the same way.
		Comanda comanda = new Comanda(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]);
		if (f.length > 9) {
			comanda.notes = f[9];
		}
		boolean isNew = true;
		// An existing id is replaced in place rather than duplicated, and only an unseen id counts
		// as new below.
		for (int i = 0; i < comenzi.size(); i++) {
			if (comenzi.get(i).orderId.equals(comanda.orderId)) {
				comenzi.set(i, comanda);
				isNew = false;
			}
		}
		if (isNew) {
			comenzi.add(comanda);
		}
		// Sorted after every add, so the list indexes clients send with messages 14 and 42 refer
		// to this sorted order.
		Collections.sort(comenzi, new ComandaComparator());
		sendComenzi();
		if (isNew) {
			// Code 19 with an empty Bundle signals a new order; it is sent only for new ids, after
			// the updated list.
			sendToClients(19, new Bundle());
			if (tracking == 0) {
				notifyComanda(comanda);
			}
		}
	}

	private void removeComanda(String orderId) {
		for (Iterator<Comanda> it = comenzi.iterator(); it.hasNext();) {
			if (it.next().orderId.equals(orderId)) {
				it.remove();
			}
		}
		// The list is sent even when no order matched the id.
		sendComenzi();
	}

	private void notifyComanda(Comanda comanda) {
		// Tapping opens MainActivity and auto-cancel then removes the notification; every order
		// uses the same notification id, so a newer one replaces the older.
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(comanda.address)
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(31337, notification);
	}

	/**
	 * Every second the offers count down and leave the list at 0, and the list goes to the
	 * clients.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			for (Iterator<Comanda> it = comenzi.iterator(); it.hasNext();) {
				Comanda c = it.next();
				// Only these three statuses expire. Example: remaining 3 drops to 2, 1 and 0 over
				// three ticks and is removed on the third.
				if (c.status.equals("accept_refuz") || c.status.equals("comanda_posibila") || c.status.equals("just_text")) {
					c.remaining--;
					if (c.remaining <= 0) {
						it.remove();
					}
				}
			}
			// Sent every second even if nothing changed, which keeps the remaining counts on
			// clients current.
			sendComenzi();
			handler.postDelayed(this, 1000);
		}
	};

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			String lat = String.valueOf(location.getLatitude());
			String lon = String.valueOf(location.getLongitude());
			Bundle latData = new Bundle();
			latData.putString("curlat", lat);
			// Latitude and longitude are cached as separate kinds 9 and 10, so a new client also
			// gets the last fix.
			remember(9, latData);
			Bundle lonData = new Bundle();
			lonData.putString("curlon", lon);
			remember(10, lonData);
			// With no link the writer finds out null and the line is lost.
			sendLine("AN#|9|" + lat + "|" + lon);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * The folder MainActivity plays voice messages from.
	 */
	File voiceDir() {
		// Called each time a voice file is used; mkdirs just returns false when the folder exists.
		File dir = new File(Environment.getExternalStorageDirectory(), dispatcherName + "-files/tmpdata");
		dir.mkdirs();
		return dir;
	}

	private void startRecording(String fromTo, String fromToIndicative) {
		recordFromTo = fromTo;
		recordFromToIndicative = fromToIndicative;
		// The name is fromTo, a dash and the current time in milliseconds, so repeated recordings
		// between the same pair get different files.
		recordName = fromTo + "-" + System.currentTimeMillis() + ".3gp";
		recorder = new MediaRecorder();
		// MediaRecorder needs this order: source, format, encoder, output file, prepare, start,
		// and throws IllegalStateException otherwise.
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(new File(voiceDir(), recordName).getPath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.v("TaxiService", "recorder: " + e);
			// On failure the recorder is released and nulled, so a later stopRecording does
			// nothing.
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Sends the recording to the dispatcher and lists it as sent (state 1).
	 */
	private void stopRecording() {
		if (recorder == null) {
			return;
		}
		try {
			// stop throws when no valid audio was captured; the file is still read and sent below.
			recorder.stop();
		} catch (RuntimeException e) {
		}
		recorder.release();
		recorder = null;
		File file = new File(voiceDir(), recordName);
		byte[] audio = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			int read = 0;
			while (read < audio.length) {
				read += in.read(audio, read, audio.length - read);
			}
			in.close();
		} catch (Exception e) {
			Log.v("TaxiService", "recording: " + e);
			return;
		}
		// NO_WRAP keeps the Base64 text on one line, which the line-based protocol needs.
		sendLine("AN#|46|" + recordFromTo + "|" + recordFromToIndicative + "|" + recordName + "|" + Base64.encodeToString(audio, Base64.NO_WRAP));
		// Both stored values are "from-to"; their halves are rejoined as "name,code" fields so the
		// client message matches a received code 43 line.
		String[] fromTo = recordFromTo.split("-", -1);
		String[] fromToIndicative = recordFromToIndicative.split("-", -1);
		Bundle data = new Bundle();
		data.putString("voicedata", "43|1|" + fromTo[0] + "," + fromToIndicative[0] + "|" + fromTo[1] + "," + fromToIndicative[1] + "|" + recordName);
		data.putInt("voicedata_sens", 1);
		sendToClients(43, data);
	}

	/**
	 * 43|sens|from name,from code|to name,to code|file name|Base64 audio: saved, listed and
	 * played.
	 */
	private void receiveVoice(String[] f, String line) {
		// f[4] is the file name inside voiceDir; fewer than six fields throws and the caller drops
		// the line.
		File file = new File(voiceDir(), f[4]);
		try {
			FileOutputStream fileOut = new FileOutputStream(file);
			fileOut.write(Base64.decode(f[5], Base64.DEFAULT));
			fileOut.close();
		} catch (Exception e) {
			Log.v("TaxiService", "voice file: " + e);
			return;
		}
		Bundle data = new Bundle();
		data.putString("voicedata", line);
		// The sens field is the history state, and stopRecording uses 1 for a recording this
		// driver sent.
		data.putInt("voicedata_sens", Integer.parseInt(f[1]));
		sendToClients(43, data);
		MediaPlayer player = new MediaPlayer();
		// Completion releases the player and sends active=true; start sends active=false, so
		// clients show their playing texts until playback ends.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				sendPlaying(true);
			}
		});
		try {
			player.setDataSource(file.getPath());
			player.prepare();
			player.start();
			sendPlaying(false);
		} catch (Exception e) {
			Log.v("TaxiService", "player: " + e);
			player.release();
		}
	}

	// MainActivity shows its "playing" texts while active is false
	private void sendPlaying(boolean active) {
		Bundle data = new Bundle();
		data.putBoolean("active", active);
		sendToClients(51, data);
	}

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
				case 1: {
					// Registration: the new client alone gets the connection state, saved login,
					// every cached value and the order list.
					clients.add(msg.replyTo);
					SharedPreferences p = prefs();
					Bundle state = new Bundle();
					state.putBoolean("connected", connected);
					send(msg.replyTo, 6, state);
					state = new Bundle();
					state.putString("username", p.getString("username", ""));
					send(msg.replyTo, 7, state);
					state = new Bundle();
					state.putString("password", p.getString("password", ""));
					send(msg.replyTo, 8, state);
					for (Map.Entry<Integer, Bundle> last : lastValues.entrySet()) {
						send(msg.replyTo, last.getKey(), last.getValue());
					}
					send(msg.replyTo, 12, comenziData());
					break;
				}
				case 2:
					// Messenger equality compares the underlying binder, so the client's reply
					// messenger matches the one it registered.
					clients.remove(msg.replyTo);
					break;
				case 5:
					sendLine(data.getString("raw_data"));
					break;
				case 14:
					// arg1 is an index into the sorted list; indexes past the end are ignored.
					if (msg.arg1 < comenzi.size()) {
						comenzi.remove(msg.arg1);
						sendComenzi();
					}
					break;
				case 16:
					sendLine("AN#|16|" + msg.arg1);
					break;
				case 54:
					// Stored for the notification decision in addComanda and also reported to the
					// dispatcher.
					tracking = msg.arg1;
					sendLine("AN#|54|" + msg.arg1);
					break;
				case 22:
				case 23:
				case 56:
					// These three codes share one format: the code and the order number from
					// nrcomanda.
					sendLine("AN#|" + msg.what + "|" + data.getString("nrcomanda"));
					break;
				case 37:
					sendLine("AN#|37|" + data.getString("clientDialog"));
					break;
				case 42:
					if (msg.arg1 < comenzi.size()) {
						// "asteptare" is not an expiring status, so the tick stops counting this
						// order down, and startTime is reset to 0.
						comenzi.get(msg.arg1).status = "asteptare";
						comenzi.get(msg.arg1).startTime = 0;
						sendComenzi();
					}
					break;
				case 46:
					startRecording(data.getString("fromto"), data.getString("fromtoindicative"));
					break;
				case 47:
					stopRecording();
					break;
				case 49:
					sendLine("AN#|49|" + data.getString("gidstatus"));
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
}
