/*
 * Common contract for remote file sessions over FTP, FTPS and SFTP, which returns listings as
 * commons-net FTPFile and signals failures as IOException. Implementations such as SFTPSession map
 * each call onto their protocol. FTP-only controls such as file type and passive mode are part of
 * the contract even where a protocol cannot honour them.
 */
package com.fenlefen.fileservice.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPFile;

public interface Session 
{
	/**
	 * Transfer mode for FTP-style sessions; SFTPSession only logs the request and always transfers
	 * binary.
	 */
	public enum FileType 
	{
		BINARY,
		ASCII
	}	
	
	public enum FTPConnectionType
	{
		FTP, FTPS, SFTP
	}
	
	/**
	 * In SFTPSession, logout ends only the channel, while close also disconnects the SSH session.
	 */
	public boolean logout() throws IOException;
	
	public void close() throws IOException;
	
	public boolean isOpen();
	
	public FTPFile[] list() throws IOException;

	public FTPFile[] list(String path) throws IOException;

	public boolean fileExists(String path) throws IOException;

	public void mkdir(String directory) throws IOException;
	
	public InputStream get(String source) throws IOException;
	
	public boolean close(InputStream in) throws IOException;

	public void read(String source, OutputStream outputStream) throws IOException;
	
	public boolean remove(String path) throws IOException;
	
	public void rename(String pathFrom, String pathTo) throws IOException;
	
	public void write(InputStream inputStream, String destination) throws IOException;

	public OutputStream getOutputStream(String destination) throws IOException;

	public boolean changeWorkingDirectory(String pathname) throws IOException;
	
	public void setFileType(FileType fileType) throws IOException;
	
	public boolean supportsPassiveMode();
	
	public boolean setPassiveMode() throws IOException;
	
	public boolean setActiveMode() throws IOException;
	
}
