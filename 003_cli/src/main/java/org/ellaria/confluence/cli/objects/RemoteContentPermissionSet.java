/*
 * Plain data holder that pairs an array of RemoteContentPermission entries with a type string;
 * both are set by the two-argument constructor or the setters and read back by the getters, with
 * no checks on either.
 */
package org.ellaria.confluence.cli.objects;

public class RemoteContentPermissionSet {

	// Fields

	private RemoteContentPermission[] contentPermissions;
	private String type;

	// Constructors

	/**
	 * Constructs an empty instance.
	 */
	public RemoteContentPermissionSet() {
		super();
	}

	/**
	 * Constructs and instance with the given fields.
	 */
	public RemoteContentPermissionSet(RemoteContentPermission[] contentPermissions, String type) {
		super();
		// The array reference is stored as given, not copied, so later changes the caller makes to
		// its elements show through getContentPermissions.
		this.contentPermissions = contentPermissions;
		this.type = type;
	}
	
	// Properties

	public RemoteContentPermission[] getContentPermissions() {
		return contentPermissions;
	}

	public void setContentPermissions(RemoteContentPermission[] contentPermissions) {
		this.contentPermissions = contentPermissions;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}
