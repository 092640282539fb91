/*
 * Checks a remote notice that promotes another app and, when it applies, shows a dialog that opens
 * that app's store page. checkNotification does the work on a new thread. The first three calls
 * only count launches; later calls fetch the notice at most once per 24 hours and reuse the cached
 * text in between. parseAndCheck accepts a notice only if its id is newer than the last one seen
 * and the promoted package is not installed. The dialog is then posted to the main thread, and all
 * counters and cached values live in PreferenceStore.
 */
package org.garvivo.android.ramenwallpaper.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.util.AppUtils;
import org.garvivo.android.ramenwallpaper.util.MainThread;

public class NotificationAdManager {

	// 設定情報
	private PreferenceStore prefs = null;
	
	public NotificationAdManager() {
		prefs = PreferenceStore.getInstance();
	}

	/**
	 * Joins lines with "\n"; fetchText trims the final newline.
	 */
	private static String readStream(InputStream is) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
		StringBuilder result = new StringBuilder();
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			result.append(line + "\n");
		}
		bufferedReader.close();
		return result.toString();
	}

	/**
	 * 指定したURLからテキストを読み出します。
	 */
	private String fetchText(String urlStr) {
		// Returns the trimmed body, or null when the URL is malformed, the connection fails or
		// reading fails, including HTTP error statuses, which make getInputStream throw.
		HttpURLConnection http;
		try {
			URL url = new URL(urlStr);
			http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.setDoInput(true);
			http.setDoOutput(false);
			http.connect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			InputStream is = http.getInputStream();
			String resultStr = readStream(is);
			return resultStr.trim();
		} catch (IllegalStateException | IOException e) {
			return null;
		} finally {
			http.disconnect();
		}
	}

	/**
	 * The app name is the dialog title and title becomes the message. Back cannot dismiss it, and
	 * Cancel has no listener, so it only closes the dialog.
	 */
	private void showDialog(final Activity activity, String title, final String packageName) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.icon);
		builder.setCancelable(false);
		builder.setMessage(title);
		String dlButtonTitle = null;
		String cancelButtonTilte = null;
		if (AppUtils.isJapanese()) {
			dlButtonTitle = "ダウンロード";
			cancelButtonTilte = "キャンセル";
		} else {
			dlButtonTitle = "Download";
			cancelButtonTilte = "Cancel";
		}
		builder.setPositiveButton(dlButtonTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					// The referrer is "peron_" followed by AppUtils.getReferrer's value.
					// ActivityNotFoundException, raised when no app can open the store URI, is
					// swallowed, so the button then does nothing.
					String referFormat = "peron_%s";
					String referrerTmp = String.format(referFormat, AppUtils.getReferrer(activity.getApplicationContext()));
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + packageName +
									"&referrer=" + referrerTmp));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					// nothing to do.
				}
			}
		});
		builder.setNegativeButton(cancelButtonTilte, null);
		builder.show();
	}

	private static int parseIntOrDefault(String str, int defaultValue) {
		int result = defaultValue;
		try {
			result = Integer.parseInt(str);
		} catch (Exception e) {
			// nothing to do.
		}
		return result;
	}

	public void checkNotification(final Activity activity) {
		Thread t = new Thread(new Runnable() {
			// Written on the worker thread by parseAndCheck and read by the Runnable that is
			// posted to the main thread.
			private String title = "";
			private String targetPackage = "";

			private boolean parseAndCheck(String ret, Activity activity) {
				if (ret == null) {
					return false;
				}

				// A valid notice has exactly six "###"-separated fields: 0 is the id, 1 the
				// package, 4 the Japanese message and 5 the message for other languages; fields 2
				// and 3 are not read here.
				String[] fields = TextUtils.split(ret, "###");
				if (fields == null || fields.length != 6) {
					return false;
				}

				int id = parseIntOrDefault(fields[0], -1);
				int lastId = prefs.getIntPref("pref_peroned_id", 0);
				// An unparsable id becomes -1 and is rejected, as is any id not above the stored
				// one, which starts at 0.
				if (id <= lastId) {
					return false;
				}
				// The id is stored before the install check, so each notice is considered only
				// once even when its app is already installed.
				prefs.putIntPref("pref_peroned_id", id);
				String perPackage = fields[1];
				if (!AppUtils.isInstalled(activity, perPackage)) {
					title = AppUtils.isJapanese() ? fields[4] : fields[5];
					targetPackage = perPackage;
					return true;
				}

				return false;
			}

			@Override
			public void run() {
				String ret = "";
				// Preferenceの値をサーバに問い合わせる。
				// 24時間経過するまでは前回取得したデータを使う。
				boolean result = false;
				final int MAX_ENABLE_COUNT = 3; // 3回起動まではリクエストを出さない。
				// Example: calls that find count at 0, 1 and 2 only raise it, ending at 3. From
				// the fourth call on, the count stays at 3 and the notice is checked.
				int count = prefs.getIntPref("pref_peron_launch_count", 0);
				if (count < MAX_ENABLE_COUNT) {
					++count;
					prefs.putIntPref("pref_peron_launch_count", count);
				} else {
					final long UPDATE_TIME = 24 * 60 * 60 * 1000; // 24時間
					long fetch = prefs.getLongPref("pref_peron_get_time", 0);
					long now = System.currentTimeMillis();
					long diff = Math.abs(fetch - now);
					if (diff > UPDATE_TIME) {
						// The time is saved before the request, so a failed fetch is not retried
						// for 24 hours, and whatever fetchText returned, null included, is what
						// gets cached.
						prefs.putLongPref("pref_peron_get_time", now);
						String packageName = activity.getPackageName();
						// Takes the text after the last dot of the package name, e.g. "c" for
						// "a.b.c", as the notice file name.
						String sub = packageName.substring(packageName.lastIndexOf(".") + 1);
						ret = fetchText("https://config-host.example/lite/notification_ad/" + sub + ".txt");
						prefs.putStringPref("pref_peron", ret);
					} else {
						ret = prefs.getStringPref("pref_peron", "");
					}
					result = parseAndCheck(ret, activity);
				}
				if (result) {
					// The dialog has to be built on the UI thread, so it is posted there from the
					// worker.
					MainThread.postToMain(new Runnable() {
						@Override
						public void run() {
							showDialog(activity, title, targetPackage);
						}
					});
				}
			}
		});
		t.start();
	}

}
