package it.obneno.ticketcrociere.common.exception;

/**
 * I parametri della richiesta non sono ancora pronti: la richiesta non va fatta.
 */
public class ParamsNotReadyException extends Exception {
}
