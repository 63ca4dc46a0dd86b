package com.ralnoro.email.webapps;

/**
 * The images the web studio sends from code: the magic GIF is the picture the ebtool servlet
 * answers "action=magic" with, a transparent 1x1 GIF, so a page can log its session in through an
 * image request without showing anything.
 */
public class MagicImages
{
	private static final byte[] MAGIC_GIF = {
		(byte)0x47, (byte)0x49, (byte)0x46, (byte)0x38, (byte)0x39, (byte)0x61, (byte)0x01, (byte)0x00,
		(byte)0x01, (byte)0x00, (byte)0x80, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0xff, (byte)0xff, (byte)0xff, (byte)0x21, (byte)0xf9, (byte)0x04, (byte)0x01, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x2c, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x01, (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0x02, (byte)0x02, (byte)0x44,
		(byte)0x01, (byte)0x00, (byte)0x3b
	};

	public static byte[] getMagicGIF()
	{
		return MAGIC_GIF.clone();
	}
}
