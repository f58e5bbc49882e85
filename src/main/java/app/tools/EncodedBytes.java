/*
 * Wraps a byte array; fromLatin1 encodes a string as ISO-8859-1 and returns an instance with null
 * bytes if that charset is unsupported.
 */
package app.tools;

import java.io.UnsupportedEncodingException;

public class EncodedBytes
{
  public byte[] bytes = null;
  
  public EncodedBytes()
  {
    
  }
  
  public EncodedBytes(byte[] data)
  {
    this.bytes = data;
  }
  
  public static synchronized EncodedBytes fromLatin1(String val)
  {
    try
    {
      return(new EncodedBytes(val.getBytes("ISO-8859-1")));
    }
    catch (UnsupportedEncodingException e)
    {
    }
    
    return(new EncodedBytes());
  }
}
