/*
 * Shared constants: the LAppService implicit-intent action, its package and class name (the class
 * built from the package), and two message key names.
 */
package com.alnerix.sapp.lappserviceutils;

public class Commons {
    /**
     * Action for Implicit Intent for the LAppService component.
     */
    public static final String LAPP_SERVICE_ACTION = "com.alnerix.sapp.sapp.LAppService";
    public final static String LAPP_SERVICE_PACKAGE = "com.alnerix.sapp.sapp";
    public final static String LAPP_SERVICE_CLASSNAME = LAPP_SERVICE_PACKAGE + ".LAppService";

    public final static String SAPP_MESSAGES_OBJ = "obj";
    public final static String LIST_TRANSACTIONS = "transactions";
}
