/*
 * Connects an activity to the NFC adapter and turns a discovered tag into a string.
 * enableNfcButton and enableForegroundDispatch route discoveries of NfcV, Ndef and MifareClassic
 * tags to the calling activity, which must later disable it. The button variant also adds a
 * one-time RFID button. readTagFromIntent picks a reader from the app's NFC mode: NDEF text
 * records, NfcV block reads shaped by the app settings, or the tag ID in hex. Methods that use the
 * adapter or read an intent return early on SDK 10 or lower.
 */
package app.tools;

import ais.log.Logger;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.AMSMobileDemo.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class NfcHelper
{
	private static final Logger log = ModuleManager.getInstance().createLogger("NFC::");

	/**
	 * Shared by all methods and re-fetched from the platform by each one that uses it; null when
	 * the device has no NFC.
	 */
	public static NfcAdapter adapter;

	@SuppressLint("NewApi")
	public static void enableNfcButton(final Activity activity, LinearLayout buttonContainer, int blockStart,
			int blockEnd)
	{
		// Returns without enabling dispatch or adding a button on SDK 10 or lower, in tpMode,
		// without an adapter, or with NFC switched off.
		if (AppUtils.DeviceInfo.sdkInt <= 10 || AppSettings.tpMode)
			return;

		adapter = NfcAdapter.getDefaultAdapter(buttonContainer.getContext());
		if (adapter == null)
			return;

		//NFC deaktiviert -> nicht anzeigen
		if (!adapter.isEnabled())
			return;

		// FLAG_ACTIVITY_SINGLE_TOP makes a discovered tag come back to the running activity
		// through onNewIntent rather than starting a new copy of it.
		PendingIntent pendingIntent = PendingIntent.getActivity(buttonContainer.getContext(), 0,
				new Intent(buttonContainer.getContext(), activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				0);

		IntentFilter rfidDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try
		{
			rfidDetected.addDataType("*/*");
		}
		catch (IntentFilter.MalformedMimeTypeException e)
		{
			throw new RuntimeException("fail", e);
		}
		IntentFilter[] filters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED), };

		// Each inner array is one alternative whose techs must all be present, so a tag exposing
		// NfcV, Ndef or MifareClassic is dispatched.
		String[][] techList = new String[][] { new String[] { NfcV.class.getName() },
				new String[] { Ndef.class.getName() }, new String[] { MifareClassic.class.getName() } };
		adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);

		// The RFIDBUTTON tag marks the added button, so repeated calls add it only once.
		boolean hasButton = false;
		for (int i = 0; i < buttonContainer.getChildCount(); i++)
		{
			View child = buttonContainer.getChildAt(i);
			if (child.getTag() != null)
			{
				if (child.getTag().toString().equals("RFIDBUTTON"))
				{
					hasButton = true;
					break;
				}
			}
		}

		if (!hasButton)
		{
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// Weight 1 with wrap-content width lets the button share spare width with weighted
			// siblings.
			llp.weight = 1;

			ImageButton btnRfid = new ImageButton(buttonContainer.getContext());
			btnRfid.setTag("RFIDBUTTON");
			btnRfid.setImageDrawable(buttonContainer.getContext().getResources().getDrawable(R.drawable.rfid));
			btnRfid.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
				}
			});
			buttonContainer.addView(btnRfid, llp);
		}
	}

	/**
	 * Same dispatch setup as enableNfcButton without the enabled check or the button; true only
	 * when an adapter exists on SDK above 10.
	 */
	@SuppressLint("NewApi")
	public static boolean enableForegroundDispatch(final Activity activity)
	{
		if (AppUtils.DeviceInfo.sdkInt > 10)
		{
			adapter = NfcAdapter.getDefaultAdapter(activity);
			if (adapter != null)
			{
				PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
						new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

				IntentFilter[] filters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED), };

				String[][] techList = new String[][] { new String[] { NfcV.class.getName() },
						new String[] { Ndef.class.getName() }, new String[] { MifareClassic.class.getName() } };
				adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);

				return true;
			}
		}

		return false;
	}

	@SuppressLint("NewApi")
	public static boolean disableForegroundDispatch(Activity activity)
	{
		if (AppUtils.DeviceInfo.sdkInt > 10)
		{
			adapter = NfcAdapter.getDefaultAdapter(activity);
			if (adapter != null)
			{
				adapter.disableForegroundDispatch(activity);
				return true;
			}
		}

		return false;
	}

	/**
	 * Same as disableForegroundDispatch without the result; foreground dispatch must be disabled
	 * before the activity finishes pausing.
	 */
	@SuppressLint("NewApi")
	public static void releaseNfc(Activity activity)
	{
		if (AppUtils.DeviceInfo.sdkInt > 10)
		{
			adapter = NfcAdapter.getDefaultAdapter(activity);
			if (adapter != null)
				adapter.disableForegroundDispatch(activity);
		}
	}

	/**
	 * False on SDK 10 or lower, in tpMode or without an adapter; otherwise reflects the system NFC
	 * switch.
	 */
	@SuppressLint("NewApi")
	public static boolean isNfcEnabled()
	{
		if (AppUtils.DeviceInfo.sdkInt <= 10 || AppSettings.tpMode)
			return false;

		adapter = NfcAdapter.getDefaultAdapter(GlobalApp.appContext);
		if (adapter == null)
			return false;
		
		return adapter.isEnabled();
	}

	/**
	 * Returns "" unless action is NDEF or TECH discovered. The intent must carry EXTRA_TAG, since
	 * tag is used without a null check. Mode 1 reads NDEF text, mode 2 NfcV blocks, and any other
	 * value the tag ID.
	 */
	@SuppressLint("NewApi")
	public static String readTagFromIntent(Intent intent, String action)
	{
		if (AppUtils.DeviceInfo.sdkInt <= 10
				|| (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)))
			return "";

		Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		String[] techList = tag.getTechList();

		//NDEF-Nachricht lesen ist eingestellt
		if (AppSettings.getInstance().getNfcMode() == 1)
			return readNdefMessages(intent);

		//NFCV Tag lesen ist eingestellt
		if (AppSettings.getInstance().getNfcMode() == 2)
			return readNfcVTag(tag);

		//sonst RFID-ID lesen
		return readTagId(intent, techList);
	}

	/**
	 * Integer.toHexString sign-extends negative bytes, so (byte)0xA3 gives "ffffffa3" and only the
	 * last two digits are kept, while 0x05 gives "5" and is padded to "05". For ID bytes {0x04,
	 * 0xA3} a Mifare tag yields "04a3" and any other tag "a304". EXTRA_ID must be present.
	 */
	@SuppressLint("NewApi")
	private static String readTagId(Intent intent, String[] techList)
	{
		byte[] rfidCode = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		String tagId = "";
		// Bei Mifare-Tags die ID-Bytes nicht umdrehen, bei allen anderen schon
		if (containsTech(MifareClassic.class.getName(), techList))
		{
			for (int i = 0; i < rfidCode.length; i++)
			{
				String hex = Integer.toHexString(rfidCode[i]);
				if (hex.length() > 2)
					hex = hex.substring(hex.length() - 2, hex.length());
				else if (hex.length() < 2)
					hex = "0" + hex;

				tagId += hex;
			}
		}
		else for (int i = rfidCode.length - 1; i >= 0; i--)
		{
			String hex = Integer.toHexString(rfidCode[i]);
			if (hex.length() > 2)
				hex = hex.substring(hex.length() - 2, hex.length());
			else if (hex.length() < 2)
				hex = "0" + hex;

			tagId += hex;
		}
		return tagId;
	}

	/**
	 * Reads only the first record of each message as an NFC text record and joins the texts; no
	 * messages gives "". Status bit 7 (octal 0200) selects UTF-16 and bits 0 to 5 (octal 0077)
	 * give the language code length. With status 0x02 and "en", the text starts at index 3.
	 */
	@SuppressLint("NewApi")
	private static String readNdefMessages(Intent intent)
	{
		String ndefValue = "";
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMsgs != null)
		{
			NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
			for (int i = 0; i < rawMsgs.length; i++)
			{
				msgs[i] = (NdefMessage) rawMsgs[i];
				byte[] payload = msgs[i].getRecords()[0].getPayload();
				String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16"; // Get the Text
																						// Encoding
				int languageCodeLength = payload[0] & 0077; // Get the Language Code, e.g.
															// "en"
				try
				{
					ndefValue += new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1,
							textEncoding);
				}
				catch (UnsupportedEncodingException e)
				{
					log.logDebugException("UnsupportedEncodingException in GetNdefValue", e);
				}
			}
		}

		return ndefValue;
	}

	/**
	 * close runs in finally on every path, including the successful return; a failed connect
	 * yields "".
	 */
	@SuppressLint("NewApi")
	public static String readNfcVTag(Tag aTag)
	{
		NfcV ntag = NfcV.get(aTag);
		if (ntag == null)
			return "";
		try
		{
			ntag.connect();
			int blockSize = getBlockSize(aTag, ntag);

			return readBlocks(aTag, ntag, blockSize);
		}
		catch (IOException ex)
		{
			log.logDebugException("IOException in ReadNfcVTag (Connect)", ex);
		}
		finally
		{
			if (ntag != null)
			{
				try
				{
					ntag.close();
				}
				catch (IOException e)
				{
					log.logDebugException("IOException in ReadNfcVTag (Close)", e);
				}
			}
		}
		return "";
	}

	/**
	 * Sends Get System Information (0x2B). The response holds a flags byte, an info flags byte and
	 * the 8-byte UID, so optional fields start at index 10 in the order DSFID, AFI, memory size.
	 * The block size byte stores size minus one, so 0x03 means 4 bytes. Returns 0 without memory
	 * info and 8 when the exchange fails.
	 */
	@SuppressLint("NewApi")
	private static int getBlockSize(Tag aTag, NfcV ntag)
	{
		try
		{
			// get system information
			byte[] systeminfo = ntag.transceive(new byte[] { 0x00, (byte) 0x2b });
			byte[] tagUid = aTag.getId();

			int responseFlags = systeminfo[1];
			int dsfid = 0xff; // Data storage format identifier byte
			int memsize = 0xff; // Memory size byte
			int infoFlags = 10;

			if ((responseFlags & 0x01) == 0x01)
				dsfid = systeminfo[infoFlags++];
			if ((responseFlags & 0x02) == 0x02)
				infoFlags++; // Application family identifier byte überspringen
			if ((responseFlags & 0x04) == 0x04)
			{
				memsize = systeminfo[infoFlags];
				infoFlags++;
				int blockSize = systeminfo[infoFlags] & 0x0f; // Block size byte
				return blockSize + 1;
			}
			else
				return 0;
		}
		catch (IOException ex)
		{
			log.logDebugException("IOException in GetNfcVTagBlocklSize (transceive)", ex);
			return 8;
		}
	}

	/**
	 * Reads blocks blockStart to blockEnd inclusive with Read Single Block (0x20). Each response
	 * drops the leading flags byte and is cut or zero-padded to blockSize. A failed read of any
	 * block returns "".
	 */
	@SuppressLint("NewApi")
	private static String readBlocks(Tag aTag, NfcV ntag, int blockSize)
	{
		//ISO15693: 1. Byte 00, 2. Byte Code für Command, 3. Byte Blockadresse
		//read single block (0x20) liest die Daten eines Blocks auf dem Tag
		int firstBlockAddress = AppSettings.getInstance().getBlockStart();
		int lastBlockAddress = AppSettings.getInstance().getBlockEnd();
		boolean back2Hex = AppSettings.getInstance().isHexOutput();
		boolean stripLeadingZeros = AppSettings.getInstance().isStripLeadingZeros();
		boolean trimOutput = AppSettings.getInstance().isTrimOutput();

		// One row per block, both ends inclusive: blockStart 2 and blockEnd 5 give 4 rows of
		// blockSize bytes. A blockSize of 0 makes every row empty.
		byte[][] command = new byte[lastBlockAddress + 1 - firstBlockAddress][blockSize];
		for (int i = firstBlockAddress; i < lastBlockAddress + 1; i++)
		{
			try
			{
				// The block address is cast to one byte, so only addresses 0 to 255 reach the tag.
				byte[] dataBlock = ntag.transceive(new byte[] { 0x00, (byte) 0x20, (byte) i });
				byte[] ListDestArray = Arrays.copyOfRange(dataBlock, 1, dataBlock.length); //Array ohne das 1. Byte
				command[i - firstBlockAddress] = Arrays.copyOf(ListDestArray, blockSize); //Array genau mit Bytesanzahl des Blocks
			}
			catch (IOException ex)
			{
				log.logDebugException("IOException in ReadNfcVTagBlocks (transceive)", ex);
				return "";
			}
		}

		// die gelesenen Blöcke zu einem String zusammensetzen
		StringBuilder output = new StringBuilder();
		for (int command_index = 0; command_index < command.length; command_index++)
		{
			//erhaltene Bytes in Hex-String umwandeln
			if (back2Hex)
			{
				String hexValue = toHex(command[command_index]);
				output.append(hexValue);
			}
			else
			{
				//Bytes in Zeichen übersetzen
				try
				{
					// Zero bytes used as padding become U+0000 characters here, which trimOutput
					// removes because trim() strips everything up to U+0020.
					String ascValue = new String(command[command_index], "UTF-8");
					output.append(ascValue);
				}
				catch (UnsupportedEncodingException ex)
				{
					log.logDebugException("UnsupportedEncodingException in ReadNfcVTagBlocks (UTF-8 Stzring)", ex);
				}
			}
		}

		String nfcVValue = output.toString();

		if (stripLeadingZeros)
		{
			// Removes leading zeros but leaves one when the value is all zeros: "00a1" becomes
			// "a1" and "000" becomes "0".
			nfcVValue = nfcVValue.replaceFirst("^0+(?!$)", "");
		}

		if (trimOutput)
		{
			nfcVValue = nfcVValue.trim();
		}

		log.logInfo("NfcV-Block:" + nfcVValue);
		return nfcVValue;
	}

	/**
	 * Exact, case-sensitive comparison against the tech class names from Tag.getTechList.
	 */
	@SuppressLint("NewApi")
	private static boolean containsTech(String test, String[] techList)
	{
		for (String str : techList)
		{
			if (str.equals(test))
				return true;
		}

		return false;
	}

	/**
	 * Two lowercase hex digits per byte, masked to 0 to 255 first: {0x0A, 0xFF} gives "0aff", and
	 * an empty array gives "".
	 */
	public static String toHex(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer();
		for (byte b : bytes)
		{
			int value = b & 0xFF;
			if (value < 0x10)
				sb.append("0");
			sb.append(Integer.toHexString(value));
		}

		return sb.toString();
	}

}
