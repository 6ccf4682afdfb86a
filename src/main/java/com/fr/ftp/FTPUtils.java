/*
 * Static helpers wrap a FineFTP connection so that callers get resource-style results instead of
 * checked exceptions. Each helper forwards to one or more FineFTP calls and turns a
 * SocketException into ConnectionException, so a lost connection still reaches the caller. Any
 * other failure becomes a fallback value (null, false, 0 or an empty array) or a
 * ResourceIOException. The helpers build on each other: rename, createDirectory, create and write
 * call exist first, delete walks the tree through isDirectory and list, and createDirectory
 * recurses up through parent directories. isDirectory moves the connection's working directory, so
 * it shares that state with every other user of the same FineFTP.
 */
package com.fr.ftp;

import com.fr.ftp.client.FineFTP;
import com.fr.io.base.exception.ConnectionException;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.Filter;
import com.fr.stable.StableUtils;
import com.fr.workspace.resource.ResourceIOException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;

public class FTPUtils {

    /**
     * Shared zero-length result that lsEntries returns on failure, so callers can iterate without
     * a null check.
     */
    private final static FineFileEntry[] EMPTY_FINE_FILE_ENTRIES = new FineFileEntry[0];

    /**
     * Any failure other than a socket error gives null rather than an exception, so callers must
     * check the returned stream for null.
     */
    public static InputStream read(FineFTP fileSystem, String filePath) throws ResourceIOException {
        try {
            return fileSystem.get(filePath);
        } catch (SocketException e) {
            throw new ConnectionException();
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Names come back relative to filePath because fullPath is false; a null filter accepts every
	 * name.
	 */
	public static String[] list(FineFTP fileSystem, String filePath, Filter<String> filter) {
		return list(fileSystem, filePath, filter, false);
	}

    /**
     * Returns null both when the entry is absent and when the lookup throws a non-socket
     * exception; only the second case is logged.
     */
    public static FineFileEntry getEntry(FineFTP fineFTP, String fullPath) {
        try {
            return fineFTP.getEntry(fullPath);
        } catch (SocketException e) {
            throw new ConnectionException();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Failed to get entry of {}", fullPath);
            return null;
        }
    }

    public static FineFileEntry[] lsEntries(FineFTP fineFTP, String filePath) {
        try {
            return fineFTP.lsEntries(filePath);
        } catch (SocketException e) {
            throw new ConnectionException();
        } catch (Exception e) {
            // An empty result therefore cannot tell an empty or missing directory apart from a
            // failed listing.
            FineLoggerFactory.getLogger().error("Failed to list entries of {}, reason: {}", filePath, e.getMessage());
            return EMPTY_FINE_FILE_ENTRIES;
        }
    }

	/**
	 * Names are collected in a HashSet, so the result has no duplicates and no defined order. When
	 * fullPath is true, each name is joined to filePath before the filter sees it, so the filter
	 * must expect joined paths. A non-socket failure is logged, and whatever was collected before
	 * it is returned, which may be an empty array.
	 */
	public static String[] list(FineFTP fileSystem, String filePath, Filter<String> filter, boolean fullPath) {

		Set<String> set = new HashSet<String>();
        try {
			if (filter == null) {
				filter = new Filter<String>() {
					@Override
					public boolean accept(String str) {
						return true;
					}
				};
			}
			String[] files = fileSystem.ls(filePath);
			
			for (String name : files) {
				// Dropping the self and parent entries keeps recursive callers such as delete from
				// walking back onto the same directory or its parent.
				if (!name.equals("..") && !name.equals(".")) {
					if (fullPath) {
						name = StableUtils.pathJoin(filePath, name);
					}
					if (filter.accept(name)) {
						set.add(name);
					}
				}
			}

        } catch (SocketException e1) {
            throw new ConnectionException();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage());
        }
        return set.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

    /**
     * A lookup that returns null or throws a non-socket exception counts as absent. The root path
     * "/" is still reported as existing in that case.
     */
    public static boolean exist(FineFTP fineFTP, String filePath) {
        try {
            FineFileEntry entry = fineFTP.getEntry(filePath);
            if (entry != null) {
                return true;
            }
        } catch (SocketException e1) {
            throw new ConnectionException();
        } catch (Exception e) {
        }
        return filePath.equals("/");
    }

    /**
     * Never overwrites: when the destination already exists it returns false without calling
     * rename. A rename failure becomes a ResourceIOException, not false.
     */
    public static boolean rename(FineFTP fineFTP, String originPath, String destinationPath) throws ResourceIOException {
        if (exist(fineFTP, destinationPath)) {
            return false;
        }
        try {
            fineFTP.rename(originPath, destinationPath);
            return true;
        } catch (SocketException e) {
            throw new ConnectionException();
        } catch (Exception e) {
            throw new ResourceIOException("Failed to rename " + originPath + " to " + destinationPath, e);
        }
    }

    /**
     * Returns false when the path already exists, even if that path is a file. If the first mkdir
     * fails, the parent is created first and mkdir is retried once.
     */
    public static boolean createDirectory(FineFTP fineFTP, String directoryPath) {
        if (exist(fineFTP, directoryPath)) {
            return false;
        }
        try {
            boolean result = fineFTP.mkdir(directoryPath);
            if (!result) {
                // Example: for /a/b/c with only /a present, mkdir /a/b/c fails, the recursion
                // creates /a/b, and the retry succeeds. If the parent already exists, the
                // recursive call returns false and the && skips the retry, so the result is false.
                result = createDirectory(fineFTP, ResourceIOUtils.getParent(directoryPath)) && fineFTP.mkdir(directoryPath);
            }
            return result;
        } catch (SocketException e1) {
            throw new ConnectionException();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Failed to create directory " + directoryPath, e);
            return false;
        }
    }

    /**
     * Tests the path by trying to cd into it, then cds back to the saved directory so the working
     * directory is unchanged after a success. On a non-socket exception, only "/" counts as a
     * directory.
     */
    public static boolean isDirectory(FineFTP fineFTP, String path) {
        try {
            String curPath = fineFTP.pwd();
            boolean isDirectory = fineFTP.cd(path);
            if (isDirectory) {
                fineFTP.cd(curPath);
            }
            return isDirectory;
        } catch (SocketException e) {
            throw new ConnectionException();
        } catch (Exception e) {
            return path.equals("/");
        }
    }

    /**
     * A directory's children are deleted first, each name joined to fullPath, and the now-empty
     * directory is removed last. Once success turns false, the && short-circuits, so the remaining
     * children and the rmdir are skipped.
     */
    public static boolean delete(FineFTP fineFTP, String fullPath) {
        boolean success = true;
        try {
            if (isDirectory(fineFTP, fullPath)) {
                String[] files = list(fineFTP, fullPath, new Filter<String>() {
                    @Override
                    public boolean accept(String str) {
                        return true;
                    }
                });
                for (String file : files) {
                    success = success && delete(fineFTP, StableUtils.pathJoin(fullPath, file));
                }
                success = success && fineFTP.rmdir(fullPath);
            } else {
                success = fineFTP.rm(fullPath);
            }
        } catch (SocketException e) {
            throw new ConnectionException();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Failed to Delete " + fullPath, e);
            success = false;
        }
        return success;
    }


    /**
     * Unlike the other helpers, this catches every exception, socket errors included, and reports
     * 0.
     */
    public static long getModificationTime(FineFTP fineFTP, String fullPath) {
        try {
            return fineFTP.mdtm(fullPath);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * A missing path or any non-socket failure gives 0, so a zero length cannot tell an empty file
     * apart from an error.
     */
    public static long getLength(FineFTP fineFTP, String fullPath) {
        try {
            return fineFTP.size(fullPath);
        } catch (SocketException e) {
            throw new ConnectionException();
        } catch (Exception e) {
        }
        return 0L;
    }

    public static boolean create(FineFTP fineFTP, String fullPath) throws ResourceIOException {
        try {
            // A relative path gets a leading slash, e.g. "a/b.txt" becomes "/a/b.txt", so the
            // parent lookup and upload use an absolute path.
            if (!fullPath.startsWith("/")) {
                fullPath = "/".concat(fullPath);
            }
            String dir = ResourceIOUtils.getParent(fullPath);
            if (!exist(fineFTP, dir)) {
                createDirectory(fineFTP, dir);
            }

            // Uploading an empty stream creates the file with no content. The return value then
            // comes from exist, that is, from the server's view after the upload.
            fineFTP.put(new ByteArrayInputStream("".getBytes()), fullPath);
        } catch (SocketException e) {
            throw new ConnectionException();
        } catch (Exception e) {
            throw new ResourceIOException("Failed to create " + fullPath, e);
        }
        return exist(fineFTP, fullPath);
    }

    public static void write(FineFTP fineFTP, String fullPath, InputStream inputStream) throws ResourceIOException {
        try {
            String dir = ResourceIOUtils.getParent(fullPath);
            if (!exist(fineFTP, dir)) {
                createDirectory(fineFTP, dir);
            }
            // The parent directory is still created when inputStream is null; only the upload is
            // skipped.
            if (inputStream == null) {
                return;
            }
            fineFTP.put(inputStream, fullPath);
        } catch (SocketException e) {
            throw new ConnectionException();
        } catch (Exception e) {
            throw new ResourceIOException("Failed to write file " + fullPath, e);
        }
    }

    /**
     * Unlike write, this does not create the parent directory first; a failed append becomes a
     * ResourceIOException.
     */
    public static void appendWrite(FineFTP fineFTP, String fullPath, InputStream inputStream) throws ResourceIOException {

        try {
            fineFTP.appendFile(fullPath, inputStream);
        } catch (SocketException e) {
            throw new ConnectionException();
        } catch (Exception e) {
            throw new ResourceIOException("Failed to append file " + fullPath, e);
        }

    }
}
