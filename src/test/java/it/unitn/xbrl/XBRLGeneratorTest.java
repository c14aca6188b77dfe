/*
 * Tests round trips between an .xls workbook and an XBRL instance through XBRLGenerator, answering
 * its file dialogs with DialogAnswerer. Each test copies the template into a JUnit temporary
 * folder and types 125000 into stato patrimoniale B4 and -3500.5 into conto economico C4. Cells
 * are read back as DataFormatter display text. Files under resources/XBRL_NI_GENERATOR/tmp are
 * shared and are deleted before a step, so their existence proves that step wrote them.
 */
package it.unitn.xbrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.CellUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XBRLGeneratorTest {
	private static final String ROOT = "resources/XBRL_NI_GENERATOR/";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A copy of the template with two values typed in; every other value cell stays empty. */
	private File filledWorkbook() throws IOException {
		File file = dir.newFile();
		// newFile has already created an empty file, so the copy needs REPLACE_EXISTING.
		Files.copy(new File(ROOT + "template/workbook.xls").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Workbook wb = read(file);
		// Rows and columns are zero-based: row 3, column 1 is B4 and row 3, column 2 is C4, the
		// cells that assertImported checks.
		wb.getSheet("stato patrimoniale").getRow(3).createCell(1).setCellValue(125000);
		wb.getSheet("conto economico").getRow(3).createCell(2).setCellValue(-3500.5);
		try (OutputStream out = new FileOutputStream(file)) {
			wb.write(out);
		}
		return file;
	}

	private static Workbook read(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return new HSSFWorkbook(in);
		}
	}

	private static String cell(File workbook, String sheet, String cell) throws IOException {
		CellReference ref = new CellReference(cell);
		// CellUtil creates a missing row or cell, so an absent cell reads as "", and 125000 in
		// general format reads as "125000".
		return new DataFormatter().formatCellValue(CellUtil.getCell(CellUtil.getRow(ref.getRow(), read(workbook).getSheet(sheet)), ref.getCol()));
	}

	/**
	 * Exports the prepared workbook or, from a new generator, the one that the second dialog asks for.
	 */
	private File export(XBRLGenerator generator, File workbook) throws Exception {
		File instance = new File(dir.getRoot(), "istanza.xbrl");
		// Answers go to choosers in the order they open: the instance file first, then the
		// workbook. A generator that has already loaded a workbook leaves the second answer
		// unused.
		try (DialogAnswerer answerer = new DialogAnswerer(instance, workbook)) {
			assertEquals(workbook.getAbsolutePath(), generator.exportXBRLInstance());
			assertEquals("Istanza XBRL generata correttamente in " + instance.getAbsolutePath(), answerer.messages.get(0));
		}
		return instance;
	}

	private void assertImported(File instance) throws Exception {
		// Deleting first lets the exists check below prove that this import wrote the file.
		new File(ROOT + "tmp/xml/instance.xml").delete();
		try (DialogAnswerer answerer = new DialogAnswerer(instance)) {
			// A new generator, so the only chooser it opens gets the instance file.
			assertTrue(new XBRLGenerator().getImportXBRLInstance());
		}
		assertTrue(new File(ROOT + "tmp/xml/instance.xml").exists());
		File workbook = new File(ROOT + "tmp/excel/istanza.xls");
		assertEquals("125000", cell(workbook, "stato patrimoniale", "B4"));
		assertEquals("-3500.5", cell(workbook, "conto economico", "C4"));
		// This cell was never typed into in the source workbook, so it gives no fact and stays
		// blank after import.
		assertEquals("", cell(workbook, "stato patrimoniale", "C4"));
	}

	@Test
	public void loadedWorkbookIsExportedAsInstanceOfItsValues() throws Exception {
		XBRLGenerator generator = new XBRLGenerator();
		File workbook = filledWorkbook();
		try (DialogAnswerer answerer = new DialogAnswerer(workbook)) {
			assertTrue(generator.getPreCompXBRLInstance());
		}
		// Deleted so the check after the export proves that this export wrote it.
		new File(ROOT + "tmp/xml/instance_out.xml").delete();
		String xbrl = new String(Files.readAllBytes(export(generator, workbook).toPath()), StandardCharsets.UTF_8);

		assertTrue(new File(ROOT + "tmp/xml/instance_out.xml").exists());
		assertTrue(xbrl.contains("<!--XBRLCOMPILER;COMPNAME=EXAMPLECOMPANY;COMPCODE=00000000000;TOOL=XBRL_NI_GENERATOR;VER=20140110-20140430;-->"));
		assertTrue(xbrl.contains("<itcc-ci:TotaleAttivo contextRef=\"i_2013\" unitRef=\"eur\" decimals=\"0\">125000</itcc-ci:TotaleAttivo>"));
		// The count below splits on contextRef=, which gives one piece more than there are
		// occurrences. A result of 2 means only the two typed cells became facts.
		assertTrue(xbrl.contains("<itcc-ci:UtilePerditaEsercizio contextRef=\"d_2012\" unitRef=\"eur\" decimals=\"0\">-3500.5</itcc-ci:UtilePerditaEsercizio>"));
		// empty cells give no fact
		assertEquals(2, xbrl.split("contextRef=").length - 1);
	}

	@Test
	public void importedInstanceFillsNewWorkbookWithItsValues() throws Exception {
		assertImported(export(new XBRLGenerator(), filledWorkbook()));
	}

	@Test
	public void instanceOfOlderTaxonomyDateImports() throws Exception {
		File instance = export(new XBRLGenerator(), filledWorkbook());
		String xbrl = new String(Files.readAllBytes(instance.toPath()), StandardCharsets.UTF_8);
		// Every occurrence of 2013-04-02, such as a namespace URI or the schemaRef, becomes
		// 2011-01-04, and the import must still bring back the same cell values.
		Files.write(instance.toPath(), xbrl.replace("2013-04-02", "2011-01-04").getBytes(StandardCharsets.UTF_8));
		assertImported(instance);
	}

	@Test
	public void clearSheetsEmptiesValuesAndKeepsLabels() throws Exception {
		File workbook = filledWorkbook();
		try (DialogAnswerer answerer = new DialogAnswerer(workbook)) {
			// clearSheets gets the workbook through the one chooser it opens.
			new XBRLGenerator().clearSheets();
		}
		assertEquals("", cell(workbook, "stato patrimoniale", "B4"));
		assertEquals("", cell(workbook, "conto economico", "C4"));
		// The label text in A4 survives while both typed numbers are gone.
		assertEquals("Totale attivo", cell(workbook, "stato patrimoniale", "A4"));
	}
}
