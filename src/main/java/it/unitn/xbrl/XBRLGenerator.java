/*
 * Drives the workbook-to-XBRL workflow through Swing file dialogs and keeps the current workbook
 * path in modelPath across calls. Three preparation methods set modelPath: a fresh copy of the
 * template workbook, that copy filled from an imported XBRL instance, or a file the user picks.
 * Each then opens the workbook with the system's associated application through cmd start.
 * exportXBRLInstance later reads that workbook through QDimData and QDimToXBRLNS, saves an
 * intermediate XML file under tmp/xml and writes the XBRL file the user picks. Static helpers copy
 * files, parse XML and save it pretty-printed.
 */
package it.unitn.xbrl;

import it.unitn.davide.xbrl.QDimToXBRLNS;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XBRLGenerator {
	
	/**
	 * Field initialisers run before this body, so rootDir is already set even though it is
	 * declared below. If a working directory is missing and cannot be created, the error is logged
	 * and the JVM exits with status -1.
	 */
	public XBRLGenerator() {
		if(log.isDebugEnabled())
			log.debug("XBRLGenerator - costruttore");
		
		if(log.isDebugEnabled())
			log.debug("creazione dir temporanee");
		
		File dir___tmp_excel = new File(rootDir + File.separator + "tmp" + File.separator + "excel");
		File dir___tmp_xml = new File(rootDir  + File.separator +  "tmp" +  File.separator +  "xml");
		
		if(!dir___tmp_excel.exists())
		{
			if(log.isDebugEnabled())
				log.debug("La dir " + dir___tmp_excel.getAbsolutePath() + " NON esiste. La creo!");
			
			boolean dirCreated = dir___tmp_excel.mkdirs();
			
			if(!dirCreated)
			{
				log.error("IMPOSSIBILE CREARE DIR DI LAVORO " + dir___tmp_excel.getAbsolutePath());
				System.exit(-1);
			}
		}

		if(!dir___tmp_xml.exists())
		{
			if(log.isDebugEnabled())
				log.debug("La dir " + dir___tmp_xml.getAbsolutePath() + " NON esiste. La creo!");
			
			boolean dirCreated = dir___tmp_xml.mkdirs();
			
			if(!dirCreated)
			{
				log.error("IMPOSSIBILE CREARE DIR DI LAVORO " + dir___tmp_xml.getAbsolutePath());
				System.exit(-1);
			}
		}
	}
	
	/**
	 * A relative path, resolved against the process working directory; the constructor and every
	 * path below are built from it.
	 */
	private String rootDir = "./resources/XBRL_NI_GENERATOR";

	/**
	 * Built from rootDir, so it must stay declared after it, because field initialisers run in
	 * declaration order.
	 */
	private String templateExcelPath = rootDir + "/template/workbook.xls";
	/**
	 * The workbook path shared by all methods: each preparation method and clearSheets set it, and
	 * exportXBRLInstance reads it.
	 */
	private String modelPath;
	private String xbrlImport;
	private String xmlImport;
	private String xbrlOutput;
	private String xmlOutput;
	/**
	 * The default taxonomy date used on import; setTaxoDate can replace it with a value read from
	 * the report file.
	 */
	private String taxoDate = "2013-04-02";
	private String tool = "XBRL_NI_GENERATOR";
	private String ver = "20140110-20140430";
	/**
	 * Built from tool and ver, which must stay declared above it; the result is passed to the XBRL
	 * transformation.
	 */
	private String versionComment = "XBRLCOMPILER;COMPNAME=EXAMPLECOMPANY;COMPCODE=00000000000;TOOL=" + tool + ";VER=" + ver + ";";
	private Logger log = Logger.getLogger(this.getClass());
	
	
	public String exportXBRLInstance() {	
		
		try {
			// open save dialog
			JFileChooser fc = new JFileChooser();
	
			// Cancelling this save dialog skips generation, and the method just returns the
			// current workbook path.
			int returnVal = fc.showSaveDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				QDimData Data = new QDimData();
				QDimToXBRLNS Q = new QDimToXBRLNS();
				String dirPath = rootDir +"/QDim";
				// Mapping and report files are read from rootDir/QDim. The mapping map is built
				// before the workbook is read, because getXMLInstance needs it.
				Q.mappingDoc = Q.readXMLQDimFile(dirPath, "mapping.xml");
				Q.reportDoc = Q.readXMLQDimFile(dirPath, "report.xml");
				Q.setMappingMap(Q.mappingDoc);
				xbrlOutput = fc.getSelectedFile().getAbsolutePath();
				xmlOutput = rootDir + "/tmp/xml/instance_out.xml";
				// If no preparation step set a workbook, a second dialog asks for one; cancelling
				// it leaves modelPath null.
				if (modelPath == null) {
					JFileChooser fc2 = new JFileChooser();
					int returnVal2 = fc2.showOpenDialog(null);
					if (returnVal2 == JFileChooser.APPROVE_OPTION) {
						modelPath = fc2.getSelectedFile().getAbsolutePath();
					}
				}
				
				// The workbook becomes an XML string, which is saved pretty-printed to
				// tmp/xml/instance_out.xml, parsed again and transformed into the chosen XBRL
				// file.
				String doc = Data.getXMLInstance(modelPath, Q.mappingMap);
				saveXMLFile(doc, xmlOutput);
				Q.qDimDataDoc = Q.readXmlDocStr(doc);
				Q.transformXMLQDimData(xbrlOutput, versionComment);
				JOptionPane.showMessageDialog(new JFrame(), "Istanza XBRL generata correttamente in " + xbrlOutput, "XBRL Generator", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (IOException e) {
			log.error(e);
			JOptionPane.showMessageDialog(new JFrame(), "Errore nella generazione dell'istanza XBRL: " + e.getMessage(), "XBRL Generator", JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			log.error(e);
			JOptionPane.showMessageDialog(new JFrame(), "Errore nella generazione dell'istanza XBRL: " + e.getMessage(), "XBRL Generator", JOptionPane.ERROR_MESSAGE);
		}
		return modelPath;
	}

	
	public boolean getNewXBRLInstance() {
		boolean retVal = false;

		if(log.isDebugEnabled())
			log.debug("getNewXBRLInstance...");
		
		try {
			// Always the same tmp workbook, so each new instance overwrites the previous copy.
			modelPath = (rootDir + "/tmp/excel/istanza.xls");
			
			if(log.isDebugEnabled())
				log.debug("modelPath: " + modelPath);
			
			if(log.isDebugEnabled())
				log.debug("copyFile(" + templateExcelPath + "," + modelPath + ")");
			
			copyFile(templateExcelPath, modelPath);
			// cmd /c start opens the workbook with its associated application without waiting for
			// it; the quoted argument is the window title that start expects before the path.
			String[] commands = { "cmd", "/c", "start", "\"IstanzaXBRL\"", modelPath };
			Runtime.getRuntime().exec(commands);

			// Success means only that the copied file exists.
			if (new File(modelPath).exists())
				retVal = true;
		} catch (IOException e) {
			log.error(e);
		}

		return retVal;
	}
	

	public boolean getPreCompXBRLInstance() {
				
		if(log.isDebugEnabled())
			log.debug("getPreCompXBRLInstance...");
		
		boolean retVal = false;
		try {
			// Open File Dialog
			JFileChooser fc = new JFileChooser();
		
			int returnVal = fc.showOpenDialog(null);
			// On cancel nothing changes and false is returned; modelPath keeps its previous value.
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				modelPath = fc.getSelectedFile().getAbsolutePath();
				String[] commands = { "cmd", "/c", "start", "\"IstanzaXBRL\"", modelPath };
				Runtime.getRuntime().exec(commands);

				if (new File(modelPath).exists())
					retVal = true;
			}
		} catch (IOException e) {
			log.error(e);
		}

		return retVal;

	}

	public boolean getImportXBRLInstance() {
		boolean retVal = false;
		
		if(log.isDebugEnabled())
			log.debug("getImportXBRLInstance...");
		
		try {
			// The template is copied before the dialog opens, so the tmp workbook is reset even if
			// the user then cancels.
			modelPath = (rootDir +  "/tmp/excel/istanza.xls");
			copyFile(templateExcelPath, modelPath);		
			JFileChooser fc = new JFileChooser();
		
			int returnVal = fc.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				xbrlImport = fc.getSelectedFile().getAbsolutePath();
				xmlImport = rootDir + "/tmp/xml/instance.xml";
				
				if(log.isDebugEnabled())
					log.debug("xbrlImport: " + xbrlImport);
				
				QDimData Data = new QDimData();
				QDimToXBRLNS Q = new QDimToXBRLNS();
				String dirPath = rootDir + "/QDim";
				Q.mappingDoc = Q.readXMLQDimFile(dirPath, "mapping.xml");
				Q.reportDoc = Q.readXMLQDimFile(dirPath, "report.xml");
				Q.setMappingMap(Q.mappingDoc);
				// The taxonomy date is read from the report namespaces before the imported
				// instance is rewritten with it.
				setTaxoDate(Q.reportDoc);
				Q.XBRLInstanceDoc = Data.changeTaxoDate(parseXML(xbrlImport), taxoDate);
				String qDimDataStr = Q.transformXBRLInstanceStr();
				// The transformed string is parsed into a Document for importXMLInstance and also
				// saved to tmp/xml/instance.xml.
				Document doc = DocumentHelper.parseText(qDimDataStr);
				saveXMLFile(qDimDataStr, xmlImport);
				Data.importXMLInstance(modelPath, doc, Q.mappingMap);
				String[] commands = { "cmd", "/c", "start", "\"IstanzaXBRL\"", modelPath };
				Runtime.getRuntime().exec(commands);

				if (new File(xmlImport).exists() && new File(modelPath).exists())
					retVal = true;

			}
		} catch (IOException e) {
			log.error(e);
		} catch (Exception e) {
			log.error(e);
		}

		return retVal;
	}

	
	/**
	 * Looks for the namespace with prefix itcc-ci among those declared on the report root and
	 * keeps the text after the last slash of its URI: a/b/c gives c. A URI with no slash gives the
	 * whole URI, because lastIndexOf returns -1. If the prefix is absent, taxoDate keeps its
	 * previous value.
	 */
	private void setTaxoDate(Document report) {
		if(log.isDebugEnabled())
			log.debug("Leggo taxoDate dal file QDim");
		
		Element XBRLRoot = report.getRootElement();
		List<Namespace> nsList = XBRLRoot.declaredNamespaces();
		Iterator<Namespace> nsIter = nsList.listIterator();
		
		while (nsIter.hasNext()) {
			Namespace curNS = nsIter.next();
			
			if (curNS.getPrefix().equals("itcc-ci")) {
				String nsURI = curNS.getURI();
				taxoDate = nsURI.substring(nsURI.lastIndexOf("/") + 1, nsURI.length());	
				
				if(log.isDebugEnabled())
					log.debug("Settata taxoDate a " + taxoDate);
			}
		}
	}
	

	/**
	 * Lets the user pick a workbook, makes it the current modelPath and has QDimData clear its
	 * contents; every error is only logged.
	 */
	public void clearSheets() {
	
		try {
			JFileChooser fc = new JFileChooser();
			int returnVal = fc.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				modelPath = fc.getSelectedFile().getAbsolutePath();
				QDimData Data = new QDimData();
				Data.clearContents(modelPath);
			}
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	
	/**
	 * Copies bytes in 1 KB chunks and replaces any existing destination. read returns -1 at the
	 * end of the stream, which ends the loop, and try-with-resources closes both streams even on
	 * failure.
	 */
	private static void copyFile(String fromPath, String toPath) throws IOException {
		File inputFile = new File(fromPath);
		File outputFile = new File(toPath);
		try (InputStream in = new FileInputStream(inputFile);
				OutputStream out = new FileOutputStream(outputFile)) {

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	
	/**
	 * Reads an XML file from disk into a dom4j Document; any parse or I/O error propagates to the
	 * caller.
	 */
	protected static Document parseXML(String xmlFilePath)
			throws Exception {
        File xmlFile = new File(xmlFilePath);
        SAXReader reader = new SAXReader(); 
        // external entities are not resolved
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Adjacent text nodes are merged and whitespace-only text is dropped, so indentation in
        // the source file does not appear as text nodes.
        reader.setMergeAdjacentText(true);
        reader.setStripWhitespaceText(true);
        return reader.read(xmlFile);
    }
	
	
	/**
	 * Parses the string again so it can be written pretty-printed in UTF-8, overwriting the file
	 * at path. Any error is printed to stderr and not rethrown.
	 */
	protected static void saveXMLFile(String strDoc, String path) {
		try {
			Document document = DocumentHelper.parseText(strDoc);
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			XMLWriter writer = new XMLWriter(new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(path), "UTF-8")),
					format);
			writer.write(document);
			writer.close();
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}

}
