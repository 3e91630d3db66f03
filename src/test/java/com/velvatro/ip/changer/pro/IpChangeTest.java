/*
 * Robolectric tests drive the Ip_Change activity against IpEchoServer, a local HTTP server on
 * loopback port 80 that answers each request with the caller's address and a newline. Each test
 * opens the activity and polls with waitUntil until the IP view, dialogs, clipboard or broadcasts
 * reach the expected state. The service field holds whichever server a test started, and
 * stopService releases it after every test so the next one can bind port 80 again. openWithService
 * starts the server before the activity so the first fetch can succeed.
 */
package com.velvatro.ip.changer.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import icanhazip.IpEchoServer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IpChangeTest {
	private static final String SHOWN = "Your IP Address:\n127.0.0.1\n";
	private HttpServer service;

	@After
	public void stopService() {
		// The field stays null in tests that never start the server; stop(0) frees the port at
		// once so the next test can bind it.
		if (service != null) service.stop(0);
	}

	/**
	 * Polls up to 600 times at 50 ms, about 30 seconds, idling the main looper each round so UI
	 * updates posted from background work get applied; the final assert fails the test if the
	 * condition never held.
	 */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private Ip_Change openWithService() throws Exception {
		service = IpEchoServer.start();
		Ip_Change activity = Robolectric.setupActivity(Ip_Change.class);
		TextView ipView = activity.findViewById(R.id.ipView);
		waitUntil(() -> ipView.getText().toString().equals(SHOWN));
		return activity;
	}

	@Test
	public void opensWithLayoutThenShowsTheAnsweredAddress() throws Exception {
		Ip_Change activity = Robolectric.setupActivity(Ip_Change.class);
		assertTrue(activity.findViewById(R.id.ad1).getBackground() instanceof ColorDrawable);
		assertEquals("Change IP", ((Button) activity.findViewById(R.id.changebtn)).getText().toString());
		assertEquals("Copy IP", ((Button) activity.findViewById(R.id.copybtn)).getText().toString());
		TextView ipView = activity.findViewById(R.id.ipView);
		Set<String> seen = new HashSet<>();
		// Records every text the view takes, and the set collapses the repeats as the dots cycle.
		ipView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { seen.add(s.toString()); }
		});
		// The service is down: the app keeps retrying while the waiting dots cycle.
		waitUntil(() -> seen.size() == 4);
		// Exactly these four texts show that, with no server answering, the view only ever showed
		// the waiting animation.
		assertEquals(Set.of("Please wait", "Please wait.", "Please wait..", "Please wait..."), seen);
		// Starting the server mid-retry lets a later attempt reach it and show the address.
		service = IpEchoServer.start();
		waitUntil(() -> ipView.getText().toString().equals(SHOWN));
	}

	@Test
	public void changeIpOnWifiShowsTheError() throws Exception {
		Ip_Change activity = openWithService();
		activity.findViewById(R.id.changebtn).performClick();
		// No network state is changed here, so the dialog shown is the wifi error rather than the
		// loading dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("You are connected to wifi network"));
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void changeIpOnMobileDataTogglesAirplaneModeAndFetchesAgain() throws Exception {
		Ip_Change activity = openWithService();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marking wifi disconnected sends the click down the mobile data path instead of the error
		// dialog.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		activity.findViewById(R.id.changebtn).performClick();
		// A second tap while the change runs starts nothing.
		activity.findViewById(R.id.changebtn).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals("Loading...", shadowOf((AlertDialog) loading).getMessage().toString());
		// Ip_Change.getip is the static task the change starts; waiting for FINISHED covers the
		// toggle and the new fetch.
		waitUntil(() -> Ip_Change.getip.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(loading.isShowing());
		List<Integer> states = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) states.add(intent.getIntExtra("state", -1));
		}
		// Exactly one on then one off broadcast, in that order, also shows the second tap added no
		// extra toggle.
		assertEquals(List.of(1, 0), states);
		assertEquals(0, Settings.Global.getInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1));
		assertEquals(SHOWN, ((TextView) activity.findViewById(R.id.ipView)).getText().toString());
	}

	@Test
	public void copyIpPutsTheAddressOnTheClipboard() throws Exception {
		Ip_Change activity = openWithService();
		activity.findViewById(R.id.copybtn).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text keeps the response's trailing newline.
		assertEquals("127.0.0.1\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("IP Address copied", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openWhileTheServiceStaysDownGivesUpWithError() throws Exception {
		// No server is started here, so service stays null and the app must give up within the 30
		// second wait.
		TextView ipView = Robolectric.setupActivity(Ip_Change.class).findViewById(R.id.ipView);
		waitUntil(() -> ipView.getText().toString().equals("Your IP Address:\nError"));
	}
}
