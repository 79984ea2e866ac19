/*
 * Runs the driver's main screen, which drives TaxiService through a pair of Messengers. The
 * activity starts and binds the service and sends it numbered messages with Bundle payloads.
 * ServiceMessageHandler takes the replies and updates shared fields such as connected,
 * authenticated, indicative and the order lists. Four tabs show the order list, two WebViews of
 * pages posted with the current position and key, and a push-to-talk panel with a spinner of
 * indicatives. Orders arrive as a parcelable list and are redrawn only when an MD5 of their key
 * fields changes; each row offers buttons by status that report back through the service. A
 * background thread refreshes row timers once a second until onDestroy clears running.
 */
package com.velrevo.taxi.driver.timisoara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

/**
 * Lifecycle order matters here: onCreate wires every view and starts the service, onStart and
 * onResume switch tracking on, onPause switches it off and stops any voice exchange, and onDestroy
 * ends the refresh thread, unbinds and releases the sound pool.
 */
public class MainActivity extends Activity {
	

	Button freeButton;
	Button busyButton;
	Button outsideButton;
	TextView statusText;
	TextView interlocutorStatusText; 
	TabHost tabHost;
	Spinner indicativeSpinner;
	
	Button keyButton1;
	Button keyButton2;
	Button keyButton3;
	Button keyButton4;
	Button keyButton5;
	Button keyButton6;
	Button keyButton7;
	Button keyButton8;
	Button keyButton9;
	Button keyButton0;
	Button keyHideButton;
	Button keyOkButton;
	Button keyClearButton;
	Button keyVButton;
	
	ImageButton addToSpinnerButton;
	EditText voiceIndicativeEdit;
	/**
	 * Keeps the once-a-second row refresh thread from onCreate looping; onDestroy sets it false,
	 * and the thread then ends after its current one-second sleep.
	 */
	boolean running=true;
	boolean pendingFlag=false;
	int counter=0;
	
	
	String appName;
	
	private LocationManager locationManager;
	boolean serviceBound;
	
	private ListView commandsList;	
	private ArrayList<Comanda> displayedComenzi = null;           //Comenzile afisate in lista
	private ArrayList<Comanda> allComenzi = null;                 //Copie a comenzilor primite, folosita la actualizarea randurilor
	private ArrayList<Comanda> receivedComenzi = null;            //Comenzi primite de la serviciu
	ComandaAdapter commandsAdapter = null;
	VoiceHistoryAdapter voiceAdapter = null;
	/**
	 * Voice history shown newest first; message 43 inserts at index 0 and removes the last entry
	 * once there are 100.
	 */
	ArrayList<HistoryItem> voiceEntries=null;
	String dataDir="";
	String tmpDataDir="";
	/**
	 * Every known indicative parsed from message 48. An entry's count goes from 0 to 1 when
	 * markIndicative first adds its code to indicatives, which keeps a code from being added
	 * twice.
	 */
	ArrayList<IndicativeEntry> allIndicatives=null;
	ArrayList<IndicativeEntry> indicativeCache=null;
	/**
	 * Labels behind the spinner. The list grows only through markIndicative, in the order codes
	 * are first marked, and the spinner's adapter wraps this same list.
	 */
	List<String> indicatives = new ArrayList<String>();
	ArrayAdapter<String> indicativeAdapter = null;
	/**
	 * Set once, when the first usable indicative list is parsed. markIndicative does nothing
	 * before that, and later indicative lists are ignored while it stays true.
	 */
	boolean dispatcherReady=false;
	/**
	 * True while the talk button is held. selectIndicative leaves the spinner alone during that
	 * time, so an incoming message cannot change the target mid-call.
	 */
	boolean talking=false;
	/**
	 * Becomes true the first time the voice tab is opened; the tab handlers query the selected
	 * interlocutor's status only after that.
	 */
	boolean indicativeSent=false;
	/**
	 * Maps key 1 to the SoundPool id returned when the click sound is loaded in onCreate.
	 */
	HashMap<Integer, Integer> soundIds;
	SoundPool soundPool;
	
	
	private boolean connected=false;
	Messenger serviceMessenger = null;
	/**
	 * Attached as replyTo on every outgoing message so the service can answer into
	 * ServiceMessageHandler. It is built while the activity is constructed, on the main thread, so
	 * its handler runs on that thread.
	 */
	final Messenger replyMessenger = new Messenger(new ServiceMessageHandler());
	
	View headerView;
	View footerView;
	String username="null";
	String password="null";
	/**
	 * Position strings from messages 9 and 10, posted to both info pages; they stay "0" until the
	 * service sends them.
	 */
	String curLat="0";
	String curLon="0";
	/**
	 * commandsHash is rebuilt from every received order list; lastHash keeps the MD5 of the list
	 * last drawn, so an identical list is not redrawn.
	 */
	String commandsHash="";
	String lastHash="";
	/**
	 * Set when message 11 carries a non-null indicative; loadStations and loadStatus post to the
	 * server only when it is true.
	 */
	boolean authenticated = false;
	

	
	/**
	 * Scratch reference used while copying orders out of message 12.
	 */
	Comanda currentComanda = new Comanda();
	

	/**
	 * Stream of the last click played, so playSound can stop it before starting the next one.
	 */
	private int soundStreamId = 0;
	/**
	 * Work status from message 16. setStatusColors treats 1 as free, 2 as busy and every other
	 * value as outside.
	 */
	private int statusDelucru = 0;
	/**
	 * Set by message 17. A value of 1 lets the boarding and drop-off buttons act and adds the
	 * Tracking label to the status line.
	 */
	private int trackingMode = 0;
	private String trackingLabel = "";
	boolean hasGps=false;
	Button refreshStatusButton;
	WebView stationsWebView;
	WebView statusWebView;
	int stationsTabActive=0;
	int voiceTabActive=0;
	int statusTabActive=0;
	/**
	 * Chooses the accept and refuse buttons in order rows: 1 shows one accept and one refuse, 3
	 * shows three accept buttons and a second refuse. It is read from a resource at start and
	 * replaced by message 40.
	 */
	int acceptStyle=1;
	int pendingStyle=1;
	/**
	 * Chooses the URI form the navigation button builds; message 55 sets it.
	 */
	int navigationApp=1;
	/**
	 * Sent as the x field of the info page posts; message 15 sets it.
	 */
	String secretKey;
	String indicative;
	String dispatcherCode;
	TextView voiceTabTitle;
	Button mapButton;
	ProgressDialog progressDialog;
	Button talkButton;
	TextView playing1Text;
	TextView playing2Text;
	TextView historyText;
	TextView zoneText;
	TextView rawDataText;
	NotificationManager notificationManager;
	String notificationRegime;
	/**
	 * Time of the last press on the zone text, used to detect a hold of more than five seconds.
	 */
	long touchDownTime;
	String dispatcherName="";
	private String badAuthMessage="";

	/**
	 * Binds with BIND_AUTO_CREATE and sets serviceBound at once. serviceMessenger stays null until
	 * onServiceConnected runs, so every send helper drops messages sent in between.
	 */
	void bindTaxiService() {
		Intent bindIntent = new Intent(this, TaxiService.class);
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		serviceBound = true;
	}   
	
	/**
	 * Sends code 2 with replyTo while the messenger is still usable, then unbinds. It does nothing
	 * when not bound, so the second of two calls (from the back dialog and then onDestroy) only
	 * checks the flag.
	 */
	void unbindTaxiService() {
		if (serviceBound) {
			if (serviceMessenger != null) {
				try {
					Message msg = Message.obtain(null, 2);
					msg.replyTo = replyMessenger;
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
				}
			}
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}
	
    /**
     * Passes one pipe-separated text line to the service under the key raw_data with code 5. The
     * order and chat buttons build lines that start with AN#. Nothing goes out unless bound and
     * connected, and a RemoteException is dropped.
     */
    private void sendRawData(String data) {
    	if (serviceBound) {
    		if (serviceMessenger != null) {
    			try {
    				Bundle bundle = new Bundle();
    				bundle.putString("raw_data", data);
    				Message msg = Message.obtain(null, 5);
    				msg.setData(bundle);
    				msg.replyTo = replyMessenger;
    				serviceMessenger.send(msg);
    			} catch (RemoteException e) {
    			}
    		}
    	}
    }
    
    /**
     * Sends code 46 with two strings built in the talk button's touch handler: the id pair under
     * fromto and the label pair under fromtoindicative.
     */
    private void sendFromTo(String fromto, String fromtoIndicative) {
    	if (serviceBound) {
    		if (serviceMessenger != null) {
    			try {
    				Bundle bundle = new Bundle();
    				bundle.putString("fromto", fromto);
    				bundle.putString("fromtoindicative", fromtoIndicative);
    				Message msg = Message.obtain(null, 46);
    				msg.setData(bundle);
    				msg.replyTo = replyMessenger;
    				serviceMessenger.send(msg);
    			} catch (RemoteException e) {
    			}
    		}
    	}
    }
    
    /**
     * Sends code 47 with voce=stop. It runs 500 ms after the talk button is released, on a
     * configuration change while talking, and on every pause.
     */
    private void sendVoceStop() {
    	if (serviceBound) {
    		if (serviceMessenger != null) {
    			try {
    				Bundle bundle = new Bundle();
    				bundle.putString("voce", "stop");
    				Message msg = Message.obtain(null, 47);
    				msg.setData(bundle);
    				msg.replyTo = replyMessenger;
    				serviceMessenger.send(msg);
    			} catch (RemoteException e) {
    			}
    		}
    	}
    }
    
    /**
     * Sends code 37 with clientDialog=CLOSE; the chat dialog sends it on reply, on close and on
     * cancel.
     */
    private void sendClientDialogClose() {
    	if (serviceBound) {
    		if (serviceMessenger != null) {
    			try {
    				Bundle bundle = new Bundle();
    				bundle.putString("clientDialog", "CLOSE");
    				Message msg = Message.obtain(null, 37);
    				msg.setData(bundle);
    				msg.replyTo = replyMessenger;
    				serviceMessenger.send(msg);
    			} catch (RemoteException e) {
    			}
    		}
    	}
    }
    
    /**
     * Carries the new work status in arg1 of code 16. The three status buttons send 1, 2 and 3,
     * and drop-off with no order sends 1. The colours change only when message 16 comes back.
     */
    private void sendStatus(int status) {
    	if (serviceBound) {
    		if (serviceMessenger != null) {
    			try {
    				Message msg = Message.obtain(null, 16, status, 0);
    				msg.replyTo = replyMessenger;
    				serviceMessenger.send(msg);
    			} catch (RemoteException e) {
    			}
    		}
    	}
    }
    
    /**
     * Carries the tracking flag in arg1 of code 54: 1 on start and resume, 0 on pause.
     */
    private void sendTracking(int tracking) {
    	if (serviceBound) {
    		if (serviceMessenger != null) {
    			try {
    				Message msg = Message.obtain(null, 54, tracking, 0);
    				msg.replyTo = replyMessenger;
    				serviceMessenger.send(msg);
    			} catch (RemoteException e) {
    			}
    		}
    	}
    }
	/**
	 * Wraps the binder in serviceMessenger and sends code 1 with replyTo, so the service gets
	 * replyMessenger as soon as the link is up. onServiceDisconnected nulls the messenger, and
	 * every send helper then stops until the next connection.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override 
		public void onServiceConnected(ComponentName className, IBinder binder) {
			serviceMessenger = new Messenger(binder);
			try {
				Message msg = Message.obtain(null, 1);
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
			}
		}
		@Override 
		public void onServiceDisconnected(ComponentName className) {
			serviceMessenger = null;
		}
	}; 
	
	private View.OnClickListener emptyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	/**
	 * Requires the whole string to match, not just a part of it. A bad pattern raises
	 * PatternSyntaxException and a null data string raises NullPointerException; both are
	 * RuntimeExceptions, so both give false. Example: "D1,15" matches \w{1,25},\w{1,25}, but
	 * "D1,15,2" does not because \w excludes the comma.
	 */
	private static boolean matchesPattern(String data, String pattern) {
		try {
			Pattern patternx = Pattern.compile(pattern);
			java.util.regex.Matcher matcher = patternx.matcher(data);
			if (matcher.matches()) {
				return true;
			} else {
				return false;
			}
		} catch (RuntimeException re) {
			return false;
		}
	}
	

	/**
	 * Exactly one of the three buttons gets a colour: 1 paints free green, 2 paints busy red, and
	 * any other value paints outside black. The other two buttons go grey.
	 */
	public void setStatusColors(int status) {

		if (status==1) {
			freeButton.setBackgroundResource(R.drawable.green_button);
			busyButton.setBackgroundResource(R.drawable.grey_button);
			outsideButton.setBackgroundResource(R.drawable.grey_button);	
		} else if (status==2) {	
			freeButton.setBackgroundResource(R.drawable.grey_button);
			busyButton.setBackgroundResource(R.drawable.red_button);
			outsideButton.setBackgroundResource(R.drawable.grey_button);	
		} else {	
			freeButton.setBackgroundResource(R.drawable.grey_button);
			busyButton.setBackgroundResource(R.drawable.grey_button);
			outsideButton.setBackgroundResource(R.drawable.black_button);	
		}		
	}
	
	/**
	 * Compares each label ignoring case and does not stop at the first hit, so with duplicate
	 * labels the last match wins. When the position changes, the spinner calls onItemSelected,
	 * which relabels the talk button and asks for the new interlocutor's status.
	 */
	public final void selectIndicative(String code) {
		if (!talking) {
			for (int i=0;i<indicatives.size();i++) {
				if (indicatives.get(i).equalsIgnoreCase(code)) {
					indicativeSpinner.setSelection(i, false);
				}
			}
		}
	}
	
	/**
	 * A title of "Dispecerat" shows the message in white; any other title shows it in yellow. An
	 * empty message hides the message line. idPair already holds two '|'-separated fields.
	 */
	public void showChatDialog(String title, String message, final String idPair) {
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.client_chat_dialog);
		dialog.setTitle(title);
		Log.v("PopIt", title+"="+message+"="+idPair+"=");
		TextView clientMsg = (TextView) dialog.findViewById(R.id.txtMsgFromClient);
		if (title.equalsIgnoreCase("Dispecerat")) {
			clientMsg.setTextColor(Color.WHITE);
		} else {
			clientMsg.setTextColor(Color.YELLOW);	
		}
		if (!message.equalsIgnoreCase("")) {
			clientMsg.setText(message);
			clientMsg.setVisibility(TextView.VISIBLE);
		} else {
			clientMsg.setText("");
			clientMsg.setVisibility(TextView.GONE);
		}
		
		TextView idPairText = (TextView) dialog.findViewById(R.id.txtIdComandaIdCid);
		idPairText.setText(idPair);
		Button replyButton = (Button) dialog.findViewById(R.id.dlgBtnRaspunde);
		// Sends only when the reply box holds non-blank text, and pipes in the reply become spaces
		// so the line keeps its field count. Example: idPair "812|0" and text "da|ok" send
		// AN#|10|812|0|da ok, then close the dialog and tell the service.
		replyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView) dialog.findViewById(R.id.txtRaspunsCatreClient);
				TextView idc = (TextView) dialog.findViewById(R.id.txtIdComandaIdCid);
				if (!isEmpty(tv)) {
					dialog.dismiss();
					sendRawData("AN#|10|"+idc.getText().toString()+"|"+tv.getText().toString().replace("|", " "));
					Toast.makeText(getBaseContext(), "Mesajul a fost trimis", Toast.LENGTH_SHORT).show();
					sendClientDialogClose();
				}
			}
		});
		Button closeButton = (Button) dialog.findViewById(R.id.dlgBtnInchide);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				sendClientDialogClose();
			}
		});
		
		// The three preset replies and the three time buttons each fill the reply box and then
		// reuse the reply button's click, so they go through the same blank check and send path.
		Button goodButton = (Button) dialog.findViewById(R.id.dlgBtnPredef1);
		goodButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView resp = (TextView) dialog.findViewById(R.id.txtRaspunsCatreClient);
				resp.setText("OK, receptionat");
				Button replyButton = (Button) dialog.findViewById(R.id.dlgBtnRaspunde);
				replyButton.performClick();
			}
		});
		Button gastButton = (Button) dialog.findViewById(R.id.dlgBtnPredef2);
		gastButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView resp = (TextView) dialog.findViewById(R.id.txtRaspunsCatreClient);
				resp.setText("Ajung in 2 minute");
				Button replyButton = (Button) dialog.findViewById(R.id.dlgBtnRaspunde);
				replyButton.performClick();
			}
		});
		Button badButton = (Button) dialog.findViewById(R.id.dlgBtnPredef3);
		badButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView resp = (TextView) dialog.findViewById(R.id.txtRaspunsCatreClient);
				resp.setText("Este aglomerat, ajung in 4-5 minute");
				Button replyButton = (Button) dialog.findViewById(R.id.dlgBtnRaspunde);
				replyButton.performClick();
			}
		});	
		Button time1Button = (Button) dialog.findViewById(R.id.dlgBtnTimp1);
		time1Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView resp = (TextView) dialog.findViewById(R.id.txtRaspunsCatreClient);
				resp.setText("3 minute");
				Button replyButton = (Button) dialog.findViewById(R.id.dlgBtnRaspunde);
				replyButton.performClick();
			}
		});		
		Button time2Button = (Button) dialog.findViewById(R.id.dlgBtnTimp2);
		time2Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView resp = (TextView) dialog.findViewById(R.id.txtRaspunsCatreClient);
				resp.setText("5 minute");
				Button replyButton = (Button) dialog.findViewById(R.id.dlgBtnRaspunde);
				replyButton.performClick();
			}
		});		
		Button time3Button = (Button) dialog.findViewById(R.id.dlgBtnTimp3);
		time3Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView resp = (TextView) dialog.findViewById(R.id.txtRaspunsCatreClient);
				resp.setText("7 minute");
				Button replyButton = (Button) dialog.findViewById(R.id.dlgBtnRaspunde);
				replyButton.performClick();
			}
		});	
		// Toggles each of the three preset buttons on its own between GONE and VISIBLE, so one tap
		// shows or hides the whole set when they start alike.
		Button showButton = (Button) dialog.findViewById(R.id.dlgBtnShowPredefinite);
		showButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Button b1 = (Button) dialog.findViewById(R.id.dlgBtnPredef1);
				if (b1.getVisibility()==Button.GONE) {
					b1.setVisibility(Button.VISIBLE);
				} else {
					b1.setVisibility(Button.GONE);
				}
				Button b2 = (Button) dialog.findViewById(R.id.dlgBtnPredef2);
				if (b2.getVisibility()==Button.GONE) {
					b2.setVisibility(Button.VISIBLE);
				} else {
					b2.setVisibility(Button.GONE);
				}
				Button b3 = (Button) dialog.findViewById(R.id.dlgBtnPredef3);
				if (b3.getVisibility()==Button.GONE) {
					b3.setVisibility(Button.VISIBLE);
				} else {
					b3.setVisibility(Button.GONE);
				}
			}
		});	
		// Back or an outside touch also tells the service the dialog closed, the same as the close
		// button does.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				sendClientDialogClose();
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Shows or hides the three status buttons together; message 12 shows them only while the order
	 * list is empty.
	 */
	public void setStatusButtonsVisible(boolean adev, int statusdelucru) {

		if (adev) {
			freeButton.setVisibility(Button.VISIBLE);
			busyButton.setVisibility(Button.VISIBLE);
			outsideButton.setVisibility(Button.VISIBLE);
		} else {
			freeButton.setVisibility(Button.GONE);
			busyButton.setVisibility(Button.GONE);
			outsideButton.setVisibility(Button.GONE);
		}
	}
	
	
	/**
	 * Takes the first entry whose code equals the argument, ignoring case. On its first mark it
	 * adds the argument to the spinner list as typed. It returns true only when an entry matched;
	 * before dispatcherReady it returns false. Example: entry D1 with count 0 and a call with "d1"
	 * add "d1", set count 1, and a later call adds nothing.
	 */
	public final boolean markIndicative(String code, boolean force) {
		boolean marked=false;
		if (dispatcherReady) { 
			for (int i=0;i<allIndicatives.size();i++) {
				if (allIndicatives.get(i).getCode().equalsIgnoreCase(code)) {
					//am gasit indicativul
					if (allIndicatives.get(i).getCount()==0) {
						//indicativul nu exista in lista
						indicatives.add(code);
					}
					allIndicatives.get(i).setCount(1);
					marked = true;
					// The spinner selection moves only when force is set and the entry's id
					// starts with "U" (either case).
					if (allIndicatives.get(i).getId().substring(0, 1).equalsIgnoreCase("U")) {
						if (force) {
							selectIndicative(allIndicatives.get(i).getCode());
						}
					}
					
					break;
				}
			}
			// Runs even when nothing matched. The adapter already exists here because message 48
			// builds it before it sets dispatcherReady.
			indicativeAdapter.notifyDataSetChanged();
		}
		return marked;
	}
    
    @Override
    protected void onDestroy() {
    	// running=false lets the refresh thread end. Any error from unbinding is swallowed, so the
    	// sound pool is still released and the notification with id 31337 is still cancelled.
    	super.onDestroy();
    	running=false;
    	Log.v("onDestroy", "se face destroy : "+this);
    	try {
    		unbindTaxiService();
    	} catch (Throwable t) {
    		
    	}
    	soundPool.release();
    	soundPool=null;
    	notificationManager.cancel(31337);
    }
    
    /**
     * Stops the stream this method last started. It plays again only for id 1, at full volume with
     * no loop and normal rate; any other id only stops the click.
     */
    public void playSound(int id)
    {
       soundPool.stop(soundStreamId);
       if (id == 1) {
    	   soundStreamId=soundPool.play(id, 1.0f, 1.0f, 1, 0, 1.0f);
       }
    }
    
    
    /**
     * Each call uses its own player, which is started when prepared and released on completion.
     * A player whose file does not load is released; the error is otherwise ignored.
     */
    public final void playAudio(String audioFile) {
    	MediaPlayer player = new MediaPlayer();
    	player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    	     public void onCompletion(MediaPlayer mp) {
    	    	mp.reset();
    	        mp.release();
    	    }
    	});
    	player.setOnPreparedListener(new OnPreparedListener(){

    	    @Override
    	    public void onPrepared(MediaPlayer mp) {
    	        mp.start();
    	    }

    	});
    	
    	// tmpDataDir comes from message 45. Example: a dispatcher named X and audioFile "a.mp3"
    	// read <external storage>/X-files/tmpdata/a.mp3.
    	String fname=tmpDataDir+"/"+audioFile;
    	try {
    	    player.setDataSource(fname);
    	    player.prepareAsync();
    	} catch (Exception e) {
    	    player.release();
       	}
        	
    }
    
    /**
     * Posts curLat, curLon and the key as x to the stations page on the web_info_address host.
     * Without authentication it loads a local red notice instead. Either way it opens a cancelable
     * spinner, which onPageFinished of the client set in onCreate closes.
     */
    public void loadStations() {
    	if (authenticated) {
    		String postData="curLat="+curLat+"&curLon="+curLon+"&x="+secretKey;
    		stationsWebView.clearView();
    		stationsWebView.postUrl("https://"+getResources().getString(R.string.web_info_address)+"/android_get_listastatii.php", EncodingUtils.getBytes(postData, "BASE64"));
    		progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
    		progressDialog.setCancelable(true);
    	} else {
    		progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
    		progressDialog.setCancelable(true);
    		stationsWebView.loadData("<center><font color='red'>Nu sunteti autentificat</font></center>", "text/html", "UTF-8");
    	}
    	
    }
    
    /**
     * Same flow as loadStations, for the status page in the second WebView.
     */
    public void loadStatus() {
    	if (authenticated) {
    		String postData="curLat="+curLat+"&curLon="+curLon+"&x="+secretKey;
    		statusWebView.clearView();
    		statusWebView.postUrl("https://"+getResources().getString(R.string.web_info_address)+"/android_get_status.php", EncodingUtils.getBytes(postData, "BASE64"));
    		progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
    		progressDialog.setCancelable(true);
    	} else {
    		progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
    		progressDialog.setCancelable(true);
    		statusWebView.loadData("<center><font color='red'>Nu sunteti autentificat</font></center>", "text/html", "UTF-8");
    	}
    	
    }
    
    @Override
    public void onBackPressed() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("Inchideti aplicatia?").setCancelable(false)
    	    	.setPositiveButton("Da", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        		stopService(new Intent(MainActivity.this,TaxiService.class));
		        		unbindTaxiService();
		        		finish();
		           }
    	    	})
    	    	.setNegativeButton("Nu", null)
    	    	.show();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (talking) {
	    	talking=false;
	    	talkButton.setBackgroundResource(R.drawable.green_button);
	    	new Handler().postDelayed(new Runnable() {
	            @Override public void run() {
	            	sendVoceStop();			
	            }
	    	}, 500);
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appName = getString(R.string.app_name);
		// The accept_style resource must hold an integer; otherwise parseInt throws and onCreate
		// fails.
		acceptStyle = Integer.parseInt(getString(R.string.accept_style));
		
		// Volume keys then control the music stream, the stream playAudio and the SoundPool use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		// Tabs get tags tag1 to tag4 at indices 0 to 3. onTabChanged, the tab click listeners and
		// message 19 all rely on this order.
		TabHost.TabSpec spec1 = tabHost.newTabSpec("tag1");
		spec1.setContent(R.id.tab1);
		spec1.setIndicator("DISP");
		tabHost.addTab(spec1);
		TabHost.TabSpec spec2 = tabHost.newTabSpec("tag2");
		spec2.setContent(R.id.tab2);
		spec2.setIndicator("STATII");
		tabHost.addTab(spec2);
		TabHost.TabSpec spec3 = tabHost.newTabSpec("tag3");
		spec3.setContent(R.id.tab3);
		spec3.setIndicator("VOCE");
		tabHost.addTab(spec3);
		TabHost.TabSpec spec4 = tabHost.newTabSpec("tag4");
		spec4.setContent(R.id.tab4);
		spec4.setIndicator("STATUS");
		tabHost.addTab(spec4);
		// Below HONEYCOMB each tab is forced to 55 pixels high. On every version each label is
		// centred, kept on one line and drawn white.
		int height = 55;
        for(int i=0;i<tabHost.getTabWidget().getTabCount();i++){
            View v = tabHost.getTabWidget().getChildTabViewAt(i);

            if(v != null)
            {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) v.getLayoutParams().height = height;
                View label = v.findViewById(android.R.id.title);
                if(label instanceof TextView)
                {
                    ((TextView)label).setGravity(Gravity.CENTER);
                    ((TextView)label).setSingleLine(true);
                    label.getLayoutParams().height = LayoutParams.MATCH_PARENT;
                    label.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                    ((TextView)label).setTextColor(Color.WHITE);
                }
            }
        }
        // The voice tab's title is kept so it can be recoloured: red when a voice message comes
        // in, white when the tab is opened.
        voiceTabTitle = ((TextView) tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title));
        // Allows two streams at once. Only the click sound is loaded, and its id is stored under
        // key 1.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap<Integer, Integer>();
        soundIds.put(1, soundPool.load(this, R.raw.click, 1));
        // TabHost ignores setCurrentTab for the tab already shown, so onTabChanged does not fire
        // on a re-tap. This listener reloads the status page only when its tab is already active;
        // otherwise the tab change triggers the load, so no page loads twice.
        tabHost.getTabWidget().getChildAt(3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (statusTabActive==1) {
					loadStatus();
				}
				tabHost.setCurrentTab(3);
			}
        });
        // Same re-tap rule as the status tab, for the stations page.
        tabHost.getTabWidget().getChildAt(1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stationsTabActive==1) {
					loadStations();
				}
				tabHost.setCurrentTab(1);
			}
        });
        // Re-tapping the open voice tab asks for the selected interlocutor's status with code 49.
        // Switching to it from another tab leaves that query to onTabChanged, because
        // voiceTabActive is still 0 at this point.
        tabHost.getTabWidget().getChildAt(2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (indicativeSent && indicatives.size()>0) {
					if (voiceTabActive==1) {	
					sendExtra("gidstatus", findId(indicativeSpinner.getSelectedItem().toString()),49);
					interlocutorStatusText.setText("---");
					interlocutorStatusText.setTextColor(Color.WHITE);
					}
				}
				tabHost.setCurrentTab(2);
				voiceTabTitle.setTextColor(Color.WHITE);
			}
        });
        // Clears all three active flags and sets only the one for the new tab, so the click
        // listeners can tell a re-tap from a change. Opening the order tab redraws the list.
        tabHost.setOnTabChangedListener(new OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabid) {
				stationsTabActive=0;
				voiceTabActive=0;
				statusTabActive=0;
				if (tabid.equals("tag2")) {
					loadStations();
					stationsTabActive=1;
				}
				if (tabid.equals("tag4")) {
					loadStatus();
					statusTabActive=1;
				}
				if (tabid.equals("tag1")) {
					commandsAdapter.notifyDataSetChanged();
				}
				if (tabid.equals("tag3")) {
					//Tab Vorbire activ
					if (indicativeSent && indicatives.size()>0 && indicativeSpinner.getAdapter().getCount()>0 && indicativeSpinner.getSelectedItem()!=null) {
						sendExtra("gidstatus", findId(indicativeSpinner.getSelectedItem().toString()),49);
						interlocutorStatusText.setText("---");
						interlocutorStatusText.setTextColor(Color.WHITE);
					}
					voiceTabActive=1;
					indicativeSent=true;
					voiceTabTitle.setTextColor(Color.WHITE);
				}

			}
		});
		
		// hasGps is set when any provider is named gps, ignoring case. The prompt appears only on
		// such a device while that provider is off.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String prov : locationManager.getAllProviders()) {
			if (prov.equalsIgnoreCase("gps")) {
				hasGps=true;
			}
		}
		if (hasGps && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showGpsDialog("Localizarea GPS nu este activa, activati acum?");
		}
		
		statusText = (TextView) findViewById(R.id.textStatus);
		interlocutorStatusText = (TextView) findViewById(R.id.textStatusInterlocutor);
		playing1Text = (TextView) findViewById(R.id.textVocePlaying1);
		playing2Text = (TextView) findViewById(R.id.textVocePlaying2);
		historyText = (TextView) findViewById(R.id.textIstoric);
		zoneText = (TextView) findViewById(R.id.textStatus1);
		rawDataText = (TextView) findViewById(R.id.textRawData);
		// Forces a fresh post of the stations page, whichever tab is active.
		refreshStatusButton = (Button) findViewById(R.id.btnRefreshStatii);
		refreshStatusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				loadStations();
			}
		});
		mapButton = (Button) findViewById(R.id.btnHarta);
		mapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens MapViewActivity on top of this screen.
				Intent b = new Intent(getApplicationContext(), MapViewActivity.class);
				startActivity(b);
			}
		});
		
		voiceEntries = new ArrayList<HistoryItem>();
		allIndicatives = new ArrayList<IndicativeEntry>();
		voiceAdapter = new VoiceHistoryAdapter(this,voiceEntries);
		ListView vl = (ListView) findViewById(R.id.vocelistview);
		vl.setAdapter(voiceAdapter);
		indicativeSpinner = (Spinner) findViewById(R.id.indicative_spinner);
		// Each selection relabels the talk button, asks for the chosen interlocutor's status with
		// code 49 and resets the status text to "---" until message 52 answers.
		indicativeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				talkButton.setText("Vorbeste cu "+parent.getItemAtPosition(position).toString());
				sendExtra("gidstatus", findId(parent.getItemAtPosition(position).toString()),49);
				interlocutorStatusText.setText("---");
				interlocutorStatusText.setTextColor(Color.WHITE);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}	
		});
		voiceIndicativeEdit = (EditText) findViewById(R.id.editIndicativVoce);
		// TYPE_NULL keeps the system keyboard closed, so a code is entered only with the keypad
		// buttons below, each of which appends one character.
		voiceIndicativeEdit.setInputType(InputType.TYPE_NULL);
		voiceIndicativeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

		    @Override
		    public void onFocusChange(View view, boolean hasFocus) {
		    }
		});
		addToSpinnerButton = (ImageButton) findViewById(R.id.btnAddToSpinner);
		// Swaps the spinner and this button for the keypad.
		addToSpinnerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setInputVisible(true);
			}
		});
		
		// Every keypad key clears focus and then appends its character to the end of the current
		// text.
		keyButton1 = (Button) findViewById(R.id.btnKV1);
		keyButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				voiceIndicativeEdit.setText(voiceIndicativeEdit.getText()+"1");
			}
		});
		
		keyButton2 = (Button) findViewById(R.id.btnKV2);
		keyButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				voiceIndicativeEdit.setText(voiceIndicativeEdit.getText()+"2");
			}
		});
		
		keyButton3 = (Button) findViewById(R.id.btnKV3);
		keyButton3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				voiceIndicativeEdit.setText(voiceIndicativeEdit.getText()+"3");
			}
		});
		
		keyButton4 = (Button) findViewById(R.id.btnKV4);
		keyButton4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				voiceIndicativeEdit.setText(voiceIndicativeEdit.getText()+"4");
			}
		});
		
		keyButton5 = (Button) findViewById(R.id.btnKV5);
		keyButton5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				voiceIndicativeEdit.setText(voiceIndicativeEdit.getText()+"5");
			}
		});
		
		keyButton6 = (Button) findViewById(R.id.btnKV6);
		keyButton6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				voiceIndicativeEdit.setText(voiceIndicativeEdit.getText()+"6");
			}
		});
		
		keyButton7 = (Button) findViewById(R.id.btnKV7);
		keyButton7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				voiceIndicativeEdit.setText(voiceIndicativeEdit.getText()+"7");
			}
		});
		
		keyButton8 = (Button) findViewById(R.id.btnKV8);
		keyButton8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				voiceIndicativeEdit.setText(voiceIndicativeEdit.getText()+"8");
			}
		});
		
		keyButton9 = (Button) findViewById(R.id.btnKV9);
		keyButton9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				voiceIndicativeEdit.setText(voiceIndicativeEdit.getText()+"9");
			}
		});
		
		keyButton0 = (Button) findViewById(R.id.btnKV0);
		keyButton0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				voiceIndicativeEdit.setText(voiceIndicativeEdit.getText()+"0");
			}
		});
		
		keyVButton = (Button) findViewById(R.id.btnKVV);
		keyVButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				voiceIndicativeEdit.setText(voiceIndicativeEdit.getText()+"V");
			}
		});
		
		keyOkButton = (Button) findViewById(R.id.btnKOK);
		// Accepts the code only when markIndicative finds it; the code is then selected, the field
		// is cleared and the keypad is hidden. An unknown code leaves the keypad open with its
		// text.
		keyOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				if (markIndicative(voiceIndicativeEdit.getText().toString(), true)) {
					selectIndicative(voiceIndicativeEdit.getText().toString());
					voiceIndicativeEdit.setText("");
					setInputVisible(false);
				}
			}
		});
		
		// Hides the keypad and discards the typed text.
		keyHideButton = (Button) findViewById(R.id.btnKHide);
		keyHideButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				setInputVisible(false);
				voiceIndicativeEdit.setText("");
			}
		});
		
		// Clears the typed text and keeps the keypad open.
		keyClearButton = (Button) findViewById(R.id.btnKClear);
		keyClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceIndicativeEdit.clearFocus();
				voiceIndicativeEdit.setText("");
			}
		});		
		
		// The header and footer also take list positions, so updateRowButtons adds one to an
		// order's index to reach its child view.
		commandsList = (ListView) findViewById(R.id.listView1);
		headerView = this.getLayoutInflater().inflate(R.layout.listview_header_row, null);
		footerView = this.getLayoutInflater().inflate(R.layout.listview_footer_row, null);
		commandsList.addHeaderView(headerView);
		commandsList.addFooterView(footerView);
		
		// The keypad starts hidden, with the spinner and the add button shown in its place.
		setInputVisible(false);
		
		talkButton = (Button) findViewById(R.id.btnVoceTalk);
		// Disabled until message 48, or a connect after it, enables the button. A disabled view
		// does not pass touches to its OnTouchListener.
		talkButton.setEnabled(false);
		// A press starts a call only when the spinner has items. A release always ends the call,
		// with the stop message 500 ms later. Returning true consumes every event, so no click
		// handling runs.
		talkButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
			         // PRESSED
					if (indicativeSpinner.getAdapter().getCount()>0) {
						talking=true;
						// The target pair is the dispatcher code, '-', and findId of the
						// selected label. Example: dispatcherCode "7" and findId result "15"
						// give "7-15".
						sendFromTo(dispatcherCode+"-"+findId(indicativeSpinner.getSelectedItem().toString()), indicative+"-"+indicativeSpinner.getSelectedItem().toString());
						talkButton.setBackgroundResource(R.drawable.red_button);
						sendExtra("gidstatus", findId(indicativeSpinner.getSelectedItem().toString()),49);
						interlocutorStatusText.setText("---");
						interlocutorStatusText.setTextColor(Color.WHITE);
					}
			    } else if (event.getAction() == MotionEvent.ACTION_UP) {
			         // RELEASED
			    	 talking=false;
			    	 talkButton.setBackgroundResource(R.drawable.green_button);
			    	 new Handler().postDelayed(new Runnable() {
			             @Override public void run() {
			            	 sendVoceStop();			
			             }
			    	 }, 500);
			    }
				return true;
			}
		});
		
		stationsWebView = (WebView) findViewById(R.id.webView1);
		stationsWebView.setWebViewClient(new WebViewClient());
		stationsWebView.setBackgroundColor(Color.BLACK);
		// From GINGERBREAD_MR1 on, long clicks are consumed and turned off, so long presses on the
		// page do nothing.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1) {
			stationsWebView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
				    return true;
				}
			});
			stationsWebView.setLongClickable(false);
		}
		
		statusWebView = (WebView) findViewById(R.id.webView2);
		statusWebView.setWebViewClient(new WebViewClient());
		statusWebView.setBackgroundColor(Color.BLACK);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1) {
			statusWebView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
				    return true;
				}
			});
			statusWebView.setLongClickable(false);
		}
		
		
		// Replaces the plain client set above. Any finished load closes the progress spinner, and
		// a load error replaces the page with a notice to check the connection.
		stationsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog.isShowing()) {
                	progressDialog.dismiss();
           	 	}
            }
   
            @Override
            public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
          	  stationsWebView.clearView();
          	  stationsWebView.loadData("<center><font color='red'>Verificati conexiunea la Internet</font></center>", "text/html", "UTF-8");
            }
          
        });	
		
		// Same handling for the status WebView.
		statusWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog.isShowing()) {
                	progressDialog.dismiss();
           	 	}
            }
   
            @Override
            public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
          	  statusWebView.clearView();
          	  statusWebView.loadData("<center><font color='red'>Verificati conexiunea la Internet</font></center>", "text/html", "UTF-8");
            }
          
        });	
		
		// The adapter wraps displayedComenzi itself, so message 12 changes that list in place and
		// then notifies the adapter.
		displayedComenzi = new ArrayList<Comanda>();
		receivedComenzi = new ArrayList<Comanda>();
		allComenzi = new ArrayList<Comanda>();
		commandsAdapter = new ComandaAdapter(this, R.layout.listview_item_row, displayedComenzi);
		
		// Each status button acts only while connected; the new colour comes from the service's
		// message 16, not from the click.
		freeButton = (Button) findViewById(R.id.btnLiber);
		freeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (connected) {
			         sendStatus(1);
				}
			}
		});
		busyButton = (Button) findViewById(R.id.btnOcupat);
		busyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (connected) {
			         sendStatus(2);
				}
			}
		});
		
		outsideButton = (Button) findViewById(R.id.btnAfara);
		outsideButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (connected) {
			         sendStatus(3);
				}
			}
		});
		
		// A hold of more than 5000 ms, ended by UP or CANCEL, opens PrefActivity; shorter presses
		// do nothing. Every event is consumed.
		zoneText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownTime = System.currentTimeMillis();
			    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			    	long timeElapsed = System.currentTimeMillis() - touchDownTime;
			    	if (timeElapsed>5000) {
			    		Intent p = new Intent(getApplicationContext(), PrefActivity.class);
			    		startActivity(p);
			    	}
			    }
				return true;
			}
		});
		
		commandsList.setAdapter(commandsAdapter);

		// The status buttons stay hidden until the first order list arrives.
		setStatusButtonsVisible(false, statusDelucru);
		
		// pentru startare serviciu
		startTaxiService();
		Log.v("onCreate", "CREATE");
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Posts updateRowButtons to the UI thread once a second until running is false, so the
		// list views are touched only on that thread.
		new Thread(){
			@Override
            public void run(){
				while (running) {
					runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
							updateRowButtons();
				        }
				   });
				   try {
					   Thread.sleep(1000);
				   } catch (Exception e) {
				   }
				}
			}
		}.start();
		// The voice controls stay hidden until message 11 brings an indicative.
		setDispatchVisible(false);
	}

	/**
	 * True for text that is empty or only whitespace.
	 */
	private boolean isEmpty(TextView et){
	    if(et.getText().toString().trim().length() > 0)
	        return false;     
	    return true;
	}
	
	/**
	 * Showing brings back only the spinner, the add and talk buttons and the status texts; the
	 * keypad keeps its state under setInputVisible, and the playing texts under message 51. Hiding
	 * also hides the keypad and the playing texts.
	 */
	private void setDispatchVisible(boolean vis) {
		int vi=0;
		if (vis) { 
			vi=Button.VISIBLE;
		} else {
			vi=Button.GONE;
		}
		addToSpinnerButton.setVisibility(vi);
		indicativeSpinner.setVisibility(vi);
		talkButton.setVisibility(vi);
		interlocutorStatusText.setVisibility(vi);
		historyText.setVisibility(vi);
		if (!vis) {
			playing1Text.setVisibility(vi);
			playing2Text.setVisibility(vi);
			voiceIndicativeEdit.setVisibility(vi);
			keyButton0.setVisibility(vi);
			keyButton1.setVisibility(vi);
			keyButton2.setVisibility(vi);
			keyButton3.setVisibility(vi);
			keyButton4.setVisibility(vi);
			keyButton5.setVisibility(vi);
			keyButton6.setVisibility(vi);
			keyButton7.setVisibility(vi);
			keyButton8.setVisibility(vi);
			keyButton9.setVisibility(vi);
			keyVButton.setVisibility(vi);
			keyOkButton.setVisibility(vi);
			keyClearButton.setVisibility(vi);
			keyHideButton.setVisibility(vi);
		}

	}

	/**
	 * The keypad and the spinner swap places: when vis is true the keypad, field and keys show
	 * while the spinner and add button hide, and the reverse when vis is false.
	 */
	private void setInputVisible(boolean vis) {
		int vi=View.GONE;
		if (vis) { 
			vi=View.VISIBLE;
		}
		addToSpinnerButton.setVisibility(vi==View.VISIBLE?View.GONE:View.VISIBLE);
		indicativeSpinner.setVisibility(vi==View.VISIBLE?View.GONE:View.VISIBLE);
		voiceIndicativeEdit.setVisibility(vi);
		keyButton0.setVisibility(vi);
		keyButton1.setVisibility(vi);
		keyButton2.setVisibility(vi);
		keyButton3.setVisibility(vi);
		keyButton4.setVisibility(vi);
		keyButton5.setVisibility(vi);
		keyButton6.setVisibility(vi);
		keyButton7.setVisibility(vi);
		keyButton8.setVisibility(vi);
		keyButton9.setVisibility(vi);
		keyVButton.setVisibility(vi);
		keyOkButton.setVisibility(vi);
		keyClearButton.setVisibility(vi);
		keyHideButton.setVisibility(vi);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.v("onStart", "START");
		// Until onServiceConnected runs, sendTracking drops this message.
		sendTracking(1);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("onStop", "STOP");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Turns tracking off and ends any voice exchange whenever the screen loses the foreground.
		sendTracking(0);
   	 	sendVoceStop();			
	}

	@Override
	protected void onResume() {
		super.onResume();
		sendTracking(1);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v("onRestart", "RESTART");
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_settings:
				startActivity(new Intent(this,PrefActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Row adapter for the order list. It binds each row from displayedComenzi and chooses buttons
	 * by the order's status and acceptStyle.
	 */
	public class ComandaAdapter extends ArrayAdapter<Comanda> {
		int layoutResourceId;
	    Context context;
	    private ArrayList<Comanda> items;

		public ComandaAdapter(Context context, int layoutResourceId, ArrayList<Comanda> items) {
			super(context, layoutResourceId, items);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row=convertView;
			ComandaHolder holder=null;
			
			// Views are found and listeners attached only when a row is first inflated; recycled
			// rows reuse the holder stored as the tag.
			if(row==null) {
				LayoutInflater  inflater=((Activity)context).getLayoutInflater();
				row=inflater.inflate(layoutResourceId, parent,false);
				holder = new ComandaHolder();
				holder.titleText=(TextView)row.findViewById(R.id.txtTitle);
				holder.accept1Button=(Button)row.findViewById(R.id.btnAccept);
				holder.accept2Button=(Button)row.findViewById(R.id.btnAccept1);
				holder.accept3Button=(Button)row.findViewById(R.id.btnAccept2);
				holder.accept4Button=(Button)row.findViewById(R.id.btnAccept3);
				holder.refuzButton=(Button)row.findViewById(R.id.btnRefuz);
				holder.refuz2Button=(Button)row.findViewById(R.id.btnRefuz2);
				holder.imbarcareButton=(Button)row.findViewById(R.id.btnImbarcare);
				holder.debarcareButton=(Button)row.findViewById(R.id.btnDebarcare);
				holder.chatButton=(Button)row.findViewById(R.id.btnChat);
				holder.callbackButton=(Button)row.findViewById(R.id.btnCallback);
				holder.navigationButton = (Button) row.findViewById(R.id.btnGoogleNavigation);
				holder.osmandButton = (Button) row.findViewById(R.id.btnOsmand);
				holder.serverResponseText=(TextView)row.findViewById(R.id.txtServerResponse);
				holder.rowProgressBar = (ProgressBar) row.findViewById(R.id.progressbar_Horizontal);
				row.setTag(holder);
				// Listeners read capturedHolder.position when clicked, and getView updates that
				// field on every bind, so a recycled row always acts on the order it currently
				// shows.
				final ComandaHolder capturedHolder = holder;
				// Marks the order as waiting locally, so the row shows "Asteptati...", then sends
				// code 42 with the row index and an accept line. The last field of that line is 3
				// for the first two accept buttons, 6 for the third and 10 for the fourth.
				holder.accept1Button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (connected) {
							playSound(1);
							displayedComenzi.get(capturedHolder.position).status="asteptare";
							displayedComenzi.get(capturedHolder.position).startTime=0;
							if (serviceBound) {
								if (serviceMessenger != null) {
									try {
										Message msg = Message.obtain(null, 42, capturedHolder.position, 0);
										msg.replyTo = replyMessenger;
										serviceMessenger.send(msg);
									} catch (RemoteException e) {
									}
								}
							}
							// Example: orderId 812 sends AN#|6|812|1|3.
							sendRawData("AN#|6|"+displayedComenzi.get(capturedHolder.position).orderId+"|1|3");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									commandsAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				});
				holder.accept2Button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (connected) {
							playSound(1);
							displayedComenzi.get(capturedHolder.position).status="asteptare";
							displayedComenzi.get(capturedHolder.position).startTime=0;
							if (serviceBound) {
								if (serviceMessenger != null) {
									try {
										Message msg = Message.obtain(null, 42, capturedHolder.position, 0);
										msg.replyTo = replyMessenger;
										serviceMessenger.send(msg);
									} catch (RemoteException e) {
									}
								}
							}
							sendRawData("AN#|6|"+displayedComenzi.get(capturedHolder.position).orderId+"|1|3");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									commandsAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				});
				holder.accept3Button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (connected) {
							playSound(1);
							displayedComenzi.get(capturedHolder.position).status="asteptare";
							displayedComenzi.get(capturedHolder.position).startTime=0;
							if (serviceBound) {
								if (serviceMessenger != null) {
									try {
										Message msg = Message.obtain(null, 42, capturedHolder.position, 0);
										msg.replyTo = replyMessenger;
										serviceMessenger.send(msg);
									} catch (RemoteException e) {
									}
								}
							}
							sendRawData("AN#|6|"+displayedComenzi.get(capturedHolder.position).orderId+"|1|6");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									commandsAdapter.notifyDataSetChanged();
								}
							});
						}

					}
				});
				holder.accept4Button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (connected) {
							playSound(1);
							displayedComenzi.get(capturedHolder.position).status="asteptare";
							displayedComenzi.get(capturedHolder.position).startTime=0;
							if (serviceBound) {
								if (serviceMessenger != null) {
									try {
										Message msg = Message.obtain(null, 42, capturedHolder.position, 0);
										msg.replyTo = replyMessenger;
										serviceMessenger.send(msg);
									} catch (RemoteException e) {
									}
								}
							}
							sendRawData("AN#|6|"+displayedComenzi.get(capturedHolder.position).orderId+"|1|10");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									commandsAdapter.notifyDataSetChanged();
								}
							});
						}

					}
				});
				// Sends code 14 with the row index and a line ending in |2. The local status is
				// left unchanged, so the row changes only when the service sends a new list.
				holder.refuzButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (connected) {
							playSound(1);
							if (serviceBound) {
								if (serviceMessenger != null) {
									try {
										Message msg = Message.obtain(null, 14, capturedHolder.position, 0);
										msg.replyTo = replyMessenger;
										serviceMessenger.send(msg);
									} catch (RemoteException e) {
									}
								}
							}
							sendRawData("AN#|6|"+displayedComenzi.get(capturedHolder.position).orderId+"|2");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									commandsAdapter.notifyDataSetChanged();
								}
							});
						}

					}
				});
				holder.refuz2Button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (connected) {
							playSound(1);
							if (serviceBound) {
								if (serviceMessenger != null) {
									try {
										Message msg = Message.obtain(null, 14, capturedHolder.position, 0);
										msg.replyTo = replyMessenger;
										serviceMessenger.send(msg);
									} catch (RemoteException e) {
									}
								}
							}
							sendRawData("AN#|6|"+displayedComenzi.get(capturedHolder.position).orderId+"|2");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									commandsAdapter.notifyDataSetChanged();
								}
							});
						}

					}
				});
				// Acts only while connected and with trackingMode 1, sending the order number
				// under nrcomanda with code 22.
				holder.imbarcareButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (connected && trackingMode==1) {
							sendExtra("nrcomanda",String.valueOf(displayedComenzi.get(capturedHolder.position).orderId),22);
						}
					}
				});
				// With the same conditions, an ocupat_fara_comanda row sends work status 1; any
				// other row sends the order number with code 23.
				holder.debarcareButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (connected && trackingMode==1) {
							if (displayedComenzi.get(capturedHolder.position).status.equalsIgnoreCase("ocupat_fara_comanda")) {
					  			 sendStatus(1);
					  		} else {
								sendExtra("nrcomanda",String.valueOf(displayedComenzi.get(capturedHolder.position).orderId),23);
					  		}
						}
					}
				});
				holder.chatButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (connected) {
							// The chat id pair is the order id and 0, so for order 812 the reply
							// line carries 812|0.
							showChatDialog("Mesaj catre client", "", displayedComenzi.get(capturedHolder.position).orderId+"|0");
						}
					}
				});
				holder.callbackButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (connected) {
							// Asks before sending; Da sends the order number with code 56.
							showConfirmDialog("Doresti sa instiintam prin SMS clientul ca ai ajuns la locul de imbarcare?", String.valueOf(displayedComenzi.get(capturedHolder.position).orderId));
						}
					}
				});
				holder.navigationButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// navigationApp 2 and 3 pick other URI forms; 1 and any other value use
						// the first form. latitude and longitude fill the two coordinate slots of
						// each URI.
						String geoUri=null;
						if (navigationApp==1) {
							geoUri = "google.navigation:q=" + displayedComenzi.get(capturedHolder.position).latitude + "," + displayedComenzi.get(capturedHolder.position).longitude;
						} else if (navigationApp==2) {
							geoUri = "waze://?ll=" + displayedComenzi.get(capturedHolder.position).latitude + "," + displayedComenzi.get(capturedHolder.position).longitude+"&navigate=yes";
						} else if (navigationApp==3) {
							geoUri = "http://download.osmand.net/go?lat=" + displayedComenzi.get(capturedHolder.position).latitude + "&lon=" + displayedComenzi.get(capturedHolder.position).longitude+"&z=16";
						} else {
							geoUri = "google.navigation:q=" + displayedComenzi.get(capturedHolder.position).latitude + "," + displayedComenzi.get(capturedHolder.position).longitude;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
						// Starts the viewer only when some activity can handle the URI; otherwise
						// the click does nothing.
						boolean isIntentSafe = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
						if (isIntentSafe) {
						    startActivity(intent);
						}
					}
				});
				holder.osmandButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Builds a geo: URI centred on the order at zoom 17, with a query for the
						// same point, and opens it in a new task.
						String url = "geo:" + displayedComenzi.get(capturedHolder.position).latitude + "," + displayedComenzi.get(capturedHolder.position).longitude + "?z=17&q=" + displayedComenzi.get(capturedHolder.position).latitude + "," + displayedComenzi.get(capturedHolder.position).longitude;
						Intent match = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						match.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(match);
					}
				});
			} else {
				holder = (ComandaHolder)row.getTag();
			}
			// Stored on each bind so the listeners and the first-row checks below see the current
			// index.
			holder.position = position;
			Comanda comanda = displayedComenzi.get(position);
			holder.titleText.setText(comanda.address);
			// The bar's maximum is eta and its progress is remaining; updateRowButtons keeps the
			// progress current each second for the statuses that show the bar.
			holder.rowProgressBar.setMax(comanda.eta);
			holder.rowProgressBar.setProgress(comanda.remaining);
			
			// priceEstimate 1 draws the address yellow and, in boarding, shows the chat button; 2
			// shows the callback button.
			if (comanda.priceEstimate==1) {
				holder.titleText.setTextColor(Color.YELLOW);
			} else {
				holder.titleText.setTextColor(Color.WHITE);
			}

			// A new offer: the accept and refuse set chosen by acceptStyle and the countdown bar
			// are shown, and everything else is hidden.
			if (comanda.status.equalsIgnoreCase("accept_refuz")) {
					holder.serverResponseText.setVisibility(TextView.GONE);
					Log.v("acceptStyle", String.valueOf(acceptStyle));
					if (acceptStyle==1) {
						holder.accept1Button.setVisibility(Button.VISIBLE);
						holder.refuzButton.setVisibility(Button.VISIBLE);
						holder.accept2Button.setVisibility(Button.GONE);
						holder.accept3Button.setVisibility(Button.GONE);
						holder.accept4Button.setVisibility(Button.GONE);
						holder.refuz2Button.setVisibility(Button.GONE);
					} else if (acceptStyle==3) {
						holder.accept1Button.setVisibility(Button.GONE);
						holder.refuzButton.setVisibility(Button.GONE);
						holder.accept2Button.setVisibility(Button.VISIBLE);
						holder.accept3Button.setVisibility(Button.VISIBLE);
						holder.accept4Button.setVisibility(Button.VISIBLE);
						holder.refuz2Button.setVisibility(Button.VISIBLE);
					}
					holder.imbarcareButton.setVisibility(Button.GONE);
					holder.debarcareButton.setVisibility(Button.GONE);
					holder.chatButton.setVisibility(Button.GONE);
					holder.callbackButton.setVisibility(Button.GONE);
					holder.navigationButton.setVisibility(Button.GONE);
					holder.osmandButton.setVisibility(Button.GONE);
					holder.rowProgressBar.setVisibility(ProgressBar.VISIBLE);
					
			} else if (comanda.status.equalsIgnoreCase("asteptare")) {
					holder.serverResponseText.setText("Asteptati...");
					holder.serverResponseText.setTextColor(0xFF228B22);
					holder.serverResponseText.setVisibility(TextView.VISIBLE);
					holder.imbarcareButton.setVisibility(Button.GONE);
					holder.debarcareButton.setVisibility(Button.GONE);
					holder.chatButton.setVisibility(Button.GONE);
					holder.callbackButton.setVisibility(Button.GONE);
					if (acceptStyle==1) {
						holder.accept1Button.setVisibility(Button.GONE);
						holder.refuzButton.setVisibility(Button.GONE);
					} else if (acceptStyle==3) {
						holder.accept2Button.setVisibility(Button.GONE);
						holder.accept3Button.setVisibility(Button.GONE);
						holder.accept4Button.setVisibility(Button.GONE);
						holder.refuz2Button.setVisibility(Button.GONE);
					}
					holder.rowProgressBar.setVisibility(ProgressBar.GONE);
					holder.navigationButton.setVisibility(Button.GONE);
					holder.osmandButton.setVisibility(Button.GONE);
				} else if (comanda.status.equalsIgnoreCase("asteptare_cu_timeout")) {
						holder.serverResponseText.setText(comanda.notes);
						holder.serverResponseText.setTextColor(0xFF228B22);
						holder.serverResponseText.setVisibility(TextView.VISIBLE);
						holder.imbarcareButton.setVisibility(Button.GONE);
						holder.debarcareButton.setVisibility(Button.GONE);
						holder.chatButton.setVisibility(Button.GONE);
						holder.callbackButton.setVisibility(Button.GONE);
						if (acceptStyle==1) {
							holder.accept1Button.setVisibility(Button.GONE);
							holder.refuzButton.setVisibility(Button.GONE);
						} else if (acceptStyle==3) {
							holder.accept2Button.setVisibility(Button.GONE);
							holder.accept3Button.setVisibility(Button.GONE);
							holder.accept4Button.setVisibility(Button.GONE);
							holder.refuz2Button.setVisibility(Button.GONE);
						}
						holder.rowProgressBar.setVisibility(ProgressBar.GONE);
						holder.navigationButton.setVisibility(Button.VISIBLE);
						holder.osmandButton.setVisibility(Button.VISIBLE);
			} else if (comanda.status.equalsIgnoreCase("imbarcare")) {
					holder.serverResponseText.setText("");
					holder.serverResponseText.setVisibility(TextView.GONE);
					// Only the first order in the list gets a boarding button. The drop-off button
					// follows the same rule.
					if (holder.position == 0) {
						holder.imbarcareButton.setVisibility(Button.VISIBLE);
					} else {
						holder.imbarcareButton.setVisibility(Button.GONE);
					}
					if (comanda.priceEstimate==1) {
						holder.chatButton.setVisibility(Button.VISIBLE);
					} else {
						holder.chatButton.setVisibility(Button.GONE);
					}
					if (comanda.priceEstimate==2) {
						holder.callbackButton.setVisibility(Button.VISIBLE);
					} else {
						holder.callbackButton.setVisibility(Button.GONE);
					}
					if (comanda.active == 1 && comanda.completed == 0) {
						holder.callbackButton.setBackgroundResource(R.drawable.yellow_button);
						holder.callbackButton.setEnabled(true);
					} else {
						holder.callbackButton.setBackgroundResource(R.drawable.grey_button);
						holder.callbackButton.setEnabled(false);
					}
					holder.debarcareButton.setVisibility(Button.GONE);
					if (acceptStyle==1) {
						holder.accept1Button.setVisibility(Button.GONE);
						holder.refuzButton.setVisibility(Button.GONE);
					} else if (acceptStyle==3) {
						holder.accept2Button.setVisibility(Button.GONE);
						holder.accept3Button.setVisibility(Button.GONE);
						holder.accept4Button.setVisibility(Button.GONE);
						holder.refuz2Button.setVisibility(Button.GONE);
					}
					holder.rowProgressBar.setVisibility(ProgressBar.GONE);
					holder.navigationButton.setVisibility(Button.VISIBLE);
					holder.osmandButton.setVisibility(Button.VISIBLE);
			} else if (comanda.status.equalsIgnoreCase("debarcare")) {
					holder.serverResponseText.setText("");
					holder.serverResponseText.setVisibility(TextView.GONE);
					holder.imbarcareButton.setVisibility(Button.GONE);
					if (holder.position == 0) {
						holder.debarcareButton.setVisibility(Button.VISIBLE);
					} else {
						holder.debarcareButton.setVisibility(Button.GONE);
					}
					holder.chatButton.setVisibility(Button.GONE);
					holder.callbackButton.setVisibility(Button.GONE);
					if (acceptStyle==1) {
						holder.accept1Button.setVisibility(Button.GONE);
						holder.refuzButton.setVisibility(Button.GONE);
					} else if (acceptStyle==3) {
						holder.accept2Button.setVisibility(Button.GONE);
						holder.accept3Button.setVisibility(Button.GONE);
						holder.accept4Button.setVisibility(Button.GONE);
						holder.refuz2Button.setVisibility(Button.GONE);
					}
					holder.rowProgressBar.setVisibility(ProgressBar.GONE);
					holder.navigationButton.setVisibility(Button.GONE);
					holder.osmandButton.setVisibility(Button.GONE);
			} else if (comanda.status.equalsIgnoreCase("comanda_posibila")) {
					holder.serverResponseText.setText("");
					holder.serverResponseText.setVisibility(TextView.GONE);
					holder.imbarcareButton.setVisibility(Button.GONE);
					holder.debarcareButton.setVisibility(Button.GONE);
					holder.chatButton.setVisibility(Button.GONE);
					holder.callbackButton.setVisibility(Button.GONE);
					if (acceptStyle==1) {
						holder.accept1Button.setVisibility(Button.GONE);
						holder.refuzButton.setVisibility(Button.GONE);
					} else if (acceptStyle==3) {
						holder.accept2Button.setVisibility(Button.GONE);
						holder.accept3Button.setVisibility(Button.GONE);
						holder.accept4Button.setVisibility(Button.GONE);
						holder.refuz2Button.setVisibility(Button.GONE);
					}
					holder.rowProgressBar.setVisibility(ProgressBar.VISIBLE);
					holder.navigationButton.setVisibility(Button.GONE);
					holder.osmandButton.setVisibility(Button.GONE);
			} else if (comanda.status.equalsIgnoreCase("just_text")) {
					holder.serverResponseText.setText(comanda.notes);
					holder.serverResponseText.setTextColor(Color.RED);
					holder.serverResponseText.setVisibility(TextView.VISIBLE);
					holder.imbarcareButton.setVisibility(Button.GONE);
					holder.debarcareButton.setVisibility(Button.GONE);
					holder.chatButton.setVisibility(Button.GONE);
					holder.callbackButton.setVisibility(Button.GONE);
					if (acceptStyle==1) {
						holder.accept1Button.setVisibility(Button.GONE);
						holder.refuzButton.setVisibility(Button.GONE);
					} else if (acceptStyle==3) {
						holder.accept2Button.setVisibility(Button.GONE);
						holder.accept3Button.setVisibility(Button.GONE);
						holder.accept4Button.setVisibility(Button.GONE);
						holder.refuz2Button.setVisibility(Button.GONE);
					}
					holder.rowProgressBar.setVisibility(ProgressBar.VISIBLE);
					holder.navigationButton.setVisibility(Button.GONE);
					holder.osmandButton.setVisibility(Button.GONE);
			} else if (comanda.status.equalsIgnoreCase("ocupat_fara_comanda")) {
				holder.serverResponseText.setVisibility(TextView.GONE);
					holder.imbarcareButton.setVisibility(Button.GONE);
					holder.debarcareButton.setVisibility(Button.VISIBLE);
					holder.chatButton.setVisibility(Button.GONE);
					holder.callbackButton.setVisibility(Button.GONE);
					if (acceptStyle==1) {
						holder.accept1Button.setVisibility(Button.GONE);
						holder.refuzButton.setVisibility(Button.GONE);
					} else if (acceptStyle==3) {
						holder.accept2Button.setVisibility(Button.GONE);
						holder.accept3Button.setVisibility(Button.GONE);
						holder.accept4Button.setVisibility(Button.GONE);
						holder.refuz2Button.setVisibility(Button.GONE);
					}
					holder.rowProgressBar.setVisibility(ProgressBar.GONE);
					holder.navigationButton.setVisibility(Button.GONE);
					holder.osmandButton.setVisibility(Button.GONE);
			} else {
				holder.serverResponseText.setVisibility(TextView.GONE);
					holder.imbarcareButton.setVisibility(Button.GONE);
					holder.debarcareButton.setVisibility(Button.GONE);
					holder.chatButton.setVisibility(Button.GONE);
					holder.callbackButton.setVisibility(Button.GONE);
					if (acceptStyle==1) {
						holder.accept1Button.setVisibility(Button.GONE);
						holder.refuzButton.setVisibility(Button.GONE);
					} else if (acceptStyle==3) {
						holder.accept2Button.setVisibility(Button.GONE);
						holder.accept3Button.setVisibility(Button.GONE);
						holder.accept4Button.setVisibility(Button.GONE);
						holder.refuz2Button.setVisibility(Button.GONE);
					}
					holder.rowProgressBar.setVisibility(ProgressBar.GONE);
					holder.navigationButton.setVisibility(Button.GONE);
					holder.osmandButton.setVisibility(Button.GONE);
			}
			return row;
		}
		
		/**
		 * Caches a row's views so getView and the listeners avoid repeated lookups; position is
		 * the adapter index of the order currently bound.
		 */
		public class ComandaHolder
		{
			TextView titleText;
			TextView serverResponseText;
			Button accept1Button;
			Button accept2Button;
			Button accept3Button;
			Button accept4Button;
			Button refuzButton;
			Button refuz2Button;
			Button imbarcareButton;
			Button debarcareButton;
			Button chatButton;
			Button navigationButton;
			Button osmandButton;
			Button callbackButton;
			ProgressBar rowProgressBar;
			int position;
		}
	}
	
	/**
	 * Hex MD5 of the text's bytes in the platform charset: 16 bytes become 32 lowercase hex
	 * digits, high nibble first, so byte 0xA3 gives "a3". It returns null when MD5 is unavailable.
	 */
	private String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.reset();
	        digest.update(s.getBytes());
	        byte[] a = digest.digest();
	        int len = a.length;
	        StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) {
	            sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
	            sb.append(Character.forDigit(a[i] & 0x0f, 16));
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return null;
	}	
	
	
	/**
	 * Receives every reply from the service on the main thread; each case copies Bundle values
	 * into fields or updates views.
	 */
	class ServiceMessageHandler extends Handler { 
		@Override 
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3:
				case 18:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32: {
					// mesaje ignorate de activitate
					break;
				}
				case 4: {
					String rawData = msg.getData().getString("raw_data");
					rawDataText.setText(rawData);
					break;
				}
				case 6: {
					// Disconnecting disables and blackens the talk button and hides the voice
					// controls. Connecting enables the button only after the indicative list has
					// arrived.
					connected = msg.getData().getBoolean("connected");
					if (connected) {
						statusText.setText("Conectat");
						statusText.setTextColor(Color.GREEN);
						if (dispatcherReady) {
							talkButton.setBackgroundResource(R.drawable.green_button);
							talkButton.setEnabled(true);
						}
					} else {
						statusText.setText("Deconectat");
						statusText.setTextColor(Color.RED);
						talkButton.setBackgroundResource(R.drawable.black_button);
						talkButton.setEnabled(false);
						setDispatchVisible(false);
					}
					break;
				}
				case 7: {
					username = msg.getData().getString("username");
					break;
				}
				case 8: {
					password = msg.getData().getString("password");
					break;
				}
				case 9: {
					curLat = msg.getData().getString("curlat");
					break;
				}
				case 10: {
					curLon = msg.getData().getString("curlon");
					break;
				}
				case 11: {
					// A non-null indicative marks the driver authenticated and shows the voice
					// controls. While connected, the status line is rebuilt with the tracking
					// label and notificationRegime.
					indicative = msg.getData().getString("indicativ");
					if (indicative!=null) {
						authenticated = true;
						setDispatchVisible(true);
					}
					if (connected) {
						if (trackingMode==1) {
							trackingLabel="Tracking";
						} else {
							trackingLabel="";
						}
						statusText.setText("Conectat ("+indicative+") "+trackingLabel+" "+notificationRegime);
					}
					break;
				}
				case 12: {
					Bundle data = msg.getData();
					// Sets the class loader before the list is read, so the Comanda parcelables
					// can be recreated from the Bundle.
					data.setClassLoader(getClassLoader());
					receivedComenzi = data.getParcelableArrayList("comenzi_data");
		            commandsHash = "";
		            allComenzi.clear();
					for (int i=0;i<receivedComenzi.size();i++) {
						currentComanda = receivedComenzi.get(i);
						allComenzi.add(currentComanda);
			            // The key for one order is address, orderId, status, active and completed,
			            // concatenated. For example "Str. A", 812, "imbarcare", 1, 0 give "Str.
			            // A812imbarcare10", and a change in any of these fields changes the hash.
			            commandsHash += currentComanda.address + currentComanda.orderId + currentComanda.status+String.valueOf(currentComanda.active)+String.valueOf(currentComanda.completed); 
					}
					// lista afisata se reface doar cand s-a schimbat continutul
					if (!md5(commandsHash).equalsIgnoreCase(lastHash)) {
						displayedComenzi.clear();
						for (int i=0;i<receivedComenzi.size();i++) {
							currentComanda = receivedComenzi.get(i);
							displayedComenzi.add(currentComanda);
						}
						// The handler already runs on the UI thread, so runOnUiThread runs this
						// block at once; lastHash moves only after the redraw is requested.
						runOnUiThread(new Runnable() {
	   				        	@Override
	   				        	public void run() {
									commandsAdapter.notifyDataSetChanged();
									lastHash = md5(commandsHash);
	   				        	}
	   				    });
					}
					// The status buttons are visible only while there are no orders.
					if (receivedComenzi.size()==0) {
						setStatusButtonsVisible(true, statusDelucru);
					} else {
						setStatusButtonsVisible(false, statusDelucru);
					}
					break;
				}
				case 13: {
					badAuthMessage=msg.getData().getString("bad_auth");
					// The message from the service is read as HTML with clickable links and shown
					// large and yellow, and the stations refresh and map buttons are hidden.
					statusText.setText(Html.fromHtml("NU ESTI AUTENTIFICAT."+badAuthMessage));
					statusText.setMovementMethod(LinkMovementMethod.getInstance());
					statusText.setTextSize(20);
					statusText.setClickable(true);
					statusText.setTextColor(0xFFEBD917);
					refreshStatusButton.setVisibility(Button.GONE);
					mapButton.setVisibility(Button.GONE);
					break;
				}
				case 15: {
					secretKey = msg.getData().getString("secretkey");
					break;
				}
				case 16: {
					statusDelucru = msg.getData().getInt("statusdelucru");
					setStatusColors(statusDelucru);
					break;
				}
				case 17: {
					trackingMode = msg.getData().getInt("trackingmode");
					if (connected) {
						if (trackingMode==1) {
							trackingLabel="Tracking";
						} else {
							trackingLabel="";
						}
						statusText.setText("Conectat ("+indicative+") "+trackingLabel+" "+notificationRegime);
					}
					break;
				}
				case 19: {
					// Moves to the order tab only when the order tab or the stations tab is
					// showing, so the voice and status tabs are not interrupted.
					if (tabHost.getCurrentTab()<2) {
						tabHost.setCurrentTab(0);
					}
					break;
				}
				case 36: {
					String chatMsg = msg.getData().getString("chatMsg");
					// split takes a regex, so the pipe is escaped. Fields 5 and 6 become the title
					// and the message, and fields 2 and 3 the id pair, so the line needs at least
					// seven fields.
					String[] stringuri = chatMsg.split("\\|");
					showChatDialog(stringuri[5], stringuri[6], stringuri[2]+"|"+stringuri[3]);
					break;
				}
				case 38: {
					showUpdateDialog("Este disponibila o noua versiune a aplicatiei sofer, este recomandat sa faceti update.");
					break;
				}
				case 39: {
					String mesaj = msg.getData().getString("mesaj");
					Toast.makeText(getApplicationContext(),mesaj, Toast.LENGTH_SHORT).show();
					break;
				}
				case 40: {
					// The text must parse as an integer. Only 1 and 3 choose a button set in
					// getView.
					acceptStyle = Integer.parseInt(msg.getData().getString("acceptStyle"));
					break;
				}
				case 41: {
					String zonaTarifare = msg.getData().getString("zonatarifare");
					zoneText.setText(zonaTarifare);
					break;
				}
				case 43: {
					String voiceData = msg.getData().getString("voicedata");
					String[] stringuri = voiceData.split("\\|");
					// Removes the oldest entry once there are 100. This runs before the field
					// checks, so a rejected message also removes one entry.
					if (voiceEntries.size()>=100) {
						voiceEntries.remove(voiceEntries.size()-1);
					}
					// Both endpoints must be "word,word" with 1 to 25 word characters per part.
					// Example: "D1,15" splits to D1 and 15, and the second part is used as the
					// indicative label.
					if (matchesPattern(stringuri[2],"\\w{1,25},\\w{1,25}") && matchesPattern(stringuri[3],"\\w{1,25},\\w{1,25}")) {
						String[] from=stringuri[2].split(",");
						String[] to=stringuri[3].split(",");
						voiceEntries.add(0,new HistoryItem(from[0], from[1], to[0], to[1], 1, stringuri[4],msg.getData().getInt("voicedata_sens")));
						// voicedata_sens 0 marks the sender's label in the spinner without
						// selecting it and turns the voice tab title red.
						if (msg.getData().getInt("voicedata_sens")==0) {
							markIndicative(from[1], false);
							voiceTabTitle.setTextColor(Color.RED);
						}
						// A fifth field starting with U, in either case, also selects the sender
						// in the spinner.
						if (stringuri[4].substring(0,1).equalsIgnoreCase("U")) {
							selectIndicative(from[1]);
						}
						runOnUiThread(new Runnable() {
		   			        	@Override
		   			        	public void run() {
		   			        		voiceAdapter.notifyDataSetChanged();
		   			        	}
		   			    });
					}
					
					break;
				}
				case 45: {
					dispatcherName=msg.getData().getString("denumiredispecerat");
					// Audio files live under <external storage>/<name>-files/tmpdata; playAudio
					// reads from tmpDataDir.
					dataDir=Environment.getExternalStorageDirectory().getAbsolutePath();
					dataDir+="/"+dispatcherName+"-files";
					tmpDataDir=dataDir+"/tmpdata";
					break;
				}
				case 48: {
					String listaIndicative = msg.getData().getString("listaindicative");
					// The indicative list is taken only once, from the first message longer than
					// 10 characters. Entries are separated by '#', and each entry is "code,id".
					// Later lists are ignored while dispatcherReady stays true.
					if (listaIndicative!=null && listaIndicative.length()>10 && !dispatcherReady) {
						allIndicatives.clear();
						String[] indic = listaIndicative.split("#");
						for (int i=0;i<indic.length;i++) {
							String[] stringuri = indic[i].split(",");
							if (stringuri[0].substring(0, 1).equalsIgnoreCase("G")) {
								allIndicatives.add(new IndicativeEntry(stringuri[0], stringuri[1], 0));
							} else {
								allIndicatives.add(new IndicativeEntry(stringuri[0], stringuri[1], 0));
							}
						}
						// Order matters: the adapter must exist and dispatcherReady must be true
						// before markIndicative will add the Dispecerat label.
						refreshIndicativeSpinner();
						dispatcherReady = true;
						markIndicative("Dispecerat", true);
						selectIndicative("Dispecerat");
						// dispatcherCode is findId of the driver's own indicative. It prefixes
						// every fromto pair sent by the talk button.
						dispatcherCode=findId(indicative);
						talkButton.setBackgroundResource(R.drawable.green_button);
						talkButton.setEnabled(true);
					}
		   			break;
				}
				case 51: {
					// While active is true both playing texts are hidden; otherwise they show.
					boolean playing = msg.getData().getBoolean("active");
					if (playing) {
						playing1Text.setVisibility(TextView.GONE);
						playing2Text.setVisibility(TextView.GONE);
					} else {
						playing1Text.setVisibility(TextView.VISIBLE);
						playing2Text.setVisibility(TextView.VISIBLE);
					}
					break;
				}
				case 52: {
					String gidresp = msg.getData().getString("interlocutor_status");
					String[] stringuri = gidresp.split("\\|");
					Log.v("ID ONLINE",gidresp+stringuri.length);
					// Only four-field replies are used. Field 2 "1" shows field 1 and field 3 in
					// green, "0" shows field 1 with deconectat in red, and any other value leaves
					// the text unchanged. Example: "s|D1|1|online" shows "D1 online" in green.
					if (stringuri.length==4) {
						if (stringuri[2].equalsIgnoreCase("1")) {
							interlocutorStatusText.setText(stringuri[1]+" "+stringuri[3]);
							interlocutorStatusText.setTextColor(Color.GREEN);
						} else if (stringuri[2].equalsIgnoreCase("0")) {
							interlocutorStatusText.setText(stringuri[1]+" "+"deconectat");
							interlocutorStatusText.setTextColor(Color.RED);
						}
					}
					break;
				}
				case 53: {
					String lastDispatcher = msg.getData().getString("ultima_dispecera");
					String[] stringuri = lastDispatcher.split("\\|");
					// Field 1 of the text is marked and then selected, so it appears in the
					// spinner even when it was not listed before.
					markIndicative(stringuri[1], false);
					selectIndicative(stringuri[1]);
					break;
				}
				case 55: {
					navigationApp=msg.getData().getInt("aplicatie_navigation");
					break;
				}
				case 58: {
					String mesaj = msg.getData().getString("mesaj");
					Toast.makeText(getApplicationContext(),mesaj, Toast.LENGTH_LONG).show();
					break;
				}
				case 59: {
					// Appended to the status line the next time message 11 or 17 rebuilds it.
					notificationRegime = msg.getData().getString("regim_restrans_notificare");
					break;
				}
				default:
					// Any other code goes to the base Handler, which does nothing.
					super.handleMessage(msg);
					break;
			}
		} 
	}
    
    /**
     * Da opens the system location settings; Nu only closes the dialog.
     */
    private void showGpsDialog(String msg) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(msg).setCancelable(false)
    	    	.setPositiveButton("Da", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		           }
    	    	})
    	    	.setNegativeButton("Nu", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
		    	        	dialog.cancel();
	    	           }
	    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Update opens the package file on the web_info_address host in a viewer; "Nu acum" only
     * closes the dialog.
     */
    private void showUpdateDialog(String msg) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(msg).setCancelable(false)
    	    	.setPositiveButton("Update", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		        	    //Incercare 1
		        	    Intent browserIntent = null;
		        	    try {
		        	        browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"+getResources().getString(R.string.web_info_address)+"/sofer.apk"));
		        	        startActivity(browserIntent);
		        	        return;
		        	    } catch (ActivityNotFoundException exc) {
		        	        
		        	    }

		        	    //Incercare 2
		        	    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"+getResources().getString(R.string.web_info_address)+"/sofer.apk"));
		        	    startActivity(browserIntent);
		        	    
		           }
    	    	})
    	    	.setNegativeButton("Nu acum", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
		    	        	dialog.cancel();
	    	           }
	    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * The order number is sent only after Da.
     */
    private void showConfirmDialog(String msg, final String orderid) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(msg).setCancelable(false)
    	    	.setPositiveButton("Da", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   sendExtra("nrcomanda",orderid,56);
		           }
    	    	})
    	    	.setNegativeButton("Nu", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
		    	        	dialog.cancel();
	    	           }
	    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    /**
     * Starts the service first when TaxiService.isServiceRunning() reports false, so it is a
     * started service as well as a bound one, then binds either way.
     */
    private void startTaxiService() {
    	if (TaxiService.isServiceRunning()) {
    		bindTaxiService();
    	} else {
    		startService(new Intent(this, TaxiService.class));
    		bindTaxiService();
    	}
    }
    
    /**
     * Generic sender: one string under dataType, with msgType as the message code. Same bound and
     * connected checks as the other helpers.
     */
    private void sendExtra(String dataType, String data, int msgType) {
    	if (serviceBound) {
    		if (serviceMessenger != null) {
    			try {
    				Bundle bundle = new Bundle();
    				bundle.putString(dataType, data);
    				Message msg = Message.obtain(null, msgType);
    				msg.setData(bundle);
    				msg.replyTo = replyMessenger;
    				serviceMessenger.send(msg);
    			} catch (RemoteException e) {
    			}
    		}
    	}
    }    

	/**
	 * Walks allComenzi by index, so an order's index must match its list position, and updates
	 * only the rows currently on screen.
	 */
	private void updateRowButtons() {
		for (int i=0;i<allComenzi.size();i++) { 
			int firstPosition = commandsList.getFirstVisiblePosition();
			// +1 pentru randul de antet al listei
			int wantedChild = i + 1 - firstPosition;
			// Example: order 3 with first visible position 2 is child 3+1-2=2. A child outside the
			// screen is null and is skipped.
			View wantedView = commandsList.getChildAt(wantedChild);
			if (wantedView!=null) {
				ProgressBar progressBar = (ProgressBar) wantedView.findViewById(R.id.progressbar_Horizontal);
				if (progressBar!=null && (allComenzi.get(i).status.equalsIgnoreCase("accept_refuz") || allComenzi.get(i).status.equalsIgnoreCase("comanda_posibila") || allComenzi.get(i).status.equalsIgnoreCase("just_text"))) {
					progressBar.setProgress(allComenzi.get(i).remaining);
				}
				Button imbarcareButton = (Button) wantedView.findViewById(R.id.btnImbarcare);
				Button callbackButton = (Button) wantedView.findViewById(R.id.btnCallback);
				if (imbarcareButton!=null && allComenzi.get(i).status.equalsIgnoreCase("imbarcare")) {
					// timestamp is in seconds, matching the division of the current time by 1000.
					// A zero or negative elapsed time shows the plain label.
					long timeElapsed = (System.currentTimeMillis()/1000) - allComenzi.get(i).timestamp;
					if (timeElapsed>0) {
						imbarcareButton.setText("Imbarcare ("+formatDuration((int)timeElapsed)+")");
					} else {
						imbarcareButton.setText("Imbarcare");
					}
				}
				if (callbackButton!=null && allComenzi.get(i).status.equalsIgnoreCase("imbarcare")) {
					// Values above 100 show as the number followed by m, for example 250 gives
					// "250m"; otherwise the button reads SMS.
					if (allComenzi.get(i).accepted>100) {
						callbackButton.setText(String.valueOf(allComenzi.get(i).accepted)+"m");
					} else {
						callbackButton.setText("SMS");
					}
				}
			}
		}
	}
	
	/**
	 * Hours are dropped and only minutes and seconds are shown. Example: 3725 seconds leaves 125
	 * after %3600, giving 2 minutes and 5 seconds, "02:05".
	 */
	private String formatDuration(int seconds) {
		int hrRest = seconds%3600;
		int min = hrRest/60;
		int sec = seconds%60;
		return (padTwo(min) + ":" + padTwo(sec));
	}
	
	/**
	 * Pads single digits to two: 0 gives "00", 7 gives "07" and 42 stays "42".
	 */
	private String padTwo(int timeElapsed) {
		String strOut = "00";
	    if(timeElapsed == 0) strOut = "00";
	    else if(timeElapsed/10 == 0) strOut = "0" + timeElapsed;
	    else strOut = String.valueOf( timeElapsed );
	    return strOut;
	}
	
	/**
	 * Wraps the shared indicatives list in a new adapter, so codes markIndicative adds later
	 * appear after notifyDataSetChanged.
	 */
	private void refreshIndicativeSpinner() {
		indicativeAdapter = new ArrayAdapter<String>(this,R.layout.spinner_row,indicatives);
		indicativeAdapter.setDropDownViewResource(R.layout.spinner_row);
		indicativeSpinner.setAdapter(indicativeAdapter);
		indicativeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns getId() of the first entry whose getCode() equals the argument, ignoring case. It
	 * returns an empty string when none matches.
	 */
	private String findId(String code) {
		String id="";
		for (int i=0;i<allIndicatives.size();i++) {
			IndicativeEntry ie = allIndicatives.get(i);
			if (ie.getCode().equalsIgnoreCase(code)) {
				id = ie.getId();
				break;
			}
		}
		return id;
	}
}
