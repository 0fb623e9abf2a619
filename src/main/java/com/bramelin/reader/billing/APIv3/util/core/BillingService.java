/*
 * Declares an empty billing service class with no fields or methods.
 */
package com.bramelin.reader.billing.APIv3.util.core;

public class BillingService {

}
