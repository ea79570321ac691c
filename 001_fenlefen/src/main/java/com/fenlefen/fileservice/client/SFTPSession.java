/*
 * Adapts a connected JSch SFTP channel to the Session interface, so callers can list, test, read,
 * write, rename and delete remote files as they would over FTP. Each operation goes to the one
 * shared ChannelSftp and rewraps any SftpException as an IOException whose message carries the
 * path. Remote listings become commons-net FTPFile objects through SFTPFile. The factory must
 * connect the channel first. logout ends only the channel, while close also drops the SSH session
 * beneath it. FTP-only settings such as transfer type and passive mode are ignored or refused.
 */
package com.fenlefen.fileservice.client;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.apache.commons.net.ftp.FTPFile;

public class SFTPSession implements Session
{
	/**
	 * Set once by the constructor and used by every operation; this object ends the channel's life
	 * through logout or close.
	 */
	ChannelSftp channel = null;
	
	public SFTPSession(ChannelSftp channel) {this.channel = channel;}
	
	@Override
	public boolean logout() throws IOException
	{
		// Only the SFTP channel is ended and the SSH session stays connected, unlike close().
		channel.exit();
		return true;
	}
	
	@Override
	public void close() throws IOException 
	{
		channel.exit();
		try {
			// The SSH session is fetched after the channel exits and is disconnected too, so no
			// network connection is left behind; a JSchException here becomes an IOException.
			com.jcraft.jsch.Session s = channel.getSession();
			if(s != null)
			s.disconnect();
		} catch (JSchException e) {
			throw new IOException("Failed to close connection", e);
		}
	}
	
	@Override
	public boolean isOpen()
	{
		// Reflects only the channel, so after logout this returns false even though the SSH
		// session may still be connected.
		return !channel.isClosed();
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public FTPFile[] list(String path) throws IOException
	{
		try 
		{
			Vector files = channel.ls(path);
			// A null listing from ls is passed back as null, not as an empty array.
			if(files == null)
				return null;
			
			// Slots line up with the vector's positions; only LsEntry elements are wrapped in
			// SFTPFile, and any other element leaves its slot null.
			FTPFile[] ret = new FTPFile[files.size()];
			for(int i = 0; i < files.size(); i++)
			{
				Object obj = files.elementAt(i);
				if(obj instanceof ChannelSftp.LsEntry)
				{
					ChannelSftp.LsEntry lsEntry = (ChannelSftp.LsEntry) obj;
					ret[i] = new SFTPFile(lsEntry);
				}
			}
			return ret;
		} 
		catch (SftpException e) 
		{
			throw new IOException("Failed to list files '"+path+"'", e);
		}
	}
	
	@Override
	public FTPFile[] list() throws IOException
	{
		try 
		{
			// The current remote directory is resolved with pwd first; a pwd failure reports no
			// path, while a listing failure keeps the path message from list(String).
			return list(channel.pwd());
		} 
		catch (SftpException e) 
		{
			throw new IOException("Failed to list files", e);
		}
	}
	
	@Override
	public boolean fileExists(String path) throws IOException
	{
		try 
		{
			// The result is true only for an existing non-directory: a missing path gives false,
			// and so does a directory.
			SftpATTRS attrs = channel.stat(path);
			if(attrs == null)
				throw new IOException("Retrieved null attributes for file '"+path+"'");
			
			return !attrs.isDir();
		} 
		catch (SftpException e) 
		{
			// A missing file is an ordinary false answer; any other SFTP error, such as a denied
			// permission, becomes an IOException.
			if(e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
				return false;
			throw new IOException("Failed to get attributes of file '"+path+"'", e);
		}
	}
	
	@Override
	public void mkdir(String directory) throws IOException
	{
		try 
		{
			// The directory is created only when the path is absent; an existing directory is left
			// alone, and an existing plain file makes dirExists throw, so mkdir is never tried on
			// it.
			if(!dirExists(directory))
				channel.mkdir(directory);
		} 
		catch (SftpException e) 
		{
			throw new IOException("Failed to mkdir '"+directory+"', try manually creating the directory.", e);
		}
	}
	
	/**
	 * Has three outcomes: true for an existing directory, false for a missing path, and an
	 * IOException when the path is a file or stat fails for another reason.
	 */
	private boolean dirExists(String directory) throws IOException
	{
		try 
		{
			SftpATTRS attrs = channel.stat(directory);
			if(attrs == null)
				throw new IOException("Retrieved null attributes for directory '"+directory+"'");
			
			if(attrs.isDir())
				return true;
			
			throw new IOException("File '"+directory+"' is not a directory");
		} 
		catch (SftpException e) 
		{
			if(e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
				return false;
			throw new IOException("Failed to get attributes of directory '"+directory+"'", e);
		}
	}
	
	@Override
	public InputStream get(String source) throws IOException
	{
		try 
		{
			// Returns a stream that reads from the open channel; the caller must close it, either
			// directly or through close(InputStream).
			return channel.get(source);
		} 
		catch (SftpException e) 
		{
			throw new IOException("Failed to read '"+source+"'", e);
		}
	}
	
	@Override
	public boolean close(InputStream in) throws IOException
	{
		// Closes only the caller's stream; the channel stays open.
		in.close();
		return true;
	}
	
	@Override
	public void read(String source, OutputStream outputStream) throws IOException
	{
		try 
		{
			// Copies the whole remote file into the given stream.
			channel.get(source, outputStream);
		} 
		catch (SftpException e) 
		{
			throw new IOException("Failed to read '"+source+"'", e);
		}
	}
	
	@Override
	public boolean remove(String path) throws IOException
	{
		try
		{
			// Every failure, including a missing path, throws instead of returning false, so the
			// true result only signals success.
			channel.rm(path);
		}
		catch(SftpException e)
		{
			throw new IOException("Failed to remove '"+path+"'", e);
		}
		return true;
	}
	
	@Override
	public void rename(String pathFrom, String pathTo) throws IOException
	{
		try
		{
			channel.rename(pathFrom, pathTo);
		}
		catch(SftpException e)
		{
			throw new IOException("Failed to rename '"+pathFrom+"' to '"+pathTo+"'", e);
		}
	}
	
	@Override
	public void write(InputStream inputStream, String destination) throws IOException
	{
		try 
		{
			// JSch uploads in its default overwrite mode, so an existing file at destination is
			// replaced.
			channel.put(inputStream, destination);
		} 
		catch (SftpException e) 
		{
			throw new IOException("Failed to write to '"+destination+"'", e);
		}
	}

	@Override
	public OutputStream getOutputStream(String destination) throws IOException
	{
		try 
		{
			// Writes to the returned stream go to the remote file; the upload is finished only
			// once the caller closes the stream.
			return channel.put(destination);
		} 
		catch (SftpException e) 
		{
			throw new IOException("Failed to write to '"+destination+"'", e);
		}
	}
	
	@Override
	public boolean changeWorkingDirectory(String pathname) throws IOException
	{
		try 
		{
			channel.cd(pathname);
		} 
		catch (SftpException e) 
		{
			throw new IOException("Failed to change working directory to '"+pathname+"'", e);
		}
		return true;
	}
	
	@Override
	public void setFileType(FileType fileType) throws IOException
	{
		// Has no effect because every transfer is binary; the requested type is only logged.
		Trace.debug("SCP transfers files as binary copies only and has no support for the ASCII transfer mode of FTP.");
	}
	
	@Override
	public boolean supportsPassiveMode() {return false;}
	
	/**
	 * Passive and active modes are FTP data-connection settings, so both setters always throw and
	 * supportsPassiveMode returns false.
	 */
	@Override
	public boolean setPassiveMode() throws IOException {throw new IOException("setPassiveMode is not applicable to SFTP");}
	
	@Override
	public boolean setActiveMode() throws IOException {throw new IOException("setActiveMode is not applicable to SFTP");}
	
	private class ProgressMonitor implements SftpProgressMonitor
	{
		private long initFileSize = 0l;
		private long totalLength = 0l;
		private int percentTransmitted = 0;
		
		@Override
		public void init(int op, String src, String dest, long max)
		{
			this.initFileSize = max;
			totalLength = 0;
			percentTransmitted = 0;
		}
		
		@Override
		public boolean count(long len) 
		{
			totalLength += len;
			percentTransmitted = trackProgress(initFileSize, totalLength, percentTransmitted);
			return true;
		}
		
		@Override
		public void end(){}
		
		public long getTotalLength() {return totalLength;}
		
		protected final int trackProgress(long filesize, long totalLength, int percentTransmitted)
		{
			int percent = (int)Math.round(Math.floor( ((double)totalLength) / ((double)filesize) * 100d ));
			if( percent > percentTransmitted )
			{
				if(filesize < 1048576) //1MB
				{
					if(percent % 10 == 0)
					{
						if(percent == 100)
								Trace.debug(" 100%");
						else Trace.debug("*");
					}	
				}
				else
				{
					if(percent == 50)
						Trace.debug(" 50%");
					else if(percent == 100)
						Trace.debug(" 100%");
					else Trace.debug(".");
				}
			}
			return percent;
		}
		
	}
}
