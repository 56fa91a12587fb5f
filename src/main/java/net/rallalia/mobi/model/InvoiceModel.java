package net.rallalia.mobi.model;

/**
 * Reply to submitting the invoice of a work order. Nothing in it is read; a body arriving is the success.
 */
public class InvoiceModel {
}
