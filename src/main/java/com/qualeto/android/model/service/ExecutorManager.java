/*
 * Registers named thread-pool services and tears down the whole app. closeAll shuts down each
 * registered pool through Utils.shutdownGracefully, then notifies the analytics agent and kills
 * the process.
 */
package com.qualeto.android.model.service;

import android.content.Context;
import android.os.Process;

import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public class ExecutorManager {

	private Logger logger = new Logger(ExecutorManager.class);

	private Context context;
	private Map<String, ThreadPoolService> services;

	public ExecutorManager(Context context) {
		this.context = context;
		this.services = new HashMap<String, ThreadPoolService>();
	}

	public void addService(String name, ThreadPoolService service) {
		// Names must be unique: a second service under an existing name throws, leaving the first
		// in place.
		if (services.containsKey(name)) {
			throw new IllegalArgumentException(
					"Can not add duplicated ThreadPoolService: "
							+ service.getClass() + " with name: " + name);
		}

		services.put(name, service);
	}

	public void closeAll() {
		// One count per service, counted down in finally; the shutdowns run one after another on
		// this thread, so await returns once the loop ends.
		CountDownLatch latch = new CountDownLatch(services.size());
		for (Map.Entry<String, ThreadPoolService> e : services.entrySet()) {
			ExecutorService executor = e.getValue().getExecutor();
			String name = e.getKey();
			try {
				Utils.shutdownGracefully(executor, name);
			} finally {
				latch.countDown();
			}
		}

		try {
			latch.await();
		} catch (InterruptedException e) {
			logger.e(e);
		} finally {
			// Runs whether or not the wait was interrupted; the process ends here, so no code
			// after a closeAll call ever runs.
			MobclickAgent.onKillProcess(context);
			Process.killProcess(Process.myPid());
			System.exit(0);
		}
	}
}
