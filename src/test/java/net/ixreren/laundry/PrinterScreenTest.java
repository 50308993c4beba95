/*
 * Drives PrinterActivity, the printer settings screen, under Robolectric over the SettingsStore
 * the activity itself reads and writes. Search tests never call startSearch: they build a
 * BluetoothPrinterManager whose listener calls the activity's private addRow and endSearch by
 * reflection, then feed it rows directly or through USB, discovery and bond broadcasts and a real
 * loopback socket probe. Tests check the saved keys, the form widgets and the result rows, each
 * read as "title|action". Work from background threads (test prints, the built-in model read) is
 * awaited by polling while the main looper is idled.
 */
package net.ixreren.laundry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.MultiTaskRunnable;
import app.core.PrinterReceiver;
import app.core.SettingsStore;
import app.print.BluetoothPrinterManager;
import app.print.PrinterDevice;
import app.print.PrinterTransport;

import host.PrinterServiceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * The printer settings screen. startSearch is never called (it starts the subnet scan): the search's
 * sources (USB list, discovery broadcasts, the probe on 127.0.0.1:9100) feed a manager whose
 * listener reaches the screen's own row and end steps, and a printer is saved wherever the clock runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterScreenTest {
	/**
	 * USB_ACTION must match the action the activity puts in its permission PendingIntent, because
	 * permissionReply looks that intent up; NET and BUILTIN are the row titles the activity gives
	 * the network and built-in printers.
	 */
	private static final String USB_ACTION = "net.ixreren.laundry.USB_PERMISSION", NET = "طابعة شبكة",
			BUILTIN = "طابعة الجهاز المدمجة", A1 = "00:11:22:33:44:01", A2 = "00:11:22:33:44:02";
	private static final int UNC = BluetoothClass.Device.Major.UNCATEGORIZED, IMG = BluetoothClass.Device.Major.IMAGING;
	private Application app;
	private SettingsStore store;
	private BluetoothAdapter bt;

	/**
	 * Bluetooth permissions are granted and the adapter enabled before each test, so the activity
	 * takes its Bluetooth paths instead of asking; the store reads the same preferences as the
	 * activity.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		store = new SettingsStore(app);
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
		bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
	}

	/* ───── jobs ───── */

	@Test
	public void formLoadsTheSavedPrinterShowsTabsAndSavesOnSaveCloseAndBack() {
		// Width 384 shows as spinner index 1 and copies 2 as index 1, so the copies spinner index
		// is copies minus one.
		saveNet(9101, 384, 6, false, 2);
		PrinterActivity a = open();
		// A saved printer means no search is scheduled, so the main looper has nothing queued.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // no search
		assertEquals(R.id.m_net, mode(a));
		assertEquals("127.0.0.1|9101|6", text(a, R.id.ip) + "|" + text(a, R.id.port) + "|" + text(a, R.id.feed));
		assertEquals("1|1|false", sp(a, R.id.sp_width).getSelectedItemPosition() + "|"
				+ sp(a, R.id.sp_copies).getSelectedItemPosition() + "|" + ((CheckBox) a.findViewById(R.id.silent)).isChecked());
		assertEquals("VISIBLE:GONE:GONE:GONE", boxes(a));
		// The current card shows address, port and paper width, where width 384 maps to 58 mm.
		assertEquals(str(R.string.cur_net) + "|127.0.0.1 : 9101  ·  58 مم", text(a, R.id.cur_name) + "|" + text(a, R.id.cur_sub));

		// Each tab shows its own box; the USB tab with nothing attached shows its hint.
		((RadioGroup) a.findViewById(R.id.modes)).check(R.id.m_usb);
		// The four boxes follow the network, Bluetooth, USB and built-in order that boxes() reads.
		assertEquals("GONE:GONE:VISIBLE:GONE", boxes(a));
		assertEquals(str(R.string.usb_hint), text(a, R.id.hint));
		assertEquals(str(R.string.usb_none), sp(a, R.id.sp_usb).getSelectedItem());
		((RadioGroup) a.findViewById(R.id.modes)).check(R.id.m_net);

		set(a, R.id.feed, "9");
		// Index 2 saves three copies; the save button stores the whole form and finishes the
		// activity.
		sp(a, R.id.sp_copies).setSelection(2);
		((CheckBox) a.findViewById(R.id.silent)).setChecked(true);
		a.findViewById(R.id.save).performClick();
		assertTrue(a.isFinishing());
		// The Bluetooth address field stays empty and the name field holds the address for network
		// printers.
		assertEquals("net|127.0.0.1|9101||127.0.0.1|384|9|3|true", saved());

		// Close also saves the form, and the address is trimmed before it is stored.
		a = open();
		set(a, R.id.ip, " 127.0.0.2 ");
		a.findViewById(R.id.close).performClick();
		assertTrue(a.isFinishing());
		assertEquals("127.0.0.2", store.prefs.getString("p_ip", ""));

		// Back saves too, so no way of leaving the screen drops an edit.
		a = open();
		set(a, R.id.port, "9200");
		a.onBackPressed();
		assertEquals(9200, store.prefs.getInt("p_port", 0));
	}

	@Test
	public void searchRowsComeFromUsbDiscoveryAndTheProbeOnceEachInOrder() throws Exception {
		store.savePrinterSettings("bt", "", 0, A1, "XP-58", 576, 4, 170, true, 1);
		// Class 8 with only endpoint 0x81 has no bulk OUT endpoint, so listUsbPrinters leaves it
		// out; the POS-80 has OUT endpoint 0x01.
		addUsb(usbDevice(2, 1, 2, "Disk", 8, 0x81), false); // a bulk IN endpoint only: no printer
		addUsb(usbDevice(1, 1155, 22304, "POS-80", 7, 0x01), false);
		final PrinterActivity a = open();
		final BluetoothPrinterManager m = manager(a);
		// The search ends only when pendingTasks reaches zero, so setting 2 makes endSearch wait
		// for both onTaskDone and the discovery-finished broadcast.
		m.pendingTasks.set(2); // the probe and the Bluetooth discovery
		for (UsbDevice u : PrinterTransport.listUsbPrinters(a)) {
			m.addDevice(new PrinterDevice("usb", "1155:22304", u.getProductName(), "USB", true, u, 0));
		}
		m.discoveryReceiver = new PrinterReceiver(1, m);
		final IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		a.registerReceiver(m.discoveryReceiver, f);
		// Of these five broadcasts, XP-58 and one MTP-II are kept: the repeat is merged, the
		// audio/video device is rejected despite its name, and the unnamed uncategorized one is
		// rejected.
		found(btDevice(A1, "XP-58", UNC, BluetoothDevice.BOND_BONDED));
		found(btDevice(A2, "MTP-II", UNC, BluetoothDevice.BOND_NONE));
		found(btDevice(A2, "MTP-II", UNC, BluetoothDevice.BOND_NONE));
		found(btDevice("00:11:22:33:44:03", "Printer Buds", BluetoothClass.Device.Major.AUDIO_VIDEO, BluetoothDevice.BOND_NONE));
		found(btDevice("00:11:22:33:44:04", null, UNC, BluetoothDevice.BOND_NONE));
		// A real listener on loopback port 9100 lets the probe find a network printer; the
		// runnable runs on this thread, so its row is added before the socket closes.
		try (ServerSocket p = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"))) {
			new MultiTaskRunnable(m, 4, "127.0.0.1").run();
		}
		// This counts one task done, leaving one for the discovery, so find_state stays empty
		// while four rows are shown.
		m.onTaskDone();
		idle();
		assertEquals(4, results(a).getChildCount());
		assertEquals("", text(a, R.id.find_state)); // still waiting for the discovery

		// Discovery finishing ends the search: rows are sorted, the button reads find_again, the
		// count is four and the discovery receiver is unregistered.
		a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		// Bonded and attached rows on top (later above earlier), the saved printer marked.
		assertEquals(Arrays.asList("XP-58|" + str(R.string.row_current), "POS-80|" + str(R.string.row_pick),
				"MTP-II|" + str(R.string.row_pair), NET + "|" + str(R.string.row_pick)), rows(a));
		assertEquals(str(R.string.find_again) + "|" + a.getString(R.string.find_count, 4), text(a, R.id.find) + "|" + text(a, R.id.find_state));
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
	}

	@Test
	public void pickingARowCommitsItsPrinterWithTheFormOptions() throws Exception {
		saveNet(9100, 384, 7, true, 2);
		final UsbDevice pos = usbDevice(1, 1155, 22304, "POS-80", 7, 0x01);
		addUsb(pos, true);
		final PrinterActivity a = open();
		final BluetoothPrinterManager m = manager(a);
		m.addDevice(new PrinterDevice("net", "127.0.0.1", NET, "", true, null, 9101));
		m.addDevice(new PrinterDevice("usb", "1155:22304", "POS-80", "", true, pos, 0));
		m.addDevice(new PrinterDevice("bt", A1, "XP-58", "", true, null, 0));
		idle();
		// The saved network printer matches the network row, so that row starts as current.
		assertEquals(NET + "|" + str(R.string.row_current), rows(a).get(2));

		row(a, "POS-80").performClick();
		// A USB pick saves an empty address and port 0, uses the vendor:product id as the name,
		// and switches to the USB tab.
		assertEquals("usb||0||1155:22304|384|7|2|true", saved());
		assertTrue(ShadowToast.showedToast(a.getString(R.string.picked, "1155:22304")));
		assertEquals(R.id.m_usb, mode(a));
		assertEquals(NET + "|" + str(R.string.row_pick), rows(a).get(2));

		// The network row carries its own port, 9101, which replaces the saved 9100.
		row(a, NET).performClick();
		assertEquals("net|127.0.0.1|9101||127.0.0.1|384|7|2|true", saved());
		assertEquals("127.0.0.1 : 9101  ·  58 مم", text(a, R.id.cur_sub));

		row(a, "XP-58").performClick();
		assertEquals("bt||0|" + A1 + "|XP-58|384|7|2|true", saved());
		assertEquals(R.id.m_bt, mode(a));
		assertEquals("XP-58", text(a, R.id.cur_name));
	}

	@Test
	public void pairingAnUnbondedPrinterAnswersPinCommitsOnBondAndFailsAfterSixtySeconds() throws Exception {
		saveNet(9100, 576, 4, true, 1);
		final PrinterActivity a = open();
		final BluetoothPrinterManager m = manager(a);
		final BluetoothDevice ok = btDevice(A2, "MTP-II", IMG, BluetoothDevice.BOND_NONE);
		final BluetoothDevice late = btDevice("00:11:22:33:44:05", "RPP-300", IMG, BluetoothDevice.BOND_NONE);
		// setCreatedBond(true) makes createBond report success, so the row enters the pairing
		// state instead of failing at once.
		shadowOf(ok).setCreatedBond(true);
		shadowOf(late).setCreatedBond(true);
		m.addDevice(new PrinterDevice("bt", ok.getAddress(), "MTP-II", "", false, null, 0));
		m.addDevice(new PrinterDevice("bt", late.getAddress(), "RPP-300", "", false, null, 0));
		idle();

		row(a, "MTP-II").performClick();
		assertEquals("MTP-II|" + str(R.string.row_pairing), rows(a).get(0));
		assertEquals(str(R.string.pair_hint), ShadowToast.getTextOfLatestToast());
		// A PIN pairing request for the pending device is answered with the PIN "0000"; the saved
		// mode stays network until the bond completes.
		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, ok)
				.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
		bond(late, BluetoothDevice.BOND_BONDED); // another device's bond is not this row's
		bond(ok, BluetoothDevice.BOND_BONDING);
		assertArrayEquals("0000".getBytes(), shadowOf(ok).getPin());
		assertEquals("net", store.getPrinterMode());
		// BOND_BONDED for the pending device saves it and marks its row current.
		bond(ok, BluetoothDevice.BOND_BONDED);
		assertEquals("MTP-II|" + str(R.string.row_current), rows(a).get(0));
		assertEquals("bt|" + A2 + "|MTP-II", store.getPrinterMode() + "|" + store.getPrinterMac() + "|" + store.getPrinterName());

		row(a, "RPP-300").performClick();
		shadowOf(late).setBondState(BluetoothDevice.BOND_BONDING); // the user never confirms
		// At 59 s the row is still pairing; after 61 s the timeout has reset it to pair and shown
		// pair_failed, and a later bond no longer saves anything.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals("RPP-300|" + str(R.string.row_pairing), rows(a).get(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("RPP-300|" + str(R.string.row_pair), rows(a).get(1));
		assertEquals(str(R.string.pair_failed), ShadowToast.getTextOfLatestToast());
		bond(late, BluetoothDevice.BOND_BONDED); // after the timeout nothing listens
		assertEquals(A2, store.getPrinterMac());
	}

	@Test
	public void usbTabAsksPermissionAndShowsTheReplyAndAnAttachLaunchPicksTheDevice() throws Exception {
		saveNet(9100, 576, 4, true, 1);
		final UsbDevice pos = usbDevice(1, 1155, 22304, "POS-80", 7, 0x01);
		addUsb(pos, false);
		PrinterActivity a = open();
		((RadioGroup) a.findViewById(R.id.modes)).check(R.id.m_usb);
		// With one printer attached, the USB spinner lists it as product name and vendor:product
		// id.
		assertEquals("POS-80  ·  1155:22304", sp(a, R.id.sp_usb).getSelectedItem());

		a.findViewById(R.id.scan_usb).performClick();
		permissionReply(a, pos, false);
		// A refusal is taken (the one-shot receiver is gone) and shows nothing.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(USB_ACTION)).isEmpty());
		// A refusal shows no toast; a grant shows usb_granted.
		assertEquals(0, ShadowToast.shownToastCount());
		a.findViewById(R.id.scan_usb).performClick();
		permissionReply(a, pos, true);
		assertEquals(str(R.string.usb_granted), ShadowToast.getTextOfLatestToast());

		final Intent attach = new Intent(app, PrinterActivity.class).setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, pos);
		// The attach intent carries the device as EXTRA_DEVICE; onCreate saves it in USB mode, and
		// the saved width 576 shows as 80 mm.
		a = Robolectric.buildActivity(PrinterActivity.class, attach).setup().get();
		assertEquals("usb|1155:22304", store.getPrinterMode() + "|" + store.getPrinterName());
		assertEquals(R.id.m_usb, mode(a));
		assertEquals("USB · 1155:22304  ·  80 مم", text(a, R.id.cur_sub));
	}

	@Test
	public void testPrintSendsTheRasterReceiptToTheNetworkPrinter() throws Exception {
		saveNet(9100, 576, 4, true, 1);
		final PrinterActivity a = open();
		try (ServerSocket sink = new ServerSocket()) {
			sink.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
			final ByteArrayOutputStream got = new ByteArrayOutputStream();
			final Thread reader = new Thread(() -> {
				try (Socket s = sink.accept(); InputStream in = s.getInputStream()) {
					in.transferTo(got);
				} catch (Exception ignored) {
				}
			});
			reader.start();
			set(a, R.id.port, String.valueOf(sink.getLocalPort()));
			set(a, R.id.feed, "3");
			// Width index 1 is 384 dots, which gives 48-byte raster rows.
			sp(a, R.id.sp_width).setSelection(1);
			final Button test = a.findViewById(R.id.test);
			// The click saves the form first (the new port is already stored) and disables the
			// button while sending in the background.
			test.performClick();
			assertEquals("false|" + str(R.string.testing), test.isEnabled() + "|" + test.getText());
			assertEquals(sink.getLocalPort(), store.prefs.getInt("p_port", 0));
			waitFor(test::isEnabled);
			reader.join(5000);
			assertEquals(str(R.string.test_print), test.getText().toString());
			assertEquals(str(R.string.test_sent), ShadowToast.getTextOfLatestToast());
			// ESC @, GS v 0 bands 48 bytes (384 dots) wide of 128, 128 and 14 rows, feed 3, cut.
			final byte[] b = got.toByteArray();
			// The job starts with ESC @ and a GS v 0 header: 48 bytes wide and 128 rows for the
			// first band.
			assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, '0', 0, 48, 0, (byte) 128, 0}, Arrays.copyOf(b, 10));
			assertArrayEquals(new byte[]{0x1B, 'd', 3, 0x1D, 'V', 'B', 0}, Arrays.copyOfRange(b, b.length - 7, b.length));
			// Two init bytes, three 8-byte band headers, 48 × 270 raster bytes (128 + 128 + 14
			// rows) and a 7-byte feed-and-cut trailer make 12993 bytes.
			assertEquals(2 + 3 * 8 + 48 * 270 + 7, b.length);
		}
	}

	@Test
	public void builtInPrinterIsListedPickedWithItsPaperWidthAndPrintsTheTestPage() throws Exception {
		final PrinterServiceStandIn svc = PrinterServiceStandIn.register(app, "V1s-G");
		saveNet(9100, 576, 4, true, 1);
		final PrinterActivity a = open();
		// The built-in tab is shown only when the service is present.
		assertEquals(View.VISIBLE, a.findViewById(R.id.m_builtin).getVisibility());
		final BluetoothPrinterManager m = manager(a);
		m.addDevice(new PrinterDevice("net", "127.0.0.1", NET, "", true, null, 9100));
		m.addDevice(new PrinterDevice("sunmi", "sunmi", BUILTIN, "", true, null, 0));
		idle();
		// The built-in row sorts above the network row.
		assertEquals(BUILTIN + "|" + str(R.string.row_pick), rows(a).get(0));

		row(a, BUILTIN).performClick();
		// The model read in the background ("V…" paper) selects 58 mm and saves it in built-in mode.
		waitFor(() -> store.prefs.getInt("p_width", 0) == 384);
		// The model is read off the main thread, so the test waits for width 384 to be saved
		// before checking mode, name, spinner and card.
		assertEquals("sunmi|" + str(R.string.p_builtin), store.getPrinterMode() + "|" + store.getPrinterName());
		assertEquals(1, sp(a, R.id.sp_width).getSelectedItemPosition());
		assertEquals(str(R.string.cur_builtin_sub) + "  ·  58 مم", text(a, R.id.cur_sub));

		final Button test = a.findViewById(R.id.test);
		test.performClick();
		waitFor(test::isEnabled);
		assertEquals(str(R.string.test_sent), ShadowToast.getTextOfLatestToast());
		// One job and one init: the test page goes through the service as raster bytes in the same
		// ESC @ GS v 0 format as the network path.
		assertEquals("1|1", svc.jobs.size() + "|" + svc.inits);
		assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, '0', 0, 48, 0}, Arrays.copyOf(svc.jobs.get(0), 8));
		// The card's test reports the service's error.
		svc.error = "نفد الورق";
		// The card's own test button toasts testing at once and later the error text the service
		// returns.
		a.findViewById(R.id.cur_test).performClick();
		assertEquals(str(R.string.testing), ShadowToast.getTextOfLatestToast());
		waitFor(() -> "نفد الورق".equals(ShadowToast.getTextOfLatestToast()));
	}

	/* ───── rules ───── */

	@Test
	public void saveAndLoadRulesClampFallBackAndKeepPerModeKeys() {
		// Nothing saved: a search is due 350 ms after start (dropped here: it scans the subnets), the
		// network tab shows (no built-in service), and an empty IP saves nothing.
		final long t = SystemClock.uptimeMillis();
		// With nothing saved the search is posted 350 ms after start; the assertion relies on
		// setup() being the only work since t.
		PrinterActivity a = open();
		assertEquals(t + 350, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
		// Removing the pending callbacks stops the subnet search from running in this test.
		a.ui.removeCallbacksAndMessages(null); // each later setup() moves the clock on 30 ms
		assertEquals(R.id.m_net, mode(a));
		assertEquals(str(R.string.cur_none) + "|" + str(R.string.cur_none_sub), text(a, R.id.cur_name) + "|" + text(a, R.id.cur_sub));
		a.findViewById(R.id.close).performClick();
		// Close with an empty IP saves nothing, so no mode key exists.
		assertFalse(store.prefs.contains("p_mode"));

		// Stored values out of range load pinned; bad numbers fall back, feed is clamped.
		store.savePrinterSettings("net", "127.0.0.1", 9100, "00:11:22:33:44:0A", "127.0.0.1", 500, 4, 170, true, 1);
		// Width 500 matches no option and loads as index 0; copies 5 is pinned to index 2, the
		// largest.
		store.prefs.edit().putInt("p_copies", 5).commit();
		a = open();
		assertEquals("0|2", sp(a, R.id.sp_width).getSelectedItemPosition() + "|" + sp(a, R.id.sp_copies).getSelectedItemPosition());
		for (String[] c : new String[][]{{"20", "12"}, {"-3", "0"}, {"abc", "4"}}) {
			set(a, R.id.feed, c[0]);
			set(a, R.id.port, "x");
			// Feed is clamped to 0..12 and falls back to 4 when it isn't a number, while an
			// unreadable port keeps 9100.
			a.findViewById(R.id.save).performClick();
			assertEquals(c[0], c[1] + "|9100", store.prefs.getInt("p_feed", -1) + "|" + store.prefs.getInt("p_port", -1));
		}
		// Saving in network mode leaves the stored Bluetooth address alone.
		assertEquals("00:11:22:33:44:0A", store.getPrinterMac()); // the address survives other modes

		// Bluetooth tab: the bonded list selects the saved address, ignoring case; an empty list keeps it.
		shadowOf(bt).setBondedDevices(new HashSet<>(Arrays.asList(btDevice("00:11:22:33:44:09", null, IMG, BluetoothDevice.BOND_BONDED),
				btDevice("00:11:22:33:44:0A", "XP-58", IMG, BluetoothDevice.BOND_BONDED))));
		// The saved address is lower case yet selects the bonded device with the upper-case one;
		// the card shows the stored name and address as saved until the next save.
		store.savePrinterSettings("bt", "", 0, "00:11:22:33:44:0a", "old", 576, 4, 170, true, 1);
		a = open();
		assertEquals("XP-58  ·  00:11:22:33:44:0A", sp(a, R.id.sp_bt).getSelectedItem());
		assertEquals("old|" + str(R.string.cur_bt) + " · 00:11:22:33:44:0a  ·  80 مم", text(a, R.id.cur_name) + "|" + text(a, R.id.cur_sub));
		// Saving takes the selected bonded device's address and name, so both are normalised.
		a.findViewById(R.id.save).performClick();
		assertEquals("00:11:22:33:44:0A|XP-58", store.getPrinterMac() + "|" + store.getPrinterName());
		shadowOf(bt).setBondedDevices(new HashSet<>());
		// With no bonded devices the pairing hint shows, and saving keeps the stored address and
		// name.
		a = open();
		assertEquals(str(R.string.bt_pair_hint), text(a, R.id.hint));
		a.findViewById(R.id.save).performClick();
		assertEquals("bt|00:11:22:33:44:0A|XP-58", store.getPrinterMode() + "|" + store.getPrinterMac() + "|" + store.getPrinterName());
	}

	@Test
	public void isPrinterDeviceRejectsNonPrinterClassesAndAcceptsNamesImagingOrAll() {
		final int net = BluetoothClass.Device.Major.NETWORKING;
		assertFalse(printer("XP-58 Printer", BluetoothClass.Device.Major.PHONE, true));
		assertFalse(printer("thermal", BluetoothClass.Device.Major.AUDIO_VIDEO, true));
		assertTrue(printer(null, IMG, false));
		assertTrue(printer("GOOJPRT PT-210", net, false));
		assertTrue(printer("Kitchen", UNC, false));
		assertFalse(printer(null, UNC, false));
		assertTrue(printer(null, UNC, true));
		assertFalse(printer("Router", net, false));
		assertTrue(printer("Router", net, true));
	}

	/* ───── helpers ───── */

	private PrinterActivity open() {
		// Each call builds a new activity through create, start and resume, reading whatever the
		// store holds at that moment.
		return Robolectric.buildActivity(PrinterActivity.class).setup().get();
	}

	private void saveNet(int port, int width, int feed, boolean silent, int copies) {
		store.savePrinterSettings("net", "127.0.0.1", port, "", "127.0.0.1", width, feed, 170, silent, copies);
	}

	private String str(int id) {
		return app.getString(id);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 500 times with 20 ms sleeps (about ten seconds), idling the main looper each
	 * round so results posted from background threads are applied; it fails if the condition never
	 * holds.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static int mode(PrinterActivity a) {
		return ((RadioGroup) a.findViewById(R.id.modes)).getCheckedRadioButtonId();
	}

	private static Spinner sp(PrinterActivity a, int id) {
		return a.findViewById(id);
	}

	private static String text(PrinterActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void set(PrinterActivity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Visibility of the network, Bluetooth, USB and built-in boxes, in that order, joined with
	 * ":".
	 */
	private static String boxes(PrinterActivity a) {
		final List<String> out = new ArrayList<>();
		for (int id : new int[]{R.id.box_net, R.id.box_bt, R.id.box_usb, R.id.box_builtin}) {
			out.add(a.findViewById(id).getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE");
		}
		return String.join(":", out);
	}

	private String saved() {
		final android.content.SharedPreferences p = store.prefs;
		// The fields are joined as mode, IP, port, Bluetooth address, name, width, feed, copies
		// and silent; missing int keys read as -1.
		return store.getPrinterMode() + "|" + p.getString("p_ip", "") + "|" + p.getInt("p_port", -1) + "|" + store.getPrinterMac()
				+ "|" + store.getPrinterName() + "|" + p.getInt("p_width", -1) + "|" + p.getInt("p_feed", -1) + "|"
				+ p.getInt("p_copies", -1) + "|" + p.getBoolean("p_silent", false);
	}

	private static LinearLayout results(PrinterActivity a) {
		return a.findViewById(R.id.results);
	}

	/** Each result row as "title|action". */
	private static List<String> rows(PrinterActivity a) {
		final List<String> out = new ArrayList<>();
		// Each row is a LinearLayout whose child 1 is a column with the title first, and whose
		// last child is the action text.
		for (int i = 0; i < results(a).getChildCount(); i++) {
			final LinearLayout r = (LinearLayout) results(a).getChildAt(i);
			out.add(((TextView) ((LinearLayout) r.getChildAt(1)).getChildAt(0)).getText() + "|"
					+ ((TextView) r.getChildAt(r.getChildCount() - 1)).getText());
		}
		return out;
	}

	private static View row(PrinterActivity a, String title) {
		final List<String> r = rows(a);
		// Returns the first row whose title matches exactly and throws, listing all rows, when
		// none does.
		for (int i = 0; i < r.size(); i++) if (r.get(i).startsWith(title + "|")) return results(a).getChildAt(i);
		throw new AssertionError("no row " + title + " in " + r);
	}

	/** A search manager whose listener reaches the screen's own steps, as startSearch's listener does. */
	private static BluetoothPrinterManager manager(PrinterActivity a) throws Exception {
		// Reflection reaches the private addRow and endSearch, so a rename of either breaks these
		// tests; onError fails the test at once.
		final Method add = PrinterActivity.class.getDeclaredMethod("addRow", PrinterDevice.class);
		final Method end = PrinterActivity.class.getDeclaredMethod("endSearch");
		add.setAccessible(true);
		end.setAccessible(true);
		return new BluetoothPrinterManager(a, new BluetoothPrinterManager.DiscoveryListener() {
			@Override
			public void onPrinterFound(PrinterDevice d) {
				try {
					add.invoke(a, d);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}

			@Override
			public void onSearchComplete() {
				try {
					end.invoke(a);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}

			@Override
			public void onError(String m) {
				throw new AssertionError(m);
			}
		});
	}

	private BluetoothDevice btDevice(String addr, String name, int major, int bond) {
		// getRemoteDevice gives the device for the address, and its shadowed name, class and bond
		// state are what the screen reads.
		final BluetoothDevice d = bt.getRemoteDevice(addr);
		shadowOf(d).setName(name);
		shadowOf(d).setBluetoothClass(new BluetoothClass(major));
		shadowOf(d).setBondState(bond);
		return d;
	}

	private static boolean printer(String name, int major, boolean all) {
		// Calls the static isPrinterDevice on a fresh device with only name and class set.
		final BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:FF");
		shadowOf(d).setName(name);
		shadowOf(d).setBluetoothClass(new BluetoothClass(major));
		return BluetoothPrinterManager.isPrinterDevice(d, all);
	}

	private void found(BluetoothDevice d) {
		// The broadcast goes through the application, and idle() delivers it to registered
		// receivers at once.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		idle();
	}

	private void bond(BluetoothDevice d, int state) {
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
		idle();
	}

	/** A USB device with one interface of the given class holding one bulk endpoint at the given address. */
	private static UsbDevice usbDevice(int n, int vid, int pid, String product, int cls, int epAddr) {
		// Endpoint type 2 is bulk, and bit 0x80 of the address marks an IN endpoint as the USB
		// standard defines, so 0x01 is bulk OUT and 0x81 is bulk IN.
		final UsbInterface itf = new UsbInterface(0, 0, "i", cls, 0, 0);
		itf.setEndpoints(new Parcelable[]{new UsbEndpoint(epAddr, 2, 512, 0)});
		final UsbConfiguration cfg = new UsbConfiguration(1, "c", 0, 0);
		cfg.setInterfaces(new Parcelable[]{itf});
		return new UsbDevice.Builder("/dev/bus/usb/001/00" + n, vid, pid, 0, 0, 0, "maker", product, "1.0",
				new UsbConfiguration[]{cfg}, "s" + n, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String pkg) {
				return "s";
			}
		});
	}

	private void addUsb(UsbDevice d, boolean permitted) {
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, permitted);
	}

	/** Answers the permission request as the system does: through the PendingIntent the app handed in. */
	private void permissionReply(PrinterActivity a, UsbDevice d, boolean granted) throws Exception {
		// FLAG_NO_CREATE returns only an existing PendingIntent, so a null here means the activity
		// never asked for permission; sending it with the device and grant extras delivers the
		// reply as the system would.
		final PendingIntent pi = PendingIntent.getBroadcast(a, 0, new Intent(USB_ACTION).setPackage(a.getPackageName()),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
		assertNotNull(pi);
		pi.send(a, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		idle();
	}
}
