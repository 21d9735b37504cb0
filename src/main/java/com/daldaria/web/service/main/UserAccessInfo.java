package com.daldaria.web.service.main;

/** One open session: its id, the user profile, the client address and the time of last access (ms). */
public class UserAccessInfo
{
	private final long sessionId;
	private final Object userProfile;
	private final String address;
	private volatile long lastAccess;

	public UserAccessInfo(long sessionId, Object userProfile, String address, long lastAccess)
	{
		this.sessionId		= sessionId;
		this.userProfile	= userProfile;
		this.address		= address;
		this.lastAccess		= lastAccess;
	}

	public long reqSessionId() { return sessionId; }
	public Object reqUserProfile() { return userProfile; }
	public String reqAddress() { return address; }
	public long reqLastAccess() { return lastAccess; }
	public void doSetLastAccess(long time) { lastAccess = time; }
}
