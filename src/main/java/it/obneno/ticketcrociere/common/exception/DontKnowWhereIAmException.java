package it.obneno.ticketcrociere.common.exception;

/**
 * La posizione dell'utente non è ancora nota.
 */
public class DontKnowWhereIAmException extends Exception {
}
