/*
 * Holds two static size limits, set through doSetConfig and shared by every caller.
 */
package com.daldaria.web.service.utilities;

public class UploadFileService_v1
{
	private static int maxFileSize, maxUploadSize;

	public static void doSetConfig(int maxFileSize, int maxUploadSize)
	{
		UploadFileService_v1.maxFileSize	= maxFileSize;
		UploadFileService_v1.maxUploadSize	= maxUploadSize;
	}
}
