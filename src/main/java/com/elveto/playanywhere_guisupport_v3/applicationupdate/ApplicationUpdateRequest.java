package com.elveto.playanywhere_guisupport_v3.applicationupdate;

/**
 * The Class ApplicationUpdateRequest.
 */
public class ApplicationUpdateRequest {

	
	/** The Constant RESPONS_PARSE_KEY_APPLICATION_VERSION, The version of the application to be downloaded. */
	public static final String RESPONS_PARSE_KEY_APPLICATION_VERSION = "app_ver";

	/** The Constant RESPONS_PARSE_KEY_APPLICATION_URI, The download link for application to be downloaded. */
	public static final String RESPONS_PARSE_KEY_APPLICATION_URI = "app_uri";

	/** The Constant RESPONS_PARSE_KEY_DSA_SIGNATURE, The DSA signature of the application. */
	public static final String RESPONS_PARSE_KEY_DSA_SIGNATURE = "dsaSignature";

	/** The Constant RESPONS_PARSE_KEY_FILE_SIZE,  Aprox size of the application to be Downloaded. */
	public static final String RESPONS_PARSE_KEY_FILE_SIZE = "file_size";

	/** The Constant RESPONS_PARSE_KEY_UPDATE_TYPE, Type of the application download ( Mandatory / Optional ). */
	public static final String RESPONS_PARSE_KEY_UPDATE_TYPE = "update_type";

	/** The Constant RESPONS_PARSE_KEY_RELEASENOTES_URI, Release note url, download link of release note. */
	public static final String RESPONS_PARSE_KEY_RELEASENOTES_URI = "release_notes_uri";

	/** The application url. */
	private final String applicationUrl;
	
	/** The dsa signature. */
	private final String dsaSignature;
	
	/** The application version. */
	private final String applicationVersion;
	
	/** The update type. */
	private final UpdateType updateType;
	
	/** The file size. */
	private final long fileSize;
	
	/** The release notes url. */
	private final String releaseNotesUrl;
	
	/**
	 * Instantiates a new application update request.
	 *
	 * @param applicationUrl the application url
	 * @param dsaSignature the dsa signature
	 * @param applicationVersion the application version
	 * @param updateType the update type
	 * @param fileSize the file size
	 * @param releaseNotesUrl the release notes url
	 */
	public ApplicationUpdateRequest(String applicationUrl, String dsaSignature, String applicationVersion, UpdateType updateType, long fileSize, String releaseNotesUrl ) {
		// Immutable value holder. Values are stored as given with no checks, so any of the strings
		// may be null when the matching key is absent from the update response.
		this.applicationUrl = applicationUrl;		
		this.dsaSignature = dsaSignature;
		this.applicationVersion = applicationVersion;
		this.updateType = updateType;
		this.fileSize = fileSize;
		this.releaseNotesUrl = releaseNotesUrl;
	}

	/**
	 * Gets the application url.
	 *
	 * @return the application url
	 */
	public String getApplicationUrl() {
		// Passed to Utils.validateHttpUrl before it is opened, and may be null when app_uri is
		// missing from the response.
		return applicationUrl;
	}

	/**
	 * Gets the dsa signature.
	 *
	 * @return the dsa signature
	 */
	public String getDsaSignature() {
		return dsaSignature;
	}
	
	/**
	 * Gets the application version.
	 *
	 * @return the application version
	 */
	public String getApplicationVersion(){
		return applicationVersion;
	}

	/**
	 * Gets the update type.
	 *
	 * @return the update type
	 */
	public UpdateType getUpdateType() {
		// Never null when built by the loader, because getUpdateTypeForName falls back to
		// OPTIONAL.
		return updateType;
	}	
	
	/**
	 * Gets the file size.
	 *
	 * @return the file size
	 */
	public long getFileSize() {
		// The loader in this package always passes 0, since the file_size key is never read from
		// the response.
		return fileSize;
	}

	/**
	 * Gets the release notes url.
	 *
	 * @return the release notes url
	 */
	public String getReleaseNotesUrl() {
		return releaseNotesUrl;
	}
}
