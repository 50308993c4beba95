/*
 * Lets the user choose, save and test a receipt printer reached over the network, Bluetooth, USB
 * or a built-in print service, and stores the choice through SettingsStore. onCreate binds the
 * form and calls load, which maps the stored mode to a radio button, fills the fields and lets
 * showMode fill the Bluetooth or USB spinners when they are needed. Save paths read the whole
 * form, while commit stores a device picked from the search results and then reloads the form. A
 * search builds a BluetoothPrinterManager, adds built-in, USB and bonded Bluetooth entries, and
 * starts network and Bluetooth scans whose results become clickable rows. Test prints run on a
 * single background thread and report back through the ui handler.
 */
package net.ixreren.laundry;

import app.ui.BaseActivity;

import app.core.BackgroundTaskRunnable;
import app.core.ConditionalRunnable;
import app.core.MultiTaskRunnable;
import app.core.PermissionHelper;
import app.core.PrinterClickListener;
import app.core.PrinterReceiver;
import app.core.PrinterRowClickListener;
import app.core.PrinterRunnable;
import app.core.PrinterStatusUpdater;
import app.core.SettingsStore;
import app.core.SystemHelper;
import app.core.WidthClampListener;

import app.print.BluetoothPrinterManager;
import app.print.BondStateReceiver;
import app.print.NetScanTask;
import app.print.PrintDispatcher;
import app.print.PrinterDevice;
import app.print.PrinterTransport;
import app.print.RenderOrBondTask;

import app.geometry.AppHelper;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrinterActivity extends BaseActivity {

	/**
	 * RQ_BT_ON is matched in onActivityResult after the enable-Bluetooth prompt; RQ_PERMS is the
	 * only request code onRequestPermissionsResult acts on.
	 */
	private static final int RQ_PERMS = 41, RQ_BT_ON = 42;

	private SettingsStore store;
	/**
	 * Main-thread handler, public so that background work can post results such as the test
	 * outcome or the paper width back to the views.
	 */
	public final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so background test prints and width lookups run one at a time in the order
	 * they are submitted; onDestroy shuts it down.
	 */
	private final ExecutorService pool = Executors.newSingleThreadExecutor();

	// شاشة
	private RadioGroup modes;
	private View boxNet, boxBt, boxUsb, boxBuiltin;
	private EditText fIp, fPort, fFeed;
	private Spinner spBt, spUsb, spWidth, spCopies;
	private CheckBox cbSilent;
	private TextView hint, curIcon, curName, curSub, findState;
	private ProgressBar findBar;
	private LinearLayout results;
	private Button findBtn;

	// بحث
	private BluetoothPrinterManager discovery;
	/**
	 * True from startSearch until endSearch; handleSearchToggle uses it to choose between starting
	 * and stopping a search.
	 */
	private boolean searching;
	/**
	 * Bonded Bluetooth devices as {address, name} pairs, in the same order as the spBt items, so a
	 * spinner position indexes this list.
	 */
	private final List<String[]> bt = new ArrayList<>();
	/**
	 * USB printers in spUsb order; like bt, it is refilled only when empty, which is why commit
	 * clears both lists to force a reload.
	 */
	private final List<UsbDevice> usb = new ArrayList<>();

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_printer);
		AppHelper.attachViewListener(findViewById(R.id.root));
		store = new SettingsStore(this);
		AppHelper.applyOrientation(this, store);

		// عمود بعرض أقصى 760dp
		final View col = findViewById(R.id.content);
		// 760dp converted to pixels; for example, density 2.0 gives 1520 px, which the listener on
		// the parent uses to clamp the content column's width.
		final float d = col.getResources().getDisplayMetrics().density;
		final int mx = Math.round(760 * d);
		((View) col.getParent()).addOnLayoutChangeListener(new WidthClampListener(col, mx));

		modes = findViewById(R.id.modes);
		boxNet = findViewById(R.id.box_net);
		boxBt = findViewById(R.id.box_bt);
		boxUsb = findViewById(R.id.box_usb);
		boxBuiltin = findViewById(R.id.box_builtin);
		fIp = findViewById(R.id.ip);
		fPort = findViewById(R.id.port);
		fFeed = findViewById(R.id.feed);
		spBt = findViewById(R.id.sp_bt);
		spUsb = findViewById(R.id.sp_usb);
		spWidth = findViewById(R.id.sp_width);
		spCopies = findViewById(R.id.sp_copies);
		cbSilent = findViewById(R.id.silent);
		hint = findViewById(R.id.hint);
		curIcon = findViewById(R.id.cur_icon);
		curName = findViewById(R.id.cur_name);
		curSub = findViewById(R.id.cur_sub);
		findState = findViewById(R.id.find_state);
		findBar = findViewById(R.id.find_bar);
		results = findViewById(R.id.results);
		findBtn = findViewById(R.id.find);

		// The built-in mode button is shown only where the device's print service is available.
		final boolean hasSunmi = AppHelper.isPrinterServiceAvailable(this);
		findViewById(R.id.m_builtin).setVisibility(hasSunmi ? View.VISIBLE : View.GONE);

		// Position 0 is 80 mm (576 dots) and position 1 is 58 mm (384 dots), the same mapping that
		// load, save and commit use.
		setAdapter(spWidth, new String[]{getString(R.string.w80), getString(R.string.w58)});
		// Positions 0..2 stand for 1..3 copies; save and commit add one to the position.
		setAdapter(spCopies, new String[]{"1", "2", "3"});

		// تبديل الأوضاع
		modes.setOnCheckedChangeListener((g, id) -> showMode());

		// الأزرار
		findViewById(R.id.close).setOnClickListener(new PrinterClickListener(this, 2));
		findBtn.setOnClickListener(new PrinterClickListener(this, 3));
		findViewById(R.id.scan_bt).setOnClickListener(new PrinterClickListener(this, 4));
		findViewById(R.id.scan_usb).setOnClickListener(new PrinterClickListener(this, 5));
		findViewById(R.id.test).setOnClickListener(new PrinterClickListener(this, 0));
		findViewById(R.id.cur_test).setOnClickListener(new PrinterClickListener(this, 6));
		findViewById(R.id.save).setOnClickListener(new PrinterClickListener(this, 1));

		// load must follow the view lookups and adapter setup, because it writes selections into
		// these spinners.
		load();

		// إعادة الإقلاع بعد توصيل USB
		final UsbDevice auto = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
		// When the activity is launched by a USB attach intent, the attached device is committed
		// at once and the method returns, which also skips the automatic search.
		if (auto != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getAction())) {
			pickUsb(auto);
			return;
		}
		// إن لم تُختَر طابعة بعد → ابدأ البحث تلقائياً
		if ("none".equals(store.getPrinterMode())) ui.postDelayed(new PrinterRunnable(this, 0), 350);
	}

	/* ════════════════════ تحميل الحالة ════════════════════ */

	private void load() {
		// Maps the stored mode to a radio button. bt and usb map directly, and the built-in mode
		// stays on the built-in button. "none" also stays there when the print service exists.
		// Everything else, including "none" without the service, falls to network.
		final String m = store.getPrinterMode();
		int id = R.id.m_builtin;
		if ("sunmi".equals(m)) id = R.id.m_builtin;
		else if ("bt".equals(m)) id = R.id.m_bt;
		else if ("usb".equals(m)) id = R.id.m_usb;
		else if (!("none".equals(m) && AppHelper.isPrinterServiceAvailable(this))) id = R.id.m_net;
		modes.check(id);

		// Defaults apply when nothing is stored: port 9100, feed 4, width 576 (80 mm), one copy
		// and silent on.
		fIp.setText(store.prefs.getString("p_ip", ""));
		fPort.setText(String.valueOf(store.prefs.getInt("p_port", 9100)));
		fFeed.setText(String.valueOf(store.prefs.getInt("p_feed", 4)));
		spWidth.setSelection(store.prefs.getInt("p_width", 576) == 384 ? 1 : 0);
		// The stored copy count becomes a spinner position and is clamped; for example, 5 copies
		// gives 4, clamped to position 2 (three copies), and 0 gives -1, clamped to 0.
		spCopies.setSelection(clamp(store.prefs.getInt("p_copies", 1) - 1, 0, 2));
		cbSilent.setChecked(store.prefs.getBoolean("p_silent", true));

		// showMode runs after the fields are filled, so the visible panel and any spinner reload
		// match the stored mode.
		showMode();
		showCurrent();
	}

	/**
	 * Shows only the panel for the checked mode and hides the hint. The Bluetooth list loads only
	 * if permissions are already held, so switching modes never raises a permission prompt. Each
	 * list reloads only while it is empty.
	 */
	private void showMode() {
		final int id = modes.getCheckedRadioButtonId();
		boxBuiltin.setVisibility(id == R.id.m_builtin ? View.VISIBLE : View.GONE);
		boxNet.setVisibility(id == R.id.m_net ? View.VISIBLE : View.GONE);
		boxBt.setVisibility(id == R.id.m_bt ? View.VISIBLE : View.GONE);
		boxUsb.setVisibility(id == R.id.m_usb ? View.VISIBLE : View.GONE);
		hint.setVisibility(View.GONE);
		if (id == R.id.m_bt && bt.isEmpty() && hasBtPerms()) loadBt();
		if (id == R.id.m_usb && usb.isEmpty()) loadUsb(false);
	}

	// ─── بلوتوث (مقترن) ───
	private void loadBt() {
		// bt is cleared first, so a missing or disabled adapter, or a SecurityException from the
		// bonded-device query, leaves the list empty and shows the pairing hint.
		bt.clear();
		final List<String[]> bonded = new ArrayList<>();
		try {
			final BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
			if (a != null && a.isEnabled()) {
				for (BluetoothDevice dev : a.getBondedDevices()) {
					// A device with no name is listed under its address.
					bonded.add(new String[]{dev.getAddress(),
							dev.getName() == null ? dev.getAddress() : dev.getName()});
				}
			}
		} catch (Exception ignored) {
		}
		bt.addAll(bonded);
		if (bt.isEmpty()) {
			setAdapter(spBt, new String[]{getString(R.string.bt_none)});
			hint.setText(R.string.bt_pair_hint);
			hint.setVisibility(View.VISIBLE);
			return;
		}
		final String[] items = new String[bt.size()];
		int sel = 0;
		for (int i = 0; i < bt.size(); i++) {
			final String[] d = bt.get(i);
			items[i] = d[1] + "  ·  " + d[0];
			// Preselects the entry whose address matches the saved MAC, ignoring case; if none
			// matches, the first entry stays selected.
			if (d[0].equalsIgnoreCase(store.getPrinterMac())) sel = i;
		}
		setAdapter(spBt, items);
		spBt.setSelection(sel);
		hint.setVisibility(View.GONE);
	}

	// ─── USB ───
	private void loadUsb(boolean askPermission) {
		// Items show the product name, or "USB" plus the device key, followed by the key. The
		// saved printer name holds a device key, so comparing it with each key preselects the
		// stored USB printer.
		usb.clear();
		usb.addAll(PrinterTransport.listUsbPrinters(this));
		if (usb.isEmpty()) {
			setAdapter(spUsb, new String[]{getString(R.string.usb_none)});
			hint.setText(R.string.usb_hint);
			hint.setVisibility(View.VISIBLE);
			return;
		}
		final String[] items = new String[usb.size()];
		int sel = 0;
		for (int i = 0; i < usb.size(); i++) {
			final UsbDevice d = usb.get(i);
			items[i] = (d.getProductName() != null ? d.getProductName() : "USB " + PrintDispatcher.deviceKey(d))
					+ "  ·  " + PrintDispatcher.deviceKey(d);
			if (PrintDispatcher.deviceKey(d).equals(store.getPrinterName())) sel = i;
		}
		setAdapter(spUsb, items);
		spUsb.setSelection(sel);
		hint.setVisibility(View.GONE);
		// Math.max guards against a -1 position when the spinner reports no selection.
		if (askPermission) requestUsb(usb.get(Math.max(0, spUsb.getSelectedItemPosition())));
	}

	/**
	 * Returns without a prompt when the manager or the device is missing, and only shows a toast
	 * when permission is already held.
	 */
	private void requestUsb(UsbDevice d) {
		final UsbManager um = (UsbManager) getSystemService(Context.USB_SERVICE);
		if (um == null || d == null) return;
		if (um.hasPermission(d)) {
			toast(getString(R.string.usb_granted));
			return;
		}
		// A receiver for the custom permission action is registered on each request, because the
		// outcome arrives as a broadcast with that action rather than as a return value.
		final PrinterReceiver r = new PrinterReceiver(0, this);
		final IntentFilter f = new IntentFilter("net.ixreren.laundry.USB_PERMISSION");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) SystemHelper.registerPrinterReceiver(this, r, f);
		else registerReceiver(r, f);
		int fl = PendingIntent.FLAG_UPDATE_CURRENT;
		// From Android 12 a PendingIntent must declare its mutability. It is made mutable so the
		// USB service can add its result extras to the broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) fl |= PendingIntent.FLAG_MUTABLE;
		// setPackage makes the permission broadcast explicit to this app.
		um.requestPermission(d, PendingIntent.getBroadcast(this, 0,
				new Intent("net.ixreren.laundry.USB_PERMISSION").setPackage(getPackageName()), fl));
	}

	// ─── الطابعة الحالية ───
	private void showCurrent() {
		// Builds the header card from saved settings, not from the form, so it reflects the last
		// save or commit.
		final String mode = store.getPrinterMode();
		final String name = store.getPrinterName();
		switch (mode) {
			case "net":
				curIcon.setText("\uD83D\uDCF6");
				curName.setText(getString(R.string.cur_net));
				curSub.setText(store.prefs.getString("p_ip", "") + " : "
						+ store.prefs.getInt("p_port", 9100));
				break;
			case "bt":
				curIcon.setText("\uD83D\uDD35");
				curName.setText(name.isEmpty() ? getString(R.string.cur_bt) : name);
				curSub.setText(getString(R.string.cur_bt) + " · " + store.getPrinterMac());
				break;
			case "usb":
				curIcon.setText("\uD83D\uDD0C");
				curName.setText(getString(R.string.cur_usb));
				curSub.setText("USB · " + name);
				break;
			case "sunmi":
				curIcon.setText("\uD83E\uDDFE");
				curName.setText(R.string.p_builtin);
				curSub.setText(R.string.cur_builtin_sub);
				break;
			default:
				curIcon.setText("\uD83D\uDDA8");
				curName.setText(R.string.cur_none);
				curSub.setText(R.string.cur_none_sub);
		}
		// 384 dots is shown as 58 mm and any other width as 80 mm; the width suffix is left off
		// when no printer is chosen.
		final String w = store.prefs.getInt("p_width", 576) == 384 ? "58" : "80";
		if (!"none".equals(mode)) curSub.append("  ·  " + w + " مم");
	}

	/* ════════════════════ أداة اختيار النوع ════════════════════ */

	// ─── حفظ من النموذج ───
	private void save() {
		// Any checked id other than built-in, Bluetooth or USB saves as network mode, so saving
		// the form never stores "none".
		final int id = modes.getCheckedRadioButtonId();
		String mode = "net";
		if (id == R.id.m_builtin) mode = "sunmi";
		else if (id == R.id.m_bt) mode = "bt";
		else if (id == R.id.m_usb) mode = "usb";

		final String ip = fIp.getText().toString().trim();
		// Unparseable fields fall back to defaults, and feed is limited to 0..12; for example,
		// port "abc" gives 9100 and feed "20" gives 12.
		final int port = parse(fPort.getText().toString(), 9100);
		final int feed = clamp(parse(fFeed.getText().toString(), 4), 0, 12);
		final int width = spWidth.getSelectedItemPosition() == 1 ? 384 : 576;
		final int copies = spCopies.getSelectedItemPosition() + 1;

		// key and name start from the stored values, so Bluetooth or USB with an empty list or an
		// out-of-range selection keeps the previous device instead of clearing it.
		String key = store.getPrinterMac(), name = store.getPrinterName();
		if ("bt".equals(mode)) {
			if (!bt.isEmpty()) {
				final int i = Math.max(0, spBt.getSelectedItemPosition());
				if (i < bt.size()) {
					key = bt.get(i)[0];
					name = bt.get(i)[1];
				}
			}
		} else if ("usb".equals(mode)) {
			if (!usb.isEmpty()) {
				final int i = Math.max(0, spUsb.getSelectedItemPosition());
				if (i < usb.size()) name = PrintDispatcher.deviceKey(usb.get(i));
			}
		} else if ("sunmi".equals(mode)) {
			name = getString(R.string.p_builtin);
		} else {
			// شبكة (يدوي)
			if (ip.isEmpty() && "none".equals(store.getPrinterMode())) return;
			// The early return above skips writing when no address is typed and no printer was
			// ever chosen, so opening and closing the screen leaves the mode at none. Otherwise
			// the typed address also becomes the display name.
			name = ip;
		}
		// The dark threshold is passed through unchanged because this screen does not edit it.
		store.savePrinterSettings(mode, ip, port, key, name, width, feed, store.getPrinterThreshold(), cbSilent.isChecked(), copies);
	}

	// ─── بحث ───
	public void handleSearchToggle(View v) {
		if (searching) stopSearch();
		else startSearch();
	}

	/**
	 * Every permission from btPerms must be granted. From Android 12 that means scan and connect;
	 * on older versions it means fine location, which those versions require for discovery.
	 */
	private boolean hasBtPerms() {
		for (String p : btPerms()) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
		return true;
	}

	private String[] btPerms() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
				: new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
	}

	/**
	 * Returns false when there is no adapter, so callers skip Bluetooth. It also returns false
	 * right after requesting permissions, and the search then restarts from
	 * onRequestPermissionsResult.
	 */
	private boolean ensureBtPerms() {
		if (BluetoothAdapter.getDefaultAdapter() == null) return false; // لا بلوتوث بالجهاز
		if (hasBtPerms()) return true;
		PermissionHelper.requestPrinterPermissions(this, btPerms());
		return false; // تُستأنف عبر onRequestPermissionsResult
	}

	/**
	 * A failure to launch the enable prompt is swallowed, and the search then runs without
	 * Bluetooth.
	 */
	private boolean btEnabledOrAsk() {
		final BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		if (a == null) return false;
		if (a.isEnabled()) return true;
		try {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), RQ_BT_ON);
		} catch (Exception ignored) {
		}
		return false; // يُستأنف بعد الموافقة في onActivityResult
	}

	/**
	 * Network and USB entries are searched even when permissions or Bluetooth are missing. btOn
	 * only decides whether Bluetooth scanning joins in, and the status text shows which case
	 * applies.
	 */
	public void startSearch() {
		// Because of the &&, btEnabledOrAsk runs, and may prompt, only when permissions are
		// already held.
		final boolean permsOk = ensureBtPerms();
		final boolean btOn = permsOk && btEnabledOrAsk();
		results.removeAllViews();
		searching = true;
		findBtn.setText(R.string.find_stop);
		findBar.setVisibility(View.VISIBLE);
		findState.setText(btOn ? R.string.find_running : R.string.find_running_nobt);

		// Any earlier manager is stopped before the new one replaces it, so rows from an old scan
		// stop arriving.
		if (discovery != null) discovery.stop();
		final BluetoothPrinterManager m = new BluetoothPrinterManager(this, new BluetoothPrinterManager.DiscoveryListener() {
			@Override
			public void onPrinterFound(PrinterDevice d) {
				addRow(d);
			}

			@Override
			public void onSearchComplete() {
				endSearch();
			}

			@Override
			public void onError(String m) {
				toast(m);
			}
		});
		discovery = m;
		// The manager's state is reset here directly: not shut down, no found devices, and a
		// pending-task count of zero that is raised once for each scan started below and balanced
		// by the onTaskDone calls on failure.
		m.shutdown = false;
		m.foundDevices.clear();
		m.pendingTasks.set(0);

		// Built-in and attached USB printers are added at once and marked secure, before any scan
		// runs.
		if (AppHelper.isPrinterServiceAvailable(m.activity)) {
			m.addDevice(new PrinterDevice("sunmi", "sunmi", "طابعة الجهاز المدمجة",
					"داخلية · بلا إعداد", true, null, 0));
		}
		for (UsbDevice u : PrinterTransport.listUsbPrinters(m.activity)) {
			final String un = u.getProductName() != null ? u.getProductName() : "طابعة USB";
			m.addDevice(new PrinterDevice("usb", PrintDispatcher.deviceKey(u), un,
					"USB · " + PrintDispatcher.deviceKey(u), true, u, 0));
		}

		m.pendingTasks.incrementAndGet();
		m.mainHandler.post(new NetScanTask(m, 1));
		// The 40-thread pool is assigned before the scanning thread starts, so Thread.start
		// guarantees that thread sees the assignment.
		m.executor = Executors.newFixedThreadPool(40);
		new Thread(new NetScanTask(m, 2)).start();

		// Bonded devices that pass the printer check are listed right away under their trimmed
		// name, or their address if the name is blank. A receiver for found devices and for the
		// end of discovery is then registered.
		if (btOn) {
			m.pendingTasks.incrementAndGet();
			m.mainHandler.post(new NetScanTask(m, 0));
			final BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
			if (ad != null && ad.isEnabled()) {
				try {
					for (BluetoothDevice d : ad.getBondedDevices()) {
						if (BluetoothPrinterManager.isPrinterDevice(d, true)) {
							String dn = d.getName();
							if (dn == null || dn.trim().isEmpty()) dn = d.getAddress();
							else dn = dn.trim();
							m.addDevice(new PrinterDevice("bt", d.getAddress(), dn,
									"بلوتوث · مقترنة · " + d.getAddress(), true, null, 0));
						}
					}
				} catch (SecurityException ignored) {
				}
				m.discoveryReceiver = new PrinterReceiver(1, m);
				final IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) SystemHelper.registerReceiverCompat(m.activity, m.discoveryReceiver, f);
				else m.activity.registerReceiver(m.discoveryReceiver, f);
				try {
					// A discovery already running is cancelled so that startDiscovery begins a
					// fresh scan.
					if (ad.isDiscovering()) ad.cancelDiscovery();
					// Every path that fails to start discovery releases the receiver and calls
					// onTaskDone. The same applies when the adapter is off.
					if (!ad.startDiscovery()) {
						m.stopDiscovery();
						m.onTaskDone();
					}
				} catch (SecurityException se) {
					m.stopDiscovery();
					m.onTaskDone();
				}
			} else {
				m.onTaskDone();
			}
		}
	}

	private void stopSearch() {
		if (discovery != null) discovery.stop();
		endSearch();
	}

	/**
	 * Shared end state for a manual stop and for the manager's completion callback; the count
	 * shown is the number of rows in the results list.
	 */
	private void endSearch() {
		searching = false;
		findBtn.setText(R.string.find_again);
		findBar.setVisibility(View.GONE);
		final int n = results.getChildCount();
		findState.setText(n == 0 ? getString(R.string.find_none) : getString(R.string.find_count, n));
	}

	// صف قابل للنقر
	private void addRow(final PrinterDevice d) {
		// Each row holds an icon, two text lines and an action label added last; refreshRowStates
		// relies on the label being the last child.
		final LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setBackgroundResource(R.drawable.row_bg);
		row.setPadding(dp(12), dp(10), dp(12), dp(10));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp(8);

		final TextView icon = new TextView(this);
		icon.setText(icon(d.kind));
		icon.setTextSize(20);
		icon.setGravity(Gravity.CENTER);
		icon.setBackgroundResource(R.drawable.tile_soft);
		row.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));

		final LinearLayout txt = new LinearLayout(this);
		txt.setOrientation(LinearLayout.VERTICAL);
		txt.setPadding(dp(12), 0, dp(8), 0);
		final TextView t1 = new TextView(this);
		t1.setText(d.model);
		t1.setTextColor(getResources().getColor(R.color.ink));
		t1.setTextSize(15);
		t1.setTypeface(t1.getTypeface(), Typeface.BOLD);
		t1.setSingleLine(true);
		final TextView t2 = new TextView(this);
		t2.setText(d.label);
		t2.setTextColor(getResources().getColor(R.color.mut));
		t2.setTextSize(12);
		t2.setSingleLine(true);
		txt.addView(t1);
		txt.addView(t2);
		row.addView(txt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		final TextView act = new TextView(this);
		final boolean cur = isCurrent(d);
		// The label reads current for the active printer, pair for an unbonded Bluetooth device
		// and pick otherwise; current is green and the others are blue.
		act.setText(cur ? getString(R.string.row_current) : "bt".equals(d.kind) && !d.secure ? getString(R.string.row_pair) : getString(R.string.row_pick));
		act.setTextColor(getResources().getColor(cur ? R.color.green : R.color.blue));
		act.setTextSize(13.5f);
		act.setTypeface(act.getTypeface(), Typeface.BOLD);
		row.addView(act);

		row.setOnClickListener(new PrinterRowClickListener(act, d, this));
		// Built-in rows and secure non-network rows are each inserted at index 0, so they sit on
		// top with the latest such row first. Network and unbonded Bluetooth rows are appended.
		if ("sunmi".equals(d.kind) || (d.secure && !"net".equals(d.kind))) results.addView(row, 0, lp);
		else results.addView(row, lp);
	}

	/**
	 * Any kind other than the three named cases, including usb, falls to the default icon.
	 */
	private static String icon(String k) {
		switch (k) {
			case "sunmi":
				return "\uD83E\uDDFE";
			case "net":
				return "\uD83D\uDCF6";
			case "bt":
				return "\uD83D\uDD35";
			default:
				return "\uD83D\uDD0C";
		}
	}

	// ─── هل هذه هي الطابعة النشطة الآن؟ ───
	private boolean isCurrent(final PrinterDevice d) {
		// Matches the row against stored settings by kind: network by exact IP, Bluetooth by MAC
		// ignoring case, and USB by the stored name, which holds the device key.
		final String m = store.getPrinterMode();
		switch (d.kind) {
			case "sunmi":
				return "sunmi".equals(m);
			case "net":
				return "net".equals(m) && d.address.equals(store.prefs.getString("p_ip", ""));
			case "bt":
				return "bt".equals(m) && d.address.equalsIgnoreCase(store.getPrinterMac());
			case "usb":
				return "usb".equals(m) && d.address.equals(store.getPrinterName());
			default:
				return false;
		}
	}

	// ─── اختيار جهاز من النتائج ───
	public void pick(final PrinterDevice d, final TextView act) {
		// A network row without a port defaults to 9100. A bonded Bluetooth row is committed at
		// once. An unbonded one stops the search and starts pairing, and is committed only on
		// success in onPairResult. A USB row without a device object does nothing.
		switch (d.kind) {
			case "sunmi":
				commit("sunmi", "", 0, "", getString(R.string.p_builtin));
				// قراءة عرض ورق الطابعة المدمجة في الخلفية
				pool.execute(new PrinterRunnable(this, 1));
				break;
			case "net":
				final int port = d.port > 0 ? d.port : 9100;
				commit("net", d.address, port, "", d.address);
				break;
			case "usb":
				final UsbDevice dev = d.usbDevice;
				if (dev != null) pickUsb(dev);
				break;
			case "bt":
				if (d.secure) {
					commit("bt", "", 0, d.address, d.model); // مقترنة ⇒ مباشرة
					break;
				}
				if (discovery != null) discovery.stop();
				act.setText(R.string.row_pairing);
				toast(getString(R.string.pair_hint));
				pairBt(d, act);
				break;
		}
	}

	/**
	 * Looks up the printer model and its paper width on the calling thread, then posts the width
	 * to the main looper so the views are touched there.
	 */
	public static void postUiUpdate(PrinterActivity a) {
		final int w = AppHelper.paperWidthFor(AppHelper.fetchPrinterModel(a));
		a.ui.post(new ConditionalRunnable(a, w, 0));
	}

	/**
	 * The spinner is set before save, so the new width is stored along with the rest of the form.
	 */
	public void applyWidth(int width) {
		spWidth.setSelection(width == 384 ? 1 : 0);
		save();
		showCurrent();
	}

	/**
	 * Results go through done: an existing bond counts as success, while a missing adapter or a
	 * lookup exception counts as failure. Both are decided before any receiver is registered.
	 */
	private void pairBt(final PrinterDevice d, final TextView act) {
		final String addr = d.address;
		final PrinterStatusUpdater done = new PrinterStatusUpdater(act, d, this);
		final Handler h = new Handler(Looper.getMainLooper());
		final BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
		if (ad == null) {
			done.updateStatus(false);
			return;
		}
		final BluetoothDevice rd;
		try {
			rd = ad.getRemoteDevice(addr);
			if (rd.getBondState() == BluetoothDevice.BOND_BONDED) {
				done.updateStatus(true);
				return;
			}
		} catch (Exception e) {
			done.updateStatus(false);
			return;
		}
		// A one-element flag shared by the receiver, the failure paths here and the timeout task;
		// each failure path here sets it before unregistering the receiver.
		final boolean[] finished = {false};

		final BondStateReceiver recv = new BondStateReceiver(addr, finished, this, h, done);
		final IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		f.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		// A high priority places this receiver early among the ordered receivers of the bond and
		// pairing-request broadcasts.
		f.setPriority(999);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) SystemHelper.registerReceiverCompat(this, recv, f);
		else registerReceiver(recv, f);

		try {
			// Discovery is cancelled before bonding because an ongoing scan interferes with
			// pairing.
			if (ad.isDiscovering()) ad.cancelDiscovery();
			if (!rd.createBond()) {
				finished[0] = true;
				try {
					unregisterReceiver(recv);
				} catch (Exception ignored) {
				}
				done.updateStatus(false);
				return;
			}
		} catch (SecurityException se) {
			finished[0] = true;
			try {
				unregisterReceiver(recv);
			} catch (Exception ignored) {
			}
			done.updateStatus(false);
			return;
		}

		// مهلة فإشل بعد 60 ثانية إن لم يُؤكَّد الاقتران
		h.postDelayed(new RenderOrBondTask(finished, this, recv, done, rd), 60000);
	}

	// رد إذن USB
	public void onUsbPermission(boolean granted) {
		// Only a grant is announced; a denial passes silently.
		if (granted) toast(getString(R.string.usb_granted));
	}

	// نتيجة الاقتران
	public void onPairResult(final TextView act, final PrinterDevice d, boolean paired) {
		// commit resets every row label, so the label is set to current only after commit returns.
		if (paired) {
			commit("bt", "", 0, d.address, d.model);
			act.setText(R.string.row_current);
			return;
		}
		act.setText(R.string.row_pair);
		toast(getString(R.string.pair_failed));
	}

	/**
	 * USB mode is committed before permission is requested, so the choice stays saved even if the
	 * user denies access.
	 */
	private void pickUsb(final UsbDevice dev) {
		commit("usb", "", 0, "", PrintDispatcher.deviceKey(dev));
		requestUsb(dev);
	}

	/**
	 * The picked device is stored together with the form's feed, width, copies and silent values.
	 * bt and usb are cleared so that load, through showMode, refills the spinners with the new
	 * selection.
	 */
	private void commit(String mode, String ip, int port, String btAddr, String name) {
		int feed = clamp(parse(fFeed.getText().toString(), 4), 0, 12);
		int width = spWidth.getSelectedItemPosition() == 1 ? 384 : 576;
		int copies = spCopies.getSelectedItemPosition() + 1;
		store.savePrinterSettings(mode, ip, port, btAddr, name, width, feed, store.getPrinterThreshold(), cbSilent.isChecked(), copies);
		bt.clear();
		usb.clear();
		load();
		refreshRowStates();
		toast(getString(R.string.picked, name.isEmpty() ? getString(R.string.printer) : name));
	}

	/**
	 * Turns any row showing the current label back to pick and colours every action label blue; it
	 * relies on the label being the last child of each row.
	 */
	private void refreshRowStates() {
		for (int i = 0; i < results.getChildCount(); i++) {
			View v = results.getChildAt(i);
			if (v instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) v;
				TextView act = (TextView) row.getChildAt(row.getChildCount() - 1);
				if (getString(R.string.row_current).contentEquals(act.getText()))
					act.setText(R.string.row_pick);
				act.setTextColor(getResources().getColor(R.color.blue));
			}
		}
	}

	/* ════════════════════ اختبار الطباعة ════════════════════ */

	private void test(final Button btn) {
		// The form is saved first because runTest reads only stored settings, so the test uses
		// what is on screen.
		save();
		showCurrent();
		if (btn != null) {
			btn.setEnabled(false);
			btn.setText(R.string.testing);
		} else toast(getString(R.string.testing));
		// Handing the work to the single-thread pool keeps rendering and printer I/O off the main
		// thread.
		pool.execute(new MultiTaskRunnable(this, 2, btn));
	}

	// تُنفَّذ في الخلفية: رسم صفحة الاختبار وإرسالها حسب الوضع
	public void runTest(final Button btn) {
		// Renders a receipt at the stored width and converts it to raster bytes with the stored
		// threshold and feed. The bytes are sent according to the stored mode. Any exception
		// becomes the shown message, or a generic one when it has none.
		Bitmap bmp = null;
		String err = null;
		try {
			bmp = AppHelper.renderReceiptBitmap(this, store.prefs.getInt("p_width", 576), store.getPrinterName());
			final byte[] data = AppHelper.toPrinterRaster(bmp, store.getPrinterThreshold(), store.prefs.getInt("p_feed", 4));
			switch (store.getPrinterMode()) {
				case "sunmi":
					AppHelper.sendRawToPrinter(this, data);
					break;
				case "usb": {
					final List<UsbDevice> list = PrinterTransport.listUsbPrinters(this);
					if (list.isEmpty()) throw new Exception(getString(R.string.err_usb_none));
					// Falls back to the first listed USB printer when none matches the stored key.
					UsbDevice dev = list.get(0);
					for (UsbDevice u : list) {
						if (PrintDispatcher.deviceKey(u).equals(store.getPrinterName())) {
							dev = u;
							break;
						}
					}
					PrinterTransport.printViaUsb(this, dev, data);
					break;
				}
				case "net":
					PrinterTransport.printViaNetwork(store.prefs.getString("p_ip", ""), store.prefs.getInt("p_port", 9100), data);
					break;
				case "bt":
					PrinterTransport.printViaBluetooth(store.getPrinterMac(), data);
					break;
				// The mode none lands here and fails with the no-printer message.
				default:
					throw new Exception(getString(R.string.err_no_printer));
			}
		} catch (Exception e) {
			err = e.getMessage() == null ? getString(R.string.err_print) : e.getMessage();
		} finally {
			// The bitmap is recycled in finally, so it is released even when sending throws.
			if (bmp != null) bmp.recycle();
		}
		// The outcome is posted to the main looper because the button and the toast must be
		// updated there.
		ui.post(new BackgroundTaskRunnable(this, btn, err, 4));
	}

	public void onTestDone(final Button btn, String err) {
		// A null button comes from the header test, which reports only through a toast.
		if (btn != null) {
			btn.setEnabled(true);
			btn.setText(R.string.test_print);
		}
		toast(err == null ? getString(R.string.test_sent) : err);
	}

	/* ════════════════════ أدوات ════════════════════ */

	private void setAdapter(Spinner sp, String[] items) {
		ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
		a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(a);
	}

	/**
	 * For example, clamp(-1, 0, 2) gives 0 and clamp(7, 0, 2) gives 2.
	 */
	private int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}

	/**
	 * Any failure, including null input, returns the default d; spaces are trimmed first, so "
	 * 9100 " parses to 9100.
	 */
	private int parse(String s, int d) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return d;
		}
	}

	/**
	 * For example, at density 3.0, dp(12) gives 36 pixels.
	 */
	private int dp(int v) {
		return Math.round(v * getResources().getDisplayMetrics().density);
	}

	private void toast(String m) {
		Toast.makeText(this, m, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackPressed() {
		// Going back saves the form, as the close and save buttons do.
		save();
		super.onBackPressed();
	}

	// ─── نتيجة أذونات/تشغيل البلوتوث ───
	@Override
	public void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// After the user turns Bluetooth on, any running search is stopped and a new one starts
		// with Bluetooth included.
		if (req == RQ_BT_ON && res == RESULT_OK) {
			if (searching && discovery != null) discovery.stop();
			startSearch();
		}
	}

	@Override
	public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
		super.onRequestPermissionsResult(req, perms, res);
		// Other request codes are ignored. On a grant, the Bluetooth list is refreshed if its
		// panel is showing and the search restarts.
		if (req != RQ_PERMS) return;
		if (hasBtPerms()) {
			if (modes.getCheckedRadioButtonId() == R.id.m_bt) loadBt();
			if (searching && discovery != null) discovery.stop();
			startSearch();
		} else toast(getString(R.string.bt_perm_denied));
	}

	@Override
	public void onDestroy() {
		if (discovery != null) discovery.stop();
		// shutdownNow interrupts a running test or width lookup and drops any queued ones.
		pool.shutdownNow();
		super.onDestroy();
	}

	public void handleCloseClick(View v) {
		save();
		finish();
	}

	public void handleBtScan(View v) {
		// Loads the bonded list only when permissions are already held; otherwise the permission
		// result reloads it if the Bluetooth panel is showing.
		if (ensureBtPerms()) loadBt();
	}

	public void handleUsbScan(View v) {
		// Passing true also requests USB permission for the selected printer once the list is
		// filled.
		loadUsb(true);
	}

	public void handleCurrentTest(View v) {
		// The header test has no button, so its progress and result appear only as toasts.
		test(null);
	}

	public void handleTest(View v) {
		test((Button) v);
	}

	public void handleSave(View v) {
		save();
		finish();
	}

}
