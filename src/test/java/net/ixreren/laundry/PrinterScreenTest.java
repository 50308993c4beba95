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
import org.robolectric.shadows.ShadowToast;

/**
 * The printer settings screen (issue 7). The subnet scan of a search is never started: a printer is
 * saved before any test that lets the clock run, and the search's sources (USB list, discovery
 * broadcasts, the port probe on 127.0.0.1) are driven through a manager whose listener reaches the
 * screen's own row and end steps.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterScreenTest {
	private static final String USB_ACTION = "net.ixreren.laundry.USB_PERMISSION";
	private Application app;
	private SettingsStore store;
	private BluetoothAdapter bt;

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
		store.savePrinterSettings("net", "127.0.0.1", 9101, "", "127.0.0.1", 384, 6, 170, false, 2);
		PrinterActivity a = open();
		assertEquals(R.id.m_net, ((RadioGroup) a.findViewById(R.id.modes)).getCheckedRadioButtonId());
		assertEquals("127.0.0.1|9101|6", text(a, R.id.ip) + "|" + text(a, R.id.port) + "|" + text(a, R.id.feed));
		assertEquals(1, ((Spinner) a.findViewById(R.id.sp_width)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) a.findViewById(R.id.sp_copies)).getSelectedItemPosition());
		assertFalse(((CheckBox) a.findViewById(R.id.silent)).isChecked());
		assertEquals("VISIBLE:GONE:GONE:GONE", boxes(a));
		assertEquals(a.getString(R.string.cur_net), text(a, R.id.cur_name));
		assertEquals("127.0.0.1 : 9101  ·  58 مم", text(a, R.id.cur_sub));

		// Each tab shows its own box; the USB tab with nothing attached shows its hint.
		((RadioGroup) a.findViewById(R.id.modes)).check(R.id.m_usb);
		assertEquals("GONE:GONE:VISIBLE:GONE", boxes(a));
		assertEquals(a.getString(R.string.usb_hint), text(a, R.id.hint));
		assertEquals(a.getString(R.string.usb_none), ((Spinner) a.findViewById(R.id.sp_usb)).getSelectedItem());
		((RadioGroup) a.findViewById(R.id.modes)).check(R.id.m_net);

		set(a, R.id.feed, "9");
		((Spinner) a.findViewById(R.id.sp_copies)).setSelection(2);
		((CheckBox) a.findViewById(R.id.silent)).setChecked(true);
		a.findViewById(R.id.save).performClick();
		assertTrue(a.isFinishing());
		assertEquals("net|127.0.0.1|9101||127.0.0.1|384|9|3|true", saved());

		a = open();
		set(a, R.id.ip, " 127.0.0.2 ");
		a.findViewById(R.id.close).performClick();
		assertTrue(a.isFinishing());
		assertEquals("127.0.0.2", store.prefs.getString("p_ip", ""));

		a = open();
		set(a, R.id.port, "9200");
		a.onBackPressed();
		assertEquals(9200, store.prefs.getInt("p_port", 0));
	}

	@Test
	public void searchRowsComeFromUsbDiscoveryAndTheProbeOnceEachInOrder() throws Exception {
		store.savePrinterSettings("bt", "", 0, "00:11:22:33:44:01", "XP-58", 576, 4, 170, true, 1);
		final UsbDevice pos = usbDevice(1, 1155, 22304, "POS-80", 7, 0x01);
		addUsb(usbDevice(2, 1, 2, "Disk", 8, 0x81), false); // only a bulk IN endpoint: no printer
		addUsb(pos, false);
		final PrinterActivity a = open();
		final BluetoothPrinterManager m = manager(a);
		m.pendingTasks.set(2); // the probe and the Bluetooth discovery

		for (UsbDevice u : PrinterTransport.listUsbPrinters(a)) {
			m.addDevice(new PrinterDevice("usb", "1155:22304", u.getProductName(), "USB", true, u, 0));
		}
		m.discoveryReceiver = new PrinterReceiver(1, m);
		final IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		a.registerReceiver(m.discoveryReceiver, f);
		found(btDevice("00:11:22:33:44:01", "XP-58", BluetoothClass.Device.Major.UNCATEGORIZED, BluetoothDevice.BOND_BONDED));
		found(btDevice("00:11:22:33:44:02", "MTP-II", BluetoothClass.Device.Major.UNCATEGORIZED, BluetoothDevice.BOND_NONE));
		found(btDevice("00:11:22:33:44:02", "MTP-II", BluetoothClass.Device.Major.UNCATEGORIZED, BluetoothDevice.BOND_NONE));
		found(btDevice("00:11:22:33:44:03", "Printer Buds", BluetoothClass.Device.Major.AUDIO_VIDEO, BluetoothDevice.BOND_NONE));
		found(btDevice("00:11:22:33:44:04", null, BluetoothClass.Device.Major.UNCATEGORIZED, BluetoothDevice.BOND_NONE));

		try (ServerSocket p = listen9100()) {
			new MultiTaskRunnable(m, 4, "127.0.0.1").run();
		}
		m.onTaskDone();
		idle();
		assertEquals(4, results(a).getChildCount());
		assertEquals("", text(a, R.id.find_state)); // the search still waits for discovery

		a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(Arrays.asList("XP-58|" + a.getString(R.string.row_current), "POS-80|" + a.getString(R.string.row_pick),
				"MTP-II|" + a.getString(R.string.row_pair), "طابعة شبكة|" + a.getString(R.string.row_pick)), rows(a));
		assertEquals(a.getString(R.string.find_count, 4), text(a, R.id.find_state));
		assertEquals(a.getString(R.string.find_again), text(a, R.id.find));
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());

		// A stopped manager adds no more rows.
		m.stop();
		m.addDevice(new PrinterDevice("net", "127.0.0.1", "late", "", true, null, 9100));
		idle();
		assertEquals(4, results(a).getChildCount());
	}

	@Test
	public void pickingARowCommitsItsPrinterWithTheFormOptions() throws Exception {
		store.savePrinterSettings("net", "127.0.0.1", 9100, "", "127.0.0.1", 384, 7, 170, true, 2);
		final UsbDevice pos = usbDevice(1, 1155, 22304, "POS-80", 7, 0x01);
		addUsb(pos, true);
		final PrinterActivity a = open();
		final BluetoothPrinterManager m = manager(a);
		m.addDevice(new PrinterDevice("net", "127.0.0.1", "طابعة شبكة", "", true, null, 9101));
		m.addDevice(new PrinterDevice("usb", "1155:22304", "POS-80", "", true, pos, 0));
		btDevice("00:11:22:33:44:01", "XP-58", BluetoothClass.Device.Major.IMAGING, BluetoothDevice.BOND_BONDED);
		m.addDevice(new PrinterDevice("bt", "00:11:22:33:44:01", "XP-58", "", true, null, 0));
		idle();
		final List<String> before = rows(a);
		assertEquals("طابعة شبكة|" + a.getString(R.string.row_current), before.get(2));

		row(a, "POS-80").performClick();
		assertEquals("usb||0||1155:22304|384|7|2|true", saved());
		assertTrue(ShadowToast.showedToast(a.getString(R.string.picked, "1155:22304")));
		assertEquals(R.id.m_usb, ((RadioGroup) a.findViewById(R.id.modes)).getCheckedRadioButtonId());
		assertEquals("طابعة شبكة|" + a.getString(R.string.row_pick), rows(a).get(2));

		row(a, "طابعة شبكة").performClick();
		assertEquals("net|127.0.0.1|9101||127.0.0.1|384|7|2|true", saved());
		assertEquals("127.0.0.1 : 9101  ·  58 مم", text(a, R.id.cur_sub));

		row(a, "XP-58").performClick();
		assertEquals("bt||0|00:11:22:33:44:01|XP-58|384|7|2|true", saved());
		assertEquals(R.id.m_bt, ((RadioGroup) a.findViewById(R.id.modes)).getCheckedRadioButtonId());
		assertEquals("XP-58", text(a, R.id.cur_name));
	}

	@Test
	public void pairingAnUnbondedPrinterAnswersPinCommitsOnBondAndFailsAfterSixtySeconds() throws Exception {
		store.savePrinterSettings("net", "127.0.0.1", 9100, "", "127.0.0.1", 576, 4, 170, true, 1);
		final PrinterActivity a = open();
		final BluetoothPrinterManager m = manager(a);
		final BluetoothDevice ok = btDevice("00:11:22:33:44:02", "MTP-II", BluetoothClass.Device.Major.IMAGING, BluetoothDevice.BOND_NONE);
		final BluetoothDevice late = btDevice("00:11:22:33:44:05", "RPP-300", BluetoothClass.Device.Major.IMAGING, BluetoothDevice.BOND_NONE);
		shadowOf(ok).setCreatedBond(true);
		shadowOf(late).setCreatedBond(true);
		m.addDevice(new PrinterDevice("bt", ok.getAddress(), "MTP-II", "", false, null, 0));
		m.addDevice(new PrinterDevice("bt", late.getAddress(), "RPP-300", "", false, null, 0));
		idle();

		row(a, "MTP-II").performClick();
		assertEquals("MTP-II|" + a.getString(R.string.row_pairing), rows(a).get(0));
		assertEquals(a.getString(R.string.pair_hint), ShadowToast.getTextOfLatestToast());
		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, ok)
				.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
		bond(late, BluetoothDevice.BOND_BONDED); // another device's bond is not this row's
		bond(ok, BluetoothDevice.BOND_BONDING);
		idle();
		assertArrayEquals("0000".getBytes(), shadowOf(ok).getPin());
		assertEquals("net", store.getPrinterMode());
		bond(ok, BluetoothDevice.BOND_BONDED);
		idle();
		assertEquals("MTP-II|" + a.getString(R.string.row_current), rows(a).get(0));
		assertEquals("bt|00:11:22:33:44:02|MTP-II", store.getPrinterMode() + "|" + store.getPrinterMac() + "|" + store.getPrinterName());

		row(a, "RPP-300").performClick();
		shadowOf(late).setBondState(BluetoothDevice.BOND_BONDING); // the user never confirms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals("RPP-300|" + a.getString(R.string.row_pairing), rows(a).get(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("RPP-300|" + a.getString(R.string.row_pair), rows(a).get(1));
		assertEquals(a.getString(R.string.pair_failed), ShadowToast.getTextOfLatestToast());
		bond(late, BluetoothDevice.BOND_BONDED); // after the timeout nothing listens
		idle();
		assertEquals("00:11:22:33:44:02", store.getPrinterMac());
	}

	@Test
	public void usbTabAsksPermissionAndShowsTheReplyAndAnAttachLaunchPicksTheDevice() throws Exception {
		store.savePrinterSettings("net", "127.0.0.1", 9100, "", "127.0.0.1", 576, 4, 170, true, 1);
		final UsbDevice pos = usbDevice(1, 1155, 22304, "POS-80", 7, 0x01);
		addUsb(pos, false);
		PrinterActivity a = open();
		((RadioGroup) a.findViewById(R.id.modes)).check(R.id.m_usb);
		assertEquals("POS-80  ·  1155:22304", ((Spinner) a.findViewById(R.id.sp_usb)).getSelectedItem());

		a.findViewById(R.id.scan_usb).performClick();
		permissionReply(a, pos, false);
		// A refusal is handled (the one-shot receiver is gone) and shows nothing.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(USB_ACTION)).isEmpty());
		assertEquals(0, ShadowToast.shownToastCount());
		a.findViewById(R.id.scan_usb).performClick();
		permissionReply(a, pos, true);
		assertEquals(a.getString(R.string.usb_granted), ShadowToast.getTextOfLatestToast());

		final Intent attach = new Intent(app, PrinterActivity.class).setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, pos);
		a = Robolectric.buildActivity(PrinterActivity.class, attach).setup().get();
		assertEquals("usb|1155:22304", store.getPrinterMode() + "|" + store.getPrinterName());
		assertEquals(R.id.m_usb, ((RadioGroup) a.findViewById(R.id.modes)).getCheckedRadioButtonId());
		assertEquals("USB · 1155:22304  ·  80 مم", text(a, R.id.cur_sub));
	}

	@Test
	public void testPrintSendsTheRasterReceiptToTheNetworkPrinterAndReportsErrors() throws Exception {
		store.savePrinterSettings("net", "127.0.0.1", 9100, "", "127.0.0.1", 576, 4, 170, true, 1);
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
			((Spinner) a.findViewById(R.id.sp_width)).setSelection(1);
			final Button test = a.findViewById(R.id.test);
			test.performClick();
			assertFalse(test.isEnabled());
			assertEquals(a.getString(R.string.testing), test.getText().toString());
			assertEquals(sink.getLocalPort(), store.prefs.getInt("p_port", 0));
			waitFor(test::isEnabled);
			reader.join(5000);
			assertEquals(a.getString(R.string.test_print), test.getText().toString());
			assertEquals(a.getString(R.string.test_sent), ShadowToast.getTextOfLatestToast());

			final byte[] b = got.toByteArray();
			// ESC @, then GS v 0 bands of 48 bytes (384 dots) by 128 rows, then feed 3 and cut.
			assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, '0', 0, 48, 0, (byte) 128, 0}, Arrays.copyOf(b, 10));
			assertArrayEquals(new byte[]{0x1B, 'd', 3, 0x1D, 'V', 'B', 0}, Arrays.copyOfRange(b, b.length - 7, b.length));
			assertEquals(2 + 3 * 8 + 48 * 270 + 7, b.length);
		}

		// The card's test sends to a port that refuses, and shows the transport's error.
		final int closed;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		store.savePrinterSettings("net", "127.0.0.1", closed, "", "127.0.0.1", 576, 4, 170, true, 1);
		final PrinterActivity b = open();
		b.findViewById(R.id.cur_test).performClick();
		assertEquals(b.getString(R.string.testing), ShadowToast.getTextOfLatestToast());
		waitFor(() -> !b.getString(R.string.testing).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("الطابعة رفضت الاتصال — راجع العنوان والمنفذ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void builtInPrinterIsListedPickedWithItsPaperWidthAndPrintsTheTestPage() throws Exception {
		final PrinterServiceStandIn svc = PrinterServiceStandIn.register(app, "V1s-G");
		store.savePrinterSettings("net", "127.0.0.1", 9100, "", "127.0.0.1", 576, 4, 170, true, 1);
		final PrinterActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.m_builtin).getVisibility());
		final BluetoothPrinterManager m = manager(a);
		m.addDevice(new PrinterDevice("net", "127.0.0.1", "طابعة شبكة", "", true, null, 9100));
		m.addDevice(new PrinterDevice("sunmi", "sunmi", "طابعة الجهاز المدمجة", "", true, null, 0));
		idle();
		assertEquals("طابعة الجهاز المدمجة|" + a.getString(R.string.row_pick), rows(a).get(0));

		row(a, "طابعة الجهاز المدمجة").performClick();
		assertEquals("sunmi|" + a.getString(R.string.p_builtin), store.getPrinterMode() + "|" + store.getPrinterName());
		// The model read in the background ("V…" paper) sets 58 mm and saves it.
		waitFor(() -> store.prefs.getInt("p_width", 0) == 384);
		assertEquals(1, ((Spinner) a.findViewById(R.id.sp_width)).getSelectedItemPosition());
		assertEquals(a.getString(R.string.cur_builtin_sub) + "  ·  58 مم", text(a, R.id.cur_sub));

		final Button test = a.findViewById(R.id.test);
		test.performClick();
		waitFor(test::isEnabled);
		assertEquals(a.getString(R.string.test_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(1, svc.jobs.size());
		assertEquals(1, svc.inits);
		assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, '0', 0, 48, 0}, Arrays.copyOf(svc.jobs.get(0), 8));

		svc.error = "نفد الورق";
		test.performClick();
		waitFor(test::isEnabled);
		assertEquals("نفد الورق", ShadowToast.getTextOfLatestToast());
	}

	/* ───── rules ───── */

	@Test
	public void saveAndLoadRulesClampFallBackAndKeepPerModeKeys() {
		// Nothing saved: the network tab (no built-in service), and an empty IP saves nothing.
		PrinterActivity a = open();
		assertEquals(R.id.m_net, ((RadioGroup) a.findViewById(R.id.modes)).getCheckedRadioButtonId());
		assertEquals(a.getString(R.string.cur_none) + "|" + a.getString(R.string.cur_none_sub), text(a, R.id.cur_name) + "|" + text(a, R.id.cur_sub));
		a.findViewById(R.id.close).performClick();
		assertFalse(store.prefs.contains("p_mode"));

		// Stored values out of range load pinned; bad numbers fall back, feed is clamped.
		store.savePrinterSettings("net", "127.0.0.1", 9100, "00:11:22:33:44:0A", "127.0.0.1", 500, 4, 170, true, 1);
		store.prefs.edit().putInt("p_copies", 5).commit();
		a = open();
		assertEquals(0, ((Spinner) a.findViewById(R.id.sp_width)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) a.findViewById(R.id.sp_copies)).getSelectedItemPosition());
		for (String[] c : new String[][]{{"20", "12"}, {"-3", "0"}, {"abc", "4"}}) {
			set(a, R.id.feed, c[0]);
			set(a, R.id.port, "x");
			a.findViewById(R.id.save).performClick();
			assertEquals(c[0], c[1] + "|9100", store.prefs.getInt("p_feed", -1) + "|" + store.prefs.getInt("p_port", -1));
		}
		assertEquals("00:11:22:33:44:0A", store.getPrinterMac()); // the address survives other modes

		// Bluetooth tab: the bonded list selects the saved address, ignoring case; an empty list keeps it.
		bt.getRemoteDevice("00:11:22:33:44:09");
		shadowOf(bt).setBondedDevices(new HashSet<>(Arrays.asList(
				btDevice("00:11:22:33:44:09", null, BluetoothClass.Device.Major.IMAGING, BluetoothDevice.BOND_BONDED),
				btDevice("00:11:22:33:44:0A", "XP-58", BluetoothClass.Device.Major.IMAGING, BluetoothDevice.BOND_BONDED))));
		store.savePrinterSettings("bt", "", 0, "00:11:22:33:44:0a", "old", 576, 4, 170, true, 1);
		a = open();
		assertEquals("XP-58  ·  00:11:22:33:44:0A", ((Spinner) a.findViewById(R.id.sp_bt)).getSelectedItem());
		assertEquals("old|" + a.getString(R.string.cur_bt) + " · 00:11:22:33:44:0a  ·  80 مم", text(a, R.id.cur_name) + "|" + text(a, R.id.cur_sub));
		a.findViewById(R.id.save).performClick();
		assertEquals("00:11:22:33:44:0A|XP-58", store.getPrinterMac() + "|" + store.getPrinterName());
		shadowOf(bt).setBondedDevices(new HashSet<>());
		a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.hint).getVisibility());
		a.findViewById(R.id.save).performClick();
		assertEquals("bt|00:11:22:33:44:0A|XP-58", store.getPrinterMode() + "|" + store.getPrinterMac() + "|" + store.getPrinterName());

		// The built-in tab saves the built-in name; the card shows it.
		((RadioGroup) (a = open()).findViewById(R.id.modes)).check(R.id.m_builtin);
		a.findViewById(R.id.save).performClick();
		assertEquals("sunmi|" + a.getString(R.string.p_builtin), store.getPrinterMode() + "|" + store.getPrinterName());
		a = open();
		assertEquals(a.getString(R.string.cur_builtin_sub) + "  ·  80 مم", text(a, R.id.cur_sub));
	}

	@Test
	public void isPrinterDeviceRejectsNonPrinterClassesAndAcceptsNamesImagingOrAll() {
		final int unc = BluetoothClass.Device.Major.UNCATEGORIZED, net = BluetoothClass.Device.Major.NETWORKING;
		assertFalse(printer("XP-58 Printer", BluetoothClass.Device.Major.PHONE, true));
		assertFalse(printer("thermal", BluetoothClass.Device.Major.AUDIO_VIDEO, true));
		assertTrue(printer(null, BluetoothClass.Device.Major.IMAGING, false));
		assertTrue(printer("GOOJPRT PT-210", net, false));
		assertTrue(printer("Kitchen", unc, false));
		assertFalse(printer(null, unc, false));
		assertTrue(printer(null, unc, true));
		assertFalse(printer("Router", net, false));
		assertTrue(printer("Router", net, true));
	}

	/* ───── helpers ───── */

	private PrinterActivity open() {
		return Robolectric.buildActivity(PrinterActivity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(PrinterActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void set(PrinterActivity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String boxes(PrinterActivity a) {
		final StringBuilder sb = new StringBuilder();
		for (int id : new int[]{R.id.box_net, R.id.box_bt, R.id.box_usb, R.id.box_builtin}) {
			sb.append(sb.length() == 0 ? "" : ":").append(a.findViewById(id).getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE");
		}
		return sb.toString();
	}

	private String saved() {
		return store.getPrinterMode() + "|" + store.prefs.getString("p_ip", "") + "|" + store.prefs.getInt("p_port", -1) + "|"
				+ store.getPrinterMac() + "|" + store.getPrinterName() + "|" + store.prefs.getInt("p_width", -1) + "|"
				+ store.prefs.getInt("p_feed", -1) + "|" + store.prefs.getInt("p_copies", -1) + "|" + store.prefs.getBoolean("p_silent", false);
	}

	private static LinearLayout results(PrinterActivity a) {
		return a.findViewById(R.id.results);
	}

	/** Each row as "title|action". */
	private static List<String> rows(PrinterActivity a) {
		final List<String> out = new ArrayList<>();
		for (int i = 0; i < results(a).getChildCount(); i++) {
			final LinearLayout r = (LinearLayout) results(a).getChildAt(i);
			out.add(((TextView) ((LinearLayout) r.getChildAt(1)).getChildAt(0)).getText() + "|"
					+ ((TextView) r.getChildAt(r.getChildCount() - 1)).getText());
		}
		return out;
	}

	private static View row(PrinterActivity a, String title) {
		final List<String> r = rows(a);
		for (int i = 0; i < r.size(); i++) if (r.get(i).startsWith(title + "|")) return results(a).getChildAt(i);
		throw new AssertionError("no row " + title + " in " + r);
	}

	/** A search manager whose listener reaches the screen's own steps, as startSearch's listener does. */
	private static BluetoothPrinterManager manager(PrinterActivity a) throws Exception {
		final Method add = PrinterActivity.class.getDeclaredMethod("addRow", PrinterDevice.class);
		final Method end = PrinterActivity.class.getDeclaredMethod("endSearch");
		add.setAccessible(true);
		end.setAccessible(true);
		return new BluetoothPrinterManager(a, new BluetoothPrinterManager.DiscoveryListener() {
			@Override
			public void onPrinterFound(PrinterDevice d) {
				call(add, a, d);
			}

			@Override
			public void onSearchComplete() {
				call(end, a);
			}

			@Override
			public void onError(String m) {
				throw new AssertionError(m);
			}
		});
	}

	private static void call(Method m, Object o, Object... args) {
		try {
			m.invoke(o, args);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private BluetoothDevice btDevice(String addr, String name, int major, int bond) {
		final BluetoothDevice d = bt.getRemoteDevice(addr);
		shadowOf(d).setName(name);
		shadowOf(d).setBluetoothClass(new BluetoothClass(major));
		shadowOf(d).setBondState(bond);
		return d;
	}

	private static boolean printer(String name, int major, boolean all) {
		final BluetoothDevice d = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:FF");
		shadowOf(d).setName(name);
		shadowOf(d).setBluetoothClass(new BluetoothClass(major));
		return BluetoothPrinterManager.isPrinterDevice(d, all);
	}

	private void found(BluetoothDevice d) {
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		idle();
	}

	private void bond(BluetoothDevice d, int state) {
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
		idle();
	}

	private static ServerSocket listen9100() throws Exception {
		for (int i = 0; ; i++) {
			final ServerSocket s = new ServerSocket();
			s.setReuseAddress(true);
			try {
				s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9100));
				return s;
			} catch (java.net.BindException e) {
				s.close();
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** A USB device with one interface of the given class and one bulk endpoint at the given address. */
	private static UsbDevice usbDevice(int n, int vid, int pid, String product, int cls, int epAddr) {
		final UsbInterface itf = new UsbInterface(0, 0, "i", cls, 0, 0);
		itf.setEndpoints(new Parcelable[]{new UsbEndpoint(epAddr, 2, 512, 0)});
		final UsbConfiguration cfg = new UsbConfiguration(1, "c", 0, 0);
		cfg.setInterfaces(new Parcelable[]{itf});
		return new UsbDevice.Builder("/dev/bus/usb/001/00" + n, vid, pid, 0, 0, 0, "maker", product, "1.0",
				new UsbConfiguration[]{cfg}, "s" + n, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String pkg) {
						return "s";
					}
				});
	}

	private void addUsb(UsbDevice d, boolean permitted) {
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, permitted);
	}

	/** Answers the app's permission request the way the system does: through the PendingIntent it handed in. */
	private void permissionReply(PrinterActivity a, UsbDevice d, boolean granted) throws Exception {
		final PendingIntent pi = PendingIntent.getBroadcast(a, 0, new Intent(USB_ACTION).setPackage(a.getPackageName()),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
		assertNotNull(pi);
		pi.send(a, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		idle();
	}
}
