/*
 * Turns one JSch SFTP directory entry into a commons-net FTPFile, copying the name, the long
 * listing line, the size, the entry kind and the modification time.
 */
package com.fenlefen.fileservice.client;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.util.Calendar;

import org.apache.commons.net.ftp.FTPFile;

/**
 * An entry of an SFTP directory listing, presented as an FTP file.
 */
public class SFTPFile extends FTPFile
{
	private static final long serialVersionUID = 1L;

	public SFTPFile(ChannelSftp.LsEntry entry)
	{
		SftpATTRS attrs = entry.getAttrs();
		setName(entry.getFilename());
		setRawListing(entry.getLongname());
		setSize(attrs.getSize());
		// Directory is checked first, then link; anything else counts as a plain file.
		if(attrs.isDir())
			setType(FTPFile.DIRECTORY_TYPE);
		else if(attrs.isLink())
			setType(FTPFile.SYMBOLIC_LINK_TYPE);
		else
			setType(FTPFile.FILE_TYPE);
		Calendar modified = Calendar.getInstance();
		// The time is in seconds and Calendar wants milliseconds; 1000L makes the product a long,
		// so 2000000000 seconds gives 2000000000000 instead of overflowing int.
		modified.setTimeInMillis(attrs.getMTime() * 1000L);
		setTimestamp(modified);
	}
}
