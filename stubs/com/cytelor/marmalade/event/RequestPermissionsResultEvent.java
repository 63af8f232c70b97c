// Stand-in for the Marmalade engine's permission-result event.
package com.cytelor.marmalade.event;

public class RequestPermissionsResultEvent
{
	public final int m_requestCode;
	public final String[] m_permissions;
	public final int[] m_grantResults;

	public RequestPermissionsResultEvent(int requestCode, String[] permissions, int[] grantResults)
	{
		m_requestCode = requestCode;
		m_permissions = permissions;
		m_grantResults = grantResults;
	}
}
