package org.zaldetia.alertclient.android.message;

import java.io.Serializable;

/**
 * A file sent as one multipart part of a report (picture, alert audio, log file). Large files are
 * split by the callers into chunks of getChunkSize() bytes, each a copy of the item holding one
 * chunk, its index and the chunk count. Held inside queued messages, so it is Serializable.
 */
public class FileMessageItem implements Serializable
{
	// Bytes per chunk when a file is split; must stay positive or the split loops never end
	public static final int DEFAULT_CHUNK_SIZE = 64 * 1024;

	private String m_sName;
	private String m_sFilename;
	private String m_sContentType;
	private String m_sContentEncoding;
	private int m_iChunkSize = DEFAULT_CHUNK_SIZE;

	// An unsplit item is chunk 0 of 1
	private int m_iChunkIndex = 0;
	private int m_iChunkCount = 1;

	private byte[] m_byteContent;

	public FileMessageItem(String sName, String sFilename, String sContentType, String sContentEncoding)
	{
		m_sName = sName;
		m_sFilename = sFilename;
		m_sContentType = sContentType;
		m_sContentEncoding = sContentEncoding;
	}

	/**
	 * Copies the metadata and chunk size only; the content, chunk index and count are left for
	 * the caller to set on the new chunk.
	 */
	public FileMessageItem(FileMessageItem item)
	{
		// Content is not copied, so each chunk carries only its own bytes; the index stays 0 and
		// the count 1 until the caller sets them.
		this(item.m_sName, item.m_sFilename, item.m_sContentType, item.m_sContentEncoding);
		m_iChunkSize = item.m_iChunkSize;
	}

	public void setParameterValue(byte[] content)
	{
		// Stores the array itself, so later changes to it by the caller show in the item.
		m_byteContent = content;
	}

	public byte[] getContent()
	{
		return m_byteContent;
	}

	public String getFilename()
	{
		return m_sFilename;
	}

	public String getContentType()
	{
		return m_sContentType;
	}

	public String getContentEncoding()
	{
		return m_sContentEncoding;
	}

	public int getChunkSize()
	{
		return m_iChunkSize;
	}

	public int getChunkIndex()
	{
		return m_iChunkIndex;
	}

	public void setChunkIndex(int iChunkIndex)
	{
		m_iChunkIndex = iChunkIndex;
	}

	public int getChunkCount()
	{
		return m_iChunkCount;
	}

	public void setChunkCount(int iChunkCount)
	{
		m_iChunkCount = iChunkCount;
	}
}
