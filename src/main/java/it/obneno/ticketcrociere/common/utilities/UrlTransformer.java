/*
 * Maps one URL string to another; implementations decide the rewriting.
 */
package it.obneno.ticketcrociere.common.utilities;

public interface UrlTransformer {
	public String transform(String url);

}
