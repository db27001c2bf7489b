/*
 * Reports whether a file is a link rather than real content by reading its own attributes with
 * NOFOLLOW_LINKS, which lets a symlink or junction be seen instead of its target.
 */
package io.tallatia.localsearch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File checks for Windows, where a directory junction is a reparse point that Java reports as
 * neither a directory nor a symbolic link, but as "other".
 */
public class Win32NativeUtils {
	public static boolean isJunctionOrSymlink(File file) throws IOException {
		BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		return attrs.isSymbolicLink() || attrs.isOther();
	}
}
