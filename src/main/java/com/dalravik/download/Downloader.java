/*
 * Fetches a list of files from an HTTP server and mirrors them into the app's external files
 * directory, and reads those files, or files under a shared assets folder, back into memory. init
 * must run first: it stores the Context that every path helper needs and builds baseUrl.
 * downloadAll reads the list at baseUrl plus listPath, parseList turns it into entries and creates
 * folder entries, then downloadFile fetches each name and writes it through prepareFile. All state
 * is static, and path, inStream, outStream, bufferSize and status are shared scratch values that
 * each helper overwrites, so a value set by one helper holds only until the next helper runs.
 */
package com.dalravik.download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Downloader
{
	/**
	 * Filled by parseList with one element per "%N" terminator in the list; null until the first
	 * downloadAll reaches parsing.
	 */
	public static DownloadEntry[] entries = null;
	static Context context;
	public static boolean ready = false;
	/**
	 * Every download URL is this prefix followed directly by a name, so list names and listPath
	 * need their leading slash.
	 */
	public static String baseUrl = "";
	/**
	 * Cleared at the start of each downloadAll and checked before each file is fetched; cancel
	 * sets it.
	 */
	static boolean cancelled = false;

	public final String listPath = "/download.txt";
	public String folder = null;
	
	public final void init(Context context, String folder)
	{
		Downloader.ready = false;

		Downloader.context = context;
		this.folder = folder;
		// The download.server system property replaces the default host; the folder and a fixed
		// Android segment complete the prefix.
		Downloader.baseUrl = System.getProperty("download.server", "http://192.168.1.108") + "/_TEST/" + this.folder + "/" + "Android";
	}

	/**
	 * Reads count entries in order: for each one it skips past the next "type" plus one character,
	 * takes the single following digit as the type, skips that digit and one separator character,
	 * and takes everything up to "%N" as the name. For example "type=0,/a.bin%N" gives type 0 and
	 * name "/a.bin".
	 */
	private static void parseEntries(String listString, int count)
	{
		String left = listString;
		for (int i = 0; i < count; i++)
		{
			String rest = left.substring(left.indexOf("type") + 5, left.length());
			int type = Integer.parseInt(rest.substring(0, 1));
			int end = rest.indexOf("%N");
			String name = rest.substring(2, end);
			entries[i].type = type;
			entries[i].name = name;
			// The next search starts just after this entry's "%N", so each "type" is found beyond
			// the previous entry.
			left = rest.substring(end + 2, rest.length());
		}
	}
	
	/**
	 * Makes two passes over the same text, decoded with the platform default charset: the first
	 * counts "%N" occurrences to size entries, and parseEntries then fills them. A list with no
	 * "%N" gives an empty array, so downloadAll fetches nothing and reports 1.
	 */
	private static void parseList(byte[] buf)
	{
		String listString = new String(buf);
		String left = new String(buf);
		int findResult = 0;
		int count = 0;
		while (findResult != -1)
		{
			findResult = left.indexOf("%N");
			if (findResult < 0)
			{
				break;
			}
			count++;
			left = left.substring(findResult + 2, left.length());
		}
		Downloader.entries = new DownloadEntry[count];
		for (int i = 0; i < Downloader.entries.length; i++)
		{
			Downloader.entries[i] = new DownloadEntry();
		}
		parseEntries(listString, count);
		// Type 1 entries are folders: each one that resolves inside the external files directory
		// is created there with mkdir, which makes only the last path level.
		for (int i = 0; i < Downloader.entries.length; i++)
		{
			if (entries[i].type == 1)
			{
				String folderName = entries[i].name;
				if (!Downloader.isInsideBase(folderName))
				{
					continue;
				}
				Downloader.path = Downloader.context.getExternalFilesDir(null).getPath() + folderName;
				File folder = new File(Downloader.path);
				folder.mkdir();
			}
		}
	}


	/** Stops a running downloadAll before its next file. */
	public final void cancel()
	{
		Downloader.cancelled = true;
	}

	/**
	 * Runs synchronously on the calling thread and reports through result instead of a return
	 * value: 0 while running, -1 if the list can't be fetched or any entry is missing afterwards,
	 * and 1 when every entry exists on disk.
	 */
	public final void downloadAll()
	{
		Downloader.result = 0;
		Downloader.cancelled = false;
		InputStream istream = null;
		ByteArrayOutputStream baos = null;
		byte[] buffer = new byte[1024];
		baos = new ByteArrayOutputStream();
		byte[] allData = buffer;
		try
		{
			{
				String listUrl = Downloader.baseUrl + this.listPath;
				Log.d("FileSync", "Download list:" + listUrl);

				istream = openStream(listUrl);
				Log.d("FileSync", "conn:" + istream);
				int bytesRead = 0;
				while (true)
				{
					bytesRead = istream.read(buffer);
					if (bytesRead == -1)
					{
						break;
					}
					baos.write(buffer, 0, bytesRead);
				}
				istream.close();
				allData = null;
				allData = baos.toByteArray();
			}
		}
		catch (Exception e)
		{
			// Any failure while fetching the list, including an error HTTP status raised by
			// getInputStream, sets result to -1 and skips parsing.
			Downloader.closeQuietly(istream);
			Downloader.result = -1;
			return;
		}
		
		Downloader.parseList(allData);
		if (Downloader.entries == null)
		{
			Downloader.result = -1;
			return;
		}
		// Entries are fetched one at a time. A cancel takes effect before the next name, and a
		// failed download is silent here and shows only in the existence check below.
		for (int i = 0; i < Downloader.entries.length && !Downloader.cancelled; i++)
		{
			String fileName = Downloader.entries[i].name;
			downloadFile(fileName);
		}

		// Counts by existence, not by this run's success, so a file left from an earlier run also
		// counts; folder entries count once their directory exists.
		int nDownloaded = 0;
		for (int i = 0; i < Downloader.entries.length; i++)
		{
			String fileName = Downloader.entries[i].name;
			if (Downloader.fileExists(fileName))
			{
				nDownloaded++;
			}
		}
		if (nDownloaded == Downloader.entries.length)
		{
			Downloader.result = 1;
		}
		else
		{
			Downloader.result = -1;
		}
	}

	/**
	 * Resolves the external files directory and the name appended to it to canonical form, which
	 * removes "." and ".." parts and follows links. The name is accepted only if it resolves to
	 * that directory or somewhere below it. For example "/../x" resolves beside the directory and
	 * is rejected. An IOException while resolving also rejects.
	 */
	private static boolean isInsideBase(String name)
	{
		try
		{
			String basePath = Downloader.context.getExternalFilesDir(null).getPath();
			String base = new File(basePath).getCanonicalPath();
			String target = new File(basePath + name).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Fetches one name from baseUrl into memory, then writes it to the same relative path under
	 * the external files directory; names that resolve outside that directory are skipped.
	 */
	private static void downloadFile(String fileName)
	{
		if (!Downloader.isInsideBase(fileName))
		{
			return;
		}
		InputStream istream = null;
		ByteArrayOutputStream baos = null;
		baos = new ByteArrayOutputStream();
		try
		{
			String fileUrl = Downloader.baseUrl + fileName;
			Log.d("FileSync", "download url:" + fileUrl);
			istream = openStream(fileUrl);
			Log.d("FileSync", "download res:" + istream);
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			Log.d("FileSync", "wait buffer");
			while (true)
			{
				bytesRead = istream.read(buffer);
				if (bytesRead == -1)
				{
					break;
				}
				baos.write(buffer, 0, bytesRead);
			}
			Log.d("FileSync", " buffer done");
			istream.close();
			byte[] allData = baos.toByteArray();
			int size = allData.length;
			Log.d("FileSync", "download size:" + size);
			// prepareFile creates a missing file filled with bufferSize zero bytes, so it gets the
			// downloaded length. It also sets path, which the write below uses, so it must run
			// just before that write.
			Downloader.bufferSize = size;
			Downloader.prepareFile(fileName);

			Log.d("FileSync", "write:" + Downloader.path + "," + size);
			BufferedOutputStream bufferedOutputStream = null;
			try
			{
				// FileOutputStream truncates, so the zero-filled or older content is fully
				// replaced by allData; write errors are ignored.
				Downloader.outStream = new FileOutputStream(Downloader.path);
				bufferedOutputStream = new BufferedOutputStream(Downloader.outStream);
				bufferedOutputStream.write(allData, 0, size);
				bufferedOutputStream.close();
				Downloader.outStream.close();
			}
			catch (IOException e)
			{
			}
			Downloader.outStream = null;
			Downloader.bufferSize = Downloader.defaultSize;
		}
		catch (Exception e)
		{
			// A fetch error skips this file without touching result; downloadAll's existence count
			// reports it.
			Downloader.closeQuietly(istream);
		}
	}

	private static void closeQuietly(InputStream istream)
	{
		try
		{
			if (istream != null)
			{
				istream.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	public static int getResult()
	{
		// Meaningful after downloadAll returns; see downloadAll for the three values.
		return Downloader.result;
	}

	/**
	 * Returns size bytes from the named file under the external files directory and also keeps
	 * them in data. A missing file is created by prepareFile as size zero bytes and null is
	 * returned, so loadFile("/x", 100) first returns null and a second call returns 100 zeros. The
	 * file is read with one read call, and any bytes that call does not fill stay zero. I/O errors
	 * while reading are ignored and data is still returned.
	 */
	public static byte[] loadFile(String fileName, int size)
	{
		Downloader.data = new byte[size];
		try
		{
			Downloader.bufferSize = size;
			if (!Downloader.prepareFile(fileName))
			{
				Downloader.bufferSize = Downloader.defaultSize;
				Downloader.data = null;
				return null;
			}
			Downloader.bufferSize = size;
			Downloader.path = Downloader.context.getExternalFilesDir(null).getPath() + fileName;
			byte[] buffer = data;
			int length = data.length;
			BufferedInputStream bufferedinputstream = null;
			try
			{
				Downloader.inStream = new FileInputStream(Downloader.path);
				bufferedinputstream = new BufferedInputStream(Downloader.inStream);
				bufferedinputstream.read(buffer, 0, length);
				bufferedinputstream.close();
				Downloader.inStream.close();
			}
			catch (IOException e)
			{
			}
			Downloader.inStream = null;
			return Downloader.data;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public static int fileSize(String fileName)
	{
		Downloader.path = Downloader.context.getExternalFilesDir(null).getPath() + fileName;
		File file = new File(Downloader.path);
		// One more than the length, e.g. 11 for a 10-byte file and 1 for a missing one, since
		// File.length gives 0 then.
		return (int)file.length() + 1;
	}

	private static URL url = null;
	/**
	 * getInputStream throws IOException for connection failures and error status codes, which each
	 * caller catches.
	 */
	private static InputStream openStream(String urlString) throws IOException
	{
		Downloader.url = new URL(urlString);
		HttpURLConnection urlconnection = (HttpURLConnection) Downloader.url.openConnection();
		return urlconnection.getInputStream();
	}

	private static FileInputStream inStream = null;
	private static FileOutputStream outStream = null;
	/**
	 * Last absolute path built by any helper; downloadFile and loadFile read it right after it is
	 * set.
	 */
	private static String path = null;
	public static byte[] data = null;
	static int defaultSize = 1024;
	static int bufferSize = 1024;
	/**
	 * Bit flags set by ensureExists and its callers: 1 means the file already existed, 2 that it
	 * exists after the check, and 4 that a prepare step ran. Only bit 1 is cleared per check, so
	 * bits 2 and 4 stay set from earlier calls.
	 */
	public static int status = 0;
	public static int result = 0;
	private static String assetPath = null;
	/**
	 * Checks path by opening it for reading; if that works it sets bits 1 and 2. Otherwise it
	 * creates the file filled with bufferSize zero bytes and sets bit 2 on success. It returns the
	 * whole status word, so callers test bit 1 to learn whether the file was there before.
	 */
	private static int ensureExists(String path)
	{
		boolean fileExists = false;
		Downloader.status &= ~1;
		try
		{
			Downloader.inStream = new FileInputStream(path);
			Downloader.inStream.close();
			fileExists = true;
		}
		catch (IOException e)
		{
		}
		if (Downloader.inStream == null)
		{
			fileExists = false;
		}
		if (Downloader.inStream != null && fileExists)
		{
			Downloader.inStream = null;
			Downloader.status |= 1;
			Downloader.status |= 2;
			return Downloader.status;
		}
		else if (!fileExists)
		{
			fileExists = true;
			try
			{
				Downloader.outStream = new FileOutputStream(path);
				BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(Downloader.outStream);
				byte zeros[] = new byte[bufferSize];
				bufferedoutputstream.write(zeros, 0, zeros.length);
				bufferedoutputstream.close();
				Downloader.outStream.close();
			}
			catch (IOException e)
			{
				fileExists = false;
			}
			if (Downloader.outStream == null)
			{
				fileExists = false;
			}
			if (Downloader.outStream != null && fileExists)
			{
				Downloader.outStream = null;
				Downloader.status |= 2;
				return Downloader.status;
			}
		}
		return Downloader.status;
	}

	private static boolean prepareFile(String fileName)
	{
		Downloader.path = Downloader.context.getExternalFilesDir(null).getPath() + fileName;
		int fileStatus = Downloader.ensureExists(Downloader.path);
		Downloader.status |= 4;
		// True only when the file existed before the call; a missing file is created but reported
		// as false.
		return (fileStatus & 1) != 0;
	}

	/**
	 * Assets live in an assets folder under the Download directory of shared external storage, not
	 * in the app's files directory. Names are appended after a slash here, while files-directory
	 * names need their own leading slash.
	 */
	public static boolean assetExists(String fileName)
	{
		boolean fileExists = true;
		Downloader.assetPath = Environment.getExternalStorageDirectory().getPath() + "/Download/assets/" + "assets/" + fileName;
		File file = new File(Downloader.assetPath);
		if (!file.exists())
		{
			fileExists = false;
		}
		return fileExists;
	}

	/**
	 * Same flow as loadFile, but on the assets path and with prepareFile inlined: a missing asset
	 * is created as size zero bytes and null is returned, and an existing one yields size bytes
	 * from a single read.
	 */
	public final byte[] loadAsset(String fileName, int size)
	{
		Downloader.data = new byte[size];
		try
		{
			Downloader.bufferSize = size;
			boolean fileExists = false;
			Downloader.assetPath = Environment.getExternalStorageDirectory().getPath() + "/Download/assets/" + "assets/" + fileName;
			int fileStatus = Downloader.ensureExists(Downloader.assetPath);
			Downloader.status |= 4;
			fileExists = (fileStatus & 1) != 0;
			if (!fileExists)
			{
				Downloader.bufferSize = Downloader.defaultSize;
				Downloader.data = null;
				return null;
			}
			Downloader.bufferSize = size;
			Downloader.assetPath = Environment.getExternalStorageDirectory().getPath() + "/Download/assets/" + "assets/" + fileName;
			byte[] buffer = Downloader.data;
			int length = Downloader.data.length;
			BufferedInputStream bufferedinputstream = null;
			try
			{
				Downloader.inStream = new FileInputStream(Downloader.assetPath);
				bufferedinputstream = new BufferedInputStream(Downloader.inStream);
				bufferedinputstream.read(buffer, 0, length);
				bufferedinputstream.close();
				Downloader.inStream.close();
			}
			catch (IOException e)
			{
			}
			Downloader.inStream = null;
			return Downloader.data;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public static int assetSize(String fileName)
	{
		Downloader.assetPath = Environment.getExternalStorageDirectory().getPath() + "/Download/assets/" + "assets/" + fileName;
		File file = new File(Downloader.assetPath);
		// Like fileSize, one more than the length; a missing asset gives 1.
		return (int)file.length() + 1;
	}


	public static boolean fileExists(String fileName)
	{
		// Also overwrites path. Directories count too, since File.exists checks either.
		Downloader.path = Downloader.context.getExternalFilesDir(null).getPath() + fileName;
		File file = new File(Downloader.path);
		if (file.exists())
		{
			return true;
		}
		return false;
	}
}
