/*
 * Holds one parsed list entry: a one-digit type code and a relative name.
 */
package com.dalravik.download;

final class DownloadEntry
{
	int type;
	String name;
}
