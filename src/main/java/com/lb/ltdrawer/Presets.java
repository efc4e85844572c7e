/*
 * Holds one eagerly created, shared observable string map reached through getInst. The private
 * constructor prevents other instances.
 */
package com.lb.ltdrawer;

import javafx.beans.property.SimpleMapProperty;
import javafx.collections.FXCollections;

public class Presets extends SimpleMapProperty<String, String> {
	private static Presets inst = new Presets();
	
	private Presets() {
		super(FXCollections.observableHashMap());
	}
	
	public static Presets getInst() {
		return inst;
	}
}
