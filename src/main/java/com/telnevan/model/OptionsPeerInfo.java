/*
 * Builds an HZHPeer from Options when constructed. The id, version (default "1.0") and timeout
 * (default 60) come from the options, and the OS string joins the JVM's os.name, os.arch and
 * os.version properties.
 */
package com.telnevan.model;

import com.telnevan.Options;

public class OptionsPeerInfo extends HZHPeer {

	private static final long serialVersionUID = -3062949740709642529L;
	
    public OptionsPeerInfo(Options options) {
    	load(options);
	}
    
    
    /**
     * The constructor calls this, so an override in a subclass runs before that subclass's own
     * field initializers.
     */
    protected void load(Options options) {
		this.setId(options.get("id"));
		this.setOs( System.getProperty("os.name") + ' ' + 
				System.getProperty("os.arch") + ' ' + System.getProperty("os.version"));
	    this.setVersion(options.getValue("version", "1.0"));
	    this.setTimeout(options.getInt("timeout", 60));
    }


}
