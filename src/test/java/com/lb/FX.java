/*
 * Lets tests use JavaFX without an application: start boots the toolkit once, call runs a Callable
 * on the JavaFX thread and blocks for its result or exception, run wraps call for code with no
 * result, and waitFor polls a condition through call.
 */
package com.lb;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once for the tests and runs code on its thread.
 */
public class FX {

	public static synchronized void start() {
		try {
			// startup throws IllegalStateException once the toolkit is running, which turns later
			// calls into no-ops.
			Platform.startup(() -> {});
			// Keeps the toolkit running when no window is open.
			Platform.setImplicitExit(false);
		} catch(IllegalStateException started) {
		}
	}

	public static <T> T call(Callable<T> code) throws Exception {
		start();
		// Already on the FX thread: runs directly, since waiting on runLater here would never
		// finish.
		if(Platform.isFxApplicationThread())
			return code.call();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(code.call());
			} catch(Throwable t) {
				result.completeExceptionally(t);
			}
		});
		// Times out after 20 seconds; an exception from code comes back wrapped in an
		// ExecutionException.
		return result.get(20, TimeUnit.SECONDS);
	}

	public static void run(Runnable code) throws Exception {
		call(() -> {
			code.run();
			return null;
		});
	}

	/**
	 * Waits until the condition, checked on the JavaFX thread, holds.
	 */
	public static void waitFor(String what, long seconds, BooleanSupplier condition) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while(!call(condition::getAsBoolean)) {
			if(System.nanoTime() > end)
				throw new AssertionError("timed out waiting for " + what);
			// The condition is rechecked every 50 ms until the deadline.
			Thread.sleep(50);
		}
	}
}
