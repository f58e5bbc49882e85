package ais.can.update;

import app2.ModuleManager;
import ais.log.Logger;

public class SeedKey
{
		public synchronized static boolean verifyKey(byte[] key, byte[] check, Logger logger)
		{
				logger.logDebug("check: "+toHex(key)+" recheck: "+toHex(check));

				if(key==null || check==null)
					return false;

				if(key.length>check.length)
					return false;
																				  
				// Compares only the first key.length bytes; extra trailing bytes in check are
				// ignored, and an empty key always matches.
				for(int i=key.length-1;i>=0; i--)
				{
					if(key	[i] != check[i] )
						return false;
				}
				
				return true;
		}
															  
		public synchronized static String toHex(byte[] b)
		{
				if(b==null || b.length<=0)
					return "";
			
			StringBuffer buffer = new StringBuffer();
			
			for (int j = 0; j < b.length; j++) 
			{
					// No zero padding: 0x0A prints as "a", so output is for logs only and cannot
					// be parsed back to fixed-width bytes.
					buffer.append(Integer.toHexString(0xff & b[j]));
					buffer.append(" ");
			}

			return buffer.toString();
		}

		
		public static byte[] computeKey(byte[] key)
		{
				 ModuleManager.getInstance().getDataStore().debug("AMSCAN","BY:"+SeedKey.toHex(key));

				 // Builds a little-endian int from the first four bytes; needs at least four
				 // bytes. Bytes are sign-extended, so a negative byte also subtracts from the
				 // higher bits rather than just filling its own byte.
				 int i = (int)key[0]+((int)key[1]<<8)+((int)key[2]<<16)+((int)key[3]<<24);
						
					 ModuleManager.getInstance().getDataStore().debug("AMSCAN::", "i:"+i);
			
				 int m = 0x412ab146;

				 // 32 Runden schieben, neues Bit = nicht (Bit 29 xor Bit 30)
				 for(int j = 0; j < 32; j++)
				 {
				 		// Arithmetic shift keeps the sign, but only bit 0 of L0 is used after the
				 		// mask, so the sign fill has no effect on the new bit.
				 		int L2 = i >> 29;
				 		int L1 = L2 >> 1;
				 		int L0 = L1 ^ L2;
				 		L0 = L0 ^ 0x00000001;
				 		L0 = L0 & 1;
				 		i = i << 1;
				 		i = i + L0;
				 }

				 i = i ^ m;
				
				 ModuleManager.getInstance().getDataStore().debug("AMSCAN::", "after i:"+i);
			
				 // Writes the result back into the caller's array, little-endian, and returns that
				 // same array.
				 key[0]=(byte)i;
				 key[1]=(byte)(i>>8);
				 key[2]=(byte)(i>>16);
				 key[3]=(byte)(i>>24);

				 return key;
    }
}
