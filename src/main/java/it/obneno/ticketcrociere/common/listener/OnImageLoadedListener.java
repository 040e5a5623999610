package it.obneno.ticketcrociere.common.listener;

// interfaccia per gestire il download avvenuto dell'immagine.
public interface OnImageLoadedListener {
	void onImageLoaded();
}
