package com.zalberio.util;

import com.zalberio.mapj.LogProvider;
import com.zalberio.xmlprot.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class contains utility methods related to file path string usage and other
 * file operations.
 */
public class FileUtilities
{
    private static final String NETWORK_DRIVE_IDENTIFIER = "\\\\";

    private static final String ERROR_MSG_RELATIVEPATH = "path cannot be made relative to ";

    private static final String ERROR_REMAININGMSG_RELATIVEPATH = ", so absolute path will be used";
    
    private final static String FILE_NAME="addlayerwizard";
    
    private final static String FILE_EXTENSION=".properties";
    
    public final static String RESOURCES_CONFIG_FILE = "resources-config.xml";

    /**
     * Finds a file relative to directory and/or fileName, given a search path
     * string. directory and fileName will be joined if they are both non-null. If
     * the resulting string starts with a separator character, that first character
     * is stripped from the string before the search is completed. The search
     * string, formatted relative to the current system, should contain a token for
     * each of the directories the resulting string will be tested against.
     * For example, on Unix, the searchPath would look something like:
     * <br> &quot;/usr/local/bin:/mapinfo/mapj/bin:/expected/file/location&quot;
     * 
     * @param searchPath
     *            the 'path' string to test against the resulting &quot;directory +
     *            file&quot; string
     * @param directory
     *            a directory to append to fileName, uses the file separator
     *            character, can be null or empty string
     * @param fileName
     *            the file to be found
     * @return a File object representing the file desired, or null if none is
     *         found
     */
    public static File FindRelativeFile(String searchPath, String directory,
            String fileName)
    {
        String relativePath = null;
        if(directory == null || fileName == null)
        {
            if(fileName != null)
            {
                relativePath = fileName;
            }
            else if(directory != null)
            {
                relativePath = directory;
            }
        }
        else
        {
            // An empty directory is left without a separator, since both indexes are -1. In that
            // case fileName is used alone.
            if(directory.lastIndexOf(File.separator) != directory.length() - 1)
            {
                directory = directory.concat(File.separator);
            }
            relativePath = new String(directory + fileName);
        }
        if(relativePath == null)
        {
            // bad parameters
            return null;
        }
        // Only one leading separator is removed, so the name is joined onto each search entry
        // instead of read as absolute.
        if(relativePath.indexOf(File.separator) == 0)
        {
            // we don't want to start with the default separator, if it is in
            // there
            relativePath = new String(relativePath.substring(1, relativePath
                    .length()));
        }
        List pathElements = tokenizePath(searchPath);
        for(int i = 0; i < pathElements.size(); i++)
        {
            String path = (String) pathElements.get(i);
            if(path.lastIndexOf(File.separator) != path.length() - 1)
            {
                path = path.concat(File.separator);
            }
            final File testFile = new File(path + relativePath);
            // The first existing match in search order wins.
            if(testFile.exists())
            {
                return testFile;
            }
        }
        return null;
    }

    /**
     * Finds an element that ends with the specified string.
     * @param searchPath the 'path' string to check against the pattern
     * @param pattern the ending string to search for
     * @return a File object representing the element found, or null if none exists
     */
    public static File findElementOfPath(String searchPath, String pattern) {
        if (searchPath == null || pattern == null) return null;
        List pathElements = tokenizePath(searchPath);
        for(int i = 0; i < pathElements.size(); i++) {
            final String path = (String) pathElements.get(i);
            // Case-insensitive suffix match: ".JAR" matches "lib/core.jar". The first matching
            // entry is returned.
            if (path.toLowerCase().endsWith(pattern.toLowerCase())) {
                return new File(path);
            }
        }
        return null;
    }

    /**
     * Finds an element of the java.class.path that ends with the specified string.
     * @param pattern the ending string to search for, eg. .jar or j2eeSiteSupport
     * @return a File object representing the element found, or null if none exists
     */
    public static File findElementOfClassPath(String pattern) {
        // If java.class.path is unset the property is null, and the result is null.
        return findElementOfPath(System.getProperty("java.class.path"), pattern);
    }

    /**
     * Finds the directory on the class path that holds the addlayerwizard
     * properties file for the default locale.
     * returns: The full path to that directory or null if not found.
     */
    public static String findRootDirectory()
    {
      Locale locale = Locale.getDefault();
      String language = locale.getLanguage();
      String country = locale.getCountry();

      //Try to find addlayerwizard_fr_FR.properties
      String fileName=FILE_NAME+"_"+language+"_"+country+FILE_EXTENSION;
      String rootPathName=null;
  
      // directory is null, so the file is looked for only directly inside each class path entry. A
      // jar entry is not a directory and never matches.
      File file=FileUtilities.FindRelativeFile(
                  System.getProperty("java.class.path"),
                  null,
                  fileName);
      // With an empty country the first name tried ends in "_fr_.properties", so the language-only
      // step is the real first candidate.
      if (file==null){
        //Try to find addlayerwizard_fr.properties
        fileName=FILE_NAME+"_"+language+FILE_EXTENSION;
        file=FileUtilities.FindRelativeFile(
                  System.getProperty("java.class.path"),
                  null,
                  fileName);
      }
  
      if (file==null){
        //Try to find default addlayerwizard.properties
        fileName=FILE_NAME+FILE_EXTENSION;
        file=FileUtilities.FindRelativeFile(
                  System.getProperty("java.class.path"),
                  null,
                  fileName);
      }
  
      if (file != null){
        // The parent is the matching class path entry without its trailing separator.
        rootPathName=file.getParent();
       }
      
      return rootPathName; 
    }
    
   
    /**
     * This method finds a file that is at the top level of the package.
     * @param fileName the name of the file.
     * @return the File or null if can not find the file.
     */
    public static File findRootFile(String fileName) {
        File targetFile = null;        
        String rootPath = FileUtilities.findRootDirectory();  
        if (rootPath!= null) {
            // Existence is not checked. Null comes back only when no root directory is found.
            targetFile = new File(rootPath,fileName);
        }
        return targetFile;
    }

    public static InputStream getFileAsStream(String fileName)
    {
        // The leading slash resolves against the class path root instead of this class's package.
        // The result is null when the name is not found.
        InputStream instS = 
          FileUtilities.class.getResourceAsStream("/" + fileName);

        return instS;
    }

    public static URL getFileAsURL(String fileName)
    {
        URL url = FileUtilities.class.getResource("/" + fileName);

        return url;
    }

    /*
     * Gets the provider value, a URL of the Named Resources provider.
     * @return  String providerUrl
     * 
     */
    public static String getNamedResourcesProviderURL() 
	{
      String providerUrl = null; 
      
      InputStream in = FileUtilities.getFileAsStream(RESOURCES_CONFIG_FILE);
      if(in != null)
      {     
        try
        {
        	try
			{
        		Document document = null;
        		SAXBuilder builder = XMLUtils.createSAXBuilder(false); //non validating
                                                   // builder.
            
        		try
				{
        			//Parsing XML Documents
        			document = builder.build(in);
				}
        		catch (IOException e)
				{
        			// An IO failure while parsing propagates unchecked. Only JDOM parse errors are
        			// logged and yield null.
        			throw new RuntimeException(e);
				}
            
        		Element rootElement = document.getRootElement();            
        
        		List providerNodes = rootElement.getChildren("ProviderURL");            
        		// The loop stops at the first accepted URL. No ProviderURL elements gives null.
        		for (int i = 0, l = providerNodes.size(); i < l && providerUrl == null ; ++i)
				{
        			// Read the provider urls and test them.
        			String test = ((Element) providerNodes.get(i)).getText();
        			// All but the last needs to be tested
        			if (i < l - 1)
					{
        				// validate the url
        				String pingUrl = test;
        				// Only URLs starting with "http", which includes https, get the debug
        				// query for the ping.
        				if (test.startsWith("http"))
        				{
        					pingUrl += "?debug=true";
        				}
        				// The stored value is the original text, without the query.
        				if (UrlMimeTypes.validateURL(pingUrl))
        				{
        					providerUrl = test;
        				}
					}
        			else
					{
        				// The last element is accepted without validation, so a single ProviderURL
        				// is used as written.
        				providerUrl = test;
					}
				}
            
			}
        	catch (JDOMException exception)
			{
        		if (LogProvider.getLog().isErrorEnabled())
				{
        			LogProvider.getLog().error(
        					"Error reading file: " + RESOURCES_CONFIG_FILE);
				}
			}
        }
        finally 
        {
          try 
          {
          	// Reached on success and on every failure once the stream was opened.
          	in.close();
          } 
          catch (IOException ioe) { /* ignore */}
        }
      }
      else
      {
      	if (LogProvider.getLog().isErrorEnabled())
		{
      		LogProvider.getLog().error(
      				"Unable to locate file: " + RESOURCES_CONFIG_FILE);
		}
      }
      
      return providerUrl;
    }    

    /**
     * Helper method to convert path into component tokens.
     * 
     * @param fullpath
     *            the path string to tokenize
     * @return a list of tokens
     */
    private static List tokenizePath(String fullpath)
    {
        // Empty tokens are skipped, so "a::b" yields two entries. fullpath must not be null.
        final StringTokenizer tokenizer = new StringTokenizer(fullpath,
                File.pathSeparator, false);
        List tokens = new ArrayList();
        while(tokenizer.hasMoreTokens())
        {
            tokens.add(tokenizer.nextToken());
        }
        return tokens;
    }

    /**
     * Given a file path string, extract just the name of the file, without the
     * extension. So /usr/local/files/data.gld becomes just data. This is not
     * platform dependent and only checks for the final dot in the name as the
     * start of the file extension.
     * 
     * @param filePath
     *            the url, scheme, or filename to check
     * @return just the filename with no directory information
     */
    public static final String getBaseFilenameFromPath(String filePath)
    {
        File filenameObj = new File(filePath);
        // Only the final dot counts. "archive.tar.gz" gives "archive.tar", and ".profile" gives
        // the empty string.
        String filename = filenameObj.getName();
        // now remove the extension
        int extensionStart = filename.lastIndexOf('.');
        if(extensionStart == -1)
        {
            return filename;
        }
        return filename.substring(0, extensionStart);
    }

    /**
     * Writes the path of the first file relative to the second file. If the
     * two paths do not share the same root, the first path is returned
     * unchanged.
     * <p>
     * 
     * @param mxdFileName
     *            the full path of the file whose relative path is wanted,
     *            <p>
     * @param rdcDataFileName
     *            the full path of the file to relate to,
     *            <p>
     * @return the relative path, or mxdFileName if the roots differ
     *         <p>
     * @throws Exception
     *             the exception thrown if something goes wrong with getting
     *             canonical filenames.
     */
    public final static String writeRelativePath(String mxdFileName,
            String rdcDataFileName) throws Exception
    {
        File mxdClientFile = new File(mxdFileName);
        File rdcDataClientFile = new File(rdcDataFileName);

        String returnString = null;
        // Roots are compared on the paths as given, before canonicalisation.
        boolean isRootDiff = isRootDirDifferent(mxdClientFile,rdcDataClientFile);
        
        try
        {
            // Different roots return mxdFileName exactly as passed.
            returnString = (isRootDiff) ? mxdFileName : 
                     writeRelativePathIgnoringDrive(mxdClientFile,rdcDataClientFile); 
     
            return returnString;
        }
        finally
        {
            mxdClientFile = null;
            rdcDataClientFile = null;
        }
    }

    /**
     * return true if the mxdClientFile and the rdcDataClientFile do not have
     * the same root.
     * <p>
     * 
     * @param mxdClientFile
     *            the first File
     *            <p>
     * @param rdcDataClientFile
     *            the second File
     *            <p>
     *            @return true if the two files do not have the same root.
     *            <p>
     * @throws Exception
     *             when something goes wrong.
     */
    private static boolean isRootDirDifferent(File mxdClientFile,
            File rdcDataClientFile) throws Exception
    {
        String errorDetail = null;
        String mxdPath = mxdClientFile.getPath();
        String rdcDataPath = rdcDataClientFile.getPath();
        // File.compareTo follows the platform, ignoring case on Windows.
        if(FileUtilities.getRootDirectory(mxdPath).compareTo(
                FileUtilities.getRootDirectory(rdcDataPath)) != 0)
        {
            if(LogProvider.getLog().isWarnEnabled())
            {
                errorDetail = new StringBuffer().append(mxdPath).append(
                        ERROR_MSG_RELATIVEPATH).append(rdcDataPath).append(
                        ERROR_REMAININGMSG_RELATIVEPATH).toString();
                LogProvider.getLog().warn(errorDetail);
            }
            return true;
        }
        return false;
    }

    /**
     * Given a path string, return the root of that path on the system on which
     * the path is found. So /usr/local becomes &quot;/&quot;, C:\mapinfo
     * becomes &quot;C:&quot;. The current system file path separator is used.
     * Taking the root again on the output will always return itself.
     * 
     * @param origPath
     *            the file path to get the root from
     * @return the root of the path found, as a File object
     */
    private static File getRootDirectory(String origPath)
    {
        String rootPath;
        // A network path's root is from the two backslashes up to the next backslash, so
        // "\\srv\share\a" gives "\\srv". A backslash must follow the server name.
        int networkIndex = origPath.indexOf(NETWORK_DRIVE_IDENTIFIER);
        if(networkIndex != -1)
        {
            // network drive
            rootPath = origPath.substring(networkIndex, origPath.indexOf("\\",
                    networkIndex + NETWORK_DRIVE_IDENTIFIER.length()));
        }
        else
        {
            // Without a network prefix the root is the text before the first separator.
            // "C:\mapinfo" gives "C:" and "/usr/local" gives "", so any two absolute Unix paths
            // share a root. A relative path is first made absolute, as the canonical paths
            // compared later are.
            origPath = new File(origPath).getAbsolutePath();
            String leadDir = origPath.substring(0, origPath
                    .indexOf(File.separator));
            // don't overwrite to a slash dir
            rootPath = leadDir;
        }
        return (new File(rootPath));
    }

    /**
     * Builds the path of the first file relative to the second file from
     * their canonical path elements, without checking whether they reside on
     * different drives or partitions.
     * <p>
     * 
     * @param mxdClientFile
     *            the File whose relative path is wanted
     *            <p>
     * @param rdcDataClientFile
     *            the File to relate to
     *            <p>
     * @return the relative path
     *            <p>
     * @throws Exception
     *             if anything goes wrong
     */
    private static String writeRelativePathIgnoringDrive(File mxdClientFile,
            File rdcDataClientFile) throws Exception
    {
        // Relative to the data file itself, not its folder. For mxd /a/b/x.tab and data /a/c/d.mxd
        // the names match at the root and "a". Each of the two remaining data names adds "..",
        // giving ../../b/x.tab.
        List mxdParents = new ArrayList();
        List dataParents = new ArrayList();
        File rdcCanonicalDataFile = null;
        StringBuffer buf = new StringBuffer();
        boolean removePathSep = true;
        try
        {
            fillDirectoryNames(mxdParents, mxdClientFile);
            fillDirectoryNames(dataParents, rdcDataClientFile);
            int i = mxdParents.size() - 1;
            int j = dataParents.size() - 1;
            rdcCanonicalDataFile = null;
            mxdClientFile = null;
            rdcDataClientFile = null;
            for(int k = j; k >= 0; k--)
            {
                if(i != -1)
                {
                    String currDataParent = (String) dataParents.get(j);
                    // Names are trimmed and compared case-sensitively, whatever the platform.
                    if(!((String) mxdParents.get(i)).trim()
                            .equals(currDataParent.trim()))
                    {
                        buf.append(("..") + File.separator);
                    }
                    else
                    {
                        //next index.
                        i--;
                        j--;
                    }
                }
                else
                {
                    buf.append(("..") + File.separator);
                    // The mxd names ran out first, so the result is only ".." steps and keeps its
                    // trailing separator. For example /a against /a/b/c gives ../../.
                    removePathSep = false;
                }
            }
            for(int k1 = i; k1 >= 0; k1--)
            {
                buf.append((String) mxdParents.get(k1));
                buf.append(File.separator);
            }

            String returnString = buf.toString();
            if(returnString.endsWith(File.separator) && removePathSep)
            {
                returnString = returnString.substring(0, returnString.length()
                        - 1);
            }
            return returnString;
        }
        finally
        {
            mxdParents = null;
            dataParents = null;
        }
    }

    /**
     * Helper method to just fill a list with Strings representing all the
     * elements of a canonical path
     * 
     * @param directories
     *            the directory path list to fill
     * @param aFile
     *            the file to get the canonical directory path elements from
     * @throws Exception
     *             if anything goes wrong
     */
    private static void fillDirectoryNames(List directories, File aFile)
            throws Exception
    {
        // Canonical form resolves "." and ".." and links, so both lists describe the real
        // location. It can throw IOException.
        File currentFile = aFile.getCanonicalFile();
        while(currentFile != null)
        {
            // Names run leaf first, root last. The filesystem root contributes an empty name.
            directories.add(currentFile.getName());
            currentFile = currentFile.getParentFile();
        }
    }

    /**
     * Converts the given relative path string to a canonical absolute path,
     * resolved against mxdFilePath. If rdcFile is an absolute path or
     * mxdFilePath is null, it is returned unchanged.
     * 
     * @param rdcFile
     *            The path to convert
     * @param mxdFilePath
     *            The path to resolve against
     * @return the full path to the rdcFile, if possible
     */
    public static final String readRelativePath(String rdcFile,
            String mxdFilePath) throws IOException
    {
        File aFile;
        aFile = null;
        String rdcCanonicalPath;
        File rdcCanonicalFile = new File(rdcFile);
        // An absolute rdcFile, or a null base, is returned exactly as passed, not canonicalised.
        if(!rdcCanonicalFile.isAbsolute() && mxdFilePath != null)
        {
            // The base is treated as the parent directory, so "../x" against "/a/c" gives "/a/x".
            rdcCanonicalFile = new File(mxdFilePath, rdcFile);
            rdcCanonicalPath = rdcCanonicalFile.getCanonicalPath();
            rdcCanonicalFile = null;
        }
        else
        {
            // leave it alone
            rdcCanonicalPath = rdcFile;
        }

        aFile = null;
        return rdcCanonicalPath;
    }
}
