package cn.brivovia.gamemanagerhd.bridge;

/**
 * One Android permission as the legacy bridge's getPermissionDesc reports it: its definition
 * (the permission name) and a description for the user.
 */
public class PermissionInfo {

	/**
	 * The registry returns its shared entries, so setting these fields changes them for every
	 * later lookup.
	 */
	public String definition;

	public String description;

	public PermissionInfo(String definition, String description) {
		this.definition = definition;
		this.description = description;
	}
}
