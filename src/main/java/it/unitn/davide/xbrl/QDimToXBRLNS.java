package it.unitn.davide.xbrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Converts between the QDim data, a QDimData root holding one fact element per workbook value,
 * and XBRL instances shaped like report.xml. mappingMap holds the mapping.xml entries keyed by
 * concept and contextRef, separated by a space.
 */
public class QDimToXBRLNS {

	public Document mappingDoc;
	public Document reportDoc;
	public Document qDimDataDoc;
	public Document XBRLInstanceDoc;
	public Map<String, Element> mappingMap = new LinkedHashMap<String, Element>();

	private static final String[] FACT_ATTRIBUTES = { "contextRef", "unitRef", "decimals" };

	public Document readXMLQDimFile(String dirPath, String fileName) throws DocumentException {
		SAXReader reader = new SAXReader();
		reader.setMergeAdjacentText(true);
		reader.setStripWhitespaceText(true);
		return reader.read(new File(dirPath, fileName));
	}

	public Document readXmlDocStr(String xml) throws DocumentException {
		return DocumentHelper.parseText(xml);
	}

	public void setMappingMap(Document mapping) {
		mappingMap.clear();
		for (Element entry : mapping.getRootElement().elements("entry"))
			mappingMap.put(entry.attributeValue("concept") + " " + entry.attributeValue("contextRef"), entry);
	}

	/**
	 * Writes to xbrlOutputPath, in UTF-8, a copy of report.xml with versionComment as its first
	 * comment and one fact per QDim fact.
	 */
	public void transformXMLQDimData(String xbrlOutputPath, String versionComment) throws IOException {
		Document instance = (Document) reportDoc.clone();
		Element root = instance.getRootElement();
		root.content().add(0, DocumentHelper.createComment(versionComment));

		for (Element fact : qDimDataDoc.getRootElement().elements("fact")) {
			String[] concept = fact.attributeValue("concept").split(":");
			Element item = root.addElement(QName.get(concept[1], root.getNamespaceForPrefix(concept[0])));
			for (String name : FACT_ATTRIBUTES)
				item.addAttribute(name, fact.attributeValue(name));
			item.setText(fact.getText());
		}

		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(xbrlOutputPath), "UTF-8")) {
			new XMLWriter(out, format).write(instance);
		}
	}

	/**
	 * Returns as QDim data the facts of XBRLInstanceDoc, the elements with a contextRef, whose
	 * namespace report.xml declares. The concept takes report.xml's prefix.
	 */
	public String transformXBRLInstanceStr() {
		Element report = reportDoc.getRootElement();
		Element qDimData = DocumentHelper.createElement("QDimData");

		for (Element item : XBRLInstanceDoc.getRootElement().elements()) {
			Namespace ns = report.getNamespaceForURI(item.getNamespaceURI());
			if (item.attribute("contextRef") == null || ns == null)
				continue;
			Element fact = qDimData.addElement("fact");
			fact.addAttribute("concept", ns.getPrefix() + ":" + item.getName());
			for (String name : FACT_ATTRIBUTES)
				fact.addAttribute(name, item.attributeValue(name));
			fact.setText(item.getTextTrim());
		}
		return qDimData.asXML();
	}
}
