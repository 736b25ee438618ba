/*
 * Checked exception for user-account failures. Package-private static factories build instances
 * with fixed messages for five cases: a missing user, a username already taken, an unavailable
 * approved app, a role already present and an approved app already present. The factories only
 * return the exception, so callers must throw it themselves. Each message starts with the case
 * name, followed by possible causes on separate lines.
 */
package com.lorlalin.account;

public class UserException extends Exception {
	
	private static final long serialVersionUID = 1L;

	static UserException UserNotFoundException() {
		
		return new UserException("UserNotAvailable: The reasons could be, there's no user loggedIn\n" +
				"the user  you are trying to ask me is not available");
	}

	static UserException UserAlreadyAvailableException() {
		return new UserException(
				"UserAlreadyAvailableException: The reasons could be, there's already a user available with the given username\n" +
				"the user you are trying to put in me is taken");
	}
	
	static UserException InvalidUserAppRequested() {
		
		return new UserException("InvalidUserAppRequested: The reasons could be, there's no user loggedIn\n" +
				"the user approved application is not available");
	}
	
	static UserException RoleAlreadyAvailableException() {
		return new UserException(
				"RoleAlreadyAvailableException: The reasons could be, there's already a role available with the given role_type\n" +
				"the user you are trying to put in the roles table doesnt belong there");
	}
	
	static UserException approvedAppAvailableException() {
		return new UserException(
				"approvedAppAvailableException: The reasons could be, there's already an approved available with the given package_name\n" +
				"the user you are trying to put in the roles table doesnt belong there");
	}

	public UserException() {
		super();
	}

	public UserException(String message) {
		super(message);
	}}
