package com.elveto.playanywhere_guisupport_v3.applicationupdate;

/**
 * The Enum UpdateType.
 */
public enum UpdateType {

	/** The OPTIONAL shows yes/no dialogue with the possibility to proceed using the app or going to the download. */
	OPTIONAL ("Optional"), 
	
	/** The MANDATORY shows a dialogue that only allows going to the download. */
	MANDATORY ("Mandatory");
	
    /** The name. */
    private final String name;   

    /**
     * Instantiates a new update type.
     *
     * @param s the name
     */
    UpdateType(String s) {
        // These strings are the values expected in the update_type response field.
        name = s;
    }
    
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}
    
    /**
     * Gets the update type for name.
     *
     * @param name the name
     * @return the update type for name
     */
    public static UpdateType getUpdateTypeForName( String name ){
    	// Matching ignores case, so "optional" and "MANDATORY" both match. A null or unknown name
    	// returns OPTIONAL, so the result is never null.
    	if( UpdateType.OPTIONAL.getName().equalsIgnoreCase(name) )
    	{
    		return UpdateType.OPTIONAL;
    	}
    	else if( UpdateType.MANDATORY.getName().equalsIgnoreCase(name) )
    	{
    		return UpdateType.MANDATORY;
    	}
    	// Default whenever unknown
    	else{
    		return UpdateType.OPTIONAL;
    	}
    }
}
