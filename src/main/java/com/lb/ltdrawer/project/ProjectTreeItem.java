package com.lb.ltdrawer.project;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;

/**
 * A project tree node with a context menu of its own.
 */
public class ProjectTreeItem extends TreeItem<String> {

	private ContextMenu contextMenu = new ContextMenu();

	public ProjectTreeItem(String value, Node graphic) {
		super(value, graphic);
	}

	public void addContextMenuItem(MenuItem item) {
		contextMenu.getItems().add(item);
	}

	public ContextMenu getContextMenu() {
		return contextMenu;
	}

	/**
	 * The Delete key does what the node's Delete menu item does.
	 */
	public void onKeyPressed(KeyCode code) {
		if (code != KeyCode.DELETE) {
			return;
		}
		for (MenuItem item : contextMenu.getItems()) {
			if ("Delete".equals(item.getText())) {
				item.fire();
			}
		}
	}
}
