/*
 * Runnable for BluetoothPrinterManager whose mode picks the work. Modes 0 and 1 do nothing. Mode 2
 * probes every host of each site-local IPv4 subnet on the device's active interfaces: it queues
 * one job per host, shuts the executor down, waits up to 25 seconds and then calls onTaskDone.
 * onTaskDone posts the mode-3 form, which calls onSearchComplete unless the manager was stopped.
 */
package app.print;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import app.core.MultiTaskRunnable;

public final class NetScanTask implements Runnable {
	public final int mode;
	public final BluetoothPrinterManager manager;

	public NetScanTask(BluetoothPrinterManager manager, int mode) {
		this.mode = mode;
		this.manager = manager;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		switch (this.mode) {
			case 0 -> {
				// Nothing to do in this mode
			}
			case 1 -> {
				// Nothing to do in this mode
			}
			case 2 -> {
				// A set, so two interface addresses in the same subnet give one scan. For example,
				// a.b.c.d gives prefix "a.b.c.", and hosts 1 to 254 are then tried.
				HashSet<String> subnets = new HashSet<>();
				try {
					for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
						String ifname = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.ROOT);
						// Skip down, loopback, cellular, VPN and dummy interfaces
						if (!ni.isUp() || ni.isLoopback() || ifname.startsWith("rmnet") || ifname.startsWith("ccmni") || ifname.startsWith("tun") || ifname.startsWith("dummy"))
							continue;
						for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
							if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
								String ip = addr.getHostAddress();
								// Keep the address up to its last dot as the subnet prefix
								subnets.add(ip.substring(0, ip.lastIndexOf('.') + 1));
							}
						}
					}
				} catch (Exception ignored) {
				}

				for (String prefix : subnets) {
					for (int host = 1; host <= 254; host++) {
						String ip = prefix + host;
						// Stops queuing once stop() has shut the executor down or the executor
						// rejects work.
						if (manager.executor.isShutdown()) break;
						try {
							manager.executor.execute(new MultiTaskRunnable(manager, 4, ip));
						} catch (RejectedExecutionException ignored) {
							break;
						}
					}
				}
				manager.executor.shutdown();
				try {
					manager.executor.awaitTermination(25, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
				// Reached even after the 25-second wait runs out or is interrupted, so the search
				// still finishes.
				manager.onTaskDone();
			}
			default -> {
				if (!manager.shutdown) {
					manager.callbacks.onSearchComplete();
				}
			}
		}
	}
}
