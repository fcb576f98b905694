/*
 * Hosts the site in a WebView and bridges it to a bound background service and to Android
 * features. onCreate starts and binds the service, registers a network callback, configures the
 * WebView, then turns the launch intent into a URL to load; onNewIntent does the same for later
 * intents. Calls toward the page go through appJS, which queues them until the page reports
 * readiness through the SyvetiaAndroid JavaScript interface. That interface also lets the page
 * drive login state, text zoom, pull-to-refresh and sharing. The service binder is shared across
 * threads under syvetiaServiceWaitLock.
 */
package com.syvetia.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.frybits.harmony.Harmony;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	/**
	 * Links onShowFileChooser to onActivityResult: only results carrying this code are delivered
	 * to uploadMessage.
	 */
	private static final int REQUEST_SELECT_FILE = 100;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 200;
	/**
	 * Window in milliseconds after a back navigation during which a second back press leaves the
	 * activity instead of going back again.
	 */
	private static final int EXIT_ON_BACK_TIMEOUT = 700;
	private static final String TAG = "Syvetia";

	private SharedPreferences sharedPreferences;

	private WebView webView;
	/**
	 * Set and cleared by mServiceConnection; it stays null until the bind completes, so every
	 * caller checks it first.
	 */
	private ISyvetiaService syvetiaService = null;
	/**
	 * Pending WebView file-chooser callback; it must be answered exactly once in onActivityResult
	 * and then cleared.
	 */
	private ValueCallback<Uri[]> uploadMessage = null;

	/**
	 * Held so a token delivered before the page is ready can still be injected by onPageFinished
	 * on the next load.
	 */
	private String googleToken = null;
	private Handler handler = new Handler();
	private boolean exitOnBack = false;
	private boolean networkAvaiable = false;
	private boolean initialNetworkAvaiable = false;
	/**
	 * False only while the WebView is hidden because no network was found at startup; the network
	 * callback uses it to show and reload the page once.
	 */
	private boolean initialWebviewShown = true;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout noNetworkWidget;

	/**
	 * Guards syvetiaService and is notified on connect, so a thread waiting in handleIntent wakes
	 * as soon as the binder arrives.
	 */
	private final Object syvetiaServiceWaitLock = new Object();
	private boolean syvetiaPageReady = false;
	/**
	 * Calls made before the page signals readiness; replayed in order by onSyvetiaReady.
	 */
	private final ArrayList<Pair<String, String>> pendingAppJSCalls = new ArrayList<>();

	/**
	 * Posted by onBackPressed after EXIT_ON_BACK_TIMEOUT so a later single back press navigates
	 * history again instead of exiting.
	 */
	Runnable resetBack = new Runnable() {
		public void run() {
			synchronized (this) {
				exitOnBack = false;
			}
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "binder connected to SyvetiaService");
			synchronized (syvetiaServiceWaitLock) {
				// Assigned and notified under the same lock a waiter checks, so a notify cannot
				// slip in between the waiter's null check and its wait.
				syvetiaService = ISyvetiaService.Stub.asInterface(service);
				syvetiaServiceWaitLock.notify();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "binder disconnected from SyvetiaService");
			synchronized (syvetiaServiceWaitLock) {
				syvetiaService = null;
			}
		}
	};

	private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(Network network) {
			networkAvaiable = true;
			Log.i(TAG, "Network available");
			// Acts only the first time the network appears after an offline start; once
			// initialWebviewShown is true, later reconnects change nothing on screen.
			if (!initialWebviewShown) {
				initialWebviewShown = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "show webview during network available");
						webView.setVisibility(View.VISIBLE);
						noNetworkWidget.setVisibility(View.GONE);
						// Reload because the initial loadUrl happened while offline.
						webView.reload();
					}
				});
			}
		}

		@Override
		public void onLost(Network network) {
			networkAvaiable = false;
			Log.i(TAG, "Network connection lost");
		}
	};

	private void shareLinkInternal(String link) {
		Log.i(TAG, "share link: " + link);

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, link);

		// Display the chooser dialog
		Intent shareChooser = Intent.createChooser(shareIntent, "Share link via");
		startActivity(shareChooser);
	}

	/**
	 * Results from the script are ignored, so the null callback is passed.
	 */
	private void executeJS(final String ajsCall) {
		webView.evaluateJavascript(ajsCall, null);
	}

	/**
	 * Both arguments are JSON-quoted, so key attachFile and value {"a":1} become
	 * window.appJS("attachFile", "{\"a\":1}"); and quotes or newlines in them cannot break the
	 * script.
	 */
	private void appJS(String key, String value) {
		if (syvetiaPageReady) {
			executeJS("window.appJS(" + JSONObject.quote(key) + ", " + JSONObject.quote(value) + ");");
		} else {
			Log.d(TAG, "Page not ready, queueing appJS call: " + key);
			pendingAppJSCalls.add(new Pair<>(key, value));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		Intent intService = new Intent(this, SyvetiaService.class);
		// Started as well as bound, so the service is not tied only to this binding's lifetime.
		startService(intService);
		bindService(intService, mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);

		sharedPreferences = Harmony.getSharedPreferences(this, "Syvetia");

		swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		webView = findViewById(R.id.webView);
		noNetworkWidget = findViewById(R.id.noNetworkWidget);

		// Register network request
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// The callback is registered before the active network is read, so a network that appears
		// right after the check is still reported.
		if (connectivityManager != null) {
			NetworkRequest networkRequest = new NetworkRequest.Builder().build();
			connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
			Network network = connectivityManager.getActiveNetwork();
			if(network != null) {
				NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
				// Counts the active network only if it uses Wi-Fi, cellular, Ethernet or Bluetooth
				// transport; a null capability set counts as offline.
				networkAvaiable = networkCapabilities != null &&
						(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
								networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
								networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
								networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
			}
			initialNetworkAvaiable = networkAvaiable;
			Log.i(TAG, "network available on initial check = " + networkAvaiable);
		}

		// Load WebView settings
		loadWebview();

		Intent intent = getIntent();
		Log.i(TAG, "onCreate = " + intent.toString());

		String syvetiaLink = null;
		try {
			// The base URL is returned unchanged unless the intent maps to a deep path or a
			// notification post.
			syvetiaLink = handleIntent(intent, "https://syvetia.com/");
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}

		Log.i(TAG, "open syvetia link = " + syvetiaLink);

		webView.loadUrl(syvetiaLink);

		// Request notification permission for Android 13 and above
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.i(TAG, "onNewIntent = " + intent.toString());
		String syvetiaLink = null;
		try {
			syvetiaLink = handleIntent(intent, "https://syvetia.com/");
			// The bare base URL means the intent carried no destination, so the current page is
			// kept rather than reloaded.
			if(!syvetiaLink.equals("https://syvetia.com/")) {
				Log.i(TAG, "load new url = " + syvetiaLink);
				webView.loadUrl(syvetiaLink);
			}
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns syvetiaLink with a path appended when the intent points somewhere; send,
	 * notification and login actions are handled here as side effects.
	 */
	private String handleIntent(final Intent intent, String syvetiaLink) throws RemoteException {
		if(intent != null && intent.getAction() != null) {
			String action = intent.getAction();
			if(Intent.ACTION_VIEW.equals(action)) {
				Uri data = intent.getData();
				String uri = data.toString();
				if (!uri.isEmpty()) {
					Log.i(TAG, "get open request for action view url = " + uri);
					uri = uri.replace("https://syvetia.com/", "");
					uri = uri.replace("http://syvetia.com/", "");
					uri = uri.replace("https://www.syvetia.com/", "");
					uri = uri.replace("http://www.syvetia.com/", "");
					uri = uri.replace("syvetia://", "");
					Log.d(TAG, "post open request parsing = " + uri);
					syvetiaLink = syvetiaLink + uri;
				}
			}
			// A separate chain from the view check above; a view action falls through it without
			// matching.
			if (Intent.ACTION_SEND.equals(action)) {
				handleSendFile(intent);
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				handleSendMultipleFiles(intent);
			} else if(action.equalsIgnoreCase("syvetia_open_notification")) {
				final int notificationId = intent.getIntExtra("notificationid", -1);
				final int postid = intent.getIntExtra("postid", -1);
				// Extras default to -1, so a missing notification id skips dismissal and the post
				// redirect alike.
				if(notificationId > 0) {
					if(syvetiaService == null) {
						// Service not bound yet: wait for the binder on a background thread
						new Thread(new Runnable() {
							@Override
							public void run() {
								synchronized (syvetiaServiceWaitLock) {
									if(syvetiaService == null) {
										Log.i(TAG, "wait until binder intialized for dissmiss");
										try {
											// Waits up to 10 seconds; on timeout the binder is
											// still null and the dismissal is skipped.
											syvetiaServiceWaitLock.wait(10000);
										} catch (InterruptedException e) {
											Log.e(TAG, "syvetia service wait fail: " + e);
										}
									}
								}
								if(syvetiaService != null) {
									try {
										syvetiaService.dissmissNotification(intent, true);
									} catch (RemoteException e) {
										throw new RuntimeException(e);
									}
									Log.i(TAG, "because of click dissmiss notification in thread " + notificationId);
								}
							}
						}).start();
					} else {
						syvetiaService.dissmissNotification(intent, true);
						Log.i(TAG, "because of click dissmiss notification " + notificationId);
					}
					if (postid > 0) {
						syvetiaLink = syvetiaLink + "post/" + postid;
						Log.i(TAG, "change url = " + syvetiaLink);
					}
				}
			} else if(action.equalsIgnoreCase("syvetia_google_login")) {
				if(intent.hasExtra("googleToken")) {
					googleToken = intent.getStringExtra("googleToken");
					Log.i(TAG, "define token key");
					// If the page is not ready yet, onPageFinished injects the stored token
					// instead.
					if(syvetiaPageReady) {
						Log.i(TAG, "google login in syvetia page");
						googleLoginIfNeeded();
					}
				}
			}
		}
		return syvetiaLink;
	}

	private void handleSendFile(Intent intent) {
		Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

		if (fileUri != null) {
			handleSendFile(fileUri);
		}
	}

	/**
	 * Reads to end of stream in 1024-byte chunks; the whole file is held in memory, then base64
	 * encoding enlarges it by about a third.
	 */
	private byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			byteArrayOutputStream.write(buffer, 0, bytesRead);
		}
		return byteArrayOutputStream.toByteArray();
	}

	private void handleSendFile(Uri fileUri) {
		Log.d(TAG, "send file url = " + fileUri);
		// try-with-resources closes the stream even when reading or JSON building fails.
		try (InputStream inputStream = getContentResolver().openInputStream(fileUri)) {
			if (inputStream == null) {
				Log.e(TAG, "send file url = " + fileUri);
				return;
			}
			Log.d(TAG, "start sending file url = " + fileUri);
			byte[] inputData = getBytesFromInputStream(inputStream);
			Log.d(TAG, "read file length = " + inputData.length);
			String base64String = Base64.encodeToString(inputData, Base64.NO_WRAP);
			// MIME type comes from the content resolver, then from the URL's extension, and
			// finally defaults to application/octet-stream.
			String mimeType = getContentResolver().getType(fileUri);
			if (mimeType == null) {
				String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
			}
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("file", base64String);
				jsonObject.put("mimeType", mimeType != null ? mimeType : "application/octet-stream");
				Log.d(TAG, "send base64 to webui = " + base64String.length() + " mime = " + mimeType);
				// Sent through appJS, so files shared at launch wait until the page is ready.
				appJS("attachFile", jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void handleSendMultipleFiles(Intent intent) {
		ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

		if (fileUris != null && !fileUris.isEmpty()) {
			for (Uri fileUri : fileUris) {
				// Each file becomes its own attachFile call, in the list's order.
				handleSendFile(fileUri);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clearing readiness and the queue keeps nothing from reaching a WebView that is being
		// torn down.
		syvetiaPageReady = false;
		unbindService(mServiceConnection);
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			connectivityManager.unregisterNetworkCallback(networkCallback);
		}
		pendingAppJSCalls.clear();

		Log.d(TAG, "Syvetia destroyed");
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Writes in-memory cookies to storage so the web session survives the process being killed
		// while in the background.
		CookieManager.getInstance().flush();

		Log.d(TAG, "Syvetia paused");
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			synchronized (this) {
				// Second press within the timeout: exit even though history remains.
				if (exitOnBack) {
					Log.d(TAG, "exit on back, because timeout");
					super.onBackPressed();
				} else {
					webView.goBack();
					exitOnBack = true;
					Log.d(TAG, "go back on history");
					// Arms a timer; if no second press comes within 700 ms, resetBack clears the
					// flag.
					handler.postDelayed(resetBack, EXIT_ON_BACK_TIMEOUT);
				}
			}
		} else {
			Log.d(TAG, "exit on back, because no history");
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SELECT_FILE) {
			if (uploadMessage == null)
				return;

			Uri[] results = null;
			if (resultCode == Activity.RESULT_OK && data != null) {
				// Multiple selections arrive as ClipData, a single one as getData; a cancel or
				// empty result leaves results null, which tells the WebView that no file was
				// chosen.
				if (data.getClipData() != null) {
					int count = data.getClipData().getItemCount();
					results = new Uri[count];
					Log.i(TAG, "choise multiple files: " + count);
					for(int i = 0; i < count; i++) {
						results[i] = data.getClipData().getItemAt(i).getUri();
					}
				} else if (data.getData() != null) {
					Log.i(TAG, "choise one file");
					results = new Uri[] { data.getData() };
				}
			}

			uploadMessage.onReceiveValue(results);
			// Cleared after answering, because the WebView opens no further chooser until the
			// previous callback has received a value.
			uploadMessage = null;
		}
	}

	private void googleLoginIfNeeded() {
		// The token is JSON-quoted into the page, and login is triggered only if the page defines
		// needLogin and performLogin.
		if(googleToken != null && googleToken.length() != 0) {
			executeJS("window.googleToken = " + JSONObject.quote(googleToken) + "; if(window.needLogin && window.performLogin) { window.performLogin({credential: window.googleToken}) }");
		}
		// Logs to the console only whether a token is set, never its value; onConsoleMessage
		// forwards the line to logcat.
		executeJS("console.log('googleToken = ' + (window.googleToken ? 'set' : window.googleToken) + ' window.needLogin = ' + window.needLogin)");
	}

	private void loadWebview() {
		Log.d(TAG, "Loading webview");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setMediaPlaybackRequiresUserGesture(false);

		// -1 marks no stored zoom; 100 is the WebView default, so it is not applied again.
		int zoom = sharedPreferences.getInt("webviewZoom", -1);
		if(zoom > -1 && zoom != 100) {
			Log.d(TAG, "Loaded zoom settings: " + zoom + "%");
			webSettings.setTextZoom(zoom);
		}

		// Exposes SyvetiaJavaScriptInterface to page scripts as window.SyvetiaAndroid.
		webView.addJavascriptInterface(new SyvetiaJavaScriptInterface(this), "SyvetiaAndroid");

		webView.setWebChromeClient(new WebChromeClient() {
			// For <input type=file>
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
			                                 FileChooserParams fileChooserParams) {
				Intent intent = fileChooserParams.createIntent();
				startActivityForResult(intent, REQUEST_SELECT_FILE);
				// Stored after launching the picker; onActivityResult reads it when the chooser
				// returns.
				uploadMessage = filePathCallback;
				return true;
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.i(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
				return true;
			}
		});

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				// Hand the download over to the system download manager
				Log.i(TAG, "download webview start: " + url + " mimeType = " + mimeType);
				MainActivity.this.downloadFile(url, mimeType, null);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Keeps the default WebView handling of certificate errors, which cancels the
				// load.
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(TAG, "page loaded, checking login");
				swipeRefreshLayout.setRefreshing(false);
				// Runs on every page load, so a token stored earlier is applied to each newly
				// loaded page.
				googleLoginIfNeeded();
				executeJS("window.androidVersion = \"0.6.2\"");
				executeJS("window.androidVersionCode = \"33\"");
				Log.d(TAG, "Syvetia version 0.6.2 (33)");
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				String host = request.getUrl().getHost();
				// Open links within the app
				if (host != null && (host.equals("syvetia.com") || host.endsWith(".syvetia.com")) && !url.contains("external_syvetia=1")) {
					Log.i(TAG, "open in syvetia view: " + url);
					view.loadUrl(url);
				} else {
					Log.i(TAG, "open in external browser view: " + url);
					Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.w(TAG, "no app opens " + url);
					}
				}
				// Always true, because both branches handle the URL themselves.
				return true;
			}

		});

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				webView.reload();
			}
		});

		// Offline at startup: the page is hidden and the network callback later reveals and
		// reloads it.
		if (!networkAvaiable) {
			Log.d(TAG, "hide webview during network unavailable");
			initialWebviewShown = false;
			webView.setVisibility(View.GONE);
			noNetworkWidget.setVisibility(View.VISIBLE);
		} else {
			initialWebviewShown = true;
			noNetworkWidget.setVisibility(View.GONE);
		}

		// Register webview context menu
		registerForContextMenu(webView);
	}

	/**
	 * extension is a fallback that a MIME type known to MimeTypeMap overrides.
	 */
	private void downloadFile(String url, String mimeType, String extension) {
		try {
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			// File name
			String fileName = url.substring(url.lastIndexOf('/') + 1);
			if (fileName.contains("?")) {
				fileName = fileName.substring(0, fileName.indexOf("?"));
			}
			// Extension
			if (mimeType != null && mimeType.length() > 0) {
				String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
				if (ext != null) {
					extension = ext;
				}
			}
			request.setTitle(fileName);
			request.setDescription("Downloading file...");
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + (extension != null ? "." + extension : ""));
			request.allowScanningByMediaScanner();
			Log.i(TAG, "download file: " + url + " to " + fileName + (extension != null ? "." + extension : "") + " mimeType = " + (mimeType == null ? "(null)" : mimeType)); 
			DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			if (downloadManager != null) {
				downloadManager.enqueue(request);
				Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, "Cannot download file", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Download failed: " + e.getMessage());
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		WebView.HitTestResult result = webView.getHitTestResult();
		// Item id 1 means image and id 2 means video; onContextItemSelected matches on these ids.
		if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
			menu.setHeaderTitle("Media");
			menu.add(Menu.NONE, 1, Menu.NONE, "Download Image");
		} else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
			String url = result.getExtra();
			// Only links ending in .webm get a download entry.
			if (url != null && url.endsWith(".webm")) {
				menu.setHeaderTitle("Media");
				menu.add(Menu.NONE, 2, Menu.NONE, "Download Video");
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The hit test is read again here because the menu keeps no copy of the URL.
		WebView.HitTestResult result = webView.getHitTestResult();

		if (item.getItemId() == 1) { // Download Image
			String imageUrl = result.getExtra();
			Log.i(TAG, "download image file: " + imageUrl); 
			// No MIME type is passed, so the fixed extension is always used: an image is saved as
			// name.webp.
			downloadFile(imageUrl, null, "webp");
			return true;
		} else if (item.getItemId() == 2) { // Download Video
			String videoUrl = result.getExtra();
			Log.i(TAG, "download video file: " + videoUrl); 
			downloadFile(videoUrl, null, "webm");
			return true;
		}

		return super.onContextItemSelected(item);
	}

	public class SyvetiaJavaScriptInterface {
		private Context context;

		public SyvetiaJavaScriptInterface(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void googleLogin() {
			Log.i(TAG, "Login with google account");
			Intent intent = new Intent(getApplicationContext(), SyvetiaLogin.class);
			startActivity(intent);
		}

		@JavascriptInterface
		public void loginPerformed(int userId, String token) throws RemoteException {
			Log.i(TAG, "Login performed, update service according");
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("userId", userId);
			editor.putString("token", token);
			editor.commit();
			if(syvetiaService != null) {
				syvetiaService.loginToSyvetia(false);
			}
		}

		@JavascriptInterface
		public void logOutPerformed() throws RemoteException {
			Log.i(TAG, "Logoff performed, update service according");
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove("userId");
			editor.remove("token");
			editor.commit();
			if(syvetiaService != null) {
				syvetiaService.logoutToSyvetia();
			}
		}

		@JavascriptInterface
		public void setTextZoom(final int val) {
			Log.i(TAG, "set text zoom = " + val);
			// WebView settings are changed on the UI thread; the value is saved so loadWebview
			// applies it on the next start.
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.getSettings().setTextZoom(val);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("webviewZoom", val);
					editor.apply();
				}
			});
		}

		@JavascriptInterface
		public int getTextZoom() {
			// Interface methods run off the UI thread, so the read is posted to the UI thread and
			// this thread blocks until it returns.
			Callable<Integer> callable = new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					return webView.getSettings().getTextZoom();
				}
			};
			FutureTask<Integer> futureTask = new FutureTask<>(callable);
			webView.post(futureTask);
			try {
				return futureTask.get();
			} catch (ExecutionException | InterruptedException e) {
				// Falls back to 100, the default text zoom, if the read fails or is interrupted.
				return 100;
			}
		}

		@JavascriptInterface
		public void setPageScrollReload(final boolean flag) {
			if (flag) {
				Log.i(TAG, "Refresh scroll enabled");
				// The swipe layout is a view, so enabling or disabling it is posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						swipeRefreshLayout.setEnabled(true);
					}
				});
			} else {
				Log.i(TAG, "Refresh scroll disabled");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						swipeRefreshLayout.setEnabled(false);
					}
				});
			}
		}

		@JavascriptInterface
		public void shareLink(final String link) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					shareLinkInternal(link);
				}
			});
		}

		@JavascriptInterface
		public void onSyvetiaReady() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Syvetia engine ready");
					// The flag is set before the replay, so appJS executes each call instead of
					// queueing it again into the list being iterated.
					syvetiaPageReady = true;
					for(Pair<String, String> call : pendingAppJSCalls) {
						Log.d(TAG, "Executing pending appJS call: " + call.first);
						appJS(call.first, call.second);
					}
					pendingAppJSCalls.clear();
				}
			});
		}
	}
}
