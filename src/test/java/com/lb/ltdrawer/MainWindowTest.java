package com.lb.ltdrawer;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.FX;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import org.junit.jupiter.api.Test;

class MainWindowTest {

	@Test
	void mainWindowLoads() throws Exception {
		Parent root = FX.call(() -> new FXMLLoader(Main.class.getResource("ltdrawer.fxml")).load());
		assertNotNull(root);
	}
}
