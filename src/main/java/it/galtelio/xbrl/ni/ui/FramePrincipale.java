/*
 * Builds the application's single fixed-size window: read-only instructions on the left and four
 * buttons stacked on the right, all using this frame as their listener. Each of the first three
 * buttons asks the shared XBRLGenerator to prepare a workbook: a new one from the template, one
 * filled from an imported XBRL instance, or an existing file the user picks. When that call
 * reports success, those three buttons are disabled and the generate button, disabled at startup,
 * is enabled. The generate button then asks the same generator to export the XBRL instance from
 * the workbook path it holds.
 */
package it.galtelio.xbrl.ni.ui;

import it.unitn.xbrl.XBRLGenerator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class FramePrincipale extends JFrame implements ActionListener
{
	private Logger log = Logger.getLogger(this.getClass());
	/**
	 * Created during field initialisation, so its constructor runs before the window is built;
	 * that constructor creates the working directories and can end the process. One instance keeps
	 * the workbook path across all button actions.
	 */
	private XBRLGenerator xbrlGenerator = new XBRLGenerator();

	/**
	 * actionPerformed compares these fields by identity, so they must be the same instances that
	 * are added to the panel.
	 */
	JButton bottone___nuovo_bilancio = new JButton("Nuovo Bilancio");
	JButton bottone___import_xbrl = new JButton("Import xbrl");
	JButton bottone___load_excel = new JButton("Carica excel");
	JButton bottone___genera_xbrl = new JButton("Genera xbrl");

	private static final long serialVersionUID = 1L;

	public static void main(String[] args)
	{
		// Creates the frame on the Swing event dispatch thread, where Swing components must be
		// built and used.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new FramePrincipale();
			}
		});
	}
	
	public FramePrincipale()
	{
		super( Constants.APP_NAME + " ver. "+ Constants.APP_VERSIONE);

		setDefaultCloseOperation(EXIT_ON_CLOSE);

		BufferedImage image = null;
		try{
			// Loads the logo from the classpath root; on an IOException the error is logged and
			// the icon is left null.
			image = ImageIO.read(getClass().getResource("/" + Constants.LOGO_IMG_NAME));
		}
		catch(IOException e){
			log.error(e);
		}
		setIconImage(image);
		
		int frame_dimension_width = 360;
		int frame_dimension_heigth = 200;
		// Places the window at 200,200 with a size of 360x200. Minimum, preferred and maximum
		// sizes are equal and resizing is off, so the layout below only has to fit this one size.
		setBounds(200, 200, frame_dimension_width, frame_dimension_heigth);	
		setMinimumSize (new Dimension(frame_dimension_width, frame_dimension_heigth));
		setPreferredSize (new Dimension(frame_dimension_width, frame_dimension_heigth));
		setMaximumSize (new Dimension(frame_dimension_width, frame_dimension_heigth));
		setResizable (false); 

		StringBuffer menuStrBuffer = new StringBuffer();
		menuStrBuffer.append("Scegliere tra le seguenti tre opzioni:");
		menuStrBuffer.append("\n1) Nuovo Bilancio");
		menuStrBuffer.append("\n2) Import xbrl");
		menuStrBuffer.append("\n3) Carica excel");
		menuStrBuffer.append("\n");
		menuStrBuffer.append("\nAl termine cliccare su \"Genera xbrl\"");
		// The instructions list the three preparation buttons in the same order as they appear in
		// the button column.
		JTextArea areaDiTesto = new JTextArea(menuStrBuffer.toString());
		areaDiTesto.setEditable (false); 
		areaDiTesto.setBackground(new Color(198, 226, 255));
		areaDiTesto.setFont(new Font("SansSerif", Font.PLAIN, 12));
		int menu_size_width = 220;
		int menu_size_heigth = 150;		
		areaDiTesto.setMinimumSize (new Dimension(menu_size_width, menu_size_heigth));
		areaDiTesto.setPreferredSize (new Dimension(menu_size_width, menu_size_heigth));
		areaDiTesto.setMaximumSize (new Dimension(menu_size_width, menu_size_heigth));
		

		// Every button gets the same fixed 120x20 size and a white background.
		int button_minimum_size_width = 120;
		int button_minimum_size_heigth = 20;
		
		bottone___nuovo_bilancio.setBackground(new Color(255, 255, 255));
		bottone___nuovo_bilancio.setMinimumSize (new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio.setPreferredSize (new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio.setMaximumSize (new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		
		bottone___import_xbrl.setBackground(new Color(255, 255, 255));
		bottone___import_xbrl.setMinimumSize (new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___import_xbrl.setPreferredSize (new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___import_xbrl.setMaximumSize (new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		
		bottone___load_excel.setBackground(new Color(255, 255, 255));
		bottone___load_excel.setMinimumSize (new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___load_excel.setPreferredSize (new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___load_excel.setMaximumSize (new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		
		bottone___genera_xbrl.setBackground(new Color(255, 255, 255));
		bottone___genera_xbrl.setMinimumSize (new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___genera_xbrl.setPreferredSize (new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___genera_xbrl.setMaximumSize (new Dimension(button_minimum_size_width, button_minimum_size_heigth));

		

		// One constraints object is reused for every component. This works because
		// GridBagLayout.setConstraints stores a copy, and because fill and anchor are set again
		// before each add.
		GridBagLayout grigliaAvanzata = new GridBagLayout();
		GridBagConstraints limite = new GridBagConstraints();
		JPanel pannello = new JPanel();
		
		pannello.setBackground(new Color(21, 68, 172));		
		pannello.setMinimumSize (new Dimension(340, 180));
		pannello.setPreferredSize (new Dimension(340, 180));
		pannello.setMaximumSize (new Dimension(340, 180));
		
		
		pannello.setLayout(grigliaAvanzata);
		 
		// The text area sits at column 0, row 0 and spans four rows, so it runs beside all four
		// buttons; fill NONE keeps its fixed 220x150 size.
		impostaLimite(limite, 0, 0, 1, 4, 0, 0);
		limite.fill = GridBagConstraints.NONE;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(areaDiTesto, limite);
		pannello.add(areaDiTesto);
		
		// The buttons take column 1, rows 0 to 3, in the order they are used; HORIZONTAL fill
		// stretches each one to the column width.
		impostaLimite(limite, 1, 0, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___nuovo_bilancio, limite);
		pannello.add(bottone___nuovo_bilancio);
		
		impostaLimite(limite, 1, 1, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___import_xbrl, limite);
		pannello.add(bottone___import_xbrl);
		
		impostaLimite(limite, 1, 2, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___load_excel, limite);
		pannello.add(bottone___load_excel);
		
		// The generate button stays disabled until one of the three preparation actions reports
		// success in actionPerformed.
		impostaLimite(limite, 1, 3, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___genera_xbrl, limite);
		bottone___genera_xbrl.setEnabled(false); // spengo il pulsante "genera xbrl"
		pannello.add(bottone___genera_xbrl);
			
		// All four buttons share this frame as their listener, and actionPerformed tells them
		// apart by the event source.
		bottone___nuovo_bilancio.addActionListener(this);
		bottone___import_xbrl.addActionListener(this);
		bottone___load_excel.addActionListener(this);
		bottone___genera_xbrl.addActionListener(this);

		setContentPane(pannello);
		// The frame is shown only after the content pane is set, so it first appears complete.
		setVisible(true);
	}
	
	/**
	 * Sets the grid cell, span and weights on the given constraints and leaves fill, anchor and
	 * insets as they were. Every call passes weight 0, so no cell receives extra space.
	 */
	void impostaLimite(GridBagConstraints gbc, int gx, int gy, int gw, int gh, int wx, int wy)
	{
		gbc.gridx = gx;
		gbc.gridy = gy;
		gbc.gridwidth = gw;
		gbc.gridheight = gh;
		gbc.weightx = wx;
		gbc.weighty = wy;
	}

	public void actionPerformed(ActionEvent e) 
	{
		// Selects the branch by comparing the event source with each button field.
		Object src = e.getSource();
		
		if(src == bottone___nuovo_bilancio)
		{
			if(log.isDebugEnabled())
				log.debug("actionPerformed: NUOVO BILANCIO");
			
			// Returns true only if the template copy exists at the workbook path. On success the
			// three preparation buttons are disabled, so only one preparation can happen per run.
			boolean retVal = xbrlGenerator.getNewXBRLInstance();
			if(retVal)
			{
				// spengo tutti i pulsanti tranne quello che genera l'istanza xbrl
				bottone___genera_xbrl.setEnabled(true);
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}
		}
		else
			if(src == bottone___import_xbrl)
			{
				if(log.isDebugEnabled())
					log.debug("actionPerformed: IMPORT XBRL");
				
				// Returns true only if both the converted XML file and the filled workbook exist
				// afterwards.
				boolean retVal = xbrlGenerator.getImportXBRLInstance();
				if(retVal)
				{
					// spengo tutti i pulsanti tranne quello che genera l'istanza xbrl
					bottone___genera_xbrl.setEnabled(true);
					bottone___nuovo_bilancio.setEnabled(false);
					bottone___import_xbrl.setEnabled(false);
					bottone___load_excel.setEnabled(false);
				}
			}
			else
				if(src == bottone___load_excel)
				{
					if(log.isDebugEnabled())
						log.debug("actionPerformed: LOAD EXCEL");
					
					// Returns true only if the user approved a file that exists.
					boolean retVal = xbrlGenerator.getPreCompXBRLInstance();
					if(retVal)
					{
						// spengo tutti i pulsanti tranne quello che genera l'istanza xbrl
						bottone___genera_xbrl.setEnabled(true);
						bottone___nuovo_bilancio.setEnabled(false);
						bottone___import_xbrl.setEnabled(false);
						bottone___load_excel.setEnabled(false);
					}
				}
				else
					if(src == bottone___genera_xbrl)
					{
						if(log.isDebugEnabled())
							log.debug("actionPerformed: GENERA XBRL");
			
						// The returned value is the workbook path held by the generator, not the
						// XBRL output path. No buttons change here, so generation can be repeated.
						String fileXLS = xbrlGenerator.exportXBRLInstance();
						if(log.isDebugEnabled())
							log.info("xbrl generato dal file " + fileXLS);
					}
	}
}
