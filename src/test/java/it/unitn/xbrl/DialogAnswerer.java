/*
 * Runs as a daemon thread from construction until close, polling every 50 ms for newly shown
 * JDialogs and passing each one to the event thread. A test can then call UI code that blocks on a
 * modal dialog. Files are used up in the order the choosers open.
 */
package it.unitn.xbrl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the program's modal dialogs as a user would, in the order they open: each given file
 * approves a file chooser with it, null or no answer left cancels it. A message dialog is recorded
 * in messages and closed.
 */
public class DialogAnswerer extends Thread implements AutoCloseable {
	private final LinkedList<File> answers;
	/**
	 * Identity-based, so windows compare by reference; a dialog still showing on the next poll is
	 * not answered twice, and entries are never removed.
	 */
	private final Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
	public final List<String> messages = new CopyOnWriteArrayList<String>();

	public DialogAnswerer(File... files) {
		answers = new LinkedList<File>(Arrays.asList(files));
		setDaemon(true);
		start();
	}

	public void run() {
		try {
			while (true) {
				for (Window window : Window.getWindows())
					if (window instanceof JDialog && window.isShowing() && seen.add(window))
						SwingUtilities.invokeLater(() -> answer((JDialog) window));
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			// closed
		}
	}

	private void answer(JDialog dialog) {
		JOptionPane pane = find(dialog, JOptionPane.class);
		if (pane != null) {
			messages.add(String.valueOf(pane.getMessage()));
			dialog.dispose();
			return;
		}
		JFileChooser chooser = find(dialog, JFileChooser.class);
		File file = answers.poll();
		if (file == null) {
			chooser.cancelSelection();
		} else {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		}
	}

	/**
	 * Depth-first search in component order that returns the first match at any depth, or null.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * interrupt wakes the sleep and ends the loop, and join waits for the thread to finish; tasks
	 * already queued with invokeLater can still run afterwards.
	 */
	public void close() throws InterruptedException {
		interrupt();
		join();
	}
}
