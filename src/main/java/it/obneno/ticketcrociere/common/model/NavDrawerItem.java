package it.obneno.ticketcrociere.common.model;

/**
 * Voce del menu laterale: un titolo con l'id di un drawable, oppure con l'url di un'icona (allora
 * getIcon() restituisce -1).
 */
public class NavDrawerItem {
	private String mTitle;
	private int mIcon = -1;
	private String mIconUrl;

	public NavDrawerItem(String title, int icon) {
		mTitle = title;
		mIcon = icon;
	}

	public NavDrawerItem(String title, String iconUrl) {
		mTitle = title;
		mIconUrl = iconUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getIcon() {
		return mIcon;
	}

	public String getIconUrl() {
		return mIconUrl;
	}
}
