/*
 * Checks that two property types changed from a worker thread notify their listeners on the JavaFX
 * thread. The worker sets count to 5, then name's pending value and committed value; the test
 * waits for two notifications, checks both ran on the FX thread, then reads back the values.
 */
package com.lb.beans;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.FX;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

class BackgroundPropertyTest {

	@Test
	void valuesSetFromBackgroundThreadsReachTheJavaFXThread() throws Exception {
		FX.start();
		ROIntegerProperty count = new ROIntegerProperty(1);
		AsyncStringProperty name = new AsyncStringProperty("old");
		List<Boolean> onFX = new CopyOnWriteArrayList<>();
		FX.run(() -> {
			// Listeners are added on the FX thread so registration does not race with it.
			count.addListener((val, oldVal, newVal) -> onFX.add(Platform.isFxApplicationThread()));
			name.addListener((val, oldVal, newVal) -> onFX.add(Platform.isFxApplicationThread()));
		});
		Thread worker = new Thread(() -> {
			count.roSet(5);
			name.set("pending");
			name.commit("committed");
		});
		worker.start();
		worker.join();
		FX.waitFor("both changes", 5, () -> onFX.size() == 2);
		assertEquals(List.of(true, true), onFX);
		assertEquals(5, count.get());
		assertEquals("pending", name.pendingProperty().get());
		// The committed value is read on the FX thread.
		assertEquals("committed", FX.call(name::get));
	}
}
