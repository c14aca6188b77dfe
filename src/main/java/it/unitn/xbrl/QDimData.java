package it.unitn.xbrl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.CellUtil;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Moves the balance sheet values between an .xls workbook and the QDim data, each in the cell
 * that its mapping.xml entry (sheet and cell) gives.
 */
public class QDimData {

	private static final String[] FACT_ATTRIBUTES = { "concept", "contextRef", "unitRef", "decimals" };

	/**
	 * One fact per mapped cell that holds a value. Numbers are written plainly, 125000 and not
	 * 125000.0 or 1.25E5.
	 */
	public String getXMLInstance(String workbookPath, Map<String, Element> mappingMap) throws IOException {
		Workbook wb = open(workbookPath);
		Element qDimData = DocumentHelper.createElement("QDimData");

		for (Element entry : mappingMap.values()) {
			Cell cell = cell(wb, entry);
			CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
			String value = "";
			if (type == CellType.NUMERIC)
				value = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
			else if (type == CellType.STRING)
				value = cell.getStringCellValue().trim();
			if (value.isEmpty())
				continue;

			Element fact = qDimData.addElement("fact");
			for (String name : FACT_ATTRIBUTES)
				fact.addAttribute(name, entry.attributeValue(name));
			fact.setText(value);
		}
		wb.close();
		return qDimData.asXML();
	}

	/**
	 * Writes each mapped fact of the QDim data into its cell, a number as a number, and saves the
	 * workbook.
	 */
	public void importXMLInstance(String workbookPath, Document qDimData, Map<String, Element> mappingMap) throws IOException {
		Workbook wb = open(workbookPath);

		for (Element fact : qDimData.getRootElement().elements("fact")) {
			Element entry = mappingMap.get(fact.attributeValue("concept") + " " + fact.attributeValue("contextRef"));
			if (entry == null)
				continue;
			Cell cell = cell(wb, entry);
			try {
				cell.setCellValue(Double.parseDouble(fact.getText()));
			} catch (NumberFormatException e) {
				cell.setCellValue(fact.getText());
			}
		}
		save(wb, workbookPath);
	}

	/**
	 * Puts taxoDate in place of the date that ends the instance's itcc-ci namespace URI, and in its
	 * schemaRef, so that its facts match report.xml.
	 */
	public Document changeTaxoDate(Document instance, String taxoDate) throws DocumentException {
		Namespace ns = instance.getRootElement().getNamespaceForPrefix("itcc-ci");
		if (ns == null)
			return instance;

		String oldURI = ns.getURI();
		int dateStart = oldURI.lastIndexOf("/") + 1;
		String oldDate = oldURI.substring(dateStart);
		String newURI = oldURI.substring(0, dateStart) + taxoDate;
		Document changed = DocumentHelper.parseText(instance.asXML().replace(oldURI, newURI));

		Element schemaRef = changed.getRootElement().element("schemaRef");
		if (schemaRef != null)
			schemaRef.attribute("href").setValue(schemaRef.attributeValue("href").replace(oldDate, taxoDate));
		return changed;
	}

	/**
	 * Empties the numeric cells of every sheet and saves the workbook in place. Labels and formulas
	 * stay.
	 */
	public void clearContents(String workbookPath) throws IOException {
		Workbook wb = open(workbookPath);
		for (Sheet sheet : wb)
			for (Row row : sheet)
				for (Cell cell : row)
					if (cell.getCellType() == CellType.NUMERIC)
						cell.setBlank();
		save(wb, workbookPath);
	}

	private static Cell cell(Workbook wb, Element entry) {
		CellReference ref = new CellReference(entry.attributeValue("cell"));
		Sheet sheet = wb.getSheet(entry.attributeValue("sheet"));
		return CellUtil.getCell(CellUtil.getRow(ref.getRow(), sheet), ref.getCol());
	}

	private static Workbook open(String workbookPath) throws IOException {
		try (InputStream in = new FileInputStream(workbookPath)) {
			return new HSSFWorkbook(in);
		}
	}

	private static void save(Workbook wb, String workbookPath) throws IOException {
		try (OutputStream out = new FileOutputStream(workbookPath)) {
			wb.write(out);
		}
		wb.close();
	}
}
