/*
 * Drives MainActivity end to end under Robolectric through AppDriver, with a StandInTv and a
 * StandInServer started fresh for each test on free ports and serving three small APKs from a
 * temporary folder. Each helper call builds a new activity and performs its steps in order, while
 * preferences saved by an earlier activity in the same test stay in place. Results are read back
 * from the log text, toasts, started intents and the TV's record of commands.
 */
package com.torritor.provisioner

import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.widget.Spinner
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer
import stubs.StandInTv
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var downloads: File
    private lateinit var tv: StandInTv
    private lateinit var server: StandInServer

    @Before
    fun startStandIns() {
        downloads = tmp.newFolder()
        // The server serves /downloads/NAME from this folder, so deleting or rewriting one of
        // these files changes what a later download gets.
        listOf("tv-receiver.apk", "vlc-tv.apk", "tivimate.apk").forEach { AppDriver.writeApk(File(downloads, it)) }
        tv = StandInTv(0)
        server = StandInServer(0, "admin", downloads)
    }

    @After
    fun stopStandIns() {
        tv.close()
        server.close()
    }

    private fun app(vararg steps: String) = AppDriver().apply { steps.forEach { perform(it) } }
    /**
     * loaded fills the login and presses Load; connect only returns steps, so they can be spread
     * into app or loaded before or after other steps.
     */
    private fun loaded(vararg steps: String) = app("serverUrlInput=${server.url}", "adminPassInput=admin", "loadFriendsBtn", *steps)
    private fun connect(vararg steps: String) = arrayOf("tvIpInput=127.0.0.1:${tv.port}", "connectTvBtn", *steps)
    private fun AppDriver.log() = text("logOutput")
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun tvDid(prefix: String) = tv.record.filter { it.startsWith(prefix) }

    /** Fails as a real server can: config answers 500 in plain text, and each file's first download breaks off halfway. */
    private fun flakyServer() = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Remembers each download path already answered, so only the first request for a path is
        // cut short.
        val served = mutableSetOf<String>()
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when {
                path.endsWith("/config") -> "Internal Server Error".toByteArray()
                path.endsWith("/friends") -> File("stubs/friends.json").readBytes()
                else -> File(downloads, File(path).name).readBytes()
            }
            exchange.sendResponseHeaders(if (path.endsWith("/config")) 500 else 200, body.size.toLong())
            // The length header always announces the whole body, so writing half of it on the
            // first request ends the response early and the client sees the stream end; config
            // answers 500 with plain text.
            exchange.responseBody.write(body, 0, if (path.startsWith("/downloads/") && served.add(path)) body.size / 2 else body.size)
            exchange.responseBody.flush()
            exchange.close()
        }
        start()
    }

    @Test
    fun startRestoresSavedSettingsAndLoadsWithASavedPassword() {
        // With no saved settings the app starts with an empty log; after the preferences are
        // written, a new activity fills the three fields from them and loads friends on its own.
        assertEquals("", app().log())
        RuntimeEnvironment.getApplication().getSharedPreferences("provisioner", MODE_PRIVATE).edit()
            .putString("server_url", server.url).putString("admin_pass", "admin").putString("last_tv_ip", "127.0.0.1:5555").commit()
        val app = app()
        assertEquals(listOf(server.url, "admin", "127.0.0.1:5555"), listOf("serverUrlInput", "adminPassInput", "tvIpInput").map { app.text(it) })
        assertTrue(app.log().endsWith("Loaded 3 friend(s)."))
    }

    @Test
    fun loadFriendsFillsTheSpinnerTakesTheConfigAndSavesTheLogin() {
        val app = loaded()
        assertEquals("Alice", app.view<Spinner>("friendSpinner").selectedItem.toString())
        assertEquals(3, app.view<Spinner>("friendSpinner").count)
        assertEquals("${server.url}/downloads/tivimate.apk", app.activity.tivimateApkUrl)
        assertTrue(app().log().endsWith("Loaded 3 friend(s)."))

        app("serverUrlInput=", "loadFriendsBtn")
        assertEquals("Enter Server URL and Admin Password", toast())
        assertTrue(app("adminPassInput=wrong", "loadFriendsBtn").log().endsWith("Error: HTTP 401 loading friends"))
        val flaky = flakyServer()
        // Config answers 500 here, yet the friends list still loads, so a failing config request
        // does not stop the load.
        assertTrue(app("serverUrlInput=http://127.0.0.1:${flaky.address.port}", "adminPassInput=admin", "loadFriendsBtn").log().endsWith("Loaded 3 friend(s)."))
        flaky.stop(0)
    }

    @Test
    fun selectingAFriendShowsDetailsAndServers() {
        val app = loaded()
        assertEquals(2, app.view<Spinner>("serverSelectSpinner").count)
        app.perform("friendSpinner#1")
        assertEquals("Code: BOB-1375 | User: bob | 1 server(s)", app.text("friendDetailText"))
        assertEquals("http://iptv-one.example:8080", app.view<Spinner>("serverSelectSpinner").selectedItem)
    }

    @Test
    fun shareAdminPageAndPhoneVlcOpenTheirIntents() {
        val app = loaded("shareFriendLinkBtn")
        val chooser = shadowOf(app.activity).nextStartedActivity
        // The share goes out wrapped in a chooser; the ACTION_SEND intent itself is the chooser's
        // EXTRA_INTENT.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("${server.url}/?code=ALICE-4821"))
        app.perform("openAdminBtn")
        assertEquals("${server.url}/admin", shadowOf(app.activity).nextStartedActivity.dataString)
        app.perform("installPhoneVlcBtn")
        assertEquals("https://play.google.com/store/apps/details?id=org.videolan.vlc", shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun scanFindsTheTvAndItsChipConnects() = StandInTv(5555).use {
        val app = app("scanTvBtn")
        val chips = app.view<ChipGroup>("discoveredChips")
        assertEquals(listOf("127.0.0.1"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
        app.perform("tap:127.0.0.1")
        assertTrue(app.text("tvStatusText").startsWith("Connected: Stand-in TV (Android 11)"))
    }

    @Test
    fun scanWithoutAWifiAddressFindsNothing() {
        // No AppDriver here, so no Wi-Fi address has been set and the scan returns at once with an
        // empty list.
        assertEquals(emptyList<String>(), runBlocking { NetworkScanner.scanAdbDevices(RuntimeEnvironment.getApplication()) })
    }

    @Test
    fun connectOffersTheKeyOnceThenSigns() {
        val app = app(*connect())
        assertEquals("Connected: Stand-in TV (Android 11) @ 127.0.0.1", app.text("tvStatusText"))
        app.perform("connectTvBtn")
        // The second Connect signs with the key the first one offered, so the record holds one
        // accepted key, then one verified signature, and nothing more.
        assertEquals(listOf("key accepted (Allow tapped): torritor@provisioner", "signature verified"), tv.record)

        app.perform("tvIpInput=")
        app.perform("connectTvBtn")
        assertEquals("Enter TV IP address", toast())
        // Binding port 0 and closing at once yields a port nothing listens on, so the connection
        // is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(app("tvIpInput=127.0.0.1:$closedPort", "connectTvBtn").text("tvStatusText").startsWith("Connection failed"))
    }

    @Test
    fun localApkIsPushedAndInstalled() {
        // 2000 bytes of plain text, which the TV's pm install refuses since the file does not
        // start with PK.
        val notApk = File(tmp.root, "notes.apk").apply { writeText("not a zip ".repeat(200)) }
        val app = app(*connect("pickVlcBtn", "pick:$downloads/vlc-tv.apk"))
        assertTrue(app.log().endsWith("VLC install: Success"))
        app.perform("pickTivimateBtn")
        app.perform("pick:$notApk")
        // The TV notes each upload as "stored PATH (N bytes)", so the second word of the last such
        // line is the path the app installed from.
        assertTrue(app.log().endsWith("TiviMate install: Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse ${tvDid("stored").last().split(" ")[1]}]"))
    }

    @Test
    fun openTivimateLaunchesItOnTheTv() {
        app(*connect("openTivimateOnTvBtn"))
        assertEquals(listOf("launched ar.tvplayer.tv"), tvDid("launched"))
    }

    @Test
    fun typeButtonsSendTheSelectedFriendsTextExactly() {
        // Without Load no friend is selected, so typing is refused with a toast before anything
        // reaches the TV.
        assertEquals("Select a friend first", app(*connect("typeUserBtn")).let { toast() })
        loaded(*connect("typeServerBtn", "typeUserBtn", "typePassBtn"))
        // The TV splits the command as sh would and turns %s back into spaces, so these equal the
        // friend's values only if the app's quoting and space encoding round-trip exactly,
        // apostrophe included.
        assertEquals(listOf("http://iptv-one.example:8080", "alice", "it's a secret"), tvDid("text typed: ").map { it.substringAfter(": ") })
    }

    @Test
    fun dpadSendsKeyCodes() {
        app(*connect("dpadLeft", "dpadUp", "dpadOk", "dpadDown", "dpadRight", "dpadBack"))
        assertEquals(listOf("21", "19", "23", "20", "22", "4"), tvDid("key pressed: ").map { it.substringAfter(": ") })
    }

    @Test
    fun pushReceiverInstallsGrantsAndLaunchesWithTheSetupCode() {
        loaded(*connect("pushReceiverBtn"))
        // Exactly one successful install, then the overlay permission, the idle whitelist entry
        // and the launch carrying the friend's code and the server URL.
        assertEquals(1, tvDid("pm install").count { it.endsWith(": Success") })
        assertEquals(listOf("appops set com.torritor.tvreceiver SYSTEM_ALERT_WINDOW allow"), tvDid("appops"))
        assertEquals(listOf("dumpsys deviceidle whitelist +com.torritor.tvreceiver"), tvDid("dumpsys"))
        assertEquals(listOf("started com.torritor.tvreceiver/.MainActivity with setup_code=ALICE-4821, server_url=${server.url}"), tvDid("started"))
    }

    @Test
    fun pushVlcDownloadsOnceAndInstallsTwice() {
        val app = loaded(*connect("pushVlcBtn", "pushVlcBtn"))
        assertTrue(app.log().contains("Using cached vlc_tv.apk"))
        assertEquals(2, tvDid("pm install").count { it.endsWith(": Success") })
        // Pointing the VLC URL elsewhere must skip the cache; substringAfterLast("Preparing")
        // looks only at the log of the latest press.
        app.activity.vlcTvApkUrl = "${server.url}/downloads/tivimate.apk"
        app.perform("pushVlcBtn")
        assertFalse(app.log().substringAfterLast("Preparing").contains("Using cached"))
        val flaky = flakyServer()
        app.activity.vlcTvApkUrl = "http://127.0.0.1:${flaky.address.port}/downloads/vlc-tv.apk"
        app.perform("pushVlcBtn")
        assertTrue(app.log().endsWith("VLC TV failed: unexpected end of stream. Try 'Local APK' button."))
        // The retry downloads again rather than reusing the broken file; installs now count 4: two
        // presses, the changed URL, and this retry.
        app.perform("pushVlcBtn")
        assertFalse(app.log().substringAfterLast("Preparing").contains("Using cached"))
        assertEquals(4, tvDid("pm install").count { it.endsWith(": Success") })
        flaky.stop(0)
    }

    @Test
    fun pushTivimateRefusesAWebPageAndReportsBadDownloads() {
        val app = app(*connect("pushTivimateBtn"))
        // Without Load the TiviMate URL is a web page address, refused before any download.
        assertTrue(app.log().endsWith("TiviMate URL (https://tivimate.com/) is a webpage, not a direct .apk. Use 'Local APK' button or set a direct APK URL in Admin."))
        File(downloads, "tivimate.apk").delete()
        assertTrue(loaded(*connect("pushTivimateBtn")).log().endsWith("TiviMate failed: Download HTTP 404. Try 'Local APK' button."))
        File(downloads, "tivimate.apk").writeText("<html>not an apk</html>\n".repeat(100))
        // A text body served as tivimate.apk is caught as non-APK, and none of these failures
        // reached pm install on the TV.
        assertTrue(loaded(*connect("pushTivimateBtn")).log().endsWith("TiviMate failed: URL did not return a valid APK file (got non-APK response). Try 'Local APK' button."))
        assertEquals(emptyList<String>(), tvDid("pm install"))
        AppDriver.writeApk(File(downloads, "tivimate.apk"))
        assertTrue(loaded(*connect("pushTivimateBtn")).log().endsWith("TiviMate install: Success"))
    }
}
