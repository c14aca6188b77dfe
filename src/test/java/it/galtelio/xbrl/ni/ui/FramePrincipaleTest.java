/*
 * Tests the main window's buttons through Swing. Each test gets a FramePrincipale on the event
 * thread, presses buttons there, and checks which buttons end up enabled. The template test relies
 * on a path relative to the working directory, so it must run from the project root. Dialogs are
 * answered by a DialogAnswerer.
 */
package it.galtelio.xbrl.ni.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import it.unitn.xbrl.DialogAnswerer;

import java.awt.Frame;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FramePrincipaleTest {

	private static FramePrincipale newFrame() throws Exception {
		AtomicReference<FramePrincipale> frame = new AtomicReference<FramePrincipale>();
		// The frame is built on the event thread, and the AtomicReference carries it out because a
		// lambda can only capture effectively final locals.
		SwingUtilities.invokeAndWait(() -> frame.set(new FramePrincipale()));
		return frame.get();
	}

	private static void click(JButton button) throws Exception {
		// doClick runs the listeners on the event thread, and invokeAndWait returns only after
		// they finish, so the assertions after it see what they left.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	@Test
	public void startOpensWindowWithGenerateDisabled() throws Exception {
		FramePrincipale.main(new String[0]);
		// An empty task returns only after every event queued before it, so whatever main posted
		// to the event thread has run before frames are searched.
		SwingUtilities.invokeAndWait(() -> { });
		FramePrincipale frame = null;
		// getFrames also lists frames from other tests, so only a showing FramePrincipale is
		// taken; if several match, the last wins.
		for (Frame shown : Frame.getFrames())
			if (shown instanceof FramePrincipale && shown.isShowing())
				frame = (FramePrincipale) shown;

		assertEquals("XBRL_NI_GENERATOR ver. 20140110-20140430", frame.getTitle());
		assertNotNull(frame.getIconImage());
		assertEquals(5, frame.getContentPane().getComponentCount());
		assertFalse(frame.bottone___genera_xbrl.isEnabled());
		assertTrue(frame.bottone___nuovo_bilancio.isEnabled());
		frame.dispose();
	}

	@Test
	public void nuovoBilancioCopiesTemplateAndLeavesOnlyGenerate() throws Exception {
		File workbook = new File("resources/XBRL_NI_GENERATOR/tmp/excel/istanza.xls");
		// The file is deleted first so that its existence afterwards proves the click created it;
		// the delete result is ignored, so an absent file is fine.
		workbook.delete();
		FramePrincipale frame = newFrame();
		click(frame.bottone___nuovo_bilancio);

		assertTrue(workbook.exists());
		assertTrue(frame.bottone___genera_xbrl.isEnabled());
		assertFalse(frame.bottone___nuovo_bilancio.isEnabled());
		assertFalse(frame.bottone___import_xbrl.isEnabled());
		assertFalse(frame.bottone___load_excel.isEnabled());
		frame.dispose();
	}

	@Test
	public void cancelledDialogsLeaveButtonsAsTheyWere() throws Exception {
		FramePrincipale frame = newFrame();
		// Given no files, the answerer cancels every file chooser these clicks open, and closing
		// it stops its polling before the assertions.
		try (DialogAnswerer answerer = new DialogAnswerer()) {
			click(frame.bottone___import_xbrl);
			click(frame.bottone___load_excel);
		}
		assertFalse(frame.bottone___genera_xbrl.isEnabled());
		assertTrue(frame.bottone___import_xbrl.isEnabled());
		assertTrue(frame.bottone___load_excel.isEnabled());
		frame.dispose();
	}
}
