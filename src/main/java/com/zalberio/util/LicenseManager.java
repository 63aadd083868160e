package com.zalberio.util;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * A class for handling evaluation and registration licenses.
 */
public class LicenseManager
{

  /**
   * Constructor to read registration info in from file.
   * 
   */
  public LicenseManager()
  {
    try
    {
      loadRegistration();
    }
    catch (Exception e)
    {
      // On error, set registration info to null for an unregistered object.
      registrationName = null;
      ipAddr = null;
      keyBytes = null;
      expectedLength = 0;
      xorKey = 0;
      expiryTime = 0;
      ipMask = null;
    }
  }

  /**
   * Loads registration info from resources.
   * 
   */
  private void loadRegistration()
  throws Exception
  {
    // Load the encrypted strings into memory.
    try
    {
      // Load the messages using the decrypted keys
    	bundle = ResourceBundle.getBundle(StringEncryptionUtil.simpleDecryptString(BUNDLE_NAME));
	    errorMessage = bundle.getString(StringEncryptionUtil.simpleDecryptString(ERROR_KEY));
	    unregisteredName = bundle.getString(StringEncryptionUtil.simpleDecryptString(UNREGISTERED_KEY));
	    registeredPrefix = bundle.getString(StringEncryptionUtil.simpleDecryptString(REGISTERED_PREFIX_KEY));
	    licenseText = bundle.getString(StringEncryptionUtil.simpleDecryptString(LICENSE_TEXT_KEY));

      // Load the registration properties.
      Properties props = new Properties();
      InputStream in = FileUtilities.getFileAsStream(StringEncryptionUtil.simpleDecryptString(REGISTRATION_FILE));
      props.load(in);
      in.close();

      // Drop the first character and the last two characters of the registration info.
      registrationName = props.getProperty(StringEncryptionUtil.simpleDecryptString(KEY_STRING));
      registrationName = registrationName.substring(1, registrationName.length() - 2);

      ipAddr = props.getProperty(StringEncryptionUtil.simpleDecryptString(IP_KEY));
      // Is this IP address being used?
      if (ipAddr.equals(StringEncryptionUtil.simpleDecryptString(NOT_USED)))
      {
        ipAddr = null;
      }

      // Read in the expiration date.
      expiryTime = Long.parseLong(props.getProperty(StringEncryptionUtil.simpleDecryptString(EXPIRATION_KEY)));

      // convert the registration info to bytes.
      keyBytes = registrationName.getBytes(charsetName);

      // Read in the encrypted values from the registration file.
      String bytesString = props.getProperty(StringEncryptionUtil.simpleDecryptString(BYTE_KEY_STRING));
      // Remove the leading part of the byte string.
      int lowPos = bytesString.indexOf('{');
      lowPos = lowPos + 2; // set pointer to the information we need to parse.


      int j = 0;
      int highPos;
      // Split on "," and parse each chunk as a byte.
      while (lowPos < bytesString.length())
      {
        // Find the high and low bounds for the chunk of the string to be retrieved.
        highPos = bytesString.indexOf(',', lowPos);

        if (highPos == -1)
        {
          // If no high value was found, then we are up to the end of the list of bytes in the string, so the trailing characters are dropped.
          String r = bytesString.substring(lowPos, bytesString.length() - 2);
          // and convert to bytes to xor with the entered registration info.
          byte result = Byte.valueOf(r).byteValue();
          keyBytes[j] = result;
          break;
        }
        String m = bytesString.substring(lowPos, highPos);
        // and convert to bytes to xor with the entered registration info.
        byte result = Byte.parseByte(m);
        keyBytes[j] = result;
        lowPos = highPos + 1;
        j++;
      }
      // The expected length is the number of parsed bytes plus 2
      expectedLength = j + 3;

      // Read the IP mask from the registration properties.
      ipMask = new byte[4];
      String addrString = props.getProperty(StringEncryptionUtil.simpleDecryptString(IP_MASK_STRING));
      // Remove the leading part of the byte string.
      lowPos = addrString.indexOf('{');
      lowPos = lowPos + 2;
      j = 0;
      while (j < 4)
      {
        // Find the high and low bounds for the chunk of the string to be retrieved.
        highPos = addrString.indexOf(',', lowPos);
        if (highPos == -1)
        {
          // If no high value was found, then we are up to the end of the list of bytes in the string, so the trailing characters are dropped.
          String r = addrString.substring(lowPos, addrString.length() - 2);
          ipMask[j] = Byte.parseByte(r);
          break;
        }
        String m = addrString.substring(lowPos, highPos);
        ipMask[j] = Byte.parseByte(m);
        lowPos = highPos + 1;
        j++;
      }
    }
    catch (Exception ex)
    {
      throw new Exception(errorMessage);
    }
  }

  /**
   * Returns license string.
   * 
   */
  public String getRegistrationName()
  throws Exception
  {
    try
    {
      if (!isRegistered())
      {
        return unregisteredName;
      }

      // Get the bytes of the registration name
      byte[] origStringBytes = registrationName.getBytes(charsetName);
      // Ensure that string lengths are the same before an XOR.
      // If string lengths are not the same, do not XOR strings and return an error.
      if (registrationName.length() != keyBytes.length)
      {
        return errorMessage;
      }
      else
      {
        // XOR each key byte with its index.
        for (int i = 0; i < registrationName.length(); i++)
        {
          origStringBytes[i] = (byte) (keyBytes[i] ^ (byte) i);
        }
      }

      // Compare decoded string to see if it matches original entered string.
      // If not then it has been tampered with. If just a length check then it is not secure.
      if (!(registrationName.equals(new String(origStringBytes))))
      {
        return errorMessage;
      }

      // assert: valid registration.
      return new StringBuffer().append(registeredPrefix).append("\"").append(registrationName)
              .append("\" ").append(licenseText).append(expiryTime).append(".")
              .toString();

    }
    catch (Exception ex)
    {
      throw new Exception(errorMessage);
    }
  }

  /**
   * Checks if this copy is registered.
   * 
   * 
   */
  public boolean isRegistered()
  {

    // if no entered string, then this is an unregistered version.
    if (registrationName == null)
    {
      return false;
    }

    // fail safe for standard unregistered users
    if (!((registrationName.length() + 5) == (expectedLength + 3))
            || registrationName.equals(StringEncryptionUtil.simpleDecryptString(UNREGISTERED_KEY_STRING)))
    {
      return false;
    }

    if ((registrationName.length() + 5) == (expectedLength + 3))
    {
      try
      {
        // Get the bytes of the registration name
        byte[] origStringBytes = registrationName.getBytes(charsetName);
        // Ensure that string lengths are the same before an XOR.
        // If string lengths are not the same, do not XOR strings and return an error string.
        if (registrationName.length() != keyBytes.length)
        {
          return false;
        }
        else
        {
          // XOR each key byte with its index.
          for (int i = 0; i < registrationName.length(); i++)
          {
            origStringBytes[i] = (byte) (keyBytes[i] ^ (byte) i);
          }
        }

        // Compare decoded string to see if it matches original entered string.
        String newString = new String(origStringBytes);

        // If not then it has been tampered with. If just a length check then it is not secure.
        if (!registrationName.equals(newString))
        {
          return false;
        }

        // assert: valid registration.
        return true;
      }

      catch (Exception ex)
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }

  /**
   * Checks if the evaluation period is expired.
   * 
   * 
   */
  public boolean isExpired()
  throws Exception
  {

    try
    {
      // If registered, then never expired.
      if (isRegistered())
      {
        return false;
      }

      // assert: unregistered.
      // if we are still in the evaluation period, then not expired.
      if (expiryTime >= (System.currentTimeMillis() / 1000)
      // and the expiration date is at most 30 days ahead of the current time.
        &&
              (expiryTime - SECONDS_PER_MONTH) <= (System.currentTimeMillis() / 1000)
      )
      {
        return false;
      }
      else
      {
        return true;
      }
    }

    catch (Exception ex)
    {
      throw new Exception(errorMessage);
    }

  }

  /**
   * Checks to see if this copy is being installed in the correct
   * host, where it is registered to be installed.
   * 
   * 
   */
  public boolean verifyIPAddr()
  throws Exception
  {
    try
    {
      if (isRegistered())
      {

        // convert the bytes to build the string name.
        byte[] theBytes = new byte[4];
        String theName = new String();
        for (int i = 0; i < 4; i++)
        {
          // if '*' is used then convert.
          if ((ipMask[i] ^ xorKey) == STAR_CODE)
          {
            theName = new StringBuffer().append(theName).append("*").toString();
          }
          else
          {
            // this is needed to convert the bytes into the unsigned
            // bytes
            int theByteAsInt = ((ipMask[i] ^ xorKey) < 0) ? (256 + (ipMask[i] ^ xorKey)) : (ipMask[i] ^ xorKey);
            // then convert the int back to a string and append to our
            // name.
            theName = new StringBuffer().append(theName).append(new Integer(theByteAsInt)
                    .toString()).toString();
          }
          if (i != 3)
          {
            theName = new StringBuffer().append(theName).append(".").toString();
          }
        }

        if (!theName.endsWith("*"))
        {// Retrieve the IP address from the
          // machine this is run on

          // Only host name or IP address can be accepted if it does not end with "*"
        	return  (InetAddress.getByName(theName)).equals(InetAddress.getLocalHost());
        }
        else
        {/* Retrieve the IP address from the machine this is run on */
          // also note: this condition only handles asterisks in the last part of the IP.
          InetAddress address = InetAddress.getLocalHost();

          return (address.toString().substring(0, address.toString().lastIndexOf("."))).endsWith(theName.substring(
                  0, theName.toString().lastIndexOf("*") - 1));
        }
      }
      else
      {// assert: unregistered.
        return false;
      }
    }
    catch (Exception ex)
    {
      throw new Exception(errorMessage);
    }
  }

  // messages loaded from the resource bundle.
  private static String errorMessage;
  private static String unregisteredName;
  private static String licenseText;
  private static String registeredPrefix;
  private static String charsetName = "Cp1252";
  
  // encrypted keys, decrypted before use.
  private static final String BUNDLE_NAME = "bmj-k^ogkem+trfk,J`nUspblcG`t^JcvRrohldr";
  private static final String KEY_STRING = "bmj-k^ogkem+l_mwrodkbi_s`,odefrro`rfnlk`kb";
  private static final String EXPIRATION_KEY = "bmj-k^ogkem+l_mwrodkbi_s`,odefrro`rfnlktk_dp";
  private static final String IP_KEY = "bmj-k^ogkem+l_mwrodkbi_s`,fo_acp";
  private static final String BYTE_KEY_STRING = "bmj-k^ogkem+l_mwrodkbi_s`,chcic/";
  private static final String IP_MASK_STRING = "bmj-k^ogkem+l_mwrodkbi_s`,chcic0";
  private static final String ERROR_KEY = "hls`jfc]ihabmqb";
  private static final String UNREGISTERED_KEY = "dt^ks^sglm]sdpphmk";
  private static final String REGISTERED_PREFIX_KEY = "qcdhqqdpbc]qn";
  private static final String LICENSE_TEXT_KEY = "qcd^lrl";
  private static final String UNREGISTERED_KEY_STRING = "Dt^ks^sglm";
  private static final String NOT_USED = "msik";
  private static final String REGISTRATION_FILE = "l_mwrodkbi_s`,hdw";

  // The encrypted keys information, the IP address, IP mask, xor key, expected length.
  private static ResourceBundle bundle;
  private static final int STAR_CODE = 42;
  private static final long SECONDS_PER_MONTH = 30 * 86400;
  private String registrationName = null;
  private String ipAddr = null;
  private byte[] keyBytes = null;
  private int expectedLength = 0;
  private int xorKey = 66;
  private long expiryTime;
  private byte[] ipMask = null;
}
