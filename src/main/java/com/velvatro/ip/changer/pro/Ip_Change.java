/*
 * Shows the device's public IP address and tries to change it by switching airplane mode on and
 * back off. onCreate wires the views, starts a getIP fetch and keeps the two background tasks in
 * fields, so the change button starts work only when neither stored task is running. getIP polls a
 * public echo service through getCurrentIP, animates the waiting text with loop, and stores the
 * result in the static ipclip for the copy button. ChangeIP flips airplane mode twice, then starts
 * a new getIP so the view shows the address after reconnecting.
 */
package com.velvatro.ip.changer.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Ip_Change extends Activity {
	Button copyBtn;
	Button changeBtn;
	Activity activity = this;
	/**
	 * These fields are static so the static nested task classes can read and replace them. ipclip
	 * starts empty, so copying before the first fetch finishes puts an empty string on the
	 * clipboard.
	 */
	static String ipclip = "";
	static TextView ipView;
	AsyncTask<Void, Void, Void> changeip;
	static AsyncTask<Void, Void, Void> getip;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ip__change);
		
		AdView adView1 = findViewById(R.id.ad1);
		adView1.loadAd(new AdRequest.Builder().build());

		ipView = findViewById(R.id.ipView);
		new getIP(this,ipView).execute();


		changeBtn= findViewById(R.id.changebtn);
		changeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isConnected() == true){
					// A new ChangeIP starts only when both stored tasks are PENDING or FINISHED,
					// never while either is RUNNING.
					if((changeip.getStatus() == AsyncTask.Status.FINISHED || changeip.getStatus() == AsyncTask.Status.PENDING) && (getip.getStatus() == AsyncTask.Status.FINISHED || getip.getStatus() == AsyncTask.Status.PENDING)){
					
						changeip = new ChangeIP(activity,ipView).execute();
					}
				}	
			}

		});
		
		copyBtn= findViewById(R.id.copybtn);
		copyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				ClipboardManager clipboard = (ClipboardManager) 
						getSystemService(Activity.CLIPBOARD_SERVICE);
				clipboard.setText(ipclip);
				Toast.makeText(getApplicationContext(), "IP Address copied", Toast.LENGTH_LONG).show();
				
			}

		});
		// These instances are never executed, so their status stays PENDING and the first click
		// passes the guard. The fetch started earlier in onCreate is not the one held in getip.
		changeip = new ChangeIP(activity,ipView);
		getip = new getIP(activity,ipView);
	}





	/**
	 * Runs a blocking HTTP GET, so it must be called off the UI thread. Any exception leaves the
	 * result as "Error", the one value that makes getIP retry.
	 */
	public static String getCurrentIP() {
		String ret_val="Error";
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet("http://icanhazip.com/");
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				long len = entity.getContentLength();
				// Only read responses of known, small length
				if (len != -1 && len < 1024) {
					String str = EntityUtils.toString(entity);
					Log.i("externalip", str);
					ret_val = str;
				} else {
					// This message and the "Null:" status text both differ from "Error", so getIP
					// shows them at once instead of retrying.
					ret_val =  "error, please check internet connection";
				}
			} else {
				ret_val =  "Null:"+response.getStatusLine().toString();
			}
		} catch (Exception e) {

		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return ret_val;
	}
	public static void loop(){
		// Cycles the trailing dots of the waiting text
		ipView.post(new Runnable() {
			@Override
			public void run() {
				// Each check reads the view's text rather than str, so only one step applies per
				// call. "Please wait..." becomes "Please wait", then "Please wait.", then "Please
				// wait..", then "Please wait..." again. Any other text is written back unchanged.
				String str = ipView.getText().toString();
				if(ipView.getText().toString().equals("Please wait...")){
					str = "Please wait";
				}
				if(ipView.getText().toString().equals("Please wait")){
					str = "Please wait.";
				}
				if(ipView.getText().toString().equals("Please wait.")){
					str = "Please wait..";
				}
				if(ipView.getText().toString().equals("Please wait..")){
					str = "Please wait...";
				}
				ipView.setText(str);
			}
		}); 
	}
	
	/**
	 * Returns false only when the Wi-Fi network is available, after showing an error dialog. A
	 * NullPointerException while reading network info counts as connected.
	 */
	private boolean isConnected() {
		try {
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conMan == null) return false;

			NetworkInfo.State mobileState = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			if (mobileState == null) return false;

			boolean isWifiEnabled = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable();
			if (mobileState == NetworkInfo.State.DISCONNECTED && "dataDisabled".equals(conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getReason())) {}
			if (isWifiEnabled){
				displayError("You are connected to wifi network, it is impossible to change wifi network ip address from your mobile phone, please connect to mobile data connection");
				return false;
			}
		} catch (NullPointerException npe) {
			return true;
		}
		return true;
	}
	private void displayError(String err){
		AlertDialog alertDialog = new AlertDialog.Builder(Ip_Change.this).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(err);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alertDialog.show();
	}

	/**
	 * Runs a retrying IP lookup. The activity argument is ignored.
	 */
	private static class getIP extends AsyncTask<Void, Void, Void> {
		TextView ipView;
		String ip;
		ProgressDialog progressDialog;
		getIP(Activity activity,TextView ipView){
			this.ipView = ipView;
		}
		@Override
		public void onPreExecute() {
			// Sets the exact text that loop recognises, so the dot animation can start.
			ipView.setText("Please wait...");
		}
		@Override
		public Void doInBackground(Void... params) {
			int attempts = 0;
			do{
				loop();
				ip = getCurrentIP();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}while(ip.equals("Error") && ++attempts < 100);
			return null;
		}
		@Override
		public void onPostExecute(Void result) {
			// Publishes the address to the static copy buffer on the UI thread before it is
			// displayed.
			ipclip = ip;
			ipView.setText("Your IP Address:" + "\n"+ ip);
		}
	}



	/**
	 * Shows a modal progress dialog while airplane mode is toggled on a background thread.
	 */
	private static class ChangeIP extends AsyncTask<Void, Void, Void> {
		TextView ipView;
		ProgressDialog progressDialog;
		Activity activity;
		ChangeIP(Activity activity,TextView ipView){
			this.ipView  = ipView;
			this.activity = activity;
		}
		@Override
		public void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "", "Loading...");
		}
		@Override
		public Void doInBackground(Void... params) {
			// Toggle airplane mode on and back off to force a new connection
			airplaneMode();
			// The second call reads the value the first one wrote and flips it back, so the
			// setting ends where it started.
			airplaneMode();
			return null;
		}
		@Override
		public void onPostExecute(Void result) {
			progressDialog.dismiss();
			// The refresh is skipped if a lookup is already running, so at most one stored getIP
			// runs at a time.
			if(getip.getStatus() == Status.PENDING || getip.getStatus() == Status.FINISHED){
				getip=new getIP(activity, ipView).execute();
			}
		}
		/**
		 * Reads the global AIRPLANE_MODE_ON flag, defaulting to 0 if it is absent, writes the
		 * opposite value and broadcasts ACTION_AIRPLANE_MODE_CHANGED with the new state.
		 */
		private void airplaneMode() {
			boolean turnedON=Settings.Global
					.getInt(activity.getContentResolver(),
							Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
			if (!turnedON) {
				Settings.Global.putInt(
						activity.getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON, 1);
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intent.putExtra("state", 1);
				activity.sendBroadcast(intent);
			} else {
				Settings.Global.putInt(
						activity.getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON, 0);
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intent.putExtra("state", 0);
				activity.sendBroadcast(intent);
			}
		}
	}
}
