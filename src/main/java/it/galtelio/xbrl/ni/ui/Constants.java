/*
 * Application name, version string and logo file name shared by the main window.
 */
package it.galtelio.xbrl.ni.ui;

public class Constants {
	public static final String APP_NAME = "XBRL_NI_GENERATOR";
	public static final String APP_VERSIONE = "20140110-20140430";
	public static final String LOGO_IMG_NAME = "xbrl_logo.jpg";
}
