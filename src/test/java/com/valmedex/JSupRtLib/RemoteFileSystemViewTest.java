/*
 * Checks that a RemoteFileSystemView named "fs" gives the same answers as the local FileSystemView
 * once a FileSystemServiceProvider of the same name serves that local view. It also checks what a
 * view returns when nothing serves its name. The provider is built once before any test. Every
 * test then works on real files under the shared temporary directory, each in a subdirectory of
 * its own.
 */
package com.valmedex.JSupRtLib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.filechooser.FileSystemView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's provider and the client's view meet over the stand-in's custom-service loop-back. */
public class RemoteFileSystemViewTest
{
	/**
	 * Static, so one directory serves all tests. The subdirectory names "d", "many" and "empty"
	 * must stay distinct, because Files.createDirectory fails on a path that already exists.
	 */
	@TempDir
	static Path dir;
	static final FileSystemView local=FileSystemView.getFileSystemView();
	static final RemoteFileSystemView remote=new RemoteFileSystemView("fs",2000);

	@BeforeAll
	static void server() throws Exception
	{
		// The provider object is not kept; the tests show that building it is enough for calls on
		// the "fs" view to reach the local view.
		new RemoteFileSystemView.FileSystemServiceProvider("fs",local);
	}

	static Set<String> names(File[] files)
	{
		Set<String> s=new TreeSet<>();
		for (File f:files) s.add(f.getName());
		return s;
	}

	@Test
	public void listsAndInspectsTheServersFiles() throws Exception
	{
		File d=Files.createDirectory(dir.resolve("d")).toFile();
		File a=new File(d,"a.txt"), b=new File(d,"b.txt");
		assertTrue(a.createNewFile() && b.createNewFile());
		assertEquals(new TreeSet<>(Arrays.asList("a.txt","b.txt")),names(remote.getFiles(d,false)));
		// Each returned File is built with the listed directory as its parent, so it compares
		// equal to d.
		assertEquals(d,remote.getFiles(d,false)[0].getParentFile());
		assertTrue(remote.isTraversable(d));
		assertFalse(remote.isTraversable(a));
		assertTrue(remote.isParent(d,a));
		assertFalse(remote.isParent(a,b));
		assertEquals(d,remote.getParentDirectory(a));
		// A null file gives null rather than an exception.
		assertNull(remote.getParentDirectory(null));
		assertEquals(local.getSystemDisplayName(a),remote.getSystemDisplayName(a));
		assertEquals(local.isHiddenFile(a),remote.isHiddenFile(a));
		assertEquals(local.isFileSystem(a),remote.isFileSystem(a));
		assertTrue(remote.isFileSystemRoot(new File("/")));
		assertEquals(local.isDrive(d),remote.isDrive(d));
		assertEquals(local.getHomeDirectory(),remote.getHomeDirectory());
		assertEquals(Arrays.asList(local.getRoots()),Arrays.asList(remote.getRoots()));
		// The folder is made through the server's view, which here uses the same disk, so the
		// local File checks below can see it.
		File created=remote.createNewFolder(d);
		assertTrue(created.isDirectory());
		assertEquals(d,created.getParentFile());
		assertNotNull(remote.getSystemIcon(d));
	}

	@Test
	public void longListsTravelCompressed() throws Exception
	{
		File d=Files.createDirectory(dir.resolve("many")).toFile();
		Set<String> expected=new TreeSet<>();
		for (int i=0;i<40;i++)
		{
			String name="misura_giornaliera_"+i+".csv";
			assertTrue(new File(d,name).createNewFile());
			expected.add(name);
		}
		// Every one of the 40 names must come back, none lost or altered.
		assertEquals(expected,names(remote.getFiles(d,true)));
		// An empty directory yields a zero-length array, not null.
		assertEquals(0,remote.getFiles(Files.createDirectory(dir.resolve("empty")).toFile(),false).length);
	}

	@Test
	public void withoutAServerTheViewGivesItsDefaults() throws Exception
	{
		// No provider uses the name "nessuno", so each call below returns a default.
		RemoteFileSystemView nobody=new RemoteFileSystemView("nessuno",500);
		File f=dir.toFile();
		assertEquals(0,nobody.getFiles(f,false).length);
		assertEquals(0,nobody.getRoots().length);
		assertFalse(nobody.isTraversable(f));
		// The parent comes from the File itself rather than from a server.
		assertEquals(f.getParentFile(),nobody.getParentDirectory(f));
		assertThrows(IOException.class,() -> nobody.createNewFolder(f));
	}
}
