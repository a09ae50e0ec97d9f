/*
 * Provisions a TV over network ADB from a phone: it loads friend accounts and download URLs from
 * an admin server, finds or accepts a TV address, opens an AdbClient session, then downloads,
 * caches and installs APKs, types credentials and sends remote key presses. Click handlers run on
 * the main thread and hand network and ADB work to coroutines on Dispatchers.IO inside one
 * MainScope, which report back through logBg and updateProgress. The shared adbClient,
 * connectedHost and connectedPort are set by connectToTv or ensureAdbConnected and reused by later
 * actions, while isBusy allows one install at a time. Friends must be loaded before the type and
 * share buttons have data to use.
 */
package com.torritor.provisioner

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
	/**
	 * Loaded or created once in onCreate from the adb_keys file under filesDir, then handed to
	 * each AdbClient built in connectToTv and ensureAdbConnected.
	 */
	private lateinit var adbCrypto: AdbCrypto
	/**
	 * Null until a first connect succeeds; connectToTv and ensureAdbConnected close the old
	 * session before replacing it, and onDestroy closes the last one.
	 */
	private var adbClient: AdbClient? = null
	
	private lateinit var friendSpinner: Spinner
	private lateinit var serverUrlInput: EditText
	private lateinit var adminPassInput: EditText
	private lateinit var friendDetailText: TextView
	private lateinit var tvIpInput: EditText
	private lateinit var discoveredChips: ChipGroup
	private lateinit var tvStatusText: TextView
	private lateinit var serverSelectSpinner: Spinner
	private lateinit var progressBar: ProgressBar
	private lateinit var logOutput: TextView
	
	/**
	 * Main-thread scope for every launch in this class; onDestroy cancels it before closing the
	 * ADB session.
	 */
	private val scope = MainScope()
	/**
	 * Used both for the friends and config requests and for APK downloads; OkHttp applies the read
	 * timeout to each read rather than to the whole transfer, and redirects are followed for
	 * download URLs.
	 */
	private val http: OkHttpClient = OkHttpClient.Builder().apply {
		connectTimeout(15L, TimeUnit.SECONDS)
		readTimeout(60L, TimeUnit.SECONDS)
		followRedirects(true)
	}.build()
	
	/**
	 * Volatile because setBusy(false) runs in the finally block of an IO coroutine while the click
	 * handlers read the flag on the main thread.
	 */
	@Volatile
	private var isBusy: Boolean = false

	/**
	 * Spinner positions index straight into this list, so it is swapped on the main thread
	 * together with the spinner adapter.
	 */
	private var friends = emptyList<FriendItem>()

	private var selectedFriend: FriendItem? = null
	/**
	 * Last host and port that connected; ensureAdbConnected prefers them over the text field, and
	 * a non-blank host lets the action guards pass even while adbClient is null.
	 */
	private var connectedHost: String = ""
	private var connectedPort: Int = 5555
	/**
	 * Defaults that loadFriendsAndConfig can overwrite from the server's config object, keeping
	 * the current value when a key is absent.
	 */
	var tvReceiverApkUrl: String = "https://provisioner.example/downloads/tv-receiver.apk"
	var vlcTvApkUrl: String = "https://get.videolan.org/vlc-android/3.5.4/VLC-Android-3.5.4-armeabi-v7a.apk"
	var tivimateApkUrl: String = "https://tivimate.com/"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)

		adbCrypto = AdbCrypto.loadOrCreate(File(filesDir, "adb_keys"))

		serverUrlInput = findViewById(R.id.serverUrlInput)
		adminPassInput = findViewById(R.id.adminPassInput)
		friendSpinner = findViewById(R.id.friendSpinner)
		friendDetailText = findViewById(R.id.friendDetailText)
		tvIpInput = findViewById(R.id.tvIpInput)
		discoveredChips = findViewById(R.id.discoveredChips)
		tvStatusText = findViewById(R.id.tvStatusText)
		serverSelectSpinner = findViewById(R.id.serverSelectSpinner)
		progressBar = findViewById(R.id.progressBar)
		logOutput = findViewById(R.id.logOutput)

		// Restores the last inputs; a saved admin password triggers an automatic friends load at
		// the end of onCreate.
		val prefs = getSharedPreferences("provisioner", MODE_PRIVATE)
		serverUrlInput.setText(prefs.getString("server_url", "https://provisioner.example"))
		adminPassInput.setText(prefs.getString("admin_pass", ""))
		tvIpInput.setText(prefs.getString("last_tv_ip", ""))

		findViewById<Button>(R.id.loadFriendsBtn).setOnClickListener { loadFriendsAndConfig() }
		findViewById<Button>(R.id.openAdminBtn).setOnClickListener { onOpenAdminClick(it) }
		findViewById<Button>(R.id.shareFriendLinkBtn).setOnClickListener { shareSelectedFriendLink() }
		findViewById<Button>(R.id.installPhoneVlcBtn).setOnClickListener {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc")))
		}
		findViewById<Button>(R.id.scanTvBtn).setOnClickListener { scanWifiForTvs() }
		findViewById<Button>(R.id.connectTvBtn).setOnClickListener { connectToTv() }
		findViewById<Button>(R.id.pushReceiverBtn).setOnClickListener { pushAndPairReceiver() }
		findViewById<Button>(R.id.pushVlcBtn).setOnClickListener { downloadAndPushApk("VLC TV", vlcTvApkUrl) }
		findViewById<Button>(R.id.pickVlcBtn).setOnClickListener { onPickVlcClick(it) }
		findViewById<Button>(R.id.pushTivimateBtn).setOnClickListener { onPushTivimateClick(it) }
		findViewById<Button>(R.id.pickTivimateBtn).setOnClickListener { onPickTivimateClick(it) }
		findViewById<Button>(R.id.openTivimateOnTvBtn).setOnClickListener {
			// Starts the package's launcher activity through the monkey tool with a single event.
			runAdbShell("monkey -p ar.tvplayer.tv -c android.intent.category.LAUNCHER 1", "Opened TiviMate on TV")
		}

		findViewById<Button>(R.id.typeServerBtn).setOnClickListener {
			// The spinner is filled by updateSelectedFriendUi from the selected friend's servers,
			// so a blank value means no friend or a friend with no servers.
			val url = serverSelectSpinner.selectedItem?.toString().orEmpty()
			if (url.isBlank()) toast("Select a friend first") else runAdbAction("Typed Server URL") { it.inputText(url) }
		}
		findViewById<Button>(R.id.typeUserBtn).setOnClickListener {
			val user = selectedFriend?.username.orEmpty()
			if (user.isBlank()) toast("Select a friend first") else runAdbAction("Typed Username") { it.inputText(user) }
		}
		findViewById<Button>(R.id.typePassBtn).setOnClickListener {
			val pass = selectedFriend?.password.orEmpty()
			if (pass.isBlank()) toast("Select a friend first") else runAdbAction("Typed Password") { it.inputText(pass) }
		}

		findViewById<Button>(R.id.dpadLeft).setOnClickListener { sendKey(KEYCODE_DPAD_LEFT) }
		findViewById<Button>(R.id.dpadUp).setOnClickListener { sendKey(KEYCODE_DPAD_UP) }
		findViewById<Button>(R.id.dpadOk).setOnClickListener { sendKey(KEYCODE_DPAD_CENTER) }
		findViewById<Button>(R.id.dpadDown).setOnClickListener { sendKey(KEYCODE_DPAD_DOWN) }
		findViewById<Button>(R.id.dpadRight).setOnClickListener { sendKey(KEYCODE_DPAD_RIGHT) }
		findViewById<Button>(R.id.dpadBack).setOnClickListener { sendKey(KEYCODE_BACK) }

		// Keeps selectedFriend in step with the spinner; getOrNull yields null for any position
		// outside the list.
		friendSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
				selectedFriend = friends.getOrNull(position)
				updateSelectedFriendUi()
			}
			override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
		}

		if (!adminPassInput.text.isNullOrBlank()) {
			loadFriendsAndConfig()
		}
	}

	override fun onDestroy() {
		scope.cancel()
		adbClient?.close()
		super.onDestroy()
	}

	/**
	 * Saves the entered server URL and password, then fetches friends and config in one IO
	 * coroutine. Trimming trailing slashes means a base ending in '/' still joins each path with
	 * one slash. A non-2xx friends response aborts the load with the error logged, while the
	 * config request is best-effort and its failure only leaves configBody as an empty object.
	 */
	private fun loadFriendsAndConfig() {
		val base = serverUrlInput.text.toString().trim().trimEnd('/')
		val pass = adminPassInput.text.toString()
		if (base.isBlank() || pass.isBlank()) {
			toast("Enter Server URL and Admin Password")
			return
		}
		getSharedPreferences("provisioner", MODE_PRIVATE).edit()
			.putString("server_url", base)
			.putString("admin_pass", pass)
			.apply()
		log("Loading friends from $base...")

		scope.launch(Dispatchers.IO) {
			try {
				val friendsReq = Request.Builder().apply {
					url("$base/api/admin/friends")
					header("X-Admin-Password", pass)
				}.build()
				val configReq = Request.Builder().apply {
					url("$base/api/admin/config")
					header("X-Admin-Password", pass)
				}.build()

				val friendsBody = http.newCall(friendsReq).execute().use { resp ->
					if (resp.code !in 200..299) throw IllegalStateException("HTTP ${resp.code} loading friends")
					// A missing body is parsed as an empty object, which gives zero friends rather
					// than an error.
					resp.body?.string() ?: "{}"
				}
				var configBody = "{}"
				http.newCall(configReq).execute().use { resp ->
					if (resp.code in 200..299) resp.body?.let { configBody = it.string() }
				}

				val fJson = org.json.JSONObject(friendsBody)
				val fArray = fJson.optJSONArray("friends")
				val loadedFriends = mutableListOf<FriendItem>()
				if (fArray != null) {
					for (i in 0 until fArray.length()) {
						val f = fArray.getJSONObject(i)
						val servers = mutableListOf<String>()
						val sArr = f.optJSONArray("servers")
						if (sArr != null) {
							for (j in 0 until sArr.length()) {
								servers.add(sArr.getString(j))
							}
						}
						// Servers are optional, but id, name, code, username and password must all
						// be present; getString throws on a missing one, the whole load is logged
						// as an error and the previous friends list stays in place.
						loadedFriends.add(FriendItem(f.getString("id"), f.getString("name"), f.getString("code"), servers, f.getString("username"), f.getString("password")))
					}
				}

				val cJson = org.json.JSONObject(configBody)
				val cConfig = cJson.optJSONObject("config")
				if (cConfig != null) {
					// Runs on the IO thread; keys missing from the config object keep the URL
					// already held.
					tvReceiverApkUrl = cConfig.optString("tvReceiverApkUrl", tvReceiverApkUrl)
					vlcTvApkUrl = cConfig.optString("vlcTvApkUrl", vlcTvApkUrl)
					tivimateApkUrl = cConfig.optString("tivimateApkUrl", tivimateApkUrl)
				}

				withContext(Dispatchers.Main) {
					friends = loadedFriends
					friendSpinner.adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, friends)
					// Selecting index 0 directly also covers an empty list, where selectedFriend
					// becomes null and the detail text says no friend is selected.
					selectedFriend = friends.getOrNull(0)
					updateSelectedFriendUi()
					log("Loaded ${friends.size} friend(s).")
				}
			} catch (e: Exception) {
				withContext(Dispatchers.Main) {
					log("Error: ${e.message}")
				}
			}
		}
	}

	private fun connectToTv() {
		val ipPort = tvIpInput.text.toString().trim()
		if (ipPort.isBlank()) {
			toast("Enter TV IP address")
			return
		}
		val host = ipPort.substringBefore(":")
		val port = ipPort.substringAfter(":", "5555").toIntOrNull() ?: 5555
		getSharedPreferences("provisioner", MODE_PRIVATE).edit().putString("last_tv_ip", ipPort).apply()
		tvStatusText.text = "Connecting to $host:$port (check TV screen for Allow prompt)..."
		log("Connecting ADB to $host:$port...")

		scope.launch(Dispatchers.IO) {
			try {
				// Closes any previous session first; the new client becomes adbClient only after
				// the connect and both getprop calls succeed.
				adbClient?.close()
				val client = AdbClient(host, port, adbCrypto)
				// A larger value than the one in ensureAdbConnected, matching the status text that
				// asks the user to accept the prompt on the TV.
				client.connect(60000)
				val model = client.shell("getprop ro.product.model")
				val version = client.shell("getprop ro.build.version.release")
				adbClient = client
				connectedHost = host
				connectedPort = port
				withContext(Dispatchers.Main) {
					tvStatusText.text = "Connected: $model (Android $version) @ $host"
					tvStatusText.setTextColor(0xFF34D399.toInt())
					log("ADB connected to $model ($version)")
				}
			} catch (e: Exception) {
				withContext(Dispatchers.Main) {
					tvStatusText.text = "Connection failed: ${e.message}"
					tvStatusText.setTextColor(0xFFEF4444.toInt())
					log("ADB error: ${e.message}")
				}
			}
		}
	}

	private fun scanWifiForTvs() {
		log("Scanning local Wi-Fi subnet for ADB TVs (port 5555)...")
		discoveredChips.removeAllViews()
		// Launched without a dispatcher, so the chips are built and added on the main thread once
		// the scan returns.
		scope.launch {
			val devices = NetworkScanner.scanAdbDevices(this@MainActivity)
			if (devices.isEmpty()) {
				log("No devices found on port 5555. Make sure TV Network/USB Debugging is ON.")
			} else {
				log("Found ${devices.size} ADB device(s): ${devices.joinToString(", ")}")
				for (ip in devices) {
					val chip = Chip(this@MainActivity)
					chip.text = ip
					// Tapping a chip fills the address field and connects at once, with the
					// default port since the chip holds only the IP.
					chip.setOnClickListener {
						tvIpInput.setText(ip)
						connectToTv()
					}
					discoveredChips.addView(chip)
				}
				// Only an empty field is auto-filled, so an address already typed is never
				// replaced by a scan result.
				if (tvIpInput.text.isNullOrBlank()) {
					tvIpInput.setText(devices.first())
				}
			}
		}
	}

	/**
	 * Needs a selected friend and a known TV. It downloads the receiver APK, installs it with
	 * progress, runs an appops and a deviceidle shell command for the receiver package, then
	 * starts its activity with the friend's setup code and the server URL as string extras.
	 */
	private fun pushAndPairReceiver() {
		val friend = selectedFriend ?: return toast("Select a friend first")
		// A remembered host is enough even without a live client, because ensureAdbConnected can
		// rebuild the session from it.
		if (adbClient == null && connectedHost.isBlank()) return toast("Connect to TV first")
		if (isBusy) return toast("Install already in progress...")

		val base = serverUrlInput.text.toString().trim().trimEnd('/')
		setBusy(true)
		log("Downloading TV Receiver APK...")
		scope.launch(Dispatchers.IO) {
			try {
				val client = ensureAdbConnected()
				// useCache = false forces a new download every time, so a changed file at the same
				// URL is never hidden by a cached copy.
				val file = downloadToCache(tvReceiverApkUrl, "tv-receiver.apk", useCache = false)
				logBg("Pushing & installing TV Receiver (${file.length() / 1024} KB)...")
				// Progress is a whole percent of bytes sent, e.g. done 512 of total 2048 gives 25;
				// a total of zero leaves the bar unchanged.
				val result = client.installApk(file) { done, total -> if (total > 0) updateProgress((done * 100 / total).toInt()) }
				logBg("Install result: $result")

				// Grant critical background alert & Doze exemption permissions for channel switching
				client.shell("appops set com.torritor.tvreceiver SYSTEM_ALERT_WINDOW allow")
				client.shell("dumpsys deviceidle whitelist +com.torritor.tvreceiver")
				logBg("Granted background channel-switch & Doze whitelist permissions!")

				// The code and base URL are passed through AdbProtocol.escapeShellArg before being
				// joined into the shell command line.
				val cmd = "am start -n com.torritor.tvreceiver/.MainActivity " +
					"--es setup_code ${AdbProtocol.escapeShellArg(friend.code)} --es server_url ${AdbProtocol.escapeShellArg(base)}"
				client.shell(cmd)
				logBg("Launched & auto-paired TV Receiver with code ${friend.code}!")
			} catch (e: Exception) {
				logBg("Error pushing TV Receiver: ${e.message}")
			} finally {
				// Runs on success and failure alike, so the bar resets and the install buttons
				// come back.
				updateProgress(0)
				setBusy(false)
			}
		}
	}

	private fun onPushTivimateClick(view: View) = downloadAndPushApk("TiviMate", tivimateApkUrl)

	/**
	 * Only URLs that look like direct downloads are fetched: ending in .apk, or matching one of
	 * two substring checks; anything else is logged as a webpage and no busy state is set.
	 */
	private fun downloadAndPushApk(label: String, url: String) {
		if (adbClient == null && connectedHost.isBlank()) return toast("Connect to TV first")
		if (isBusy) return toast("Install already in progress...")

		val isDirect = url.endsWith(".apk", ignoreCase = true) ||
			url.contains("videolan", ignoreCase = true) ||
			url.contains("/downloads/", ignoreCase = true)
		if (!isDirect) {
			log("$label URL ($url) is a webpage, not a direct .apk. Use 'Local APK' button or set a direct APK URL in Admin.")
			return
		}

		setBusy(true)
		log("Preparing $label...")
		scope.launch(Dispatchers.IO) {
			try {
				val client = ensureAdbConnected()
				// The label becomes the cache file suffix, e.g. "My App" gives "my_app.apk".
				val fileName = "${label.replace(" ", "_").lowercase()}.apk"
				val file = downloadToCache(url, fileName)
				logBg("Pushing & installing $label (${file.length() / 1024} KB)...")
				val result = client.installApk(file) { done, total ->
					if (total > 0) updateProgress((done * 100 / total).toInt())
				}
				logBg("$label install: $result")
			} catch (e: Exception) {
				logBg("$label failed: ${e.message}. Try 'Local APK' button.")
			} finally {
				updateProgress(0)
				setBusy(false)
			}
		}
	}

	/**
	 * The cache name is the hex hashCode of the URL joined with name, so the same URL and name
	 * reuse one file. Data streams into a .part file that is renamed only after it passes
	 * isValidApkFile; a failed or non-APK download is deleted instead of replacing the cached
	 * name.
	 */
	private fun downloadToCache(url: String, name: String, useCache: Boolean = true): File {
		val cacheFile = File(cacheDir, "${Integer.toHexString(url.hashCode())}_$name")
		val partFile = File(cacheDir, "${cacheFile.name}.part")
		if (useCache && isValidApkFile(cacheFile)) {
			logBg("Using cached $name (${cacheFile.length() / 1024} KB)")
			return cacheFile
		}
		val downloadReq = Request.Builder().apply { url(url) }.build()
		http.newCall(downloadReq).execute().use { resp ->
			if (resp.code !in 200..299) throw IllegalStateException("Download HTTP ${resp.code}")
			val body = resp.body ?: throw IllegalStateException("Empty body")
			// OkHttp reports -1 when the length is unknown, in which case progress is not updated
			// during the copy.
			val total = body.contentLength()
			var downloaded = 0L
			body.source().inputStream().use { input ->
				FileOutputStream(partFile).use { output ->
					val buffer = ByteArray(32768)
					var read: Int
					while (input.read(buffer).also { read = it } > 0) {
						output.write(buffer, 0, read)
						downloaded += read
						if (total > 0) updateProgress((downloaded * 100 / total).toInt())
					}
				}
			}
		}
		// Catches error or HTML pages served with a 2xx status, since they lack the ZIP signature
		// or the minimum size.
		if (!isValidApkFile(partFile)) {
			partFile.delete()
			throw IllegalStateException("URL did not return a valid APK file (got non-APK response)")
		}
		partFile.renameTo(cacheFile)
		return cacheFile
	}

	private fun onPickTivimateClick(view: View) = pickTivimateLauncher.launch("application/vnd.android.package-archive")

	/**
	 * Registered in a property initializer so registration happens while the activity is
	 * constructed, before it starts, as the Activity Result API requires.
	 */
	private val pickTivimateLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { onTivimatePicked(it) } }

	private fun onTivimatePicked(uri: Uri) = installPickedApk(uri, "TiviMate")

	private fun onPickVlcClick(view: View) = pickVlcLauncher.launch("application/vnd.android.package-archive")

	private val pickVlcLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { onVlcPicked(it) } }

	private fun onVlcPicked(uri: Uri) = installPickedApk(uri, "VLC")

	/**
	 * Copies the picked content URI into a cache file named after the label, overwriting the
	 * previous pick for that label; a null stream from the resolver is reported as an unreadable
	 * file.
	 */
	private fun installPickedApk(uri: Uri, label: String) {
		if (adbClient == null && connectedHost.isBlank()) return toast("Connect to TV first")
		if (isBusy) return toast("Install already in progress...")

		setBusy(true)
		log("Copying local $label APK...")
		scope.launch(Dispatchers.IO) {
			try {
				val client = ensureAdbConnected()
				val tempFile = File(cacheDir, "picked_${label.lowercase()}.apk")
				contentResolver.openInputStream(uri)?.use { input -> tempFile.outputStream().use { output -> input.copyTo(output) } } ?: throw IllegalStateException("Cannot read selected file")
				logBg("Pushing & installing $label (${tempFile.length() / 1024} KB)...")
				val result = client.installApk(tempFile) { done, total -> if (total > 0) updateProgress((done * 100 / total).toInt()) }
				logBg("$label install: $result")
			} catch (e: Exception) {
				logBg("$label local install failed: ${e.message}")
			} finally {
				updateProgress(0)
				setBusy(false)
			}
		}
	}

	/**
	 * Called from IO coroutines. Reuses the current client only when it reports connected and
	 * answers an echo probe containing "ok"; probe exceptions are swallowed so the code falls
	 * through to a reconnect using the remembered host and port, or the address field when nothing
	 * has connected yet.
	 */
	private fun ensureAdbConnected(): AdbClient {
		val existing = adbClient
		if (existing != null && existing.isConnected) {
			try {
				val check = existing.shell("echo ok")
				if (check.contains("ok")) return existing
			} catch (e: Exception) {
			}
		}
		val host = connectedHost.ifBlank { tvIpInput.text.toString().trim().substringBefore(":") }
		val port = if (connectedHost.isNotBlank()) connectedPort else tvIpInput.text.toString().trim().substringAfter(":", "5555").toIntOrNull() ?: 5555
		if (host.isBlank()) throw IllegalStateException("Not connected to a TV")
		logBg("Reconnecting ADB to $host:$port...")
		// Errors while closing the stale session are ignored so the reconnect still proceeds.
		try {
			adbClient?.close()
		} catch (e: Exception) {
		}
		val client = AdbClient(host, port, adbCrypto)
		client.connect(30000)
		adbClient = client
		connectedHost = host
		connectedPort = port
		return client
	}

	private fun isValidApkFile(file: File): Boolean {
		// Files under 1024 bytes are rejected before any read.
		if (!file.exists() || file.length() < 1024) return false
		return try {
			// An APK is a ZIP archive, so it starts with the "PK" signature
			FileInputStream(file).use { input -> input.read() == 'P'.code && input.read() == 'K'.code }
		} catch (e: Exception) {
			false
		}
	}

	/**
	 * Shared path for typing, key presses and shell commands; it checks for a known TV but not
	 * isBusy, so it can run during an install on the same session. Non-blank output from the block
	 * is appended to the success message.
	 */
	private fun runAdbAction(successMsg: String, block: (AdbClient) -> String) {
		if (adbClient == null && connectedHost.isBlank()) return toast("Connect to TV first")
		scope.launch(Dispatchers.IO) {
			try {
				val client = ensureAdbConnected()
				val res = block(client)
				logBg(if (res.isBlank()) successMsg else "$successMsg: $res")
			} catch (e: Exception) {
				logBg("ADB error: ${e.message}")
			}
		}
	}

	private fun runAdbShell(command: String, successMsg: String) = runAdbAction(successMsg) { it.shell(command) }

	/**
	 * Logs the raw key code, e.g. "Key 4" for Back.
	 */
	private fun sendKey(code: Int) = runAdbAction("Key $code") { it.keyEvent(code) }

	/**
	 * The flag changes at once on the calling thread, while the five install buttons are toggled
	 * on the UI thread because this is also called from IO coroutines.
	 */
	private fun setBusy(busy: Boolean) {
		isBusy = busy
		runOnUiThread {
			listOf(R.id.pushReceiverBtn, R.id.pushVlcBtn, R.id.pickVlcBtn, R.id.pushTivimateBtn, R.id.pickTivimateBtn).forEach { id ->
				findViewById<Button>(id).isEnabled = !busy
			}
		}
	}

	private fun shareSelectedFriendLink() {
		val friend = selectedFriend ?: return toast("Select a friend first")
		val base = serverUrlInput.text.toString().trim().trimEnd('/')
		// Builds "<base>/?code=<code>" from the current field, so the link follows whatever server
		// URL is typed now, not the one last loaded.
		val link = "$base/?code=${friend.code}"
		val intent = Intent(Intent.ACTION_SEND).apply {
			type = "text/plain"
			putExtra(Intent.EXTRA_TEXT, "Open TorriTor on your phone: $link (Setup Code: ${friend.code})")
		}
		startActivity(Intent.createChooser(intent, "Share Setup Link with ${friend.name}"))
	}

	private fun onOpenAdminClick(view: View) {
		val base = serverUrlInput.text.toString().trim().trimEnd('/')
		startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$base/admin")))
	}

	private fun toast(msg: String) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
	}

	/**
	 * Holds at most eight lines and is only changed on the main thread: log must run there, and
	 * logBg posts to it from other threads.
	 */
	private val logLines = ArrayDeque<String>()

	private fun log(msg: String) {
		logLines.addLast(msg)
		while (logLines.size > 8) logLines.removeFirst()
		logOutput.text = logLines.joinToString("\n")
	}

	private fun logBg(msg: String) = runOnUiThread { log(msg) }

	private fun applyProgress(pct: Int) {
		// Clamps out-of-range values, e.g. 150 shows as 100 and -5 as 0.
		progressBar.progress = pct.coerceIn(0, 100)
	}

	private fun updateProgress(pct: Int) = runOnUiThread { applyProgress(pct) }

	/**
	 * With no friend the server spinner is cleared, so the Type Server button asks the user to
	 * select a friend.
	 */
	private fun updateSelectedFriendUi() {
		val f = selectedFriend
		if (f == null) {
			friendDetailText.text = "No friend selected."
			serverSelectSpinner.adapter = null
			return
		}
		friendDetailText.text = "Code: ${f.code} | User: ${f.username} | ${f.servers.size} server(s)"
		serverSelectSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, f.servers)
	}
}
