/*
 * Checks rules of the reader SDK's Ugi singleton against a reader described by the JSON file that
 * AppHost.plugInReader returns. Tests edit or delete that file to change the tags in the field,
 * the region or the connection. setUp creates a fresh singleton and opens a connection, and
 * run(ms) advances the main looper so inventory rounds and callbacks happen. Rec collects
 * inventory callbacks and access() turns a callback-style tag access into a return value. The last
 * test uses UgiServer with a socket that never answers and with ServerStandIn serving files.
 */
package com.nordalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elrolor.turckrfid2.AppHost;
import com.nordalio.api.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Rules of the reader SDK, on the reader stand-in loaded with stubs/reader.json. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderSdkTest {
	private static final String TAG1 = "E2801160600002054D5C8C11";
	private static final String TAG2 = "300833B2DDD9014000000001";	// kill password ABCD
	private static final String TAG3 = "AD1B568AC0B38E097D109B0F";	// access password 12345678, banks locked

	private File readerFile;
	private Ugi ugi;

	/** Records what the inventory reports; drops the EPCs in drop. */
	static class Rec implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryDidStopListener, UgiInventoryDelegate.InventoryTagFoundListener,
			UgiInventoryDelegate.InventoryFilterListener, UgiInventoryDelegate.InventoryTagSubsequentFindsListener {
		/**
		 * Stop codes in the order they were reported, so a disconnect followed by a stop reads
		 * [99, 0].
		 */
		final List<Integer> stops = new ArrayList<>();
		final List<UgiTag> found = new ArrayList<>();
		final List<UgiTag> repeats = new ArrayList<>();
		final Set<String> drop = new HashSet<>();
		public void inventoryDidStop(int stopCode) { stops.add(stopCode); }
		public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] d) { found.add(tag); }
		/**
		 * Compares epc.toString() with the entries, so drop holds EPCs in the same hex form as the
		 * TAG constants.
		 */
		public boolean inventoryFilter(UgiEpc epc) { return drop.contains(epc.toString()); }
		public void inventoryTagSubsequentFinds(UgiTag tag, int n, UgiInventory.DetailedPerReadData[] d) { repeats.add(tag); }
		List<String> epcs() { List<String> l = new ArrayList<>(); for (UgiTag t : found) l.add(t.getEpc().toString()); return l; }
	}

	@Before
	public void setUp() throws Exception {
		// System properties live for the whole JVM, so the reader file property is cleared before
		// plugInReader, leaving no value set by an earlier test.
		System.clearProperty("ugi.reader.file");
		readerFile = AppHost.plugInReader(new File("stubs/reader.json"));
		// A new singleton and connection per test keep state such as authentication from passing
		// between tests.
		Ugi.createSingleton(RuntimeEnvironment.getApplication());
		ugi = Ugi.getSingleton();
		ugi.openConnection();
	}

	@After
	public void tearDown() {
		ServerStandIn.stop();
	}

	private static void run(int ms) {
		// Robolectric's paused main looper runs only what falls due when its clock advances;
		// idleFor moves it on by ms and runs those tasks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String readerText() throws Exception {
		return new String(Files.readAllBytes(readerFile.toPath()), StandardCharsets.UTF_8);
	}

	private Rec startSingleFind(String epc) {
		UgiRfidConfiguration config = UgiRfidConfiguration.forInventoryType(UgiRfidConfiguration.InventoryTypes.SINGLE_FIND);
		// With this flag set, the inventory stays active after the single find instead of ending
		// itself.
		config.singleFindContinueInventory = true;
		Rec rec = new Rec();
		ugi.startInventory(rec, config, new UgiEpc(epc));
		run(200);
		return rec;
	}

	private UgiInventory.TagAccessReturnValues access(java.util.function.Consumer<UgiInventory.TagAccessCompletion> op) {
		// The one-element array lets the lambda store the result; rv[0] stays null when the
		// completion has not run within the 10 ms.
		final UgiInventory.TagAccessReturnValues[] rv = new UgiInventory.TagAccessReturnValues[1];
		op.accept((tag, r) -> rv[0] = r);
		run(10);
		return rv[0];
	}

	@Test
	public void filterTrueDropsTheTagAndNullEpcMeansAll() {
		Rec rec = new Rec();
		rec.drop.add(TAG1);
		// A null EPC means all tags in the field; TAG1 comes back from the filter as true and is
		// dropped, leaving the other three in order.
		ugi.startInventory(rec, UgiRfidConfiguration.forInventoryType(UgiRfidConfiguration.InventoryTypes.INVENTORY_DISTANCE), (UgiEpc)null);
		run(500);
		assertEquals(Arrays.asList(TAG2, TAG3, "3034257BF7194E4000001A85"), rec.epcs());

		// The first inventory is stopped before the second starts, since one Ugi keeps a single
		// active inventory.
		ugi.getActiveInventory().stopInventory();
		Rec one = new Rec();
		// A list holding one EPC limits the inventory to that tag alone.
		ugi.startInventory(one, UgiRfidConfiguration.forInventoryType(UgiRfidConfiguration.InventoryTypes.INVENTORY_DISTANCE), Arrays.asList(new UgiEpc(TAG3)));
		run(500);
		assertEquals(Arrays.asList(TAG3), one.epcs());
	}

	@Test
	public void repeatFindsHandOverTheSameTag() {
		Rec rec = new Rec();
		ugi.startInventory(rec, UgiRfidConfiguration.forInventoryType(UgiRfidConfiguration.InventoryTypes.LOCATE_DISTANCE));
		run(500);
		UgiTag first = rec.found.get(0);
		UgiTag repeat = rec.repeats.get(0);
		// assertSame checks identity: repeat finds and getTagByEpc hand back the very UgiTag
		// object from the first find, not an equal copy.
		assertSame(first, repeat);
		assertSame(first, ugi.getActiveInventory().getTagByEpc(new UgiEpc(TAG1)));
		assertTrue(first.getTagReadState().getTotalReads() > 1);
	}

	@Test
	public void stopIsCode0AndADisconnectPausesWith99() throws Exception {
		Rec rec = new Rec();
		UgiInventory inventory = ugi.startInventory(rec, UgiRfidConfiguration.forInventoryType(UgiRfidConfiguration.InventoryTypes.INVENTORY_DISTANCE));
		run(200);
		String saved = readerText();
		// Deleting the reader file works as unplugging the reader. The inventory reports stop code
		// 99 but stays the active one, ready to resume.
		assertTrue(readerFile.delete());
		run(600);
		assertFalse(ugi.isConnected());
		assertEquals(Arrays.asList(99), rec.stops);
		assertSame(inventory, ugi.getActiveInventory());

		// plugged in again, with a new tag in the field: the rounds go on and find it
		Files.write(readerFile.toPath(), saved.replace(TAG1, "0000000000000000000000AA").getBytes(StandardCharsets.UTF_8));
		run(600);
		assertTrue(ugi.isConnected());
		assertTrue(rec.epcs().contains("0000000000000000000000AA"));

		boolean[] completed = { false };
		// Stopping reports code 0 after the earlier 99, runs the completion and clears the active
		// inventory.
		inventory.stopInventory(() -> completed[0] = true);
		run(10);
		assertEquals(Arrays.asList(99, 0), rec.stops);
		assertTrue(completed[0]);
		assertNull(ugi.getActiveInventory());
	}

	@Test
	public void singleFindContinueInventoryKeepsTheInventoryActive() {
		Rec kept = startSingleFind(TAG1);
		assertEquals(1, kept.found.size());
		assertNotNull(ugi.getActiveInventory());
		assertTrue(kept.stops.isEmpty());
		ugi.getActiveInventory().stopInventory();

		Rec ended = new Rec();
		// Without singleFindContinueInventory, a single find ends itself after one tag with stop
		// code 0.
		ugi.startInventory(ended, UgiRfidConfiguration.forInventoryType(UgiRfidConfiguration.InventoryTypes.SINGLE_FIND));
		run(200);
		assertEquals(1, ended.found.size());
		assertNull(ugi.getActiveInventory());
		assertEquals(Arrays.asList(0), ended.stops);
	}

	@Test
	public void theReaderPasswordGuardsTagChanges() {
		Ugi.GrokkerPasswordReturnValues[] rv = new Ugi.GrokkerPasswordReturnValues[1];
		// Once the reader has a password, a fresh connection to it reports that authentication is
		// required.
		ugi.setGrokkerPassword("secret", r -> rv[0] = r);
		run(10);
		assertEquals(Ugi.GrokkerPasswordReturnValues.SUCCESS, rv[0]);

		// a new connection must authenticate before it may change tags
		Ugi.createSingleton(RuntimeEnvironment.getApplication());
		ugi = Ugi.getSingleton();
		ugi.openConnection();
		assertTrue(ugi.isGrokkerAuthenticationRequired());
		startSingleFind(TAG1);
		UgiInventory inventory = ugi.getActiveInventory();
		assertEquals(UgiInventory.TagAccessReturnValues.REQUIRES_AUTHENTICATION,
				access(c -> inventory.writeTag(new UgiEpc(TAG1), UgiRfidConfiguration.MemoryBank.User, 0, new byte[2], null, 0, c)));
		ugi.authenticateGrokker("wrong", r -> rv[0] = r);
		run(10);
		assertEquals(Ugi.GrokkerPasswordReturnValues.WRONG_PASSWORD, rv[0]);
		ugi.authenticateGrokker("secret", r -> rv[0] = r);
		run(10);
		assertEquals(Ugi.GrokkerPasswordReturnValues.SUCCESS, rv[0]);
		assertFalse(ugi.isGrokkerAuthenticationRequired());
	}

	@Test
	public void aRegionSticksAndNoRegionStopsInventories() throws Exception {
		boolean[] ok = { false };
		// The region set here survives a new singleton and connection, which read ETSI back from
		// the reader.
		ugi.setRegion("ETSI", success -> ok[0] = success);
		run(10);
		assertTrue(ok[0]);
		Ugi.createSingleton(RuntimeEnvironment.getApplication());
		Ugi.getSingleton().openConnection();
		assertEquals("ETSI", Ugi.getSingleton().getUnlocalizedRegionName());

		// Replacing "ETSI" with null in the reader file leaves no region set. After the reconnect,
		// the user must set a region, and any inventory stops at once with
		// STOP_CODE_REGION_NOT_SET and no tags.
		Files.write(readerFile.toPath(), readerText().replace("\"ETSI\"", "null").getBytes(StandardCharsets.UTF_8));
		Ugi.getSingleton().setEnforceRegionSetting(false);
		run(600);
		assertTrue(Ugi.getSingleton().getUserMustSetRegion(true));
		Rec rec = new Rec();
		Ugi.getSingleton().startInventory(rec, UgiRfidConfiguration.forInventoryType(UgiRfidConfiguration.InventoryTypes.INVENTORY_DISTANCE));
		run(200);
		assertEquals(Arrays.asList(UgiInventory.STOP_CODE_REGION_NOT_SET), rec.stops);
		assertTrue(rec.found.isEmpty());
	}

	@Test
	public void aStalledDownloadTimesOutAndAFailedReloadKeepsTheData() throws Exception {
		UgiServer server = UgiServer.getSingleton();
		AppHost host = new AppHost();
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// a server that takes the connection and never answers
		try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setServerUrlBase("http://127.0.0.1:" + stalled.getLocalPort());
			server.setTimeoutSeconds(0.5);
			int[] code = { 0 };
			server.loadFileWithProgress("/f", new File(dir, "f"), (c, m, cancelled) -> code[0] = c, (actual, expected) -> {});
			host.waitFor(() -> code[0] == -1);
		} finally {
			// UgiServer is a singleton shared by the later tests, so the timeout is set back to 15
			// seconds even when the wait fails.
			server.setTimeoutSeconds(15.0);
		}

		File list = new File(dir, "list.json");
		Files.write(list.toPath(), "[\"a\"]".getBytes(StandardCharsets.UTF_8));
		server.setServerUrlBase(ServerStandIn.start(dir, new File(dir, "outbox")));
		UgiServer.FileLoader<String[]> loader = new UgiServer.FileLoader<>("/list.json", String[].class);
		// The loader starts loading when it is built, so its data arrives without a call to
		// load().
		host.waitFor(() -> loader.getData() != null);
		assertTrue(list.delete());
		// With the file deleted, the reload gets 404, and the data loaded before stays in place.
		loader.load();
		host.waitFor(() -> loader.getResponseCode() == 404);
		assertArrayEquals(new String[] { "a" }, loader.getData());
	}
}
