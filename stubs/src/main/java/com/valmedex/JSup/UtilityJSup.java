package com.valmedex.JSup;

import java.io.IOException;
import java.net.URL;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

/**
 * Plain stand-in for the host application's utilities. Working members: getImageIcon (the images
 * beside this class on the class path) and getDriveType (as set with setDriveType, else from the
 * file store of the path); Mouse is only declared.
 */
public class UtilityJSup
{
	/**
	 * @param name name of an image beside this class on the class path, e.g. "quality_Timeout.png"
	 * @return the icon, or null when there is no such image; it never throws
	 */
	public static ImageIcon getImageIcon(String name)
	{
		URL url=UtilityJSup.class.getResource(name);
		return url!=null ? new ImageIcon(url) : null;
	}

	/** the drive types set by the program that plays the host, by path */
	private static final Map<String,Integer> driveTypes=new ConcurrentHashMap<>();

	/** feeding member: getDriveType(absolutePath) gives type from now on */
	public static void setDriveType(String absolutePath,int type) {driveTypes.put(absolutePath,type);}

	/**
	 * The drive type set for absolutePath, else that of the file store holding it: 4 network, 5
	 * optical disc, 6 RAM disk, 3 any other (fixed) store, 0 when it can't be read. Removable media
	 * (2) are not told apart.
	 */
	public static int getDriveType(String absolutePath)
	{
		Integer set=driveTypes.get(absolutePath);
		if (set!=null) return set;
		String type;
		try
		{
			FileStore store=Files.getFileStore(Paths.get(absolutePath));
			type=store.type().toLowerCase(Locale.ROOT);
		}
		catch (IOException|RuntimeException e)
		{
			return 0;
		}
		if (type.startsWith("nfs") || type.startsWith("cifs") || type.startsWith("smb")
				|| type.startsWith("fuse.sshfs") || type.equals("afs") || type.equals("ncpfs"))
			return 4;
		if (type.equals("iso9660") || type.equals("udf"))
			return 5;
		if (type.equals("tmpfs") || type.equals("ramfs"))
			return 6;
		return 3;
	}

	/** the host's mouse control: only declared */
	public static class Mouse
	{
		public static void mouseMoveRelative(int dx,int dy) {throw new UnsupportedOperationException("mouseMoveRelative");}

		public static void mouseMoveAbsolute(int x,int y) {throw new UnsupportedOperationException("mouseMoveAbsolute");}

		public static void mouseButtonDown(int button) {throw new UnsupportedOperationException("mouseButtonDown");}

		public static void mouseButtonUp(int button) {throw new UnsupportedOperationException("mouseButtonUp");}
	}
}
