/*
 * Mutable menu entry holding a label, a target URL and an icon URL, each read and replaced through
 * its getter and setter.
 */
package it.obneno.ticketcrociere.common.model;

/**
 * Voce di menu
 * 
 */
public class ItemMenu {
	private String mLabel;
	private String mUrl;
	private String mUrlIcona;
	
	public ItemMenu(String label, String url, String urlIcona){
		mLabel = label;
		mUrl = url;
		mUrlIcona = urlIcona;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getUrlIcona() {
		return mUrlIcona;
	}

	public void setUrlIcona(String urlIcona) {
		mUrlIcona = urlIcona;
	}
}
